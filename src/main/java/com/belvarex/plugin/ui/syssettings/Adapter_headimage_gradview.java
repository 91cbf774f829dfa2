/*
 * Binds an array of PictureParam to grid cells, each showing a picture name and its head image.
 * Tapping a cell POSTs a head-picture update for that picture code and shows the host activity's
 * overlay. If the server answers result=true, the image URL is stored through
 * Per_settings.updateAccount and a "self_info_update" broadcast is sent. When a row was updated,
 * the app returns to Per_settings; otherwise it shows submit_error. Because mcontext is cast to
 * Activity_headimage_setting, the adapter only works inside that activity.
 */
package com.belvarex.plugin.ui.syssettings;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvarex.plugin.R;
import com.belvarex.plugin.imageutils.UILManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.beans.PictureParam;
import com.belvarex.plugin.ui.persettings.Per_settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统头像显示列表展示
 * 
 */
public class Adapter_headimage_gradview extends BaseAdapter {
	Context mcontext;
	int groupPosition;
	int childPosition;
	PictureParam[] pics;
	String extensionId;

	/**
	 * 适配器实例化
	 * 
	 * @param mcontext
	 *            Context
	 * @param pics
	 *            图片参数
	 * @param groupPosition
	 *            一级分组索引
	 * @param childPosition
	 *            二级索引
	 * @param extensionId
	 *            分机号
	 */
	public Adapter_headimage_gradview(Context mcontext, PictureParam[] pics,
			int groupPosition, int childPosition, String extensionId) {
		super();
		this.mcontext = mcontext;
		this.pics = pics;
		this.groupPosition = groupPosition;
		this.childPosition = childPosition;
		this.extensionId = extensionId;
	}

	@Override
	public int getCount() {
		// One cell per array element, so an empty array shows an empty grid.
		return pics.length;
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId are not used for lookup; getView reads pics by position directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	class holderHeadImage {
		ImageView imageViewPicture;
		TextView textViewName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holderHeadImage holder = new holderHeadImage();
		final PictureParam param = pics[position];

		// A new cell is inflated only when there is no view to recycle. Its child views are cached
		// in the tag, so recycled cells skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mcontext).inflate(
					R.layout.item_headimage, null);
			holder.imageViewPicture = (ImageView) convertView
					.findViewById(R.id.headimage_picture);
			holder.textViewName = (TextView) convertView
					.findViewById(R.id.headimage_name);
			convertView.setTag(holder);
		} else {
			holder = (holderHeadImage) convertView.getTag();
		}
		holder.textViewName.setText(param.getName());
		// The image is loaded on every bind, so a recycled cell does not keep the previous
		// picture.
		UILManager.getInstance(mcontext).loadHeadImage(param.getHeadImageUrl().toString(),
				holder.imageViewPicture);
		// The listener is reset on every bind so that it captures this position's param, not the
		// one from the recycled view's earlier position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				GenerateApiUrl api = new GenerateApiUrl(mcontext);
				// The extension id and picture code are both carried in the URL, and the POST body
				// is null.
				final String url = api.getHeadPicUpdateUrl(extensionId,
						param.getPicCode());

				((Activity_headimage_setting) mcontext)
						.showNotify(R.string.headimage_comitting);

				JsonObjectRequest json = new JsonObjectRequest(Request.Method.POST,
						url, (JSONObject) null, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								try {

									boolean result;
									// A missing "result" key throws JSONException, which is only
									// printed, and the overlay is left visible.
									result = (Boolean) response.get("result");
									System.out.println(result);
									if (result) {

										ContentValues cv = new ContentValues();
										cv.put("head_image",
												param.getHeadImageUrl().toString());
										// count is the number of local rows updated with the new
										// image URL. It decides between success and error below.
										int count = Per_settings.updateAccount(mcontext, param.getHeadImageUrl().toString());
										Log.e("tag", "头像设置(系统头像):" + count);
										// 通知其他地方更新数据
										Intent it = new Intent(
												"self_info_update");
										// The broadcast is sent whenever the server accepted the
										// change, even if no local row was updated.
										mcontext.sendBroadcast(it);
										if (count > 0) {
											String message = mcontext.getString( R.string.headimage_update_success);
											Toast.makeText(mcontext, message,Toast.LENGTH_SHORT).show();
											Intent intent = new Intent(
													mcontext,
													Per_settings.class);
											// CLEAR_TOP brings an existing Per_settings back to
											// the top and finishes the activities above it. The
											// explicit finish also closes this picker.
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											mcontext.startActivity(intent);
											((Activity_headimage_setting) mcontext)
													.finish();
										} else {
											Toast.makeText(mcontext, R.string.submit_error,
													Toast.LENGTH_SHORT).show();
											((Activity_headimage_setting) mcontext)
													.disNotify();
										}
									} else {
										Toast.makeText(mcontext, R.string.submit_error,
												Toast.LENGTH_SHORT).show();
										((Activity_headimage_setting) mcontext)
												.disNotify();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Network or server errors show the same submit_error toast and
								// hide the overlay, so the user can pick again.
								Toast.makeText(mcontext, R.string.submit_error,
										Toast.LENGTH_SHORT).show();
								((Activity_headimage_setting) mcontext)
										.disNotify();
							}
						});
				VolleyRequestQueueSingleton
						.getInstance(mcontext)
						.addToRequestQueue(json);

			}
		});

		return convertView;
	}
}
