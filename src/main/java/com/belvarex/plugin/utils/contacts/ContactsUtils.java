package com.belvarex.plugin.utils.contacts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

/**
 * Helper methods for writing names, phones and emails into the system contacts store through a
 * ContentResolver; the ContentProvider overrides do nothing and answer every request with 0, null
 * or false.
 */
public class ContactsUtils extends ContentProvider{
	
	/**
	 * 修改一个contact的name
	 * @param isAdd 是否添加，true添加，false修改
	 * @param rawId raw_contact的Id
	 * @param name 修改后的name
	 * @param cr 
	 * @return void
	 */
	public void insertOrUpOneNameToLocal(boolean isAdd,String rawId, String name ,ContentResolver cr){
		ContentValues namevalues = new ContentValues();
		namevalues.put(StructuredName.DISPLAY_NAME, name);
		namevalues.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		
		if(isAdd){
    		// In add mode rawId is used directly as the raw contact id of the new name row.
    		namevalues.put(Data.RAW_CONTACT_ID, rawId);
			cr.insert(Data.CONTENT_URI, namevalues);
		}else{
	    	// In update mode rawId is matched against Contacts._ID, and the row's
	    	// NAME_RAW_CONTACT_ID picks the raw contact whose name row is changed; if nothing
	    	// matches, nothing is written.
	    	Cursor contactsCursor= cr.query(Contacts.CONTENT_URI, new String[]{Contacts.NAME_RAW_CONTACT_ID}, Contacts._ID +"="+ rawId, null,null);
			if (contactsCursor != null && contactsCursor.moveToFirst()) {
				int raw_id = contactsCursor.getInt(0);
				// The MIMETYPE filter limits the update to the structured-name row, so phone or
				// email rows of the same raw contact keep their values.
				cr.update(Data.CONTENT_URI, namevalues, Data.RAW_CONTACT_ID + "="+raw_id+" and " + Data.MIMETYPE + "=\'"+StructuredName.CONTENT_ITEM_TYPE + "\'", null);
			}
			if(contactsCursor!=null){
				contactsCursor.close();
			}
		}
	}
	
	/**
	 * 添加或修改一个phone（直接用contacts_id，如果raw_id还没设置）
	 * @param isAdd 是否添加 true添加 false修改
	 * @param data_id phone_number的id 这里是Data类中一个id用作数据库主键
	 * @param contacts_id 用作raw_id
	 * @param phone 号码（修改后的）
	 * @param cr
	 * @return 接口 新建的数据在数据库里的id
	 * @return String
	 */
	public String insertOrUpOnePhoneToLocal(boolean isAdd,String data_id,String contacts_id,String phone ,ContentResolver cr){
		ContentValues jphone = new ContentValues();
		jphone.put(Phone.NUMBER, phone);
		jphone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		String _id = null;
		if(isAdd){
			//这里属性一定不能加反
			jphone.put(Data.RAW_CONTACT_ID , contacts_id);	
			Uri uri = cr.insert(Data.CONTENT_URI, jphone);
			// Returns the new data row id taken from the inserted URI, or "-1" when the insert gives
			// no URI; in update mode the method returns null.
			_id = uri == null ? "-1" : uri.getLastPathSegment();
		}else{
			// Matches on both the data row id and the phone MIME type, so an id that belongs to
			// another kind of row is left untouched.
			cr.update(Data.CONTENT_URI, jphone, Data._ID +" = "+data_id+" and " + Data.MIMETYPE + "=\'"+Phone.CONTENT_ITEM_TYPE + "\'", null);
		}
		return _id;
	}
	
	/**
	 * 添加或修改一个email（直接用contacts_id，如果raw_id还没设置）
	 * @param isAdd 是否添加（true，false）
	 * @param data_id email的id
	 * @param contacts_id
	 * @param email
	 * @param cr
	 * @return 接口 新建的数据在数据库里的id
	 * @return String
	 */
	public synchronized String insertOrUpOneEmail(boolean isAdd,String data_id,String contacts_id,String email ,ContentResolver cr){
		ContentValues emailvalues = new ContentValues();
		emailvalues.put(Email.ADDRESS, email);
		emailvalues.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		String _id = null;
		if(isAdd){
    		emailvalues.put(Data.RAW_CONTACT_ID , contacts_id);
			Uri uri = cr.insert(Data.CONTENT_URI, emailvalues);
			_id = uri == null ? "-1" : uri.getLastPathSegment();
		}else{
			// Same id plus MIME type filter as for phones; returns null when updating.
			cr.update(Data.CONTENT_URI, emailvalues, Data._ID +" = "+data_id+" and " + Data.MIMETYPE + "=\'"+Email.CONTENT_ITEM_TYPE + "\'", null);
		}
		return _id;
	} 

	/**
	 * 删除email
	 * 
	 * @param email_id
	 * @param cr
	 * @return void
	 */
	public void deleteLocalEmail(String email_id,ContentResolver cr){
		// Deletes whatever data row has this id, whatever its MIME type.
		cr.delete(Data.CONTENT_URI, Data._ID +" = " + email_id, null);
	}

	/**
	 * 删除电话号码
	 * 
	 * @param phone_id
	 * @param cr
	 * @return void
	 */
	public void deleteLocalPhone(String phone_id,ContentResolver cr){
		// Phone rows live in the same Data table, so the email delete by row id removes them as
		// well.
		deleteLocalEmail(phone_id,cr);
	}

	/**
	 * 一条新的联系人加到raw_contacts库
	 * @param cr
	 * @return raw_contact_id
	 */
		public String insertOneToLocalRawTable(ContentResolver cr){
			ContentValues values = new ContentValues();
			// Inserts an empty raw contact row; the new id is the last path segment of the
			// returned URI.
			Uri rawContactUri = cr.insert(RawContacts.CONTENT_URI, values);
			String rawContactId = null;
			if(rawContactUri == null){
				rawContactId = "-1";
			}else{
				rawContactId = rawContactUri.getLastPathSegment();
				// "-1" is returned both when the insert yields no URI and when the last segment is
				// not all digits.
				if(!TextUtils.isDigitsOnly(rawContactId)){
					rawContactId = "-1";
				}
			}
			return rawContactId;
	 }
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}
		@Override
		public String getType(Uri uri) {
			return null;
		}
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public boolean onCreate() {
			return false;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection,
				String[] selectionArgs) {
			return 0;
		}
}
