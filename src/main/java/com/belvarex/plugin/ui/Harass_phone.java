/*
 * Holds the contract constants for a harass-phone content provider: the database and table names,
 * the column names, the authority, the MIME types and two content URIs built from them.
 */
package com.belvarex.plugin.ui;

import android.content.ContentResolver;
import android.net.Uri;

public class Harass_phone {
	
	public static final String HARASS_DB = "harass.db";
	public static final String HARASS_PHONE_TABLE = "harass_phone";
	/** 存储骚扰电话 IDs 的Uri */
	public static final Uri HARASS_PHONE_URI_BASE;
	/** 某个骚扰电话 ID 的 Uri */
	public static final Uri HARASS_PHONE_ID_URI_BASE;
	
	/**
	 * 保存骚扰电话 ID 的表字段名称
	 */
	public static final String	_ID			= "_id";
	public static final String 	HARASS_id 	= "markerid";
	public static final String 	HARASS_markerName = "marker_name";
	public static final String 	HARASS_number = "phonenumber";
	public static final String 	HARASS_count = "count";
	public static final String 	HARASS_createDate = "createdate";
	public static final String 	HARASS_updateDate = "updatedate";
	// Content NAME
	public static String authority = "com.belvarex.plugin.harass";
	/**
	 * The ContentResolver prefixes give vnd.android.cursor.item for a single row and
	 * vnd.android.cursor.dir for a set of rows.
	 */
	public static final String 	HARASS_PHONE_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.belvarex.harass_phone";
	public static final String 	HARASS_PHONE_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.belvarex.harass_phone";

	static {
		HARASS_PHONE_URI_BASE = Uri.parse("content://" + authority + "/"
				+ HARASS_PHONE_TABLE);
		HARASS_PHONE_ID_URI_BASE = Uri.parse("content://" + authority + "/"
				+ HARASS_PHONE_TABLE + "/#");
	}

}
