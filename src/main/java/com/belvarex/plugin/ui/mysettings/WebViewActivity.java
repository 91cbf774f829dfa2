/*
 * Shows a web page whose title and URL come from the "TITLE" and "URL" intent extras. JavaScript
 * is turned on and a FunctionSocialClick object is exposed to page scripts as "webfunction". Page
 * calls to click_btn and slippage each write one click-log entry. A visible back button finishes
 * the screen, and onDestroy clears the WebView cache.
 */
package com.belvarex.plugin.ui.mysettings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.SursenApplication;

public class WebViewActivity extends Base_activity {
	private WebView wvPage;
	private String URL, title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		((SursenApplication) getApplication()).getActivityList().add(this);
		// initDatas must run before initTitle and setWvPage, since both read the title and URL it
		// stores.
		initWidgets();
		initDatas();
		initTitle();
		setWvPage(); 
		addSocialLog();
		setBackBtn();
	}

	private void setBackBtn() {
		titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
		titleLeftBtn.setVisibility(View.VISIBLE);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewActivity.this.finish();
			}
		});
		titleLeftBtn.setImageResource(R.drawable.back);
	}

	public void initTitle() {
		
		((TextView) findViewById(R.id.layout_titlebar_title))
				.setText(title);
	}

	@Override
	protected void onDestroy() {
		// Passing true clears the cache's disk files as well as memory before the activity goes
		// away.
		wvPage.clearCache(true);
		super.onDestroy();
	}

	public void initDatas() {
		Intent intent = getIntent();
		title = intent.getStringExtra("TITLE");
		URL = intent.getStringExtra("URL");
	}

	public void initWidgets() {
		wvPage = (WebView) findViewById(R.id.wv_page);
	}

	public void setWvPage() {
		wvPage.getSettings().setJavaScriptEnabled(true);
		wvPage.loadUrl(URL);
	}
	
	@SuppressLint("JavascriptInterface")
	private void addSocialLog(){
		FunctionSocialClick function = new FunctionSocialClick();
		// Page scripts reach the methods of this object marked @JavascriptInterface through the
		// global name "webfunction".
		wvPage.addJavascriptInterface(function, "webfunction");
	}
	
private class FunctionSocialClick {
		
		@JavascriptInterface
		public void imgId(String img_id) {
		}
		
		@JavascriptInterface
		public void click_btn() {
			// getInstance runs with this activity before the static editClickLog, in the same way
			// MySettingsActivity logs its clicks.
			ClickLogManager.getInstance(WebViewActivity.this);
			ClickLogManager.editClickLog("Stranger_profile_click");
		}
		
		@JavascriptInterface
		public void slippage(){
			ClickLogManager.getInstance(WebViewActivity.this);
			ClickLogManager.editClickLog("Stranger_photo_scan");
		}
	}
}
