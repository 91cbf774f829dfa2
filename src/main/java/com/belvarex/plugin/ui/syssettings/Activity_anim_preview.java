package com.belvarex.plugin.ui.syssettings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.Base_activity;

/** Plays the web page of a call-show animation (extra "previewUrl") until closed. */
public class Activity_anim_preview extends Base_activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anim_preview);
		webView = (WebView) findViewById(R.id.anim_preview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("previewUrl"));
		findViewById(R.id.preview_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
