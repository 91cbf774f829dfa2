/*
 * Caches JSON text in one private SharedPreferences file named "TipJson". Each type constant is
 * the key for one cached response. MySettingsActivity saves each bonus response here and reads it
 * back when a request fails.
 */
package com.belvarex.plugin.ui.mysettings;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class TipJsonManager {
	private static String TIP_JSON_SP_NAME = "TipJson";
	public static String BONUS_TIP_JSON = "bonus_tip_json";
	public static String ANIM_TIP_JSON = "anim_tip_json";

	private static SharedPreferences getSP(Context context) {
		return context.getSharedPreferences(TIP_JSON_SP_NAME,
				Context.MODE_PRIVATE);
	}

	public static void saveJsonToSp(String json, String type, Context context) {
		SharedPreferences sp = getSP(context);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString(type, json);
		// commit writes synchronously, so the cached text is on disk before this method returns.
		editor.commit();
	}

	/**
	 * Returns true only when the stored text for this key equals the given JSON text character for
	 * character.
	 */
	public static boolean compareJson(String json, String type, Context context) {
		SharedPreferences sp = getSP(context);
		String jsonString = sp.getString(type, "");

		if (jsonString.equals(json))
			return true;

		return false;
	}

	/**
	 * Parses the stored text for the key. If nothing parseable is stored, the JSONException is
	 * logged and null is returned, which callers must handle.
	 */
	public static JSONObject getJsonObjectFromSp(String type, Context context) {
		SharedPreferences sp = getSP(context);
		String jsonString = sp.getString(type, "");

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}
}
