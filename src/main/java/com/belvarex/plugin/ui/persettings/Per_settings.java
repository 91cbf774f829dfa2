/*
 * Shows the signed-in user's profile from the local database and lets the user edit the real name
 * and email, replace the head image, or unbind the account. onCreate runs initTitle, initData,
 * initWindowHW and initWidget in that order, because later steps read views, user fields and
 * window sizes set by earlier ones. An edit to either field shows the title's save button, whose
 * handler checks the input and posts it with extensionUpdate; on success updateLocal writes the
 * database and broadcasts SELF_INFO_UPDATE. For the head image, go2Camera and go2Gallary start
 * activities with request codes 1 and 2, onActivityResult puts the picture into the ring crop
 * view, and btn_save writes the crop to a file that Upload posts as base64. Each Volley request is
 * tagged "Per_settings" so onDestroy can cancel it.
 */
package com.belvarex.plugin.ui.persettings;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.belvarex.plugin.R;
import com.belvarex.plugin.api.SipProfile;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.imageutils.UILManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Activity_firstLogin;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.PostRequest;
import com.belvarex.plugin.ui.SursenApplication;
import com.belvarex.plugin.ui.beans.Bean_extension;
import com.belvarex.plugin.ui.persettings.widgets.ImageCacheManager;
import com.belvarex.plugin.ui.persettings.widgets.My_pop;
import com.belvarex.plugin.ui.persettings.widgets.Pic_util;
import com.belvarex.plugin.ui.persettings.widgets.RingView;
import com.belvarex.plugin.ui.syssettings.Activity_headimage_setting;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.DataCleanManager;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the TextWatcher for both name_tv and email_tv, so an edit to either one reaches
 * afterTextChanged, and it is the click listener for the phone row, the head image and the crop
 * save button.
 */
public class Per_settings extends Base_activity implements OnClickListener,
		TextWatcher {
	/**
	 * Log tag; the static GetBitmapForFile also logs under it.
	 */
	private static final String THIS_FILE = "Per_settings";
	/**
	 * Broadcast action sent after a name, email or head image change has been stored locally.
	 */
	public static final String SELF_INFO_UPDATE = "self_info_update";
	/**
	 * Passed to the ring view's setMoveAble and setSelected; it is always true.
	 */
	private static final boolean IS_CHANGE_HEAD_NOW = true;

	private RelativeLayout layout_name, layout_phone, layout_email;
	private TextView phone_tv;
	private EditText name_tv, email_tv;
	private RingView mRvClip;
	private Button unbind;
	/**
	 * Set by go2Camera to the empty file handed to the camera, then read in onActivityResult under
	 * request code 1 to load the photo the camera wrote there.
	 */
	private Uri nowPicUri;
	private NetworkImageView mHvHead;
	private ImageView titleLeftBtn;
	private RelativeLayout mRlHead;
	/**
	 * The current user row from DBManager; initData replaces it. initWidget reads its head image
	 * URL, and extensionUpdate and Upload read its extension id.
	 */
	private Bean_extension mybe = null;
	/**
	 * Copies of the bean's name, extension code and email that fill the three fields; initWidget
	 * turns a null or literal "null" email into an empty string.
	 */
	private String name = "", phone = "", email = "";
	/**
	 * Built on the first head image tap and reused, so its button listeners are attached only
	 * once.
	 */
	private My_pop pop = null;
	/**
	 * Created on the unbind thread when first needed, and created again after the shared
	 * preferences are cleared.
	 */
	private PreferencesProviderWrapper prefProviderWrapper;
	private String logMessage = "我还轻于鸿毛";

	@Override
	protected void onDestroy() {
		logMessage = "我重于泰山了";
		// Cancels every queued request tagged "Per_settings" (both extensionUpdate and Upload set
		// that tag), so their toasts and view updates do not run once the activity is gone.
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue()
				.cancelAll("Per_settings");
		Log.e(THIS_FILE, logMessage);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initTitle must run before initWidget because afterTextChanged uses titleRightBtn.
		// initData must run before initWidget because initWidget reads name, phone, email and
		// mybe. initWindowHW sets the static sizes that GetBitmapForFile divides by.
		setContentView(R.layout.activity_per_settings);

		initTitle();
		initData();
		initWindowHW();
		initWidget();
		((SursenApplication) getApplication()).getActivityList().add(this);
		umeng();
	}

	/**
	 * Sends a "Per_Setting" analytics event with an "enter" attribute each time the screen is
	 * created.
	 */
	private void umeng() {
		Map<String, String> m = new HashMap<String, String>();
		m.put("enter", "进入个人设置页");
		MobclickAgent.onEvent(this, "Per_Setting", m);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initData() {
		// The new bean is replaced at once; if getUserBean returns null, mybe is null and name,
		// phone and email keep their earlier values (empty strings on the first call).
		mybe = new Bean_extension();
		mybe = DBManager.getInstance(this).getUserBean();
		if (mybe != null) {
			name = mybe.getRealName();
			phone = mybe.getExtensionCode();
			email = mybe.getEmail();
		}
	}

	private void initWidget() {

		unbind = (Button) findViewById(R.id.unbind);
		// Shows the pressed background on ACTION_DOWN and restores it on ACTION_UP, which also
		// opens the unbind dialog; returning false leaves the event unconsumed.
		unbind.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					unbind.setBackgroundResource(R.drawable.shape_unbing_pressed);
					break;
				case MotionEvent.ACTION_UP:
					unbind.setBackgroundResource(R.drawable.shape_unbing_normal);
					unbindAccount();
					break;

				}
				return false;
			}
		});
		layout_name = (RelativeLayout) findViewById(R.id.layout_name);
		layout_phone = (RelativeLayout) findViewById(R.id.layout_phone);
		layout_phone.setOnClickListener(this);
		layout_email = (RelativeLayout) findViewById(R.id.layout_email);

		name_tv = (EditText) findViewById(R.id.name_tv);
		name_tv.setText(name);
		// Puts the cursor after the last character of the loaded name.
		name_tv.setSelection(name.length());
		// The watcher is added after setText so that filling the field at start does not show the
		// save button.
		name_tv.addTextChangedListener(this);
		name_tv.setOnClickListener(this);
		phone_tv = (TextView) findViewById(R.id.phone_tv);
		phone_tv.setText(phone);
		email_tv = (EditText) findViewById(R.id.email_tv);
		// Both a null email and the literal string "null" are shown as an empty field.
		if (email == null) {
			email = "";
		} else if (email.equals("null")) {
			email = "";
		}
		email_tv.setText(email);
		// As with the name, the watcher is attached only after the initial text is set.
		email_tv.addTextChangedListener(this);
		email_tv.setOnClickListener(this);

		mHvHead = (NetworkImageView) findViewById(R.id.hv_head);

		Log.e(THIS_FILE, "mybe.getHeadImage():" + mybe.getHeadImage());
		UILManager.getInstance(this).loadHeadImage(mybe.getHeadImage(), mHvHead);

		mHvHead.setOnClickListener(this);
		mRlHead = (RelativeLayout) findViewById(R.id.rl_head);
		findViewById(R.id.btn_save).setOnClickListener(this);
		mRvClip = (RingView) findViewById(R.id.rv_clip);

		// The crop circle uses a 140 dp radius at a 250 dp vertical offset; on a density-2 screen
		// dp2Px gives 280 px and 500 px.
		mRvClip.circle_radius = Per_settings.dp2Px(this, 140);
		mRvClip.offset_y = Per_settings.dp2Px(this, 250);
		mRvClip.setMoveAble(true);
		// If the image cache already holds a bitmap for the user's head URL, the crop view starts
		// with it.
		if (ImageCacheManager.getInstance().getBitmap(mybe.getHeadImage()) != null) {
			mRvClip.setHeadView(ImageCacheManager.getInstance().getBitmap(
					mybe.getHeadImage()));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A result of OK marks the crop view selected. A result of CANCELED hides the crop overlay
		// and sets its tag to false, so the back key is no longer held by onKeyDown.
		if (resultCode == RESULT_OK) {
			mRvClip.setSelected(true);

			switch (requestCode) {
			case 1:
				// The previous camera bitmap is recycled before it is replaced, so only one is
				// held at a time.
				if (xiangJiBitmap != null) {
					xiangJiBitmap.recycle();
					xiangJiBitmap = null;
				}
				Uri uri = intent == null ? nowPicUri : intent.getData();
				// Decodes the camera file scaled to the crop view's current height and rotated by
				// its EXIF orientation; null means the file could not be resolved or decoded.
				Bitmap bm1 = getBitmapFromLocal(nowPicUri);
				if (bm1 != null) {
					// compressImage returns a separate bitmap, so bm1 can be recycled once the
					// crop view has the new one.
					xiangJiBitmap = compressImage(bm1);
					mRvClip.setMoveAble(IS_CHANGE_HEAD_NOW);
					mRvClip.setImageBitmap(xiangJiBitmap);
					bm1.recycle();
				} else {
					// If decoding fails, the overlay closes instead of showing an empty crop.
					mRlHead.setVisibility(View.GONE);
					mRlHead.setTag(false);
				}
				break;

			case 2:
				if (xiangCeBitmap != null) {
					xiangCeBitmap.recycle();
					xiangCeBitmap = null;
				}
				Log.e("data.getData()", intent.getData() + "");
				int width = (int) (Common.getDevicePix(this)[0] / 1.8);
				int height = (int) (Common.getDevicePix(this)[1] / 1.8);

				// The loader caches in memory and on disk, applies EXIF rotation, subsamples by an
				// integer factor and uses RGB_565 (2 bytes per pixel rather than the 4 of
				// ARGB_8888).
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.considerExifParams(true)
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
						.bitmapConfig(Bitmap.Config.RGB_565).build();

				// The gallery's content URI is handed over as a string; the image loader decodes
				// it asynchronously straight into the crop view.
				Uri uriString = Uri.parse(intent.getData() + "");
				ImageLoader.getInstance().displayImage(
						uriString.toString(), mRvClip, options);

				break;
			default:
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			mRvClip.setVisibility(View.GONE);
			mRlHead.setVisibility(View.GONE);
			mRlHead.setTag(false);
		}

		System.out.println("hellp");
	}

	/**
	 * 质量压缩
	 */
	private Bitmap compressImage(Bitmap image) {

		// Encodes the bitmap as JPEG at quality 90 into memory and decodes those bytes into a new
		// bitmap. The input is not recycled here; the caller does that.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 90, baos);// 质量压缩，把压缩后的数据存放到baos中

		ByteArrayInputStream isBm = new ByteArrayInputStream(
				baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
	}

	/**
	 * The left button closes the screen. The right save button starts invisible and only
	 * afterTextChanged makes it visible.
	 */
	private void initTitle() {
		setTitle(null);// 设置title文字
		titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);// 左边的图片
		titleLeftBtn.setVisibility(View.VISIBLE);// 设置左边的图片显示
		titleLeftBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleLeftBtn.setImageResource(R.drawable.back);// 设置左边图片样式
		titleRightBtn = (ImageView) findViewById(R.id.layout_titlebar_rightBtn);
		titleRightBtn.setVisibility(View.INVISIBLE);
		titleRightBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an exactly empty name is refused; a name made only of spaces passes this
				// check.
				if ("".equals(name_tv.getText().toString())) {
					showToast("姓名不能为空");
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					// Hiding the button stops a second submit until the next edit shows it again.
					titleRightBtn.setVisibility(View.INVISIBLE);
					String name = name_tv.getText().toString();
					String em = email_tv.getText().toString();
					// 去除特殊字符
					name = name.replace("Ü", "");
					// An empty email is allowed, so the user can clear it. A non-empty value that
					// fails Common.isEmail brings back the last saved email, and that setText
					// fires afterTextChanged, which shows the save button again.
					if (!Common.isEmail(em) && !TextUtils.isEmpty(em)) {
						showToast(R.string.wrong_email_format);
						email_tv.setText(email == null ? "" : email);
					} else {
						// 去除特殊字符
						em = em.replace("Ü", "");
						// Sends the name and email with every "Ü" removed.
						setTextInEditTextAll(name, em);
					}
				}
			}
		});

	}

	/**
	 * Forwards straight to extensionUpdate; being protected, a subclass can override this step.
	 */
	protected void setTextInEditTextAll(String name, String email) {
		extensionUpdate(name, email);
	}

	@Override
	public void onClick(View v) {
		// Chooses by view id; name_tv and email_tv also use this listener, but their ids fall
		// through to default.
		switch (v.getId()) {
		// The phone row only shows a toast; the number cannot be edited on this screen.
		case R.id.layout_phone:
			showToast("只可在绑定号码时设置");
			break;
		case R.id.hv_head:
			Map<String, String> m = new HashMap<String, String>();
			m.put("checkHead", "修改头像");
			MobclickAgent.onEvent(this, "Per_Setting", m);
			if (pop == null) {
				pop = new My_pop(this);
				Button xiangji = pop.getBt1();
				xiangji.setText("相机");
				xiangji.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// After the camera starts, the overlay is shown and its tag set to true so
						// the back key closes the overlay first; the gallery button below works
						// the same way.
						go2Camera();
						pop.disAppearPop();
						mRvClip.setVisibility(View.VISIBLE);
						mRlHead.setVisibility(View.VISIBLE);
						mRlHead.setTag(true);
					}
				});
				Button xiangce = pop.getBt2();
				xiangce.setText("相册");
				xiangce.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						go2Gallary();
						pop.disAppearPop();
						mRvClip.setVisibility(View.VISIBLE);
						mRlHead.setVisibility(View.VISIBLE);
						mRlHead.setTag(true);
					}
				});

				Button sysHeadImage = pop.getBt4();
				sysHeadImage.setText("系统头像");
				sysHeadImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Without a network connection, the system head image choice shows a toast
						// and leaves the popup open.
						if (!Common.netWorkEnable(Per_settings.this)) {
							Per_settings.this
									.showToast(R.string.net_work_invalid);
						} else {
							go2sysHeadImage();
							pop.disAppearPop();
						}
					}
				});
			}
			pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			pop.appearPop();
			break;
		case R.id.btn_save:
			// Gets the cropped bitmap from the ring view and writes it to a JPEG named by the
			// current milliseconds under Common.getImagePath, then recycles the bitmap.
			Bitmap bm = mRvClip.getBitmap(this);
			Log.e(THIS_FILE, "开始存");
			String path = Common.getImagePath(this) + "/"
					+ System.currentTimeMillis() + ".jpg";
			Common.saveBitmap2file(bm, path);
			if (bm != null) {
				bm.recycle();
			}
			// The saved path is kept in the crop view's tag; the head view and Upload both read it
			// back from there.
			mRvClip.setTag(path);
			Log.e(THIS_FILE, "存好了" + path);
			mRvClip.setSelected(IS_CHANGE_HEAD_NOW);
			// Shows the local file in the head view at once, before the upload has finished.
			mHvHead.setImageUrl((String) mRvClip.getTag(),
					ImageCacheManager.getInstance().getImageLoader());
			Upload((String) mRvClip.getTag());
			mRlHead.setVisibility(View.GONE);
			mRlHead.setTag(false);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the crop overlay is open (tag true), Back closes it and consumes the key. The tag
		// is null until the overlay is first opened, and the null check keeps the Boolean cast
		// from running on it.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& mRlHead.getTag() != null && (Boolean) mRlHead.getTag()) {
			mRlHead.setVisibility(View.GONE);
			mRlHead.setTag(false);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Asks for confirmation first; the work runs on a new thread because it touches the content
	 * provider, the database and preferences.
	 */
	private void unbindAccount() {
		showMyOKProgressDialog(
				getResources().getString(R.string.is_unbind),
				getResources().getString(R.string.unbind_content),
				"确定",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									// Deletes the SIP account with id 1 through the content
									// resolver, then empties the contacts table.
									getContentResolver().delete(
											ContentUris.withAppendedId(
													SipProfile.ACCOUNT_ID_URI_BASE,
													1), null, null);
									DBManager.getInstance(Per_settings.this)
											.cleanContactsTable();
									if (prefProviderWrapper == null) {
										prefProviderWrapper = new PreferencesProviderWrapper(
												Per_settings.this);
									}
									// The red envelope flag is read before the preferences are
									// wiped and written back at the end, so it survives the
									// unbind.
									Boolean sb = prefProviderWrapper
											.getPreferenceBooleanValue(
													"is_show_first_login_red_envelope",
													false);
									DataCleanManager
											.cleanSharedPreference(Per_settings.this);
									prefProviderWrapper = new PreferencesProviderWrapper(
											Per_settings.this);
									// After the reset, "has_already_setup" is set to false and the
									// two contact copy states to -2 and -1.
									prefProviderWrapper
											.resetAllDefaultValues();
									prefProviderWrapper
											.setPreferenceBooleanValue(
													"has_already_setup", false);
									prefProviderWrapper
											.setPreferenceIntegerValue(
													"postlocalcontactscopystate",
													-2);
									prefProviderWrapper
											.setPreferenceIntegerValue(
													"postlocalcontactsstate", -1);
									// The push alias becomes the current time in milliseconds, a
									// value not tied to the old account; mAliasCallback logs the
									// outcome.
									String alias = System
											.currentTimeMillis() + "";
									JPushInterface.setAliasAndTags(
											getApplicationContext(), alias,
											null, mAliasCallback);
									prefProviderWrapper
											.setPreferenceBooleanValue(
													"is_show_first_login_red_envelope",
													sb);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// Because this is in finally, message 0 is posted even when a
									// step above throws, so the dialog is always dismissed and the
									// user reaches the first login screen.
									mHandler.sendEmptyMessage(0);
								}
							}
						}).start();
					}
				}, getResources().getString(R.string.cancel),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});

	}

	/**
	 * Logs the push SDK's answer: code 0 means success, 6002 a timeout, and any other code is
	 * logged as a failure with that code.
	 */
	public final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				break;

			default:
				logs = "Failed with errorCode = " + code;
			}
			Log.e("SipHome", logs);
		}

	};

	/**
	 * 修改姓名与邮箱
	 */
	private void extensionUpdate(final String newName, final String newEmail) {

		// The extension id and both fields go into the URL; the JSON body is null, so the server
		// gets them only as URL parameters.
		String extensionUpdateUrl = api.getExtensionUpdateUrl(
				mybe.getExtensionId(), "realName", newName, "email", newEmail);
		Log.e("extensionUpdateUrl", extensionUpdateUrl);
		JsonObjectRequest feedjor = new JsonObjectRequest(Method.POST,
				extensionUpdateUrl, (JSONObject) null,
				new com.android.volley.Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e("Per_settings", response.toString());
						boolean result = false;
						try {
							// A missing or non-boolean "result" key leaves result false and counts
							// as a failure.
							result = response.getBoolean("result");
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
						if (result) {
							Toast.makeText(Per_settings.this,
									getString(R.string.noti_submitsuccess),
									Toast.LENGTH_SHORT).show();
							// Writes the database, reloads the bean and refreshes both fields.
							// Those setText calls fire afterTextChanged and show the save button,
							// so the GONE below has to come after them.
							updateLocal(newName, newEmail);
							initData();
							name_tv.setText(name);
							email_tv.setText(email == null ? "" : email);
							titleRightBtn.setVisibility(View.GONE);
						} else {
							Toast.makeText(Per_settings.this,
									getString(R.string.noti_submitfail),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new com.android.volley.Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(Per_settings.this,
								getString(R.string.noti_submitfail),
								Toast.LENGTH_SHORT).show();
					}
				});

		// This tag lets onDestroy cancel the request.
		feedjor.setTag("Per_settings");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(
				feedjor);

	}

	protected void updateLocal(String newName, String email) {
		// Updates the in-memory bean first, because updateLocalContacts reads its values from it.
		mybe.setRealName(newName);
		mybe.setEmail(email);
		int updatedRows = updateLocalContacts(Per_settings.this, mybe);
		Intent it = new Intent(SELF_INFO_UPDATE);
		sendBroadcast(it);
		Log.e("TAG", "当前用户信息修改:" + updatedRows);

		initData();

	}

	/**
	 * 修改本地数据库
	 */
	private int updateLocalContacts(Context ctxt, Bean_extension contactsBean) {
		// Maps the bean's email and real name to the "email" and "display_name" columns and passes
		// null where a selection would go.
		ContentValues values = new ContentValues();

		values.put("email", contactsBean.getEmail());
		values.put("display_name", contactsBean.getRealName());
		return DBManager.getInstance(Per_settings.this).updateAccountTable(
				null, values);
	}

	/**
	 * Static, so code elsewhere can store a new head image URL; returns the count that
	 * DBManager.updateAccountTable reports.
	 */
	public static int updateAccount(Context ctxt, String headImage) {
		int updatedRows = -1;
		ContentValues values = new ContentValues();
		values.put("headImage", headImage);
		updatedRows = DBManager.getInstance(ctxt).updateAccountTable(null,
				values);
		return updatedRows;
	}

	/**
	 * Holds the most recent head image upload request.
	 */
	private PostRequest npr;

	/**
	 * 上传个人头像
	 * 
	 * @param filepath
	 *            头像路径
	 */
	private void Upload(String filepath) {
		Log.e(THIS_FILE, "filepath:" + filepath);
		// 按"."分割，最后一段为文件后缀
		String[] strAy = filepath.split("\\.");
		StringBuffer fileString = new StringBuffer("");// 图片后缀，后面追加"@"及base64编码
		if (strAy.length != 0) {
			if (strAy.length != 1) {
				fileString.append(strAy[strAy.length - 1]);// extension type
			}
		}
		fileString.append("@");
		File file = new File(filepath);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// The buffer has 100 spare bytes, the file is read with a single read call, and only
			// the `length` bytes read are encoded. Base64.DEFAULT adds line breaks to the output.
			byte[] buffer = new byte[(int) file.length() + 100];
			int length = in.read(buffer);
			fileString.append(Base64.encodeToString(buffer, 0, length,
					Base64.DEFAULT));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The same UUID names the file in the URL and, on success, forms the stored head URL
		// GenerateApiUrl.serviceFileUrl + uuid.
		final String uuid = UUID.randomUUID().toString();
		String headPicUpdateUrl = api.getHeadPicUpdateUrl(
				mybe.getExtensionId(), uuid);
		Log.e(THIS_FILE, "fileString.toString():" + fileString.toString());
		Log.e(THIS_FILE, "headPicUpdateUrl:" + headPicUpdateUrl);
		// The query parameters of the head picture URL become POST form fields, and the encoded
		// image is added as "image".
		Map<String, String> params = getParamsFromUrl(headPicUpdateUrl);
		// 在这里可以再次添加参数 数据
		params.put("image", fileString.toString());

		// The request goes to the server URL itself; the update URL serves only as a source of
		// parameters.
		npr = new PostRequest(api.getServerUrl(), params,
				new Response.Listener<JSONObject>() {

					@SuppressWarnings("deprecation")
					@Override
					public void onResponse(JSONObject response) {
						Log.e("tag", "response:" + response.toString());
						boolean result = false;
						try {
							result = response.getBoolean("result");
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
						if (result) {
							Toast.makeText(Per_settings.this,
									getString(R.string.noti_submitsuccess),
									Toast.LENGTH_SHORT).show();
							int count = updateAccount(Per_settings.this,
									GenerateApiUrl.serviceFileUrl + uuid);
							Log.e("tag", "头像设置(照片):" + count);
							Intent it = new Intent(SELF_INFO_UPDATE);
							sendBroadcast(it);
							titleRightBtn.setVisibility(View.GONE);

						} else {
							Toast.makeText(Per_settings.this,
									getString(R.string.noti_submitfail),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(Per_settings.this,
								getString(R.string.noti_submitfail),
								Toast.LENGTH_SHORT).show();
					}
				});

		npr.setTag("Per_settings");
		VolleyRequestQueueSingleton.getInstance(Per_settings.this)
				.addToRequestQueue(npr);
	}

	/**
	 * 提供POST请求,请在此自行处理Body中的内容。
	 * 
	 */
	public class NormalPostRequest extends Request<JSONObject> {

		/**
		 * Returned by getParams, so Volley sends these entries as the form-encoded POST body.
		 */
		private Map<String, String> mMap;
		private Response.Listener<JSONObject> mListener;

		@SuppressWarnings("deprecation")
		public NormalPostRequest(String url, Map<String, String> map,
				Response.Listener<JSONObject> listener,
				Response.ErrorListener errorListener) {
			super(Method.POST, url, errorListener);
			mListener = listener;
			mMap = map;
		}

		@Override
		protected Map<String, String> getParams() throws AuthFailureError {
			return mMap;
		}

		@Override
		protected Response<JSONObject> parseNetworkResponse(
				NetworkResponse response) {
			// Decodes the body with the charset from the response headers (Volley's parser falls
			// back to ISO-8859-1 when none is given). Bad encoding or invalid JSON is returned as
			// a ParseError, which reaches the error listener.
			try {
				String jsonString = new String(
						response.data,
						HttpHeaderParser.parseCharset(response.headers));
				return Response
						.success(new JSONObject(jsonString),
								HttpHeaderParser.parseCacheHeaders(response));
			} catch (UnsupportedEncodingException e) {
				return Response.error(new ParseError(e));
			} catch (JSONException je) {
				return Response.error(new ParseError(je));
			}
		}

		@Override
		protected void deliverResponse(JSONObject response) {
			// Volley calls this on the main thread by default, so the listener may touch views.
			mListener.onResponse(response);
		}

	}

	@Override
	public Map<String, String> getParamsFromUrl(String url) {
		Map<String, String> map = null;
		// "h/p?a=1&b=2" gives {a=1, b=2}. A null URL or one without '?' gives an empty map, so the
		// caller never gets null.
		if (url != null && url.indexOf('?') != -1) {
			map = splitUrlQuery(url.substring(url.indexOf('?') + 1));
		}
		if (map == null) {
			map = new HashMap<String, String>();
		}
		return map;
	}

	@Override
	public Map<String, String> splitUrlQuery(String query) {
		Map<String, String> result = new HashMap<String, String>();

		// Values are not URL-decoded. The limit of 2 keeps later '=' in the value ("k=a=b" maps k
		// to "a=b"), pairs with no '=' are dropped, and for a repeated key the last one wins.
		String[] pairs = query.split("&");
		if (pairs != null && pairs.length > 0) {
			for (String pair : pairs) {
				String[] param = pair.split("=", 2);
				if (param != null && param.length == 2) {
					result.put(param[0], param[1]);
				}
			}
		}

		return result;
	}

	/**
	 * Static and set by initWindowHW; GetBitmapForFile divides image sizes by them.
	 */
	public static int WIN_WIDTH, WIN_HEIGHT;

	private void initWindowHW() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metric);
		// For a 1080x1920 display these are 360 and 384.
		WIN_WIDTH = metric.widthPixels / 3;
		WIN_HEIGHT = metric.heightPixels / 5;
	}

	private Bitmap getBitmapFromLocal(Uri pathUri) {
		String filePath = null;
		Bitmap bitmap = null;
		try {
			// A NullPointerException while resolving the path makes the method return null; the
			// caller then closes the overlay.
			filePath = Pic_util.getPath(this, pathUri);
		} catch (NullPointerException e) {
			return bitmap;
		}
		File file = new File(filePath);
		// The crop view's current height becomes the target length of the bitmap's longer side.
		bitmap = GetBitmapForFile(file, mRvClip.getHeight());
		return bitmap;
	}

	private void go2Camera() {
		// 跳转到拍照页面
		Intent intentFromCapture = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// An empty file named by the current milliseconds is created in the public DCIM folder
		// first, so the camera has somewhere to write through EXTRA_OUTPUT.
		String filepath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getAbsolutePath()
				+ "/"
				+ System.currentTimeMillis() + ".jpg";
		Log.e(THIS_FILE, filepath);
		File file = new File(filepath);
		// 照片文件不存在则创建
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Stored before the camera starts because onActivityResult reads it back under request
		// code 1.
		nowPicUri = Uri.fromFile(file);
		intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, nowPicUri);
		// 跳转相机
		startActivityForResult(intentFromCapture, 1);
	}

	private void go2Gallary() {
		Intent intentFromGallery = new Intent();
		// 设置文件类型
		intentFromGallery.setType("image/*");
		intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
		// 跳转系统相册
		startActivityForResult(intentFromGallery, 2);
	}

	private void go2sysHeadImage() {
		// Started without a result code, so any choice made there does not pass through
		// onActivityResult.
		startActivity(new Intent(this, Activity_headimage_setting.class));
	}

	public static int dp2Px(Context context, float dp) {
		// Adding 0.5 before the cast rounds to nearest: density 1.5 and 140 dp give 210.5, stored
		// as 210.
		return (int) ((context.getResources().getDisplayMetrics().density)
				* dp + 0.5f);
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may dismiss
	 * the dialog and start activities that the unbind thread asks for.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				dialog.dismiss();
				// Opens the first login screen, then finishes every registered activity, this one
				// included.
				startActivity(new Intent(Per_settings.this,
						Activity_firstLogin.class));
				ArrayList<Activity> list = ((SursenApplication) getApplication())
						.getActivityList();
				for (Activity a : list) {
					a.finish();
				}
				break;

			}
		}

	};
	private Bitmap xiangCeBitmap;

	/**
	 * The last decoded camera bitmap; it is recycled when the next camera result arrives.
	 */
	private Bitmap xiangJiBitmap;

	/**
	 * Decodes the file with inSampleSize 10 (the decoder may round this to a power of two), scales
	 * it so its longer side equals newHeight, and rotates it by the EXIF angle. For a decoded
	 * 400x300 image and newHeight 600, wh is 1.5 and the result is 600x450. It returns null if any
	 * decode or createBitmap fails.
	 */
	public static Bitmap GetBitmapForFile(File f, int newHeight) {
		Bitmap b = null;
		Log.e(THIS_FILE, "0");
		Options option;
		Log.e(THIS_FILE, "1");
		Log.e(THIS_FILE, "2");
		float scal = 1f;
		Log.e(THIS_FILE, "3");
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(f.getPath()));
			option = new Options();
			option.inSampleSize = 10;
			option.inPreferredConfig = Bitmap.Config.RGB_565;
			option.inJustDecodeBounds = false;
			b = BitmapFactory.decodeStream(fis, null, option);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			if (fis != null) {
				fis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e(THIS_FILE, "4");
		if (b == null) {
			return null;
		}
		int width = b.getWidth();
		int height = b.getHeight();
		Log.e("width", width + "");
		Log.e("height", height + "");
		Log.e("WIN_WIDTH", WIN_WIDTH + "");
		Log.e("WIN_HEIGHT", WIN_HEIGHT + "");
		Log.e("newHeight", newHeight + "");
		if (width / WIN_WIDTH > height / WIN_HEIGHT) {
			scal = height / WIN_HEIGHT;
		} else {
			scal = width / WIN_WIDTH;
		}
		if (b != null) {
			b.recycle();
			b = null;
		}
		// The file is opened and decoded a second time; the first decoded bitmap was already
		// recycled.
		FileInputStream bitmapstream = null;
		try {
			bitmapstream = new FileInputStream(new File(f.getPath()));
			Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 10;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inJustDecodeBounds = false;
			b = BitmapFactory.decodeStream(bitmapstream, null, opt);
		} catch (Exception e) {
		}
		try {
			if (bitmapstream != null) {
				bitmapstream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (b == null) {
			return null;
		}
		width = b.getWidth();
		height = b.getHeight();
		// Scaling by newHeight over the longer side keeps the aspect ratio.
		float wh = width > height ? newHeight / (float) width : newHeight
				/ (float) height;
		Matrix matrix = new Matrix();
		// 设置缩放比例
		matrix.postScale(wh, wh);
		// postRotate comes after postScale, so the scaled image is rotated; 90 or 270 degrees
		// swaps the final width and height.
		int degree = readPictureDegree(f.getAbsolutePath());
		matrix.postRotate(degree);
		Bitmap d = null;
		try {
			d = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
		} catch (Exception e) {
		}
		// Recycles the intermediate bitmap; only the scaled copy d is returned.
		if (b != null) {
			b.recycle();
		}
		return d;

	}

	/**
	 * Maps the EXIF orientation to 90, 180 or 270 degrees. Normal, flipped or unreadable images
	 * (IOException) give 0.
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Any change to either field shows the save button, with right padding of 1/22 of the screen
	 * width (49 px on a 1080 px wide screen).
	 */
	@Override
	public void afterTextChanged(Editable s) {
		titleRightBtn.setVisibility(View.VISIBLE);
		titleRightBtn.setImageResource(R.drawable.titlebar_save_pressed);
		int[] devicePix = Common.getDevicePix(this);
		titleRightBtn.setPadding(0, 0, devicePix[0] / 22, 0);
	}

}
