/*
 * Shows the feedback conversation for the extension id stored in DBManager, and lets the user send
 * text or a picture. On creation it shows a progress dialog and loads the reply list, which
 * FeedBackAdapter receives as raw JSON. A text send posts the message, and on success shows the
 * dialog and reloads the list. A picture goes from the gallery to PictureReadActivity for
 * confirmation, then is recompressed, saved to the cache, Base64-encoded and posted, after which
 * the list reloads. Every request carries the tag "FeedbackActivity", so onDestroy can cancel all
 * of them at once. The uri and picCode fields carry state across the two activity results and the
 * upload.
 */
package com.belvarex.plugin.ui.syssettings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.PostRequest;
import com.belvarex.plugin.ui.adapter.FeedBackAdapter;
import com.belvarex.plugin.ui.mysettings.ProgressDialog;
import com.belvarex.plugin.ui.mysettings.WebViewActivity;
import com.belvarex.plugin.ui.persettings.widgets.Pic_util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Base_activity implements View.OnClickListener {
	private static final int GET_PIC_FROM_GALLERY = 1;
	private static final int CONFIRM_SEND_CODE = 2;
	private ListView lvFeedBack;
	private TextView tvButtonSend;
	private EditText etSend;
	private ImageView ivPicSend;
	private TextView tvCancel;
	private ProgressDialog progressDialog;
	/**
	 * Static, so one instance is shared by every instance of this activity. It is created lazily
	 * in getData and postData, and Upload relies on it already existing, which the getData call in
	 * onCreate ensures.
	 */
	private static GenerateApiUrl api = null;
	private List<Feedback> listFeedback;
	private FeedBackAdapter feedBackAdapter;
	private String content;
	private String picCode;
	private Uri uri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initViews();
		setListView();
		setListeners();
		getData();
	}

	public void initViews() {
		lvFeedBack = (ListView) findViewById(R.id.lv_feedback);
		tvButtonSend = (TextView) findViewById(R.id.tv_button_send);
		etSend = (EditText) findViewById(R.id.et_send);
		ivPicSend = (ImageView) findViewById(R.id.iv_pic_send);
		tvCancel = (TextView) findViewById(R.id.tv_cancel);
		showProgressDialogM();
	}

	public void setListeners() {
		etSend.addTextChangedListener(mTextWatcher);
		tvButtonSend.setOnClickListener(this);
		ivPicSend.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
	}

	/**
	 * Set by the text watcher. The send button posts only while the input is non-empty.
	 */
	private boolean sendable = false;

	/**
	 * Switches the send button between its grey and green background and text colour as the text
	 * becomes empty or non-empty. Clearing the field after a send turns it grey again.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable content) {

			if (content.toString().isEmpty()) {
				sendable = false;
				tvButtonSend.setBackgroundResource(R.drawable.button_send);
				tvButtonSend.setTextColor(getResources().getColor(
						R.color.color_send_button));
			} else {
				sendable = true;
				tvButtonSend
						.setBackgroundResource(R.drawable.button_send_green);
				tvButtonSend.setTextColor(getResources().getColor(
						R.color.color_send_button_green));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};

	/**
	 * 显示进度框
	 */
	private void showProgressDialogM() {
		// Reuses one dialog for the whole activity, so repeated shows never stack dialogs. Setting
		// it cancelable lets the user dismiss it with back.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	public void setListView() {
		listFeedback = new ArrayList<Feedback>();
		// Always-scroll transcript mode keeps the newest messages in view whenever the adapter's
		// data changes.
		lvFeedBack.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		feedBackAdapter = new FeedBackAdapter(listFeedback, this);
		lvFeedBack.setAdapter(feedBackAdapter);
	}

	public void openClickURL(String url, String title) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("URL", url);
		intent.putExtra("TITLE", title);
		startActivity(intent);

	}

	/**
	 * 根据账号获取回复列表
	 */
	public void getData() {
		if (api == null) {
			api = new GenerateApiUrl(this);
		}
		String postUrl = api.getFeedBackListUrl("", DBManager
				.getInstance(FeedbackActivity.this).queryExtensionId(), "");

		// A failed load cancels the progress dialog here as well, so the dialog does not stay up
		// when the network is down.
		PostRequest prm = new PostRequest(postUrl, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.i("FeedbackLog", "获取成功response:"
								+ response.toString());
						getResponse(response);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("FeedbackLog", "获取失败:" + error.toString());
						Toast.makeText(FeedbackActivity.this,
								"获取信息失败，请检查网络连接后重试", 1000).show();
						progressDialog.cancel();

					}
				});
		prm.setTag("FeedbackActivity");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(prm);
	}

	@Override
	protected void onDestroy() {
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue()
				.cancelAll("FeedbackActivity");
		super.onDestroy();
	}

	/**
	 * 发送信息到平台
	 * 
	 * @param companyId
	 * @param extensionId
	 */
	public void postData(String companyId, String extensionId, String content,
			String picCode) {
		if (api == null) {
			api = new GenerateApiUrl(this);
		}
		String postUrl = api.postFeedBackListUrl(companyId, extensionId,
				content, picCode);
		PostRequest prm = new PostRequest(postUrl, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.i("FeedbackLog", "发送成功response:"
								+ response.toString());
						Toast.makeText(FeedbackActivity.this, "发送成功，稍后给您回复",
								1000).show();
						showProgressDialogM();
						getData();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("FeedbackLog", "发送失败:" + error.toString());
						Toast.makeText(FeedbackActivity.this,
								"发送失败，请检查网络", 1000).show();
						feedBackAdapter.addTextMessage(content);

					}
				});
		prm.setTag("FeedbackActivity");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(prm);

	}

	/**
	 * Any JSONException while reading the two URLs is caught and printed, so the list is still
	 * updated and the dialog still cancelled even without a "urls" array.
	 */
	public void getResponse(JSONObject response) {
		System.out.println(response.toString());
		// 获取通知和优惠链接
		try {
			JSONArray urls = response.getJSONArray("urls");
			String notiURL=urls.get(0).toString();
			String promotionURL=urls.get(1).toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		feedBackAdapter.setData(response);
		progressDialog.cancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		// Cancelled or failed picks are ignored.
		if (resultCode != RESULT_OK)
			return;
		// Results other than RESULT_OK return early, so a cancelled pick or a cancelled
		// confirmation leaves the state unchanged.
		switch (requestCode) {
		case GET_PIC_FROM_GALLERY:
			// The gallery uri is kept in a field because the later CONFIRM_SEND_CODE result loads
			// the bitmap from this uri, not from its own intent.
			uri=result.getData();
			// 选择完图片进入图片编辑界面
			Intent intent = new Intent(this, PictureReadActivity.class);
			intent.putExtra("URI", result.getDataString());
			startActivityForResult(intent, CONFIRM_SEND_CODE);
			break;
		case CONFIRM_SEND_CODE:
			progressDialog.show();
			Bitmap bm = null;
			try {
				bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// A bitmap that could not be read stops here with a toast and a closed dialog, before
			// anything is compressed or saved.
			if (bm == null) {
				Toast.makeText(FeedbackActivity.this, "图片上传失败，请重试！", Toast.LENGTH_SHORT).show();
				progressDialog.cancel();
				break;
			}
			// saveBitmap sets picCode, which Upload then puts into its URL, so these two calls
			// must run in this order.
			Bitmap upLoadBitmap = compressImage(bm);
			String filepath = saveBitmap(upLoadBitmap);
			Upload(filepath);
			
			
			
		default:
			break;

		}

	}
	
	/**
	 * Encodes the image as JPEG at quality 10 and decodes it back. The returned bitmap already
	 * carries that loss, so the later quality-100 save keeps the file at this reduced detail.
	 */
	private Bitmap compressImage(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 10, baos);// 质量压缩方法，把压缩后的数据存放到baos中
																	// (100表示不压缩，0表示压缩到最小)

		ByteArrayInputStream bis = new ByteArrayInputStream(baos.toByteArray());
		return BitmapFactory.decodeStream(bis);
	}
	
	/**
	 * Names the file with a fresh random UUID, also stored in picCode, and deletes any file of the
	 * same name first. It returns null when writing fails.
	 */
	public String saveBitmap(Bitmap bm) {
		Log.e("FeedbackLog", "保存图片");
		picCode = UUID.randomUUID().toString();
		File dir = new File(getCacheDir() + "/bitmap/");
		if (!dir.exists()) {
			dir.mkdir();
		}
		String filePath = dir + "/" + picCode + ".png";
		File f = new File(filePath);
		if (f.exists()) {
			f.delete();
		}
		FileOutputStream out;
		try {
			out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			Log.i("FeedbackLog", "已经保存");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			filePath = null;
		} catch (IOException e) {
			e.printStackTrace();
			filePath = null;
		}
		return filePath;
	}
	
	/**
	 * 图片上传
	 * 
	 * @param filepath
	 */
	private void Upload(String filepath) {
		 Log.e("FeedbackLog", "filepath:" + filepath);
		// The file name is "<uuid>.png" and a UUID has no dots, so the last piece after splitting
		// is "png" and the text begins "png@".
		String[] pics = filepath.split("\\.");
		StringBuffer fileString = new StringBuffer("");
		if (pics == null || pics.length == 0 || pics.length == 1)
			;
		else
			fileString.append(pics[pics.length - 1]);
		fileString.append("@");

		File file = new File(filepath);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// The whole file is read with a single read call into a buffer sized to its length
			// plus 100. Only the bytes that call returns are Base64-encoded.
			byte[] buffer = new byte[(int) file.length() + 100];
			int length = fis.read(buffer);
			fileString.append(Base64.encodeToString(buffer, 0, length,
					Base64.DEFAULT));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		String postUrl = api.postFeedBackListUrl("", DBManager
				.getInstance(FeedbackActivity.this).queryExtensionId(), "",
				picCode);
		Log.e("FeedbackLog", "fileString.toString():" + fileString.toString());
		Log.e("FeedbackLog", "headPicUpdateUrl:" + postUrl);
		// The parameters taken from the feedback URL, plus the encoded image under "image", are
		// posted to the plain server URL rather than to the feedback URL.
		Map<String, String> params = getParamsFromUrl(postUrl);
		params.put("image", fileString.toString());
		PostRequest npr = new PostRequest(api.getServerUrl(),
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e("FeedbackLog", "response:" + response.toString());
						boolean result = false;
						// A response without a boolean "result" counts as failure, so the fail
						// toast is shown. The list is reloaded in either case.
						try {
							result = response.getBoolean("result");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (result) {
							Toast.makeText(
									FeedbackActivity.this,
									getString(R.string.noti_submitsuccess), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(FeedbackActivity.this,
									getString(R.string.noti_submitfail), Toast.LENGTH_SHORT)
									.show();
						}
						progressDialog.cancel();
						 getData();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(FeedbackActivity.this, "图片上传失败，请重试！", Toast.LENGTH_SHORT)
								.show();
						progressDialog.cancel();
						Log.i("FeedbackLog", error.toString());
						// On a failed upload the picture is added only to the local adapter,
						// through the gallery uri stored earlier.
						feedBackAdapter.addPicMessage(uri.toString());

					}
				});
		npr.setTag("FeedbackActivity");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(npr);
	}

	/**
	 * Returns null when Pic_util.getPath throws a NullPointerException, so callers must handle a
	 * null path.
	 */
	private String getFilepathFromLocal(Uri uri) {
		String filePath = null;
		try {
			filePath = Pic_util.getPath(this, uri);
		} catch (NullPointerException e) {
		}
		return filePath;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_pic_send:
			Intent intentFromGallery = new Intent();
			intentFromGallery.setType("image/*"); // 设置文件类型
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intentFromGallery, GET_PIC_FROM_GALLERY);
			break;
		// The text is cleared only after postData has been given it, and clearing it sets sendable
		// back to false through the text watcher.
		case R.id.tv_button_send:
			if (sendable) {
				content=etSend.getText().toString();
				postData("", DBManager.getInstance(FeedbackActivity.this)
						.queryExtensionId(), content, "");

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSend.getWindowToken(), 0);
				etSend.setText("");
			} else {
				showToast("请输入发送内容");
			}
			break;
		case R.id.tv_cancel:
			finish();
			break;
		default:
			break;
		}
	}

}
