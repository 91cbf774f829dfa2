// Stand-in for the phone's own contacts provider (authority com.android.contacts): raw contacts and their data rows, in memory.
package com.belvarex.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/** Serves raw_contacts, contacts, data, data/phones and data/emails; a contact is one raw contact. */
public class DeviceContacts extends ContentProvider {
	private static final int RAW = 1, CONTACTS = 2, DATA = 3, PHONES = 4, EMAILS = 5;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
	}
	private static final String NAME_ROW = " FROM data n WHERE n.raw_contact_id=r._id AND n.mimetype='"
			+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "')";
	private static final String NAME = "(SELECT data1" + NAME_ROW, SORT_KEY = "(SELECT sort_key" + NAME_ROW;
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, sort_key TEXT)");
				db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id,"
						+ " d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2, " + NAME + " AS display_name, "
						+ SORT_KEY + " AS sort_key FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id");
				db.execSQL("CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, r._id AS name_raw_contact_id, " + NAME
						+ " AS display_name, " + SORT_KEY + " AS sort_key FROM raw_contacts r");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private int match(Uri uri) {
		int m = MATCHER.match(uri);
		if (m == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return m;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int m = match(uri);
		String kind = m == PHONES ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
		qb.setTables(m == RAW ? "raw_contacts" : m == CONTACTS ? "view_contacts" : m == DATA ? "view_data"
				: "(SELECT * FROM view_data WHERE mimetype='" + kind + "')");
		Cursor c = qb.query(helper.getReadableDatabase(), projection, selection, args, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		if (match(uri) == RAW) {
			id = db.insert("raw_contacts", "contact_id", new ContentValues());
			ContentValues v = new ContentValues();
			v.put("contact_id", id);
			db.update("raw_contacts", v, "_id=?", new String[] { String.valueOf(id) });
		} else {
			id = db.insert("data", null, sortKey(values));
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int n = helper.getWritableDatabase().update(match(uri) == RAW ? "raw_contacts" : "data", sortKey(values), selection, args);
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int n = db.delete(match(uri) == RAW ? "raw_contacts" : "data", selection, args);
		db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return n;
	}

	/** A name row's sort key, as a phone sorts Chinese names: by their pinyin ("王五" gives "wangwu"). */
	private static ContentValues sortKey(ContentValues values) {
		if (!ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")) || values.getAsString("data1") == null)
			return values;
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder key = new StringBuilder();
		for (char c : values.getAsString("data1").toCharArray()) {
			try {
				String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
				key.append(pinyin == null || pinyin.length == 0 ? String.valueOf(c) : pinyin[0]);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				key.append(c);
			}
		}
		ContentValues v = new ContentValues(values);
		v.put("sort_key", key.toString());
		return v;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
