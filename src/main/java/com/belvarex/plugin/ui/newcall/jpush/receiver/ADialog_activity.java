/*
 * Shows a dialog-style screen with the push title and description that IncallReceiver saved in
 * preferences when an activity-type notification was opened. Each of the two image buttons closes
 * the screen. The "isee" button first wipes the stored push fields. The "comeon" button opens
 * Activity_web and leaves the fields in place. Pressing back also wipes them.
 */
package com.belvarex.plugin.ui.newcall.jpush.receiver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.Activity_web;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

public class ADialog_activity extends Base_activity implements
		View.OnClickListener {

	private TextView titleTv, contentTv;
	private ImageView iseeBtn, joinBtn;
	private PreferencesProviderWrapper pp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_activity);
		pp = new PreferencesProviderWrapper(this);
		// The preferences wrapper must exist before initWidget runs, because initWidget reads the
		// title and description from it.
		initWidget();

	}

	private void initWidget() {
		titleTv = (TextView) findViewById(R.id.dialogActivity_title);
		contentTv = (TextView) findViewById(R.id.dialogActivity_content);

		iseeBtn = (ImageView) findViewById(R.id.dialogActivity_iseeBtn);
		iseeBtn.setOnClickListener(this);
		joinBtn = (ImageView) findViewById(R.id.dialogActivity_comeonBtn);
		joinBtn.setOnClickListener(this);


		titleTv.setText(pp
				.getPreferenceStringValue(IncallReceiver.PUSH_TITLE));
		contentTv.setText(pp.getPreferenceStringValue(IncallReceiver.PUSH_CONTENT_DESCRIPT));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialogActivity_iseeBtn:
			clear();
			break;
		case R.id.dialogActivity_comeonBtn:
			Intent web = new Intent(this, Activity_web.class);
			startActivity(web);
			break;
		default:
			break;
		}
		// Runs after every click, so either button closes the dialog.
		finish();
	}
	
	/**
	 * Resets the push type to 0 (TYPE_PUSH_NONE) and nulls the stored strings so that a later read
	 * finds no pending push; PUSH_ACTIVITY_ID is left as it was.
	 */
	private void clear(){
		pp.setPreferenceIntegerValue(IncallReceiver.TYPE_PUSH, 0);
		pp.setPreferenceStringValue(IncallReceiver.PUSH_CONTENT, null);
		pp.setPreferenceStringValue(IncallReceiver.PUSH_CONTENT_DESCRIPT, null);
		pp.setPreferenceStringValue(IncallReceiver.PUSH_TITLE, null);
	}

	@Override
	public void onBackPressed() {
		clear();
		super.onBackPressed();
	}
}
