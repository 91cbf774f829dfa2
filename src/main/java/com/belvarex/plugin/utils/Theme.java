package com.belvarex.plugin.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * A dial-pad theme: drawables and margins looked up by name in a theme package. The package is
 * the one named by the "dialer_theme" setting; with none set, the pad uses its own skins.
 */
public class Theme {
	private final Resources res;
	private final String pkg;

	private Theme(Resources res, String pkg) {
		this.res = res;
		this.pkg = pkg;
	}

	/** The chosen theme, or null when none is chosen or its package is not installed. */
	public static Theme getCurrentTheme(Context ctx) {
		String pkg = new PreferencesWrapper(ctx).getPreferenceStringValue("dialer_theme");
		if (pkg == null || pkg.length() == 0)
			return null;
		try {
			return new Theme(ctx.getPackageManager().getResourcesForApplication(pkg), pkg);
		} catch (Exception e) {
			return null;
		}
	}

	public Drawable getDrawableResource(String name) {
		int id = res.getIdentifier(name, "drawable", pkg);
		return id == 0 ? null : res.getDrawable(id);
	}

	/** Background from prefix_press, prefix_focus and prefix_normal, when the theme has them. */
	public void applyBackgroundStateListDrawable(View v, String prefix) {
		Drawable pressed = getDrawableResource(prefix + "_press");
		Drawable focused = getDrawableResource(prefix + "_focus");
		Drawable normal = getDrawableResource(prefix + "_normal");
		if (normal == null)
			return;
		StateListDrawable sld = new StateListDrawable();
		if (pressed != null)
			sld.addState(new int[] { android.R.attr.state_pressed }, pressed);
		if (focused != null)
			sld.addState(new int[] { android.R.attr.state_focused }, focused);
		sld.addState(new int[] {}, normal);
		CompatibleUtils.setBackgroud(v, sld);
	}

	/** Margin from the theme's dimension named name, on every side. */
	public void applyLayoutMargin(View v, String name) {
		int id = res.getIdentifier(name, "dimen", pkg);
		if (id == 0 || !(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
			return;
		int m = res.getDimensionPixelSize(id);
		((ViewGroup.MarginLayoutParams) v.getLayoutParams()).setMargins(m, m, m, m);
	}
}
