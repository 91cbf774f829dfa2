package com.belvarex.plugin.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * Volley's NetworkImageView that also hands each bitmap it shows to a listener.
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {
	public interface onBitmapResponse {
		void onResponse(Bitmap b);
	}

	private onBitmapResponse mOnBitmapResponse;

	public NetworkImageView(Context context) {
		super(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmOnBitmapResponse(onBitmapResponse l) {
		mOnBitmapResponse = l;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (bm != null && mOnBitmapResponse != null)
			mOnBitmapResponse.onResponse(bm);
	}
}
