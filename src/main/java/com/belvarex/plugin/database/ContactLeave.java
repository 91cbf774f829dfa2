/*
 * Holds column names of a contacts table as string constants. DBAdapter reads six of them
 * (FIRSTWORD, HEAD_IMAGE, REAL_NAME, ISUSER, FIELDS, CONTACTS_ID) from the old contacts table when
 * it copies rows into contacts_phone during an upgrade. Changing any of those values changes which
 * columns that copy selects.
 */
package com.belvarex.plugin.database;

public class ContactLeave {
	public static final String _ID = "_id";
	public static final String USER_NAME = "userName";
	public static final String	REAL_NAME = "realName";
	public static final String	SEX = "sex";
	public static final String	EMAIL = "email";
	public static final String	COMPANY_ID = "companyId";
	public static final String	COMPANY_NAME = "companyName";
	public static final String	OFFICE_NAME = "officeName";
	public static final String	PHONE_NUMBER = "phoneNumber";
	public static final String	EXTENSION_ID = "extensionId";
	public static final String	EXTENSION_CODE = "extensionCode";
	public static final String	HEAD_IMAGE = "headImage";
	public static final String	POSITION = "position";
	public static final String	DOMAIN = "domain";
	public static final String	FIRSTWORD = "firstword";
	public static final String	UPDATE_DATE = "updateDate";
	public static final String	CREATE_DATE = "createDate";
	public static final String	GESTURE = "gesture";
	
	public static final String	CONTACTS_ID = "contacts_id";
	public static final String	EMAIL_ID = "email_id";
	public static final String	ISNEW = "isnew";
	public static final String	FREE_MARK = "free_mark";
	
	
	public static final String	ISUSER = "isuser";
	/**
	 * Read during that copy and written to the "other" column of contacts_phone.
	 */
	public static final String FIELDS = "fields";
	
}
