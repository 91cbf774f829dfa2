package com.belvarex.plugin.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.belvarex.device.DeviceContacts;
import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.SignedIn;
import com.belvarex.plugin.api.SipManager;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.Harass_phone;
import com.belvarex.plugin.ui.SipHome;
import com.belvarex.plugin.ui.calllog.Adapter_calllog_list;
import com.belvarex.plugin.ui.newcall.incall.Activity_outcall;
import com.belvarex.plugin.utils.CallLogHelper;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.belvarex.plugin.ui.contacts.Activity_createContacts;
import com.belvarex.plugin.ui.contacts.ContactsJobsTest;
import com.belvarex.plugin.ui.contacts.Fragment_contacts;
import com.belvarex.plugin.ui.syssettings.Activity_contacts_save;
import com.belvarex.plugin.utils.contacts.Contacts_phone;
import com.belvarex.plugin.ui.sildState;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static com.belvarex.plugin.SignedIn.get;
import static com.belvarex.plugin.SignedIn.until;
import static com.belvarex.plugin.ui.contacts.ContactsJobsTest.addContact;
import static com.belvarex.plugin.ui.contacts.ContactsJobsTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Call log, harassing numbers, backup and restore and the providers' rules. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() throws Exception {
		ContactsJobsTest.phone();
	}

	@After
	public void tearDown() throws Exception {
		Adapter_calllog_list.stateList.clear();
	}

	static void call(String number, long date) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		ContactsJobsTest.app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	/** From SipHome: the call log tab names known numbers, deletes a revealed row and shows a new call; the marker list arrives in the harass provider. */
	@Test
	public void callLogAndMarkers() throws Exception {
		Servers.APP.mark("13012345678", "推销电话");
		String li = addContact("Li Si", "13900000002");
		call("13900000002", 1000);
		call("13012345678", 2000);
		final SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
		until(() -> count(Harass_phone.HARASS_PHONE_URI_BASE, "phonenumber=? and marker_name=?", "13012345678", "推销电话") == 1);
		// The call screen names a marked number by its marker, and a blocked one by the harass label.
		Activity_outcall out = Robolectric.buildActivity(Activity_outcall.class, new Intent(home, Activity_outcall.class)
				.putExtra(Activity_outcall.CALL_TAGET_PHONE, "13012345678")).create().get();
		assertEquals("推销电话", ((TextView) out.findViewById(R.id.contact_name_display_name)).getText().toString());
		new PreferencesProviderWrapper(home).setPreferenceBooleanValue("13012345678", true);
		out = Robolectric.buildActivity(Activity_outcall.class, new Intent(home, Activity_outcall.class)
				.putExtra(Activity_outcall.CALL_TAGET_PHONE, "13012345678")).create().get();
		assertNotEquals("推销电话", ((TextView) out.findViewById(R.id.contact_name_display_name)).getText().toString());
		assertEquals("", ((TextView) out.findViewById(R.id.contact_name_display_phoneNumber)).getText().toString());
		home.findViewById(R.id.layout_bottomMenu_calllog).performClick();
		ShadowLooper.idleMainLooper();
		final ListView list = (ListView) home.findViewById(android.R.id.list);
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// A tap on the newest row calls its number.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, list.getWidth() / 2, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, list.getWidth() / 2, 10, 0));
		assertEquals("13012345678", shadowOf(home).getNextStartedActivity().getStringExtra(Activity_outcall.CALL_TAGET_PHONE));
		Adapter_calllog_list adapter = (Adapter_calllog_list) list.getAdapter();
		android.view.View newest = adapter.getView(0, null, list), older = adapter.getView(1, null, list);
		assertEquals("13012345678", ((TextView) newest.findViewById(R.id.number)).getText().toString());
		assertEquals("Li Si", ((TextView) older.findViewById(R.id.name)).getText().toString());
		// A known number's head opens its contact, an unknown one's the new contact screen.
		older.findViewById(R.id.quick_contact_photo).performClick();
		assertEquals(li, shadowOf(home).getNextStartedActivity().getStringExtra("contacts_id"));
		newest.findViewById(R.id.quick_contact_photo).performClick();
		assertEquals("13012345678", shadowOf(home).getNextStartedActivity().getStringExtra(Activity_createContacts.VALUE_CONTACTS_NUMBER));
		// The swipe reveals the delete button of row 0; the click deletes that call.
		Adapter_calllog_list.stateList.clear();
		newest.findViewById(R.id.call_log_deleteBtn).performClick();
		assertEquals(2, count(CallLog.Calls.CONTENT_URI, null));
		Adapter_calllog_list.stateList.put(0, sildState.APPEAR);
		newest.findViewById(R.id.call_log_deleteBtn).performClick();
		assertEquals(0, count(CallLog.Calls.CONTENT_URI, "number=?", "13012345678"));
		until(() -> list.getAdapter().getCount() == 1);
		// A call made while the tab shows, to a number that the call screen names unknown: listed at once, its head opens the new contact screen.
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, "13600000006");
		v.put(CallLog.Calls.DATE, 3000L);
		v.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		v.put(CallLog.Calls.CACHED_NAME, home.getString(R.string.unknown));
		CallLogHelper.addCallLog(home, v, null);
		until(() -> list.getAdapter().getCount() == 2);
		adapter.getView(0, null, list).findViewById(R.id.quick_contact_photo).performClick();
		assertEquals("13600000006", shadowOf(home).getNextStartedActivity().getStringExtra(Activity_createContacts.VALUE_CONTACTS_NUMBER));
	}

	/** A database from version 51 gets every later step's columns on upgrade, not only the next step's. */
	@Test
	public void upgradeFrom51() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, extensionId INTEGER, extensionCode TEXT, headImage TEXT)");
		db.execSQL("CREATE TABLE contacts_phone (_id INTEGER PRIMARY KEY, phone_id INTEGER, contacts_id INTEGER, extension_id INTEGER, phone_number TEXT,"
				+ " display_name TEXT, gesture TEXT, phone_type TEXT, head_image TEXT, first_word TEXT, isuser BOOLEAN, other TEXT)");
		new DBAdapter.DatabaseHelper(ContactsJobsTest.app).onUpgrade(db, 51, 53);
		db.query("contacts_phone", new String[] { "email", "selected" }, null, null, null, null, null).close();
		db.query("accounts", new String[] { "fy_count", "fy_pwd" }, null, null, null, null, null).close();
		db.close();
	}

	/** From the settings' backup screen: backup sends the phone's contacts (a failed one keeps no time); restore brings back what is missing, once, and adds nothing that the phone holds. */
	@Test
	public void backupAndRestore() throws Exception {
		final String me = SignedIn.signIn("13900000011").getJSONObject("extension").getString("extensionId");
		Fragment_contacts.dataSize = 2;
		try {
			// The phone's contacts refused: the backup fails and no backup time is kept.
			Robolectric.setupContentProvider(Refused.class, ContactsContract.AUTHORITY);
			final Activity_contacts_save failed = Robolectric.buildActivity(Activity_contacts_save.class).setup().get();
			failed.findViewById(R.id.contacts_save).performClick();
			until(() -> ((TextView) failed.findViewById(R.id.contacts_save_status)).getText().toString().contains("100%"));
			assertEquals(null, new PreferencesProviderWrapper(ContactsJobsTest.app).getPreferenceStringValue("last_contacts_save_time"));
			assertEquals(failed.getString(R.string.contacts_neversave), ((TextView) failed.findViewById(R.id.last_save_time)).getText().toString());
			ContactsJobsTest.phone();
			addContact("Li Si", "13900000002");
			String wang = addContact("王五", "13700000003");
			final Activity_contacts_save screen = Robolectric.buildActivity(Activity_contacts_save.class).setup().get();
			screen.findViewById(R.id.contacts_save).performClick();
			final String download = new GenerateApiUrl(ContactsJobsTest.app).getContacts("", me);
			until(() -> get(download).getJSONArray("addressList").length() == 2
					&& ((TextView) screen.findViewById(R.id.contacts_save_status)).getText().toString().contains("100%"));
			ContentResolver cr = ContactsJobsTest.app.getContentResolver();
			cr.delete(Contacts_phone.CONTACTS_PHONE_URI_BASE, "contacts_id=?", new String[] { wang });
			cr.delete(ContactsContract.RawContacts.CONTENT_URI, "contact_id=?", new String[] { wang });
			// Li Si stays on the phone only: restore lists him again without a second phone entry.
			cr.delete(Contacts_phone.CONTACTS_PHONE_URI_BASE, "phone_number=?", new String[] { "13900000002" });
			screen.findViewById(R.id.contacts_update).performClick();
			until(() -> count(Contacts_phone.CONTACTS_PHONE_URI_BASE, "phone_number=? and display_name=? and first_word=?", "13700000003", "王五", "w") == 1);
			assertEquals(1, count(Contacts_phone.CONTACTS_PHONE_URI_BASE, "phone_number=?", "13900000002"));
			assertEquals(2, count(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null));
			assertEquals(1, count(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "display_name=?", "王五"));
		} finally {
			Fragment_contacts.dataSize = 0;
		}
	}

	/** The phone's contacts provider with the contacts permission refused. */
	public static class Refused extends DeviceContacts {
		@Override
		public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			throw new SecurityException("READ_CONTACTS");
		}
	}

	/** The providers' rules: a contact's id URI deletes all its numbers, the call log keeps the 500 newest, a harass row by id. */
	@Test
	public void providerRules() {
		ContentResolver cr = ContactsJobsTest.app.getContentResolver();
		String wang = addContact("Wang Wu", "13700000003", "13700000004");
		addContact("Li Si", "13900000002");
		assertEquals(2, cr.delete(ContentUris.withAppendedId(Contacts_phone.CONTACTS_PHONE_URI_BASE, Long.parseLong(wang)), null, null));
		assertEquals(1, count(Contacts_phone.CONTACTS_PHONE_URI_BASE, null));
		for (int i = 0; i <= 500; i++)
			call("1300000" + i, i);
		assertEquals(500, count(SipManager.CALLLOG_URI, null));
		assertEquals(0, count(SipManager.CALLLOG_URI, "date=0"));
		ContentValues v = new ContentValues();
		v.put("phonenumber", "13012345678");
		v.put("marker_name", "推销电话");
		android.net.Uri row = cr.insert(Harass_phone.HARASS_PHONE_URI_BASE, v);
		assertEquals(1, count(row, "marker_name=?", "推销电话"));
		assertEquals(1, cr.delete(row, null, null));
		assertEquals(0, count(Harass_phone.HARASS_PHONE_URI_BASE, null));
	}
}
