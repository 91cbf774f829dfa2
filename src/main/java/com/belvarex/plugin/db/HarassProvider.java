package com.belvarex.plugin.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.belvarex.plugin.ui.Harass_phone;

/** The harassing numbers (authority Harass_phone.authority), kept in harass.db by DBAdapter_harass. */
public class HarassProvider extends ContentProvider {
	private static final int HARASS = 1, HARASS_ID = 2;
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(Harass_phone.authority, Harass_phone.HARASS_PHONE_TABLE, HARASS);
		URI_MATCHER.addURI(Harass_phone.authority, Harass_phone.HARASS_PHONE_TABLE + "/#", HARASS_ID);
	}
	private DBAdapter_harass.DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DBAdapter_harass.DatabaseHelper(getContext());
		return true;
	}

	/** the row id of an id URI joined to the caller's selection */
	private String where(Uri uri, String selection) {
		if (match(uri) == HARASS) {
			return selection;
		}
		String byId = "rowid=" + ContentUris.parseId(uri);
		return selection == null ? byId : byId + " AND (" + selection + ")";
	}

	private int match(Uri uri) {
		int match = URI_MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query(Harass_phone.HARASS_PHONE_TABLE, projection,
				where(uri, selection), selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return match(uri) == HARASS ? Harass_phone.HARASS_PHONE_CONTENT_TYPE
				: Harass_phone.HARASS_PHONE_CONTENT_ITEM_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		match(uri);
		long id = helper.getWritableDatabase().insert(Harass_phone.HARASS_PHONE_TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(Harass_phone.HARASS_PHONE_URI_BASE, id);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		match(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				db.insert(Harass_phone.HARASS_PHONE_TABLE, null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return values.length;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(Harass_phone.HARASS_PHONE_TABLE, values,
				where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(Harass_phone.HARASS_PHONE_TABLE,
				where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
