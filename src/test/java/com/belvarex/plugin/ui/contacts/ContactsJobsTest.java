package com.belvarex.plugin.ui.contacts;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvarex.device.DeviceCallLog;
import com.belvarex.device.DeviceContacts;
import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.SignedIn;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.SipHome;
import com.belvarex.plugin.utils.contacts.ContactsUtils;
import com.belvarex.plugin.utils.contacts.Contacts_phone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static com.belvarex.plugin.SignedIn.signUp;
import static com.belvarex.plugin.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts: create, detail, list with search and index, delete; the phone's providers stand in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
	public static Application app;

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	/** The phone's contacts and call log (the call log is served from DBProvider's calllogs table, as its matcher maps it). */
	public static void phone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(DeviceCallLog.class, CallLog.AUTHORITY);
	}

	@Before
	public void setUp() throws Exception {
		phone();
	}

	public static int count(android.net.Uri uri, String where, String... args) {
		Cursor c = app.getContentResolver().query(uri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** A contact as Activity_createContacts stores it: in the phone's contacts and in contacts_phone. */
	public static String addContact(String name, String... numbers) {
		ContentResolver cr = app.getContentResolver();
		ContactsUtils cu = new ContactsUtils();
		String id = cu.insertOneToLocalRawTable(cr);
		cu.insertOrUpOneNameToLocal(true, id, name, cr);
		ContentValues cv = new ContentValues();
		cv.put("contacts_id", id);
		cv.put("display_name", name);
		cv.put("first_word", PinyinUtils.getPingYin(name).substring(0, 1).toLowerCase());
		for (String number : numbers) {
			cv.put("phone_number", number);
			cv.put("_id", cu.insertOrUpOnePhoneToLocal(true, null, id, number, cr));
			DBManager.getInstance(app).insertCPValues(cv);
		}
		return id;
	}

	/** From SipHome's contacts tab: the first visit copies the phone's contacts, uploads and merges, a pull merges again; the list, index, detail, search bar and delete. */
	@Test
	public void contactsTab() throws Exception {
		SignedIn.signIn("13900000001");
		final String friend = signUp("13900000002").getJSONObject("extension").getString("extensionId");
		addContact("Li Si", "13900000002");
		final String wang = addContact("王五", "13700000003", "13700000004");
		addContact("Zhao Liu", "13900000009");
		// A contact kept only on the phone: the first visit copies it into the app's contacts and uploads it.
		final String xu = signUp("13900000005").getJSONObject("extension").getString("extensionId");
		ContentResolver cr = app.getContentResolver();
		ContactsUtils cu = new ContactsUtils();
		String xuId = cu.insertOneToLocalRawTable(cr);
		cu.insertOrUpOneNameToLocal(true, xuId, "Xu Ba", cr);
		String xuPhone = cu.insertOrUpOnePhoneToLocal(true, null, xuId, "139 0000 0005", cr);
		SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
		home.findViewById(R.id.layout_bottomMenu_contacts).performClick();
		until(() -> count(Contacts_phone.CONTACTS_PHONE_URI_BASE, "phone_number=? and extension_id=?", "13900000002", friend) == 1
				&& count(Contacts_phone.CONTACTS_PHONE_URI_BASE, "phone_number=? and extension_id=?", "13900000005", xu) == 1);
		assertEquals(1, count(Contacts_phone.CONTACTS_PHONE_URI_BASE, "_id=? and contacts_id=? and display_name=? and first_word=?", xuPhone, xuId, "Xu Ba", "x"));
		final Fragment_contacts fc = (Fragment_contacts) home.getSupportFragmentManager().findFragmentById(R.id.pager);
		final EditText search = (EditText) home.findViewById(R.id.contactsSearchEditView);
		until(() -> search.getHint().toString().equals("共4位联系人"));
		// Pull to refresh: a contact who joined since is merged from the server's list.
		final String joined = signUp("13900000009").getJSONObject("extension").getString("extensionId");
		fc.onRefresh(fc.getLv());
		until(() -> count(Contacts_phone.CONTACTS_PHONE_URI_BASE, "phone_number=? and extension_id=?", "13900000009", joined) == 1);
		// A-Z index: W's group starts at row 1 (sorted by first word), its names listed beside.
		View strip = home.findViewById(R.id.atozSlid);
		float w = (23.5f / 27) * strip.getHeight();// # A..Z: W is the 24th cell
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, w, 0));
		ListView names = (ListView) home.findViewById(R.id.firstwordListView);
		assertEquals(1, ((Bean_firstwordPosition) names.getAdapter().getItem(0)).getPosition());
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, w, 0));
		// Search: a tap on the bar opens the field; a contact with two numbers shows once.
		home.findViewById(R.id.contactsSearchTopView).performClick();
		assertTrue(search.isShown());
		search.setText("w");
		until(() -> fc.getAdapter().getCount() == 1);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(1, fc.getAdapter().getCount());
		// A tap on the contact opens its menu; its last button opens the detail.
		GridView grid = fc.getLv().getHeadView();
		fc.getAdapter().getView(0, null, grid).findViewById(R.id.fragment_contactsItem_headimg).performClick();
		Field pw = Fragment_contacts.class.getDeclaredField("pw");
		pw.setAccessible(true);
		android.view.ViewGroup menu = (android.view.ViewGroup) ((android.widget.PopupWindow) pw.get(fc)).getContentView().findViewById(R.id.layout_zhezhaoAbsLay);
		menu.getChildAt(menu.getChildCount() - 1).performClick();
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(Activity_contactsDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(wang, detail.getStringExtra("contacts_id"));
		// A tap on the list closes the search: the bar is back, all contacts listed, laid out again.
		fc.getLv().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		fc.getLv().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		until(() -> fc.getAdapter().getCount() == 4);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(home.findViewById(R.id.contactsSearchTopView).isShown() && search.isShown());
		// Delete from the edit mode: the contact leaves both tables.
		fc.showDeleteModel();
		fc.getAdapter().getView(1, null, grid).findViewById(R.id.fragment_contactsItem_delete).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, count(Contacts_phone.CONTACTS_PHONE_URI_BASE, "contacts_id=?", wang));
		assertEquals(0, count(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id=?", wang));
		assertEquals(3, count(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null));
	}

	/** Create, then the detail, then edit from the detail: both the phone's contacts and contacts_phone follow, other contacts stay. */
	@Test
	public void createShowEdit() {
		addContact("Li Si", "13900000002");
		Intent it = new Intent(app, Activity_createContacts.class).putExtra(Activity_createContacts.VALUE_CONTACTS_NUMBER, "138 0013 8000");
		Activity_createContacts create = Robolectric.buildActivity(Activity_createContacts.class, it).setup().get();
		((EditText) create.findViewById(R.id.create_contacts_name)).setText("Zhang San");
		((EditText) create.findViewById(R.id.create_contacts_mail)).setText("zs@example.com");
		// The number's type, picked from the row's popup.
		ListView rows = (ListView) create.findViewById(R.id.create_contacts_phoneList);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_tip).performClick();
		android.view.ViewGroup mobile = (android.view.ViewGroup) create.addPopWindow
				.getContentView().findViewById(R.id.rl_mobile);
		String type = ((TextView) mobile.getChildAt(0)).getText().toString();
		mobile.performClick();
		create.findViewById(R.id.contactsDetail_persionTog).performClick(); // block the number
		create.findViewById(R.id.layout_titlebar_rightBtn).performClick();
		Intent detail = shadowOf(create).getNextStartedActivity();
		String id = detail.getStringExtra("contacts_id");
		assertEquals(1, count(Contacts_phone.CONTACTS_PHONE_URI_BASE, "contacts_id=? and phone_number=? and first_word=? and phone_type=?", id, "13800138000", "z", type));
		assertEquals(1, count(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id=? and display_name=?", id, "ZhangSan"));
		Activity_contactsDetail shown = Robolectric.buildActivity(Activity_contactsDetail.class, detail).setup().get();
		assertEquals("ZhangSan", ((TextView) shown.findViewById(R.id.contactsDetail_realName)).getText().toString());
		assertEquals("zs@example.com", ((TextView) shown.findViewById(R.id.contactsDetail_mailEdi)).getText().toString());
		shown.findViewById(R.id.contactsDetail_editIcon).performClick();
		Intent toEdit = shadowOf(shown).getNextStartedActivity();
		Activity_createContacts edit = Robolectric.buildActivity(Activity_createContacts.class, toEdit).setup().get();
		EditText name = (EditText) edit.findViewById(R.id.create_contacts_name);
		assertEquals("ZhangSan", name.getText().toString());
		assertTrue(((ToggleButton) edit.findViewById(R.id.contactsDetail_persionTog)).isChecked());
		name.setText("Chen Liu");
		((EditText) edit.findViewById(R.id.create_contacts_mail)).setText("cl@example.com");
		rows = (ListView) edit.findViewById(R.id.create_contacts_phoneList);
		((EditText) rows.getAdapter().getView(0, null, rows).findViewById(R.id.create_contacts_phonenum)).setText("13800138001");
		edit.findViewById(R.id.layout_titlebar_rightBtn).performClick();
		assertEquals(1, count(Contacts_phone.CONTACTS_PHONE_URI_BASE, "contacts_id=? and display_name=? and first_word=? and phone_number=?", id, "ChenLiu", "c", "13800138001"));
		assertEquals(1, count(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id=? and display_name=? and data1=?", id, "ChenLiu", "13800138001"));
		assertEquals(1, count(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "display_name=? and data1=?", "Li Si", "13900000002"));
		// the edited email replaces the old one, and a cleared one is deleted
		assertEquals(1, count(ContactsContract.CommonDataKinds.Email.CONTENT_URI, "contact_id=?", id));
		assertEquals(1, count(ContactsContract.CommonDataKinds.Email.CONTENT_URI, "contact_id=? and data1=?", id, "cl@example.com"));
		edit = Robolectric.buildActivity(Activity_createContacts.class, toEdit).setup().get();
		((EditText) edit.findViewById(R.id.create_contacts_mail)).setText("");
		edit.findViewById(R.id.layout_titlebar_rightBtn).performClick();
		assertEquals(0, count(ContactsContract.CommonDataKinds.Email.CONTENT_URI, "contact_id=?", id));
		// A contact whose numbers are gone: its edit screen closes.
		app.getContentResolver().delete(Contacts_phone.CONTACTS_PHONE_URI_BASE, "contacts_id=?", new String[] { id });
		assertTrue(Robolectric.buildActivity(Activity_createContacts.class, toEdit).setup().get().isFinishing());
	}
}
