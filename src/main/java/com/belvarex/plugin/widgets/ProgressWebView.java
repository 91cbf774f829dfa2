package com.belvarex.plugin.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.belvarex.plugin.R;

/** WebView with a thin load-progress bar along its top edge; the bar hides when the page has loaded. */
public class ProgressWebView extends WebView {
	private final ProgressBar bar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		bar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
		bar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) (3 * getResources().getDisplayMetrics().density), 0, 0));
		addView(bar);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				bar.setProgress(newProgress);
				bar.setVisibility(newProgress >= 100 ? GONE : VISIBLE);
			}
		});
	}
}
