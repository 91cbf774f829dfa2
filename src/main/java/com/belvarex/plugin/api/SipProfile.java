package com.belvarex.plugin.api;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belvarex.plugin.ui.beans.Bean_extension_phones;

/**
 * The signed-in account, kept in the accounts table of DBProvider (one row, id 1).
 */
public class SipProfile {
	public static final String AUTHORITY = "com.belvarex.plugin.db";
	public static final String ACCOUNTS_TABLE_NAME = "accounts";
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME);
	/** Base of the id form; callers append the row id. */
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME + "/");

	/** A contacts_phone row (contacts_id, phone_number, gesture, phone_type columns, when present) as a bean. */
	public static Bean_extension_phones transCursor2Bean_extension_phones(Context context, Cursor c) {
		Bean_extension_phones b = new Bean_extension_phones();
		b.setContactsId(column(c, "contacts_id"));
		b.setPhoneNumber(column(c, "phone_number"));
		b.setGesture(column(c, "gesture"));
		b.setPhoneType(column(c, "phone_type"));
		b.setExtensionId(column(c, "extension_id"));
		return b;
	}

	private static String column(Cursor c, String name) {
		int i = c.getColumnIndex(name);
		return i < 0 ? null : c.getString(i);
	}
}
