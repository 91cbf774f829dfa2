package com.belvarex.plugin.ui.newcall.incall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import pl.droidsonroids.gif.GifDrawable;

/**
 * ImageView that can display GIF images.
 * 
 */
public class Custom_GifImageView extends ImageView {

	/**
	 * Android XML attribute namespace.
	 */
	static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	public Custom_GifImageView(Context context) {
		super(context);
	}

	public Custom_GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Custom_GifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the content of this GifImageView to the specified GifDrawable.
	 * 
	 * @param gd
	 *            GifDrawable to display
	 */
	public void setResource(GifDrawable gd) {
		// Sets the drawable directly, so the GIF renders and animates as GifDrawable drives it.
		super.setImageDrawable(gd);
	}
}
