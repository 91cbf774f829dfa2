/*
 * Wraps ContentResolver calls in a process-wide singleton that reads and writes the SIP account
 * row, the contacts_phone table, the system call log and the system email and phone data. Most
 * account reads query the row with id 1 under SipProfile.ACCOUNT_ID_URI_BASE, take the first row
 * and read one named column. The two FromContacts methods instead query SipProfile.ACCOUNT_URI
 * through a context passed by the caller. Methods that return a Cursor leave closing it to the
 * caller.
 */
package com.belvarex.plugin.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.belvarex.plugin.api.SipProfile;
import com.belvarex.plugin.ui.beans.Bean_extension;
import com.belvarex.plugin.ui.beans.Bean_fy;
import com.belvarex.plugin.utils.contacts.Contacts_phone;

public class DBManager {
	private static DBManager dbManager = null;
	/**
	 * Static and set only once, so the context given to the first getInstance call serves every
	 * later call.
	 */
	private static Context cxt = null;
	private DBManager(Context context) {
		if (cxt == null) {
			cxt = context;
		}
	}

	public static synchronized DBManager getInstance(Context cxt) {
		if (dbManager == null) {
			dbManager = new DBManager(cxt);
		}
		return dbManager;
	}

	public String queryExtensionId() {
		// Falls back to "0" when the query throws, returns no cursor or returns no rows; otherwise
		// it returns the extensionId column of the first row, which may itself be null.
		String result = "0";
		Cursor cursor = null;
		try {
			ContentResolver cr = cxt.getContentResolver();
			cursor = cr.query(ContentUris
					.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), null,
					null, null, null);
		} catch (Exception e) {
			return result;
		}

		if (cursor == null || cursor.getCount() == 0) {
			result = "0";
		} else {
			result = "";
			cursor.moveToFirst();
			result = cursor.getString(cursor
					.getColumnIndex("extensionId"));
			cursor.close();
		}
		return result;

	}

	public Bean_extension getUserBean() {
		Cursor cursor = null;
		ContentResolver cr = cxt.getContentResolver();
		cursor = cr.query(ContentUris
				.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), null, null,
				null, null);

		// These defaults are set before the result is read, so an empty account result yields a
		// bean with only these two flags set.
		Bean_extension userbean = new Bean_extension();
		userbean.setNew(false);
		userbean.setFreemark(true);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Both the phone number and the extension code come from the extensionCode column, and
			// the real name comes from display_name.
			userbean.setPhoneNumber(cursor.getString(cursor.getColumnIndex("extensionCode")));
			userbean.setHeadImage(cursor.getString(cursor.getColumnIndex("headImage")));
			userbean.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			userbean.setExtensionCode(cursor.getString(cursor.getColumnIndex("extensionCode")));
			userbean.setRealName(cursor.getString(cursor.getColumnIndex("display_name")));
			userbean.setSex(cursor.getString(cursor.getColumnIndex("sex")));
			userbean.setExtensionId(cursor.getString(cursor.getColumnIndex("extensionId")));
			userbean.setFirstWord(cursor.getString(cursor.getColumnIndex("firstword")));
			Bean_fy account = new Bean_fy();
			account.setFyId(cursor.getString(cursor.getColumnIndex("fy_count")));
			account.setFyPwd(cursor.getString(cursor.getColumnIndex("fy_pwd")));
			userbean.setAccount(account);
		}
		cursor.close();
		return userbean;
	}
	
	public boolean haveFYAccount(){
		Cursor cursor = null;
		String result = null;
		ContentResolver cr = cxt.getContentResolver();
		cursor = cr.query(ContentUris
				.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), null, null,
				null, null);
		if(cursor == null || cursor.getCount() == 0) {
			cursor.close();
			return false;
		}
		cursor.moveToFirst();
		int fyCountIndex = cursor.getColumnIndex("fy_count");
		try {
			result =cursor.getString(fyCountIndex);
		} catch (Exception e) {
			return false;
		}
		cursor.close();
		
		// Reports true only when fy_count holds a non-empty string; a null column value or a
		// getString exception counts as no account.
		if(null == result || result.equals("")) {
			return false;
		}
		return true;
	}
	
	/**
	 * true if an account row exists, false if not
	 */
    public boolean haveAccount(){
		ContentResolver cr = cxt.getContentResolver();
		Cursor cursor = cr.query(ContentUris
				.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), null,
				null, null, null);

		if (cursor == null || cursor.getCount() == 0) {
			cursor.close();
			return false;
		}else{
			cursor.close();
			return true;
		}
    }

	/**
	 * Returns extensionCode from the first account row, or null when the query has no rows.
	 */
	public String queryExtensionNumber() {
		ContentResolver contentResolverA = cxt.getContentResolver();
		String sip;
		Cursor cursorA = contentResolverA.query(ContentUris
				.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), null, null,
				null, null);
		cursorA.moveToFirst();
		if (cursorA != null && cursorA.getCount() > 0) {
			sip = cursorA.getString(cursorA
					.getColumnIndex("extensionCode"));
		} else {
			sip = null;
		}
		cursorA.close();
		return sip;
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getCursorOfAccount(){
		return cxt.getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1),null,null,null,null);
	}
	
	public String  getMyExtensionCodeFromContacts(Context ctxt){
		// Uses the context passed in and the account URI without an id; returns "-1" when there is
		// no row, else the first row's extensionCode.
		Cursor cursor = ctxt.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);
		String sip = "-1";
		if(!cursor.moveToFirst()){// no account row
			return sip;
		}
		sip = cursor.getString(cursor
				.getColumnIndex("extensionCode"));
		cursor.close();
		return sip;
	}
	
	/**
	 * Static, so it can be called without the singleton; returns null when the account query has
	 * no rows, else the first row's extensionId.
	 */
	public static String getMyExtensionIdFromContacts(Context ctxt){
		String extensionId ;
		Cursor cursor = ctxt.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);
		extensionId = null;
		if (cursor.moveToFirst()) {
			extensionId = cursor.getString(cursor.getColumnIndex("extensionId"));
		}
		cursor.close();
		return extensionId;
	}
	
	public Cursor queryCPCursor(String[] projection ,String selection, String[] selectionArgs,String sortOrder){
		return cxt.getContentResolver().query(Contacts_phone.CONTACTS_PHONE_URI_BASE, projection, selection, selectionArgs, sortOrder);
	}
	
	/**
	 * Selection arguments are always null, so any values in the filter must be written into the
	 * selection string itself; the result is the provider's count of updated rows.
	 */
	public int updateCPTable(String selection,ContentValues values){
		return cxt.getContentResolver().update(Contacts_phone.CONTACTS_PHONE_URI_BASE, values, selection, null);
	}
	
	/**
	 * Same filtering rule as updateCPTable, applied to the account row with id 1.
	 */
	public int updateAccountTable(String selection,ContentValues values){
		return cxt.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), values, selection, null);
	}
	
	public int updateCallLogTable(String selection,ContentValues values){
		return cxt.getContentResolver().update(Calls.CONTENT_URI, values, selection, null);
	}
	
	public void insertCPValues(ContentValues values){
		cxt.getContentResolver().insert(Contacts_phone.CONTACTS_PHONE_URI_BASE, values);
	}

	/**
	 * Reads display_name from the contacts_phone table, not from the system contacts, for the
	 * first row whose contacts_id matches; returns null when none match.
	 */
	public String queryContactNameFromSystemContactByContactId(String id){
		String cdkExdNumber = null;
		Cursor cdkCursor = cxt.getContentResolver().query(Contacts_phone.CONTACTS_PHONE_URI_BASE, new String[]{"display_name"}, "contacts_id=?", new String[]{String.valueOf(id)}, null);
		if (cdkCursor != null) {
			if(cdkCursor.getCount() > 0){
				cdkCursor.moveToFirst();
				cdkExdNumber = cdkCursor.getString(cdkCursor.getColumnIndex("display_name"));
			}
		}
		cdkCursor.close();
		return cdkExdNumber;
	}
	
	public String queryContactEmailFromSystemContactByContactId(String id){
		String email = null;
		Cursor cdkCursor = cxt.getContentResolver().query(Email.CONTENT_URI, null , Email.CONTACT_ID  + "=?", new String[]{String.valueOf(id)}, null);
		// Returns "" when the query yields no cursor, and null when it yields no rows because the
		// loop body then never runs.
		if (cdkCursor != null) {
			int index = 0;
			if(cdkCursor.getCount() > 0){
				// The column index is looked up only when rows exist; moveToNext from the initial
				// position visits every row, starting with the first.
				index = cdkCursor.getColumnIndex(Email.DATA);
			}
			// keeps the last email of the contact
			while(cdkCursor.moveToNext()){
				email = cdkCursor.getString(index);
			}
			cdkCursor.close();
		}else{
			return "";
		}
		return email;
	}
	
	/**
	 * The selection is passed without arguments, so values must be written into it.
	 */
	public int deleteCPSelection(String selection){
		return cxt.getContentResolver().delete(Contacts_phone.CONTACTS_PHONE_URI_BASE, selection, null);
	}
	
	public String queryContactSortKeyFromSystemContactByContactId(String id) {
		String sort_key = null;
		Cursor cdkCursor = cxt.getContentResolver()
				.query(Phone.CONTENT_URI,
						new String[] { Phone.SORT_KEY_PRIMARY },
						"contact_id=?", new String[] { String.valueOf(id) }, null);
		// Takes SORT_KEY_PRIMARY from the first phone row of the system contact; returns null when
		// there are no phone rows or no cursor.
		if (cdkCursor != null && cdkCursor.moveToFirst()) {
			sort_key = cdkCursor.getString(cdkCursor
					.getColumnIndex(Phone.SORT_KEY_PRIMARY));
		}
		return sort_key;
	}
	
	/**
	 * clean contacts table
	 * @return
	 */
	public int cleanContactsTable() {
		// No selection is passed, so the delete is not limited to any subset of rows; returns the
		// provider's count of deleted rows.
		return cxt.getContentResolver().delete(Contacts_phone.CONTACTS_PHONE_URI_BASE, null, null);
	}
	 
}
