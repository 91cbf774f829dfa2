/*
 * Shows a red-envelope screen after a first login, fetches an amount from the server and displays
 * it, and closes itself after five seconds or when any of its three buttons is tapped. onCreate
 * schedules the timed close, binds the views, sends a Volley request whose callbacks write to the
 * content text, wires the click handlers and then calls finishAllActivity on the application with
 * this activity. The request carries a tag so that onDestroy can cancel it.
 */
package com.belvarex.plugin.ui.newcall.redenevlope;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Activity_firstLogin;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.PostRequest;
import com.belvarex.plugin.ui.SursenApplication;
import com.belvarex.plugin.wxapi.WXEntryActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstLoginRedEnvelopeActivity extends Base_activity implements
		View.OnClickListener {

	private ImageView ivClose;
	private ImageView ivShare;
	private ImageView ivLogin;
	private TextView tvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_login_redenvelope);
		// The 5000 ms close is scheduled first, so the screen goes away even if the server never
		// answers.
		autoFinish(5 * 1000);
		initViews();
		// Must follow initViews, because both response callbacks write to tvContent.
		getContent();
		setListeners();
		SursenApplication.getInstance().finishAllActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initViews() {
		ivClose = (ImageView) findViewById(R.id.iv_close);
		ivShare = (ImageView) findViewById(R.id.iv_share);
		ivLogin = (ImageView) findViewById(R.id.iv_login);
		tvContent = (TextView) findViewById(R.id.tv_content);
	}

	private void getContent() {
		String postUrl = api.getRegistMoney("", "0", "");
		PostRequest prm = new PostRequest(postUrl, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// The amount string is shown exactly as the server sends it. A
							// response without an "amount" key shows the same busy message as a
							// network error.
							tvContent.setText(response.getString("amount"));
						} catch (JSONException e) {
							e.printStackTrace();
							tvContent.setText("网络繁忙");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						tvContent.setText("网络繁忙");
					}
				});
		// The same tag string is passed to cancelAll in onDestroy, so a reply that comes after the
		// activity is gone is not delivered to its views.
		prm.setTag("FirstLoginRedEnvelopeActivity");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(prm);
	}

	@Override
	protected void onDestroy() {
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue()
				.cancelAll("FirstLoginRedEnvelopeActivity");
		super.onDestroy();
	}

	private void setListeners() {
		ivClose.setOnClickListener(this);
		ivShare.setOnClickListener(this);
		ivLogin.setOnClickListener(this);
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void autoFinish(int delayedTime) {
		// A no-argument Handler binds to the calling thread's looper, here the main thread from
		// onCreate, so finish runs on the UI thread once the delay ends.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				FirstLoginRedEnvelopeActivity.this.finish();
			}
		}, delayedTime);
	}

	@Override
	public void onClick(View v) {
		// Each branch finishes this activity, so any tap dismisses the screen.
		switch (v.getId()) {
		case R.id.iv_close:
			finish();
			break;
		case R.id.iv_share:
			// Logs the share click and queries the extension id, then opens WXEntryActivity with a
			// share title and text, and closes this screen.
			ClickLogManager.getInstance(this).editClickLog("Share_RedEnvelop");
			DBManager.getInstance(this).queryExtensionId();
			Intent goWeibo = new Intent(this, WXEntryActivity.class);
			goWeibo.putExtra("shareTitle",
					getString(R.string.red_envelope_comeon));
			goWeibo.putExtra("shareText", "www.doubi.com");
			startActivity(goWeibo);
			finish();
			break;
		case R.id.iv_login:
			Intent goPurse = new Intent(this, Activity_firstLogin.class);
			// With CLEAR_TOP, an Activity_firstLogin instance already in the task is brought
			// forward and the activities above it are closed, rather than a new one being stacked.
			goPurse.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goPurse);
			finish();
			break;
		}
	}
}
