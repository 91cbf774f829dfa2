package com.belvarex.plugin.api;

import android.net.Uri;
import android.provider.CallLog;

/**
 * Call-log URIs.
 */
public class SipManager {
	/**
	 * The call log the app lists and deletes from: the system's (Fragment_calllogList loads its
	 * rows from CallLog.Calls, so their _id values name rows there).
	 */
	public static final Uri CALLLOG_URI = CallLog.Calls.CONTENT_URI;
	/** Base of the id form of the app's own calllogs table in DBProvider. */
	public static final Uri CALLLOG_ID_URI_BASE = Uri.parse("content://" + SipProfile.AUTHORITY + "/calllogs/");
}
