package com.belvarex.plugin.ui.shares.qq;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** Image helpers of the share screens. */
public class Util {
	/** the bitmap as PNG bytes (a share's thumbnail); recycles it when asked */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
