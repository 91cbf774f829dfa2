package com.belvarex.plugin.ui.shares.qq;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;

/** Share helpers. */
public class Util {
	/** The bitmap as PNG bytes; the bitmap is recycled afterwards when asked. */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) bmp.recycle();
		return out.toByteArray();
	}
}
