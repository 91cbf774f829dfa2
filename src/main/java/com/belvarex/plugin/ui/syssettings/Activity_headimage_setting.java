/*
 * Lets the user pick a system head image. On creation it shows a loading overlay and requests the
 * picture list for the stored extension id through Volley. The "pictures" array is parsed with
 * Gson into Picture objects and bound to an ExpandableListView through Adapter_headimage_list.
 * showNotify and disNotify are public so that cell adapters can show or hide the same overlay
 * while a choice is submitted. The request is tagged so onDestroy can cancel it.
 */
package com.belvarex.plugin.ui.syssettings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.beans.Picture;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 头像选择界面
 */
public class Activity_headimage_setting extends Base_activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	ArrayList<Picture> picutres;
	private Adapter_headimage_list adapter;
	private ExpandableListView headImage_view;
	LinearLayout headimage_progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_headimage_setting);
		initTitle();
		initWidget();
	}

	private void initTitle() {
		setTitle(null);
		titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
		titleLeftBtn.setVisibility(View.VISIBLE);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity_headimage_setting.this.finish();
			}
		});
		titleLeftBtn.setImageResource(R.drawable.back);
	}

	/**
	 * r is a string resource id. The overlay layout must have a TextView as its second child,
	 * because getChildAt(1) is cast to TextView.
	 */
	public void showNotify(int r) {
		headimage_progress.setVisibility(View.VISIBLE);
		TextView tv = (TextView) headimage_progress.getChildAt(1);
		tv.setText(r);

	}

	public void disNotify() {
		headimage_progress.setVisibility(View.GONE);
	}

	private void initWidget() {
		headImage_view = (ExpandableListView) findViewById(R.id.headimage_setting_list);
		// The overlay must be looked up before showNotify is called below, or showNotify would
		// dereference null.
		headimage_progress=(LinearLayout) findViewById(R.id.headimage_progress);
		
		DBManager db = DBManager.getInstance(this);
		String extensionId = db.queryExtensionId();
		// The extension id from the local database selects which account's head pictures the
		// server returns.
		String activityUrl = api.getPictureUrl(extensionId, "", "head", "");
		Log.e("url", activityUrl);
		showNotify(R.string.headimage_loding);
		JsonObjectRequest jor = new JsonObjectRequest(activityUrl, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e("json", response.toString());
						try {
							// A missing "pictures" key throws JSONException. It is caught, so the
							// overlay is still hidden at the end of onResponse.
							String json = response.getString("pictures");
							Gson gson = new Gson();
							// 使用GSON，直接转成ArrayList对象
							ArrayList<Picture> pictures = gson.fromJson(
									json,
									new TypeToken<ArrayList<Picture>>() {
									}.getType());
							pictures.size();

							DBManager db = DBManager
									.getInstance(Activity_headimage_setting.this);
							String extensionId = db.queryExtensionId();
							adapter = new Adapter_headimage_list(
									Activity_headimage_setting.this, pictures,
									extensionId);
							headImage_view
									.setGroupIndicator(null);
							headImage_view.setAdapter(adapter);
							// While every group is collapsed, the flattened count equals the group
							// count. Saving it first gives one expandGroup call per group, even
							// though the count grows as groups open.
							int groupCount = headImage_view.getCount();
							for (int i = 0; i < groupCount; i++) {
								headImage_view.expandGroup(i);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						disNotify();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network or server error the overlay is hidden and the screen
						// closes, because there is nothing to choose from.
						disNotify();
						Activity_headimage_setting.this.finish();
					}
				});
		// This tag must match the one passed to cancelAll in onDestroy.
		jor.setTag("Activity_headimage_setting");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(jor);
	}

	@Override
	protected void onDestroy() {
		// Cancelling pending requests keeps their callbacks from touching this activity's views
		// after it is destroyed.
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue()
				.cancelAll("Activity_headimage_setting");
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.layout_titlebar_leftBtn:
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {

		default:
			break;
		}
	}
}
