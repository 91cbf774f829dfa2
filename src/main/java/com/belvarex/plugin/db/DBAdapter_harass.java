/*
 * Maintains a SQLite file named "harass.db" with one table, harass_phone, whose rows hold a marker
 * id, phone number, marker name, count and create/update times. The outer adapter wraps a nested
 * SQLiteOpenHelper. open() makes the helper create or upgrade the file, and close() releases it. A
 * boolean records which of the two was called last. An upgrade from any version below 48 runs a
 * per-version step and then repeats table creation.
 */
package com.belvarex.plugin.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvarex.plugin.utils.Log;

/**
 * 骚扰号码数据库维护
 * 
 */
public class DBAdapter_harass
{
    /**
     * Log tag used by the helper's upgrade logging.
     */
    private static final String THIS_FILE = "SIP ACC_DB";
    private final Context context;
    private DatabaseHelper databaseHelper;
    /**
     * Set only by open() and close() on this adapter and never read back from the database, so it
     * tracks calls, not the real state of the connection.
     */
    private boolean opened = false;

    public DBAdapter_harass(Context _context) {
        context = _context;
        databaseHelper = new DatabaseHelper(context);
    }

    /**
     * getWritableDatabase is what makes SQLiteOpenHelper create the file and run onCreate or
     * onUpgrade. The handle is dropped because the helper caches the open database until close().
     * An open failure surfaces as an SQLException subclass.
     */
    public DBAdapter_harass open() throws SQLException {
        @SuppressWarnings("unused")
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        opened = true;
        return this;
    }

    // 关闭数据库
    public void close() {
        databaseHelper.close();
        opened = false;
    }

    public boolean isOpen() {
        return opened;
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * IF NOT EXISTS lets onUpgrade call onCreate on a database that already has the table
         * without failing.
         */
        private final String CREATE_TABLE_HARASS_PHONE = "CREATE TABLE IF NOT EXISTS harass_phone("
                + "markerid INTEGER,"
                + "phonenumber TEXT,"
                + "marker_name TEXT,"
                + "count INTEGER,"
                + "createdate LONG,"
                + "updatedate LONG"
                + ");";

        DatabaseHelper(Context context) {
            super(context, "harass.db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_HARASS_PHONE);
        }

        private final static int DATABASE_VERSION = 48;

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(THIS_FILE, "Upgrading database from version " + oldVersion + " to " + newVersion);
            // Any database older than version 48 passes through up_48. A SQLiteException there is
            // logged and swallowed, so the upgrade still goes on to onCreate.
            if (oldVersion < 48) {
                try {
                    up_48(db, oldVersion);
                } catch (SQLiteException e) {
                    Log.e(THIS_FILE, "Upgrade fail... maybe a crappy rom...", e);
                }
            }
            // Runs after every upgrade, so the table exists afterwards whatever the old version
            // was.
            onCreate(db);
        }

        private void up_48(SQLiteDatabase db, int oldVersion) {

        }
    }

    private static void addColumn(SQLiteDatabase db, String table, String field, String type) {
        db.execSQL("ALTER TABLE " + table + " ADD " + field + " " + type);
    }

}
