/*
 * Opens and versions the app's SQLite database, which holds five tables: accounts, calllogs,
 * contacts_phone, incallanim and keyboardskin. DBAdapter wraps a DatabaseHelper. The
 * getWritableDatabase call in open creates the file through onCreate, or migrates it through
 * onUpgrade when the stored version is below DATABASE_VERSION. Upgrades run as a chain of up_N
 * steps that starts at up_53 and steps down, each altering tables through the static add-column,
 * copy, key-change and drop helpers. Every CREATE uses IF NOT EXISTS, so onUpgrade can finish by
 * calling onCreate to add any table that is still absent.
 */
package com.belvarex.plugin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvarex.plugin.database.ContactLeave;
import com.belvarex.plugin.utils.Log;

public class DBAdapter {
	private static final String THIS_FILE="SIP ACC_DB"; 
	/**
	 * Static, so each new DBAdapter replaces the context seen by all instances.
	 */
	private static Context context;
	private DatabaseHelper databaseHelper;
	/**
	 * Tracks only this adapter's own open and close calls, not whether the underlying database is
	 * actually open.
	 */
	private boolean opened = false;
	
	public DBAdapter(Context aContext){
		context = aContext;
		databaseHelper = new DatabaseHelper(context);
	}
	
	/**
	 * The returned database is discarded; the call is made for its side effect of creating or
	 * upgrading the file, and returning this lets open be chained onto the constructor.
	 */
	public DBAdapter open() throws SQLException{
		databaseHelper.getWritableDatabase();
		opened = true;
		return this;
	}
	
	public void close(){
		databaseHelper.close();
		opened = false;
	}
	
	public boolean isOpen(){
		return opened;
	}
	

    /**
     * Helper class for updating the database
     *
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
    	
    	/**
    	 * Raising this makes the next open call onUpgrade with the stored version as oldVersion; a
    	 * new step must then be added to the up_N chain and to the check in onUpgrade.
    	 */
    	private static final int DATABASE_VERSION = 53;
		
    	/**
    	 * fy_count and fy_pwd appear here for new installs and are added by up_53 for upgraded
    	 * ones, so the two places must stay in step.
    	 */
    	private static final String TABLE_ACCOUNT_CREATE = "CREATE TABLE IF NOT EXISTS accounts (id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "fy_count TEXT,fy_pwd TEXT,"
							+ "active INTEGER,wizard TEXT,extensionId  INTEGER,extensionCode TEXT,headImage TEXT,"
							+ "firstword TEXT,email TEXT,display_name TEXT,sex TEXT,priority INTEGER,acc_id TEXT,"
	                        + "reg_uri TEXT,mwi_enabled BOOLEAN,publish_enabled INTEGER,reg_timeout INTEGER,ka_interval INTEGER,"
	                        + "pidf_tuple_id TEXT,force_contact TEXT,allow_contact_rewrite INTEGER,contact_rewrite_method INTEGER,"
	                        + "contact_params TEXT,contact_uri_params TEXT,transport INTEGER,default_uri_scheme TEXT,"
	                        + "use_srtp INTEGER,use_zrtp INTEGER,"
	                        + "proxy TEXT,reg_use_proxy INTEGER,realm TEXT,scheme TEXT,username TEXT,datatype INTEGER,data TEXT,initial_auth INTEGER,auth_algo TEXT,"
	                        + "sip_stack INTEGER,vm_nbr TEXT,reg_dbr INTEGER,try_clean_reg INTEGER,"
	                        + "use_rfc5626 INTEGER DEFAULT 1,rfc5626_instance_id TEXT,rfc5626_reg_id TEXT,vid_in_auto_show INTEGER DEFAULT -1,"
	                        + "vid_out_auto_transmit INTEGER DEFAULT -1,rtp_port INTEGER DEFAULT -1,rtp_enable_qos INTEGER DEFAULT -1,"
	                        + "rtp_qos_dscp INTEGER DEFAULT -1,"						
							+ "rtp_bound_addr TEXT,rtp_public_addr TEXT,android_group TEXT,allow_via_rewrite INTEGER DEFAULT 0,"
							+ "allow_sdp_nat_rewrite INTEGER  DEFAULT 0,sip_stun_use INTEGER DEFAULT -1,media_stun_use INTEGER DEFAULT -1,"
							+ "ice_cfg_use INTEGER DEFAULT -1,ice_cfg_enable INTEGER DEFAULT 0,turn_cfg_use INTEGER DEFAULT -1,"
							+ "turn_cfg_enable INTEGER DEFAULT 0,turn_cfg_server TEXT,turn_cfg_user TEXT,turn_cfg_pwd TEXT,"
							+ "ipv6_media_use INTEGER DEFAULT 0,wizard_data TEXT);";



    	private static final String TABLE_CALLLOGS_CREATE = "CREATE TABLE IF NOT EXISTS calllogs (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		    "name TEXT,numberlabel TEXT,numbertype INTEGER,date INTEGER,duration INTEGER,new INTEGER,number TEXT,type INTEGER,account_id INTEGER," +
		    "status_code INTEGER,status_text TEXT" +
		    ");";
    	
    	/**
    	 * _id is declared INTEGER PRIMARY KEY without AUTOINCREMENT; isuser defaults to FALSE on
    	 * new installs, while up_51 adds it with no default.
    	 */
    	private final String CREATE_TABLE_CONTACTS_PHONE = "CREATE TABLE IF NOT EXISTS contacts_phone(_id INTEGER PRIMARY KEY,"
    		+ "phone_id INTEGER,contacts_id INTEGER,extension_id INTEGER,phone_number TEXT,display_name TEXT,gesture TEXT,"
    		+ "phone_type TEXT,head_image TEXT,first_word TEXT,isuser BOOLEAN DEFAULT FALSE,other TEXT,email TEXT,selected TEXT);";
    	
    	
    	private final String CREATE_TABLE_INCALL_ANIM = "CREATE TABLE IF NOT EXISTS incallanim(_id INTEGER PRIMARY KEY," +
	    	"animid INTEGER,name TEXT,logurl TEXT,downurl TEXT,localdir TEXT,preview TEXT,state INTEGER,animationtype INTEGER);";
    	
    	
    	private final String CREATE_TABLE_KEYBOARD_SKIN = "CREATE TABLE IF NOT EXISTS keyboardskin(_id INTEGER PRIMARY KEY," +
	    	"skinid INTEGER,name TEXT,logurl TEXT,downurl TEXT,localdir TEXT,preview TEXT,piccode TEXT,state INTEGER);";

        DatabaseHelper(Context context) {
            super(context,  "com.belvarex.plugin.db", null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(TABLE_ACCOUNT_CREATE);
            db.execSQL(TABLE_CALLLOGS_CREATE);
            db.execSQL(CREATE_TABLE_CONTACTS_PHONE);
            db.execSQL(CREATE_TABLE_INCALL_ANIM);
            db.execSQL(CREATE_TABLE_KEYBOARD_SKIN);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(THIS_FILE, "Upgrading database from version " + oldVersion + " to " + newVersion);
            Log.i("db_upgrade", "Upgrading database from version " + oldVersion + " to " + newVersion);
            
            // Upgrades from before version 44 skip every step and rely only on onCreate, whose IF
            // NOT EXISTS leaves existing tables with their old columns.
            if(oldVersion >= 44) {
                // up_53 runs for any older version. Each up_N adds its own columns,
                // then calls the previous step when oldVersion is older still. For example, up_53
                // with oldVersion 50 adds its columns, then runs up_52 and up_51.
                try {
                    if (oldVersion < 53) {
                    	up_53(db,oldVersion);
                    }
                    
                } catch (SQLiteException ex) {
                    Log.e(THIS_FILE, "Upgrade fail... maybe a crappy rom...", ex);
                }
            }
            // Runs on every upgrade path to create whichever tables are still missing; tables that
            // already exist are left untouched.
            onCreate(db);
            
        }
        
        private void up_48(SQLiteDatabase db , int oldVersion){
        	addColumn(db, "contacts_phone", "gesture", "TEXT");
        }
        
        private void up_49(SQLiteDatabase db  , int oldVersion){
        	addColumn(db, "contacts_phone", "phone_type", "TEXT");
        	
        	// With oldVersion 47 the chain is up_53, up_52, up_51, up_50, up_49 and then this
        	// up_48; with oldVersion 48 it stops after up_49, since that version already has
        	// gesture.
        	if(oldVersion < 48){ // version 48
        		up_48(db,oldVersion);
        	}
        }
        
        private void up_50(SQLiteDatabase db , int oldVersion ){
        	addColumn(db, "incallanim","preview","TEXT");
        	addColumn(db, "incallanim","piccode","TEXT");
        	addColumn(db, "keyboardskin","preview","TEXT");
        	
        	if(oldVersion < 49){ //version 49
        		up_49(db, oldVersion);
        	}
        }
        
        private void up_51(SQLiteDatabase db , int oldVersion ){
        	// These columns are added before the copy because copyContactToContactPhone writes
        	// into display_name, head_image, first_word, isuser and other.
        	addColumn(db, "contacts_phone", "phone_id", "INTEGER");
        	addColumn(db, "contacts_phone", "display_name", "TEXT");
        	addColumn(db, "contacts_phone", "head_image", "TEXT");
        	addColumn(db, "contacts_phone", "first_word", "TEXT");
        	addColumn(db, "contacts_phone", "isuser", "BOOLEAN");
        	addColumn(db, "contacts_phone", "other", "TEXT");
        	
        	// If the copy fails, it is only logged, and the key change and the drop of "contacts"
        	// are skipped.
        	try {
        		copyContactToContactPhone(db, "contacts", "contacts_phone");
        		Log.i("db_upgrade", "没出错");
        	changePrimaryKey(db, "contacts_phone");
        	deleteTable(db, "contacts");
    		} catch (Exception e) {
    			Log.i("db_upgrade", "出错:"+e.getMessage());
    		}
        	
        	// The older steps run after the copy, so when starting below 50 the incallanim and
        	// keyboardskin columns from up_50 are added last.
        	if(oldVersion < 50){ //version 50
        		up_50(db, oldVersion);
        	}
        }
        
        public void up_52(SQLiteDatabase db ,int oldVersion){
        	addColumn(db, "contacts_phone", "email", "TEXT");
        	
        	if (oldVersion < 51) {
				up_51(db, oldVersion);
			}

        }
        
        public void up_53(SQLiteDatabase db ,int oldVersion){
        	addColumn(db, "contacts_phone", "selected", "TEXT");
        	addColumn(db, "accounts", "fy_count", "TEXT");
        	addColumn(db, "accounts", "fy_pwd", "TEXT");
        	
        	if (oldVersion < 52) {
				up_52(db, oldVersion);
			}

        }
        
    }
    
    /**
     * add one column
     * @param field
     * @param type
     */
    private static void addColumn(SQLiteDatabase db,String table,String field,String type){
    	// SQLite rejects adding a column that already exists, and the resulting exception reaches
    	// the caller.
    	db.execSQL("ALTER TABLE " + table + " ADD " + field + " " + type);
    }
    
    /**
     * delete a table
     * @param db
     * @param table
     */
    private static void deleteTable(SQLiteDatabase db,String table){
    	// Without IF EXISTS, dropping a missing table throws; in up_51 that exception is caught
    	// and logged.
    	db.execSQL("drop table "+table);
    }
    
    /**
     * copy from contacts to contacts_phone
     * @param db
     * @param oldTableName
     * @param newTableName
     */
    private static void copyContactToContactPhone(SQLiteDatabase db,String oldTableName, String newTableName){
    	// Reads every row of the old table; contacts_phone rows are only updated, never inserted,
    	// so an old row with no matching contacts_id leaves no trace in contacts_phone.
    	Cursor cursor = db.query(oldTableName, new String[]{
    			ContactLeave.FIRSTWORD,
    			ContactLeave.HEAD_IMAGE,
    			ContactLeave.REAL_NAME,
    			ContactLeave.ISUSER,
    			ContactLeave.FIELDS,
    			ContactLeave.CONTACTS_ID
    	}, null, null, null, null, null);
    	while (cursor.moveToNext()) {
    		
    		String firstword =  cursor.getString(cursor.getColumnIndex(ContactLeave.FIRSTWORD));
    		
    		String headImage =  cursor.getString(cursor.getColumnIndex(ContactLeave.HEAD_IMAGE));
    		
    		String realName =  cursor.getString(cursor.getColumnIndex(ContactLeave.REAL_NAME));
    	
    		String isuser = cursor.getString(cursor.getColumnIndex(ContactLeave.ISUSER));
    		
    		String fields = cursor.getString(cursor.getColumnIndex(ContactLeave.FIELDS));
    		
    		String contacts_id = cursor.getString(cursor.getColumnIndex(ContactLeave.CONTACTS_ID));
    		
    		ContentValues contentValue = new ContentValues();
    		// Only the first character is kept, for example "Smith" becomes "S"; a null or empty
    		// value throws and ends the copy early.
    		contentValue.put("first_word", firstword.substring(0,1));
    		contentValue.put("head_image", headImage);
    		contentValue.put("display_name", realName);
    		contentValue.put("isuser", isuser);
    		contentValue.put("other", fields);
        	
        	// The id is joined into the filter, so each old row updates every contacts_phone row
        	// that shares its contacts_id.
        	db.update(newTableName, contentValue, "contacts_id=" + contacts_id, null);
        	
        
		}
    	cursor.close();
    }
   
    /**
     * change primary key to auto_increasement
     * 
     */
    private static void changePrimaryKey(SQLiteDatabase db,String table){
    	// Keeps each row's current _id in phone_id before _id is removed; if any statement here
    	// throws, up_51 logs it and the contacts table is not dropped.
    	db.execSQL("update "+ table +" set phone_id = _id;");
    	db.execSQL("alter table " + table + " drop column _id;");
    	db.execSQL("alter table " + table + " AUTO_INCREMENT=1;");
    	db.execSQL("alter table " + table + " add column _id INTEGER not null auto_increment primary key comment '主键' first;");
    }
}
