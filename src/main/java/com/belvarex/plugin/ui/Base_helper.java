package com.belvarex.plugin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.contacts.PinyinUtils;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.belvarex.plugin.utils.contacts.ContactsUtils;
import com.belvarex.plugin.utils.contacts.Contacts_phone;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What Base_activity, Base_fragmentactivity and Base_fragment share: the title bar, toasts, the OK
 * dialog, the contacts sync with the server and placing calls.
 */
final class Base_helper {
	interface Responses {
		void onResponse_(JSONObject response);

		void onErrorResponse_(VolleyError error);
	}

	interface Posts {
		void onResponse_post(JSONObject response);

		void onErrorResponse_post(String error);
	}

	private static GenerateApiUrl api;

	/** The one API helper, built on the application context. */
	static synchronized GenerateApiUrl api(Context c) {
		if (api == null)
			api = new GenerateApiUrl(c.getApplicationContext() != null ? c.getApplicationContext() : c);
		return api;
	}

	/** The title bar's text (layout_titlebar_title); null shows the screen's label. */
	static void setTitle(Activity a, String title) {
		((TextView) a.findViewById(R.id.layout_titlebar_title)).setText(title == null ? a.getTitle() : title);
	}

	/** Shows a title-bar button, or hides it keeping its room; gives the button. */
	static ImageView useTitlebarBtn(Activity a, int id, boolean show) {
		ImageView btn = (ImageView) a.findViewById(id);
		btn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		return btn;
	}

	/** A short toast, shown from any thread. */
	static void showToast(final Activity a, final String s) {
		a.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(a, s, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** The two-button dialog (layout_dialog); a null button text gives OK / Cancel. */
	static AlertDialog showOKDialog(Activity a, String title, String message, String positive,
			View.OnClickListener positiveListener, String negative, View.OnClickListener negativeListener) {
		AlertDialog dialog = new AlertDialog.Builder(a).setCancelable(false).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setLayout(Common.getDevicePix(a)[0] - 40, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.layout_dialog);
		((TextView) window.findViewById(R.id.layout_dialog_title)).setText(title);
		((TextView) window.findViewById(R.id.layout_dialog_content)).setText(message);
		Button ok = (Button) window.findViewById(R.id.layout_dialog_btn_submit);
		Button cancel = (Button) window.findViewById(R.id.layout_dialog_cancle);
		ok.setText(positive != null ? positive : a.getString(R.string.ok));
		cancel.setText(negative != null ? negative : a.getString(R.string.cancel));
		if (positiveListener != null)
			ok.setOnClickListener(positiveListener);
		if (negativeListener != null)
			cancel.setOnClickListener(negativeListener);
		return dialog;
	}

	/** GET call.extension.address.list.get for the id (the signed-in user's when empty). */
	static void getDoubiContacts(Context c, String extensionId, Object tag, final Responses r) {
		if (TextUtils.isEmpty(extensionId))
			extensionId = DBManager.getInstance(c).queryExtensionId();
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
				api(c).getExtensionAddressList(extensionId), (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						r.onResponse_(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						r.onErrorResponse_(error);
					}
				});
		req.setTag(tag);
		VolleyRequestQueueSingleton.getInstance(c).addToRequestQueue(req);
	}

	/**
	 * Uploads the app's contacts (contacts.temp) to the user's server address list. Blocking.
	 * Returns the server's answer ({"result":...}), or null when the upload failed. The phone's
	 * contacts are first copied into the app's table, once (signing out resets the copy state).
	 */
	static JSONObject postContacts(Context c) {
		PreferencesProviderWrapper pref = new PreferencesProviderWrapper(c);
		if (pref.getPreferenceIntegerValueHaveDefault(SipHome.POST_LOCAL_CONTACTS_COPY_STATE,
				SipHome.POST_LOCAL_CONTACTS_STATE_COPY_FAILE) != SipHome.POST_LOCAL_CONTACTS_STATE_COPY_SUCCESS) {
			pref.setPreferenceIntegerValue(SipHome.POST_LOCAL_CONTACTS_COPY_STATE, SipHome.POST_LOCAL_CONTACTS_STATE_COPY_ING);
			pref.setPreferenceIntegerValue(SipHome.POST_LOCAL_CONTACTS_COPY_STATE, copyPhoneContacts(c)
					? SipHome.POST_LOCAL_CONTACTS_STATE_COPY_SUCCESS : SipHome.POST_LOCAL_CONTACTS_STATE_COPY_FAILE);
		}
		if (!Common.copyContactsTableToBoubi(c))
			return null;
		DBManager db = DBManager.getInstance(c);
		String url = api(c).postExtensionAddressList(db.queryExtensionId(), db.queryExtensionNumber())
				.replace("api", "uploadAddressListFile");
		FileUploadUtil upload = new FileUploadUtil();
		if (!upload.fileUpload(url, Common.getContactsTempDir(c)))
			return null;
		try {
			return new JSONObject(upload.response);
		} catch (Exception e) {
			return null;
		}
	}

	/** Runs postContacts on a worker thread and reports to the owner's callbacks there. */
	static void postDoubiContacts(final Context c, final Posts owner) {
		new Thread() {
			public void run() {
				JSONObject r = postContacts(c);
				if (r != null)
					owner.onResponse_post(r);
				else
					owner.onErrorResponse_post("upload failed");
			}
		}.start();
	}

	/**
	 * Restores the contacts saved on the server (call.extension.address.list.download, a JSON
	 * "addressList" of {"name","phoneNumber"}): each number not yet among the app's contacts nor
	 * on the phone is added to the phone's contacts and to contacts_phone. Blocking; true when the
	 * list was read.
	 */
	static boolean contactsUpdate(final Context c) {
		// The caller waits for the answer, but the network may not be used on the main thread.
		final boolean[] done = new boolean[1];
		Thread t = new Thread() {
			public void run() {
				done[0] = restoreContacts(c);
			}
		};
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			return false;
		}
		return done[0];
	}

	private static boolean restoreContacts(Context c) {
		DBManager db = DBManager.getInstance(c);
		String body = httpGet(api(c).getContacts("", db.queryExtensionId()));
		if (body == null)
			return false;
		try {
			JSONArray list = body.trim().startsWith("[") ? new JSONArray(body) : new JSONObject(body).getJSONArray("addressList");
			ContentResolver cr = c.getContentResolver();
			ContactsUtils cu = new ContactsUtils();
			// The phone's numbers join the app's contacts first, so that none is added to the phone again.
			copyPhoneContacts(c);
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				String number = Common.filterUnNumber(o.optString("phoneNumber"));
				String name = o.optString("name", number);
				if (number.length() == 0 || known(c, number))
					continue;
				String contactsId = cu.insertOneToLocalRawTable(cr);
				cu.insertOrUpOneNameToLocal(true, contactsId, name, cr);
				insertContact(c, contactsId, cu.insertOrUpOnePhoneToLocal(true, null, contactsId, number, cr), name, number);
			}
			return true;
		} catch (Exception e) {
			android.util.Log.e("Base_helper", "contacts restore failed", e);
			return false;
		}
	}

	/** The phone's numbers (Phone.CONTENT_URI) not yet among the app's contacts, into contacts_phone; false when the phone's contacts could not be read. */
	private static boolean copyPhoneContacts(Context c) {
		try {
			Cursor p = c.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
			while (p.moveToNext()) {
				String number = Common.filterUnNumber(p.getString(3));
				if (number.length() > 0 && !known(c, number))
					insertContact(c, p.getString(1), p.getString(0), p.getString(2) == null ? number : p.getString(2), number);
			}
			p.close();
			return true;
		} catch (Exception e) {
			android.util.Log.e("Base_helper", "phone contacts copy failed", e);
			return false;
		}
	}

	/** Whether the number is among the app's contacts (contacts_phone). */
	private static boolean known(Context c, String number) {
		Cursor cur = DBManager.getInstance(c).queryCPCursor(new String[] { Contacts_phone._ID }, Contacts_phone.phone_number + "=?", new String[] { number }, null);
		boolean known = cur != null && cur.getCount() > 0;
		if (cur != null)
			cur.close();
		return known;
	}

	/** A number as the app's own rows hold it: the phone's data id as the row's _id, a head image and the index letter. */
	private static void insertContact(Context c, String contactsId, String phoneId, String name, String number) {
		ContentValues cv = new ContentValues();
		cv.put(Contacts_phone._ID, phoneId);
		cv.put(Contacts_phone.display_name, name);
		cv.put(Contacts_phone.phone_number, number);
		cv.put(Contacts_phone.contacts_id, contactsId);
		cv.put(Contacts_phone.phone_id, phoneId);
		cv.put(Contacts_phone.head_image, Common.pseudoRandomHeadImageByContactId(Integer.parseInt(contactsId), c));
		// The index letter as Activity_createContacts stores it: a Chinese name's pinyin.
		String f = name.length() > 0 ? PinyinUtils.getPingYin(name).substring(0, 1).toLowerCase() : "#";
		cv.put(Contacts_phone.first_word, f.matches("[a-z]") ? f : "#");
		DBManager.getInstance(c).insertCPValues(cv);
	}

	private static String httpGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Opens the VoIP call screen for the number (contactsId may be null). */
	static void placeCallAgora(Context c, String number, String contactsId) {
		if (TextUtils.isEmpty(number))
			return;
		// Named rather than referenced, so that the base screens do not depend on the call screen
		// and the VoIP SDK behind it; "outcall_phone" is Activity_outcall.CALL_TAGET_PHONE.
		Intent it = new Intent().setClassName(c, "com.belvarex.plugin.ui.newcall.incall.Activity_outcall");
		it.putExtra("outcall_phone", number);
		it.putExtra("contacts_id", contactsId);
		if (!(c instanceof Activity))
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(it);
	}

	/** A carrier call to the number; without the call permission the system dialer opens with it. */
	static void placeCallGsm(Context c, String number, boolean newTask) {
		Intent it = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		if (newTask || !(c instanceof Activity))
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			c.startActivity(it);
		} catch (SecurityException e) {
			c.startActivity(new Intent(Intent.ACTION_DIAL, it.getData()).addFlags(it.getFlags()));
		}
	}
}
