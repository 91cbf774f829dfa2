package com.belvarex.plugin.ui.skin.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.SyncStateContract;

/**
 * Column names, content URIs and MIME types for the keyboardskin table. The columns of
 * SyncStateContract.Columns are inherited as well.
 */
public class Table_skin implements SyncStateContract.Columns {

	public static final Uri CONTENT_URI = Uri.parse(
			"content://com.belvarex.plugin.db/keyboardskin");
	/**
	 * The trailing "#" is the UriMatcher wildcard for a numeric row id. This URI is a pattern, not
	 * the address of a row.
	 */
	public static final Uri CONTENT_URI_ITEM = Uri.parse(
			"content://com.belvarex.plugin.db/keyboardskin/#");

	public static final String tableName = "keyboardskin";

	/**
	 * skinid Skin theme ID.
	 */
	public static final String skinId = "skinid";

	/**
	 * name Skin theme name.
	 */
	public static final String name = "name";

	/**
	 * downurl Skin theme download URL.
	 */
	public static final String downUrl = "downurl";

	/**
	 * logurl
	 */
	public static final String logUrl = "logurl";

	/**
	 * localdir Skin theme local directory.
	 */
	public static final String localDir = "localdir";

	/**
	 * preview Preview picture url.
	 */
	public static final String preView = "preview";

	/**
	 * state Status.
	 */
	public static final String state = "state";

	/**
	 * piccode Original picture after coded.
	 */
	public static final String picCode = "piccode";

	/**
	 * Single-row and directory MIME types, built on the standard ContentResolver cursor prefixes.
	 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.belvarex.keyboardskin";

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.belvarex.keyboardskin";
}
