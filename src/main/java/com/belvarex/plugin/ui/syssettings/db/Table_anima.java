/*
 * Names the content URIs, MIME types and column names of the incallanim table, which
 * Adapter_animlist queries by animId for its state. CONTENT_URI_ITEM ends in #, the UriMatcher
 * wildcard for a numeric path segment. Implementing SyncStateContract.Columns brings in that
 * interface's column constants such as _ID.
 */
package com.belvarex.plugin.ui.syssettings.db;

import android.net.Uri;
import android.provider.SyncStateContract;

public class Table_anima implements SyncStateContract.Columns {
	public static final String tableName = "incallanim";

	public static final Uri CONTENT_URI = Uri.parse("content://com.belvarex.plugin.db/incallanim");

	public static final Uri CONTENT_URI_ITEM = Uri.parse("content://com.belvarex.plugin.db/incallanim/#");

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.belvarex.incallanim";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.belvarex.incallanim";

	// 字段
	public static final String animId = "animid";
	public static final String name = "name";
	public static final String preView = "preview";
	public static final String logUrl = "logurl";
	public static final String downUrl = "downurl";
    public static final String state = "state";
    public static final String localDir = "localdir";
    public static final String animationtype = "animationtype";
}
