/*
 * Shows a web page whose address comes from the launching intent's "url" extra, under a title bar
 * whose back button finishes the activity. The WebView gets JavaScript, file access, a wide
 * viewport, zoom support without built-in controls, the app cache, default cache mode and a
 * transparent background. It also exposes an object named "function" to page scripts, whose
 * userAgent method returns "android".
 */
package com.belvarex.plugin.ui.syssettings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.widgets.ProgressWebView;

public class Activity_about_child extends Base_activity {
	private ProgressWebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about_child);

		setTitle(null);
		titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
		titleLeftBtn.setVisibility(View.VISIBLE);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleLeftBtn.setImageResource(R.drawable.back);	
		
		TextView title = (TextView) findViewById(R.id.layout_titlebar_title);
		title.setGravity(Gravity.CENTER);
		
		webview = (ProgressWebView) findViewById(R.id.layout_protocolWeb);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setUserAgentString("user-agent-string");
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setUseWideViewPort(true);
		// 设置支持用户缩放
		webview.getSettings().setSupportZoom(true);
		// 缓存
		webview.getSettings().setAppCacheEnabled(true);
		// 背景透明
		webview.setBackgroundResource(android.R.color.transparent);
		// The background is cleared three ways: a transparent resource, a transparent color, and
		// alpha 0 on the resulting drawable.
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.getBackground().setAlpha(0);

		// Page scripts reach this object as "function"; only methods marked @JavascriptInterface
		// are callable from JavaScript.
		webview.addJavascriptInterface(new function(), "function");

		// 默认缓存模式
		webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// The intent must carry extras with a "url" string; if it has no extras, getExtras returns
		// null and this line throws.
		webview.loadUrl(getIntent().getExtras().getString("url"));
	}

	class function {
		@JavascriptInterface
		public String userAgent() {
			return "android";
		}
	}

}
