/*
 * Holds string constants for a contacts_phone table: its column names, two MIME type strings and
 * two content URIs built from the table name under one authority. Uri.parse treats '#' as the
 * start of a fragment, so the path of CONTACTS_PHONE_ID_URI_BASE ends at the slash before it, its
 * fragment is empty, and it carries no row id.
 */
package com.belvarex.plugin.utils.contacts;

import android.net.Uri;

/**
 * Column names and URIs for the plugin's own contacts_phone table under the
 * com.belvarex.plugin.db authority.
 */
public class Contacts_phone {
    public static final String CONTACTS_PHONE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.belvarex.contacts_phone";
    public static final String CONTACTS_PHONE_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.belvarex.contacts_phone";
    public static final String CONTACTS_PHONE_TABLE = "contacts_phone";
    public static final Uri CONTACTS_PHONE_ID_URI_BASE =Uri.parse("content://com.belvarex.plugin.db/"+CONTACTS_PHONE_TABLE+"/#");
    public static final Uri CONTACTS_PHONE_URI_BASE =Uri.parse("content://com.belvarex.plugin.db/"+CONTACTS_PHONE_TABLE);
    public static final String _ID = "_id";
    public static final String contacts_id = "contacts_id";
    public static final String display_name = "display_name";
    public static final String email = "email";
	public static final String head_image = "head_image";
	public static final String  first_word = "first_word";
	public static final String phone_number = "phone_number";
	public static final String phone_type = "phone_type";
	public static final String extension_id = "extension_id";
	public static final String isuser = "isuser";
	public static final String phone_id = "phone_id";
	public static final String gesture = "gesture";
	public static final String selected = "selected";
	public static final String other = "other";
	
}
