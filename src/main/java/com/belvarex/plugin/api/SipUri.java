package com.belvarex.plugin.api;

import android.net.Uri;

/**
 * SIP addresses for call intents.
 */
public class SipUri {
	/** scheme:contact, e.g. csip:sip:100@host. */
	public static Uri forgeSipUri(String scheme, String contact) {
		return Uri.fromParts(scheme, contact, null);
	}

	/**
	 * The contact as a SIP address: "sip:" is added when missing; with removeScheme the result
	 * has no scheme. Display names ("Name <sip:x@y>") are dropped.
	 */
	public static String getCanonicalSipContact(String contact, boolean removeScheme) {
		String s = contact.trim();
		int lt = s.indexOf('<');
		if (lt >= 0 && s.indexOf('>', lt) > lt)
			s = s.substring(lt + 1, s.indexOf('>', lt));
		boolean hasScheme = s.startsWith("sip:") || s.startsWith("sips:");
		if (removeScheme)
			return hasScheme ? s.substring(s.indexOf(':') + 1) : s;
		return hasScheme ? s : "sip:" + s;
	}
}
