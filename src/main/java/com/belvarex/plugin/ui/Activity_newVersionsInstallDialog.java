/*
 * Shows a dialog-style screen announcing a new version, with a read-only description taken from a
 * stored preference or a default string. Confirming hands the downloaded package file to the
 * system installer through an ACTION_VIEW intent and closes the screen; cancelling just closes it.
 */
package com.belvarex.plugin.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

import java.io.File;

/**
 *  @category	新版本安装提示框
 */

public class Activity_newVersionsInstallDialog extends Base_activity implements	View.OnClickListener{
	public static final int STATE_DOWN_NONE = 0;
	public static final int STATE_DOWN_ING = 1;
	public static final int STATE_DOWN_SUCCESS = 2;
	/**
	 * File name looked up in the folder returned by Common.getDownfilePath, joined to it with a
	 * slash.
	 */
	public static final String APK_NAME = "doubi.apk";
	public static final String LABEL_NEW_VERSION_DOWN_STATE = "com.belvarex.plugin.newversionstate";
	public static final String LABEL_NEW_VERSION_DESCRIPT = "com.belvarex.plugin.newversiondescript";
	private PreferencesProviderWrapper prefProviderWrapper;
	private TextView titleView,cancleBtn,okBtn;
	private EditText descriptView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The share dialog layout is reused here: only its title, text field and two buttons are
		// filled in and wired.
		setContentView(R.layout.layout_dialog_shareweibo);
		prefProviderWrapper  = new PreferencesProviderWrapper(this);
		initWidget();
	}
	
	 private void initWidget() {
		titleView = (TextView) findViewById(R.id.textView1);
		titleView.setText(R.string.newversion);
		descriptView = (EditText)findViewById(R.id.layout_dialog_shareEdit);
		String newVersionDescript = prefProviderWrapper.getPreferenceStringValue(LABEL_NEW_VERSION_DESCRIPT);
		// An empty or missing stored description shows the default text instead.
		if (TextUtils.isEmpty(newVersionDescript)) {
			descriptView.setText(R.string.newversion_descript_default);
		}else{
			descriptView.setText(newVersionDescript);
		}
		// 不可编辑
		descriptView.setEnabled(false);
		descriptView.setFocusable(false);
		cancleBtn = (TextView)findViewById(R.id.shareweibo_btnCancle);
		cancleBtn.setOnClickListener(this);
		okBtn = (TextView)findViewById(R.id.shareweibo_btnSubmit);
		okBtn.setOnClickListener(this);
	}
	 
	 @Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.shareweibo_btnSubmit:
				//确定
				Intent install = new Intent(Intent.ACTION_VIEW);
				// The path is the download folder plus "/" plus APK_NAME, e.g. <folder>/doubi.apk,
				// sent with the package-archive MIME type so the installer handles it.
				install.setDataAndType(Uri.fromFile(new File(Common.getDownfilePath(this) + "/"
						+ APK_NAME)), "application/vnd.android.package-archive");
				startActivity(install);
				// The screen finishes right after the hand-off, so returning from the installer
				// does not show this dialog again.
				finish();
				break;
			case R.id.shareweibo_btnCancle:
				finish();
				break;
			default:
				break;
			}
		}
}
