/*
 * Serves several tables of one SQLite database through content URIs under the
 * "com.belvarex.plugin.db" authority: accounts, call logs, contact phones, keyboard skins and
 * in-call animations. The system call-log URI is also mapped onto the local calllogs table. A
 * static UriMatcher turns each URI into an integer code. getType, query, insert, update and delete
 * switch on that code to choose the table and, for ".../#" URIs, add a row-id condition. onCreate
 * builds the open helper that every data method uses for its database handle. Writes notify
 * observers, and query registers its cursor for those notifications.
 */
package com.belvarex.plugin.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.database.DatabaseUtilsCompat;

import com.belvarex.plugin.api.SipManager;
import com.belvarex.plugin.api.SipProfile;
import com.belvarex.plugin.ui.skin.db.Table_skin;
import com.belvarex.plugin.ui.syssettings.db.Table_anima;
import com.belvarex.plugin.utils.contacts.Contacts_phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBProvider extends ContentProvider {

    // Provider stuff
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Created in onCreate and shared by all data methods, each of which asks it for a readable or
     * writable handle per call.
     */
    private DBAdapter.DatabaseHelper mOpenHelper;

    /**
     * Codes returned by URI_MATCHER. Each *_ID code stands for the same table addressed with a
     * trailing numeric row id.
     */
    private static final int ACCOUNTS = 1;
    private static final int ACCOUNTS_ID = 2;
    private static final int CALLLOGS = 5;
    private static final int CALLLOGS_ID = 6;
    private static final int THREADS = 11;
    private static final int THREADS_ID = 12;
    private static final int CONTACTS = 13;
    private static final int CONTACTS_ID = 14;
    private static final int CONTACTS_EXTENSION_ID = 15;

    private static final int CONTACTS_PHONE = 16;
    private static final int CONTACTS_PHONE_ID = 17;
    private static final int INCALL_ANIM = 18;
    private static final int INCALL_ANIM_ID = 19;

    private static final int KEYBOARD_SKIN = 20;
    private static final int KEYBOARD_SKIN_ID = 21;

    /**
     * Prefix of the IllegalArgumentException message thrown for URIs the matcher does not
     * recognise.
     */
    private static final String UNKNOWN_URI_LOG = "Unknown URI ";

    /**
     * Runs once when the class loads, before any request can be matched.
     */
    static
    {
        // "#" matches one numeric segment, so "accounts" gives ACCOUNTS and "accounts/7" gives
        // ACCOUNTS_ID, with 7 read later from the last path segment.
        URI_MATCHER.addURI("com.belvarex.plugin.db",
                "accounts",
                ACCOUNTS);
        URI_MATCHER.addURI("com.belvarex.plugin.db",
                "accounts/#",
                ACCOUNTS_ID);

        URI_MATCHER.addURI("com.belvarex.plugin.db",
                "calllogs",
                CALLLOGS);

        // Uses the authority and path of CallLog.Calls.CONTENT_URI, so a call-log URI in that form
        // reaching this provider resolves to CALLLOGS and operates on the local calllogs table.
        URI_MATCHER.addURI(CallLog.Calls.CONTENT_URI.getAuthority(),
                CallLog.Calls.CONTENT_URI.getPath(),
                CALLLOGS);

        URI_MATCHER.addURI("com.belvarex.plugin.db",
                "calllogs/#",
                CALLLOGS_ID);

        URI_MATCHER.addURI("com.belvarex.plugin.db",
                "contacts_phone",
                CONTACTS_PHONE);

        URI_MATCHER.addURI("com.belvarex.plugin.db",
                "contacts_phone/#",
                CONTACTS_PHONE_ID);
        URI_MATCHER.addURI("com.belvarex.plugin.db",
                "incallanim",
                INCALL_ANIM);

        URI_MATCHER.addURI("com.belvarex.plugin.db",
                "incallanim/#",
                INCALL_ANIM_ID);

        URI_MATCHER.addURI("com.belvarex.plugin.db",
                "keyboardskin",
                KEYBOARD_SKIN);

        URI_MATCHER.addURI("com.belvarex.plugin.db",
                "keyboardskin/#",
                KEYBOARD_SKIN_ID);

    }

    // Public projection maps
    public final static String[] INCALL_ANIM_FULL_PROJECTION = new String[] {
            "_id",
            "name",
            "logurl",
            "downurl",
            "animid",
            "localdir",
            "preview",
            "animationtype"
    };

    /**
     * Full column set of keyboardskin rows. It is also the list getPossibleFieldsForType returns
     * for the skin, animation and contact-phone codes.
     */
    public final static String[] KEYBOARD_SKIN_FULL_PROJECTION = new String[] {
            "_id",
            "name",
            "logurl",
            "downurl",
            "skinid",
            "localdir",
            "preview",
            "piccode"
    };

    // Public projection maps
    public final static String[] ACCOUNT_FULL_PROJECTION = new String[] {
            "id",
            "fy_count",
            "fy_pwd",
            "active",
            "wizard",
            "display_name",
            "wizard_data",
            "headImage",
            "extensionCode",
            "extensionId",
            "firstword",
            "email",
            "sex",
            "priority",
            "acc_id",
            "reg_uri",
            "mwi_enabled",
            "publish_enabled",
            "reg_timeout",
            "ka_interval",
            "pidf_tuple_id",
            "force_contact",
            "allow_contact_rewrite",
            "contact_rewrite_method",
            "allow_via_rewrite",
            "allow_sdp_nat_rewrite",
            "contact_params",
            "contact_uri_params",
            "transport",
            "default_uri_scheme",
            "use_srtp",
            "use_zrtp",
            "reg_dbr",
            "rtp_port",
            "rtp_public_addr",
            "rtp_bound_addr",
            "rtp_enable_qos",
            "rtp_qos_dscp",
            "proxy",
            "reg_use_proxy",
            "realm",
            "scheme",
            "username",
            "datatype",
            "data",
            "initial_auth",
            "auth_algo",
            "sip_stack",
            "vm_nbr",
            "try_clean_reg",
            "android_group",
            "use_rfc5626",
            "rfc5626_instance_id",
            "rfc5626_reg_id",
            "vid_in_auto_show",
            "vid_out_auto_transmit",
            "sip_stun_use",
            "media_stun_use",
            "ice_cfg_use",
            "ice_cfg_enable",
            "turn_cfg_use",
            "turn_cfg_enable",
            "turn_cfg_server",
            "turn_cfg_user",
            "turn_cfg_pwd",
            "ipv6_media_use"
    };

    /**
     * Full column set of calllogs rows, returned by getPossibleFieldsForType for both call-log
     * codes.
     */
    private final static String[] CALL_LOG_FULL_PROJECTION = new String[] {
            "_id",
            "name",
            "numberlabel",
            "numbertype",
            "date",
            "duration",
            "new",
            "number",
            "type",
            "account_id",
            "status_code",
            "status_text"
    };

    /**
     * Column names of the contacts_phone table.
     */
    private final static String[] contacts_phone_projection = new String[] {
            "_id",
            "phone_id",
            "contacts_id",
            "phone_number",
            "display_name",
            "extension_id",
            "gesture",
            "phone_type",
            "head_image",
            "first_word",
            "isuser",
            "other",
            "email",
            "selected"
    };

    /**
     * Returns a "vnd.android.cursor.dir/..." type for collection URIs and a
     * "vnd.android.cursor.item/..." type for single-row URIs. For example, "keyboardskin/4" gives
     * vnd.android.cursor.item/vnd.belvarex.keyboardskin. An unmatched URI throws
     * IllegalArgumentException instead of returning null.
     */
    @Override
    public String getType(Uri uri) {
        String resultType = null;
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS: {
                resultType = "vnd.android.cursor.dir/vnd.belvarex.account";
                break;
            }
            case ACCOUNTS_ID: {
                resultType = "vnd.android.cursor.item/vnd.belvarex.account";
                break;
            }
            case CALLLOGS: {
                resultType = "vnd.android.cursor.dir/vnd.belvarex.calllog";
                break;
            }
            case CALLLOGS_ID: {
                resultType = "vnd.android.cursor.item/vnd.belvarex.calllog";
                break;
            }
            // ====== 鍵盤皮膚 ======
            case KEYBOARD_SKIN: {
                resultType = "vnd.android.cursor.dir/vnd.belvarex.keyboardskin";
                break;
            }
            case KEYBOARD_SKIN_ID: {
                resultType = "vnd.android.cursor.item/vnd.belvarex.keyboardskin";
                break;
            }
            // ====== 通話動畫 ======
            case INCALL_ANIM: {
                resultType = "vnd.android.cursor.dir/vnd.belvarex.incallanim";
                break;
            }
            case INCALL_ANIM_ID: {
                resultType = "vnd.android.cursor.item/vnd.belvarex.incallanim";
                break;
            }
            // ====== 聯絡人電話 ======
            case CONTACTS_PHONE: {
                resultType = "vnd.android.cursor.dir/vnd.belvarex.contacts_phone";
                break;
            }
            case CONTACTS_PHONE_ID: {
                resultType = "vnd.android.cursor.item/vnd.belvarex.contacts_phone";
                break;
            }
            default:
                throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);

        }
        return resultType;
    }

    /**
     * Only constructs the helper. The database file is opened lazily by the first
     * getReadableDatabase or getWritableDatabase call in a data method. Returning true reports
     * that the provider loaded.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DBAdapter.DatabaseHelper(getContext());
        return true;
    }

    /**
     * Deletes from the table picked by the URI code and returns the number of rows removed. For
     * single-row URIs, the id parsed from the URI is ANDed with the caller's clause. For example,
     * "calllogs/12" with where "type = 3" becomes "(_id = 12) AND (type = 3)", and a null where
     * leaves just "_id = 12". Observers of the request URI are notified even when nothing matched.
     */
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        switch (URI_MATCHER.match(url)) {
            case ACCOUNTS: {
                count = db.delete("accounts", where, whereArgs);
                break;
            }
            // The accounts table keys rows by "id", not "_id", so the condition is built on that
            // column.
            case ACCOUNTS_ID: {
                where = DatabaseUtilsCompat.concatenateWhere("id = " + ContentUris.parseId(url), where);
                count = db.delete("accounts", where, whereArgs);
                break;
            }
            case CALLLOGS: {
                count = db.delete("calllogs", where, whereArgs);
                break;
            }
            case CALLLOGS_ID: {
                where = DatabaseUtilsCompat.concatenateWhere(CallLog.Calls._ID + " = " + ContentUris.parseId(url), where);
                count = db.delete("calllogs", where, whereArgs);
                break;
            }
            case CONTACTS_PHONE: {
                count = db.delete("contacts_phone", where, whereArgs);
                break;
            }
            case CONTACTS_PHONE_ID: {
                where = DatabaseUtilsCompat.concatenateWhere("contacts_id = " + ContentUris.parseId(url), where);
                count = db.delete("contacts_phone", where, whereArgs);
                break;
            }
            // ====== 鍵盤皮膚 ======
            case KEYBOARD_SKIN: {
                count = db.delete("keyboardskin", where, whereArgs);
                break;
            }
            case KEYBOARD_SKIN_ID: {
                where = DatabaseUtilsCompat.concatenateWhere("_id = " + ContentUris.parseId(url), where);
                count = db.delete("keyboardskin", where, whereArgs);
                break;
            }
            // ====== 通話動畫 ======
            case INCALL_ANIM: {
                // A SQLiteFullException from this delete is swallowed. count stays 0, and the
                // method still notifies and returns 0.
                try {
                    count = db.delete("incallanim", where, whereArgs);
                } catch (SQLiteFullException e) {
                    // Ignore a full database
                }
                break;
            }
            case INCALL_ANIM_ID: {
                where = DatabaseUtilsCompat.concatenateWhere("_id = " + ContentUris.parseId(url), where);
                count = db.delete("incallanim", where, whereArgs);
                break;
            }
            default:
                throw new IllegalArgumentException(UNKNOWN_URI_LOG + url);
        }

        // Notifies the request URI, not the individual row URIs, so cursors registered on that URI
        // or an ancestor see the change.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    /**
     * The collection and single-row codes of a table both insert into that table, and any id in a
     * ".../#" URI is ignored. The new row id is appended to the table's item base URI, which is
     * notified and returned; for example, row 42 gives that base URI plus "/42". An unknown URI
     * throws IllegalArgumentException before any database work.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        String table = null;
        Uri baseInsertedUri = null;
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS:
            case ACCOUNTS_ID:
                table = "accounts";
                baseInsertedUri = SipProfile.ACCOUNT_ID_URI_BASE;
                break;
            case CALLLOGS:
            case CALLLOGS_ID:
                table = "calllogs";
                baseInsertedUri = SipManager.CALLLOG_ID_URI_BASE;
                break;
            case CONTACTS_PHONE:
            case CONTACTS_PHONE_ID:
                table = "contacts_phone";
                baseInsertedUri = Contacts_phone.CONTACTS_PHONE_ID_URI_BASE;
                break;
            // ====== 鍵盤皮膚 ======
            case KEYBOARD_SKIN:
            case KEYBOARD_SKIN_ID:
                table = "keyboardskin";
                baseInsertedUri = Table_skin.CONTENT_URI_ITEM;
                break;
            // ====== 通話動畫 ======
            case INCALL_ANIM:
            case INCALL_ANIM_ID:
                table = "incallanim";
                baseInsertedUri = Table_anima.CONTENT_URI_ITEM;
                break;
            default:
                break;
        }

        if (table == null) {
            throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // The caller's ContentValues is copied into a new object before the insert, and a null
            // argument is replaced by an empty one.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // db.insert reports failure by returning -1 rather than throwing, so a negative result
        // falls through to the SQLException at the end of the method.
        long rowId = db.insert(table, null, values);
        if (rowId >= 0) {
            Uri retUri = ContentUris.withAppendedId(baseInsertedUri, rowId);
            // For call logs, this notification goes out before the trim that follows. In that
            // trim, rows are sorted by date newest first, LIMIT -1 means no limit, and OFFSET 500
            // skips the newest 500, so only older rows are deleted. For example, with 503 rows the
            // 3 oldest are removed. The trim sends no notification of its own.
            getContext().getContentResolver().notifyChange(retUri, null);

            // 通話紀錄過多的刪掉
            if (URI_MATCHER.match(uri) == CALLLOGS || URI_MATCHER.match(uri) == CALLLOGS_ID) {
                // 將call log的筆數控制在500筆以內
                db.delete("calllogs", "_id IN (SELECT _id FROM calllogs ORDER BY date DESC LIMIT -1 OFFSET 500)", null);
            }

            return retUri;
        }
        // 新增失敗
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Runs getPossibleFieldsForType only as a gate: a code with no list throws SecurityException
     * before the switch, and the returned columns are not used to filter the projection. The
     * switch then chooses the table, fills in a default sort when the caller passed null, and for
     * single-row URIs adds a "column=?" restriction. That restriction's argument, the URI's last
     * path segment, is appended to selectionArgs.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int uriType = URI_MATCHER.match(uri);

        List<String> possibles = getPossibleFieldsForType(uriType);

        if (possibles == null) {
            // An unmatched URI gives UriMatcher.NO_MATCH, for which no list exists, so unknown
            // URIs end here with SecurityException rather than at the switch's
            // IllegalArgumentException.
            throw new SecurityException("You are asking wrong values " + uriType);
        }

        switch (uriType) {
            case ACCOUNTS:
                qb.setTables("accounts");
                if (sortOrder == null) {
                    // Accounts come back ordered by their priority column unless the caller gives
                    // a sort order.
                    sortOrder = "priority ASC";
                }
                break;
            case ACCOUNTS_ID:
                qb.setTables("accounts");
                qb.appendWhere("id=?");
                selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] {
                    uri.getLastPathSegment()
                });
                break;
            case CALLLOGS:
                qb.setTables("calllogs");
                if (sortOrder == null) {
                    // Call logs use the platform's default call-log order, newest date first, when
                    // no sort order is given.
                    sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;
                }
                break;
            case CALLLOGS_ID:
                qb.setTables("calllogs");
                qb.appendWhere(CallLog.Calls._ID + "=?");
                selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] {
                    uri.getLastPathSegment()
                });
                break;
            case CONTACTS_PHONE:
                qb.setTables("contacts_phone");
                break;
            case CONTACTS_PHONE_ID:
                qb.setTables("contacts_phone");
                qb.appendWhere("_id=?");
                selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] {
                    uri.getLastPathSegment()
                });
                break;
            // ====== 鍵盤皮膚 ======
            case KEYBOARD_SKIN:
                qb.setTables("keyboardskin");
                if (sortOrder == null) {
                    // Skins and animations default to ascending order of their own skinid or
                    // animid column.
                    sortOrder = "skinid ASC";
                }
                break;
            case KEYBOARD_SKIN_ID:
                qb.setTables("keyboardskin");
                qb.appendWhere("_id=?");
                selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] {
                    uri.getLastPathSegment()
                });
                break;
            // ====== 通話動畫 ======
            case INCALL_ANIM:
                qb.setTables("incallanim");
                if (sortOrder == null) {
                    sortOrder = "animid ASC";
                }
                break;
            case INCALL_ANIM_ID:
                qb.setTables("incallanim");
                qb.appendWhere("_id=?");
                selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[] {
                    uri.getLastPathSegment()
                });
                break;
            case CONTACTS:
            case CONTACTS_ID:
            case CONTACTS_EXTENSION_ID:
                break;
            default:
                throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
        }

        // The cursor's notification URI is the request URI, so it is signalled when notifyChange
        // is later called for that URI or a URI beneath it. This includes the item URIs notified
        // by insert when they share the request URI's path.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Works like delete: single-row URIs AND the parsed id with the caller's where clause, and the
     * method returns the number of rows changed. Observers of the request URI are notified
     * afterwards, even when zero rows changed. An unmatched URI throws IllegalArgumentException.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS: {
                count = db.update("accounts", values, where, whereArgs);
                break;
            }
            // As in delete, accounts use the "id" column, while the skin and animation tables use
            // "_id".
            case ACCOUNTS_ID: {
                where = DatabaseUtilsCompat.concatenateWhere("id = " + ContentUris.parseId(uri), where);
                count = db.update("accounts", values, where, whereArgs);
                break;
            }
            case CALLLOGS: {
                count = db.update("calllogs", values, where, whereArgs);
                break;
            }
            case CALLLOGS_ID: {
                where = DatabaseUtilsCompat.concatenateWhere(CallLog.Calls._ID + " = " + ContentUris.parseId(uri), where);
                count = db.update("calllogs", values, where, whereArgs);
                break;
            }
            // Both contacts_phone codes update using only the caller's where clause, and the id in
            // a ".../#" URI is not added. Any SQLiteException is swallowed, leaving count at 0.
            case CONTACTS_PHONE:
            case CONTACTS_PHONE_ID: {
                try {
                    count = db.update("contacts_phone", values, where, whereArgs);
                } catch (SQLiteException e) {
                    // Ignore a failed update
                }
                break;
            }
            // ====== 鍵盤皮膚 ======
            case KEYBOARD_SKIN: {
                count = db.update("keyboardskin", values, where, whereArgs);
                break;
            }
            case KEYBOARD_SKIN_ID: {
                where = DatabaseUtilsCompat.concatenateWhere("_id = " + ContentUris.parseId(uri), where);
                count = db.update("keyboardskin", values, where, whereArgs);
                break;
            }
            // ====== 通話動畫 ======
            case INCALL_ANIM: {
                count = db.update("incallanim", values, where, whereArgs);
                break;
            }
            case INCALL_ANIM_ID: {
                where = DatabaseUtilsCompat.concatenateWhere("_id = " + ContentUris.parseId(uri), where);
                count = db.update("incallanim", values, where, whereArgs);
                break;
            }
            case CONTACTS:
            case CONTACTS_ID:
                break;

            default:
                throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Returns null for any code not listed, which query turns into SecurityException. Call-log and
     * account codes get their own full projections. Thread codes get an empty but non-null list.
     * The contact, contact-phone, animation and keyboard-skin codes all reach the last assignment
     * and return KEYBOARD_SKIN_FULL_PROJECTION as a fixed-size list.
     */
    private static List<String> getPossibleFieldsForType(int uriType) {
        List<String> possibles = null;
        switch (uriType) {
            case ACCOUNTS:
            case ACCOUNTS_ID:
                possibles = Arrays.asList(ACCOUNT_FULL_PROJECTION);
                break;
            case CALLLOGS:
            case CALLLOGS_ID:
                possibles = Arrays.asList(CALL_LOG_FULL_PROJECTION);
                break;
            case THREADS:
            case THREADS_ID:
                possibles = new ArrayList<String>();
                break;
            case CONTACTS:
            case CONTACTS_ID:
            case CONTACTS_EXTENSION_ID:
            case CONTACTS_PHONE:
            case CONTACTS_PHONE_ID:
                Arrays.asList(contacts_phone_projection);
            case INCALL_ANIM:
            case INCALL_ANIM_ID:
                Arrays.asList(INCALL_ANIM_FULL_PROJECTION);
            case KEYBOARD_SKIN:
            case KEYBOARD_SKIN_ID:
                possibles = Arrays.asList(KEYBOARD_SKIN_FULL_PROJECTION);
                break;
            default:
        }
        return possibles;
    }

}
