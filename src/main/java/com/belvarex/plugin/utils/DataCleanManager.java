package com.belvarex.plugin.utils;

import android.content.Context;

import java.io.File;

/**
 * Removes the app's stored data on sign-out.
 */
public class DataCleanManager {
	/** Deletes every shared-preferences file of the app (data/shared_prefs). */
	public static void cleanSharedPreference(Context context) {
		File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			String name = f.getName();
			if (name.endsWith(".xml"))
				context.getSharedPreferences(name.substring(0, name.length() - 4), Context.MODE_PRIVATE).edit().clear().commit();
		}
	}
}
