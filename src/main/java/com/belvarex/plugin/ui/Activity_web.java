/*
 * Displays the address from a stored push message in a web view. Its title is the stored push
 * title or, if that is empty, a label chosen by push type. On destroy it clears the stored push
 * fields, so the same push content does not show again on a later visit.
 */
package com.belvarex.plugin.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.newcall.jpush.receiver.IncallReceiver;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.belvarex.plugin.widgets.ProgressWebView;

/**
 * 该界面用于显示推送内容中的网址
 */
public class Activity_web extends Base_activity {
	private ProgressWebView webview;

	private PreferencesProviderWrapper pp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_webshow);
		pp = new PreferencesProviderWrapper(this);
		// PUSH_CONTENT
		String url = pp.getPreferenceStringValue(IncallReceiver.PUSH_CONTENT,
				null);
		webview = (ProgressWebView) findViewById(R.id.web);
		webview.getSettings().setJavaScriptEnabled(true);
		// 设置UA
		webview.getSettings().setUserAgentString("user-agent-string");
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setSupportZoom(true);
		// 缓存
		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setCacheMode(
				android.webkit.WebSettings.LOAD_DEFAULT);
		webview.loadUrl(url);
		// 设置标题
		// PUSH_TITLE
		int res = R.string.label_activity;
		// 2=广告, 3=活动
		int type = pp.getPreferenceIntegerValueHaveDefault(
				IncallReceiver.TYPE_PUSH, 0);
		switch (type) {
		case 2:
			res = R.string.label_advertisement;
			break;
		case 3:
			res = R.string.label_activity;
			break;
		}

		String title = pp.getPreferenceStringValue(IncallReceiver.PUSH_TITLE);
		// A non-empty stored push title wins over the label chosen by type.
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		} else {
			setTitle(getString(res));
		}
		useTitlebarLeftBtn(true);
		titleLeftBtn.setImageResource(R.drawable.back);
	}

	public void onClickLeft(View view) {
		finish();
	}

	/**
	 * 清除已显示的推送内容
	 */
	@Override
	protected void onDestroy() {
		// The type is reset to 0 and the strings to null, so a later open of this screen finds no
		// pending push.
		pp.setPreferenceIntegerValue(IncallReceiver.TYPE_PUSH, 0);
		pp.setPreferenceStringValue(IncallReceiver.PUSH_CONTENT, null);
		pp.setPreferenceStringValue(IncallReceiver.PUSH_CONTENT_DESCRIPT, null);
		pp.setPreferenceStringValue(IncallReceiver.PUSH_TITLE, null);
		super.onDestroy();
	}
}
