/*
 * Shows a web page in a progress web view: the user agreement at GenerateApiUrl.PROTOCOL_URL by
 * default, or the title and address given in the intent extras. A FINISH_ACTION broadcast from
 * elsewhere closes it. It also finishes itself whenever it stops, unless it was opened with
 * isFromHelp set.
 */
package com.belvarex.plugin.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.belvarex.plugin.R;
import com.belvarex.plugin.widgets.ProgressWebView;

//手机客户端用户协议.

public class Activity_protocol extends Base_activity {
	private String url;
	private ProgressWebView webview;
	private Boolean isCoupon = false;
	/**
	 * When true, the page stays alive through onStop; otherwise, leaving the screen finishes it.
	 */
	private Boolean isFromHelp = false;
	/**
	 * 内部逻辑: 当需要发送退出应用时,发送此动作. 而本页面,收到此动作,自动关闭本页面.
	 */
	public static String FINISH_ACTION = "com.sursen.doubi.ui.protocolfinish";
	private myFinishReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_protocol);

		// 内部逻辑
		mReceiver = new myFinishReceiver();
		IntentFilter f = new IntentFilter(FINISH_ACTION);
		registerReceiver(mReceiver, f);

		Bundle bundle = getIntent().getExtras();
		// A title extra without a url still loads the default agreement; the flags are read in
		// both blocks, so with both keys present the second read gives the same values.
		if (bundle != null && bundle.containsKey("title")) {
			setTitle(bundle.getString("title"));
			isCoupon = bundle.getBoolean("IsyouHuiQuan");
			isFromHelp = bundle.getBoolean("isFromHelp");
		} else {
			// With no title extra, the title is set to null.
			setTitle(null);
		}

		if (bundle != null && bundle.containsKey("url")) {
			url = getIntent().getExtras().getString("url");
			isCoupon = bundle.getBoolean("IsyouHuiQuan");
			isFromHelp = bundle.getBoolean("isFromHelp");
		} else {
			url = GenerateApiUrl.PROTOCOL_URL;
		}
		useTitlebarLeftBtn(true);
		titleLeftBtn.setImageResource(R.drawable.back_white);

		webview = (ProgressWebView) findViewById(R.id.layout_protocolWeb);
		webview.getSettings().setJavaScriptEnabled(true);
		// 设置UA
		webview.getSettings().setUserAgentString("user-agent-string");
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setSupportZoom(true);
		// 缓存
		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setCacheMode(
				android.webkit.WebSettings.LOAD_DEFAULT);
		webview.loadUrl(url);

		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	@Override
	protected void onDestroy() {
		try{
			// Unregistering a receiver that is not registered throws, so any error here is ignored
			// and destruction carries on.
			unregisterReceiver(mReceiver);
		}catch(Exception e){
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// E.g. opened from help with isFromHelp true, the page survives going to the background;
		// from anywhere else, stopping it also finishes it.
		if (!isFromHelp) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Any FINISH_ACTION broadcast closes this page, whatever its extras or flags.
	 */
	private class myFinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Activity_protocol.this.finish();
		}
	}
}
