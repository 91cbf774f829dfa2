package com.belvarex.plugin.utils;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Calls that differ between Android versions.
 */
public class CompatibleUtils {
	@SuppressWarnings("deprecation")
	public static void setBackgroud(View v, Drawable d) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			v.setBackground(d);
		else
			v.setBackgroundDrawable(d);
	}
}
