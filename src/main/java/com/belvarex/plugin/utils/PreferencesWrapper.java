package com.belvarex.plugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

/**
 * The dial pad's settings, each with its default (the skin suffix defaults to "", the plain pad).
 */
public class PreferencesWrapper {
	private static final HashMap<String, String> STRING_DEFAULTS = new HashMap<String, String>();
	static {
		STRING_DEFAULTS.put("default_dialpad_skin", "");
	}

	private final SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getPreferenceBooleanValue(String key) {
		return prefs.getBoolean(key, false);
	}

	public String getPreferenceStringValue(String key) {
		return prefs.getString(key, STRING_DEFAULTS.get(key));
	}

	/** Between startEditing and endEditing the values are written together. */
	public void startEditing() {
		editor = prefs.edit();
	}

	public void setPreferenceStringValue(String key, String value) {
		if (editor != null)
			editor.putString(key, value);
		else
			prefs.edit().putString(key, value).commit();
	}

	public void endEditing() {
		if (editor != null)
			editor.commit();
		editor = null;
	}
}
