package com.belvarex.plugin.utils;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

/**
 * Writes the app's calls into the system call log.
 */
public class CallLogHelper {
	/**
	 * Inserts cv (CallLog.Calls columns) into the system call log. extra holds values that only
	 * the app's own log keeps (e.g. "provider"), so it is not written there.
	 */
	public static void addCallLog(Context context, ContentValues cv, ContentValues extra) {
		try {
			context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, cv);
		} catch (Exception e) {
			Log.e("CallLogHelper", "Cannot add call log", e);
		}
	}
}
