/*
 * Shows a red-envelope screen for later logins: a close button and a share button, with no server
 * content. onCreate sets the layout, schedules a close after three seconds, binds and wires the
 * two buttons, then calls finishAllActivity on the application with this activity. A tap on either
 * button, or the timer, finishes the screen.
 */
package com.belvarex.plugin.ui.newcall.redenevlope;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.SursenApplication;
import com.belvarex.plugin.wxapi.WXEntryActivity;

public class MoreLoginRedEnvelopeActivity extends Base_activity implements
		View.OnClickListener {

	private ImageView ivClose;
	private ImageView ivShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_login_redenvelope);
		// Closes the screen after 3000 ms. The posted runnable runs on the main looper, since the
		// Handler is created here on the UI thread.
		autoFinish(3000);
		initViews();
		setListeners();
		SursenApplication.getInstance().finishAllActivity(this);
	}

	private void initViews() {
		ivClose = (ImageView) findViewById(R.id.iv_close);
		ivShare = (ImageView) findViewById(R.id.iv_share);
	}

	private void setListeners() {
		ivClose.setOnClickListener(this);
		ivShare.setOnClickListener(this);
	}

	private void autoFinish(int delayedTime) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MoreLoginRedEnvelopeActivity.this.finish();
			}
		}, delayedTime);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close:
			finish();
			break;
		case R.id.iv_share:
			// Same share flow as on the first-login screen: log the click, query the extension id,
			// open WXEntryActivity with the title and text extras, then finish.
			ClickLogManager.getInstance(this).editClickLog("Share_RedEnvelop");
			DBManager.getInstance(this).queryExtensionId();
			Intent goWeibo = new Intent(this, WXEntryActivity.class);
			goWeibo.putExtra("shareTitle",
					getString(R.string.red_envelope_comeon));
			goWeibo.putExtra("shareText", "www.doubi.com");
			startActivity(goWeibo);
			finish();
			break;
		}
	}
}
