package com.belvarex.plugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Typed access to the app's settings (the default shared preferences, shared by its screens,
 * services and receivers).
 */
public class PreferencesProviderWrapper {
	/** Settings that allow incoming calls over wifi and over mobile data. */
	public static final String USE_WIFI_IN = "use_wifi_in";
	public static final String USE_MOBILE_IN = "use_3g_in";

	private final Context context;
	private final SharedPreferences prefs;

	public PreferencesProviderWrapper(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getPreferenceBooleanValue(String key) {
		return getPreferenceBooleanValue(key, false);
	}

	public boolean getPreferenceBooleanValue(String key, boolean def) {
		Object v = prefs.getAll().get(key);
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof String)
			return Boolean.parseBoolean((String) v);
		return def;
	}

	/** null when the key was never set. */
	public String getPreferenceStringValue(String key) {
		return getPreferenceStringValue(key, null);
	}

	public String getPreferenceStringValue(String key, String def) {
		Object v = prefs.getAll().get(key);
		return v == null ? def : v.toString();
	}

	/** The value as an int, also when it was stored as a string; 0 when unset or not a number. */
	public int getPreferenceIntegerValue(String key) {
		return getPreferenceIntegerValueHaveDefault(key, 0);
	}

	public int getPreferenceIntegerValueHaveDefault(String key, int def) {
		Object v = prefs.getAll().get(key);
		if (v instanceof Number)
			return ((Number) v).intValue();
		if (v instanceof String) {
			try {
				return Integer.parseInt(((String) v).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void setPreferenceIntegerValue(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	/** A null value removes the key. */
	public void setPreferenceStringValue(String key, String value) {
		if (value == null)
			prefs.edit().remove(key).commit();
		else
			prefs.edit().putString(key, value).commit();
	}

	/** Forgets every setting, so each one reads its default again. */
	public void resetAllDefaultValues() {
		prefs.edit().clear().commit();
	}

	/** Whether the network in use now is one on which incoming calls are allowed. */
	public boolean isValidConnectionForIncoming() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected())
			return false;
		if (ni.getType() == ConnectivityManager.TYPE_WIFI)
			return getPreferenceBooleanValue(USE_WIFI_IN, true);
		return getPreferenceBooleanValue(USE_MOBILE_IN, false);
	}

	/** The networks ("WIFI", "MOBILE") on which incoming calls are allowed. */
	public ArrayList<String> getAllIncomingNetworks() {
		ArrayList<String> list = new ArrayList<String>();
		if (getPreferenceBooleanValue(USE_WIFI_IN, true))
			list.add("WIFI");
		if (getPreferenceBooleanValue(USE_MOBILE_IN, false))
			list.add("MOBILE");
		return list;
	}
}
