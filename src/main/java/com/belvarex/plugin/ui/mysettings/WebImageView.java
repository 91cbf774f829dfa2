package com.belvarex.plugin.ui.mysettings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/** ImageView that loads its picture from a URL (http, file or content) in the background. */
public class WebImageView extends ImageView {

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadImageUrl(String url) {
		ImageLoader.getInstance().displayImage(url, this);
	}
}
