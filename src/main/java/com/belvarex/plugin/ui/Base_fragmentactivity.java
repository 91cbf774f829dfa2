package com.belvarex.plugin.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.belvarex.plugin.R;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;

import org.json.JSONObject;

/**
 * Base of the app's screens that host support fragments: the title bar (layout_titlebar),
 * toasts, the shared API helper with the Volley result hooks, contacts sync and calling.
 */
public class Base_fragmentactivity extends FragmentActivity implements Base_helper.Responses, Base_helper.Posts {
	public ImageView titleRightBtn;
	public ImageView titleLeftBtn;
	/** Which screen this is; Fragment_contacts behaves as a contact picker outside "SipHome". */
	public String activityName;
	/** Shared by every screen; built in the first onCreate. */
	public static GenerateApiUrl api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = Base_helper.api(this);
	}

	/** The title text; null shows the screen's label. */
	public void setTitle(String title) {
		Base_helper.setTitle(this, title);
	}

	public void useTitlebarLeftBtn(boolean show) {
		titleLeftBtn = Base_helper.useTitlebarBtn(this, R.id.layout_titlebar_leftBtn, show);
	}

	public void useTitlebarRightBtn(boolean show) {
		titleRightBtn = Base_helper.useTitlebarBtn(this, R.id.layout_titlebar_rightBtn, show);
	}

	/** The title bar's left button (android:onClick): back. */
	public void onClickLeft(View v) {
		finish();
	}

	/** The title bar's right button (android:onClick): screens that show it handle it. */
	public void onClickRight(View v) {
	}

	/** Visibility of the title bar (the view with id "title"). */
	public int getTitleViewVisible() {
		View v = findViewById(R.id.title);
		return v == null ? View.GONE : v.getVisibility();
	}

	public void setTitleBarVisible(int visibility) {
		View v = findViewById(R.id.title);
		if (v != null)
			v.setVisibility(visibility);
	}

	/** Shown from any thread. */
	public void showToast(String s) {
		Base_helper.showToast(this, s);
	}

	public void onResponse_(JSONObject response) {
	}

	public void onErrorResponse_(VolleyError error) {
	}

	/** Result of PostDoubiContacts; called on its worker thread. */
	public void onResponse_post(JSONObject response) {
	}

	/** Failure of PostDoubiContacts; called on its worker thread. */
	public void onErrorResponse_post(String error) {
	}

	/** Uploads the app's contacts to the server; the answer comes to onResponse_post / onErrorResponse_post. */
	public void PostDoubiContacts() {
		Base_helper.postDoubiContacts(this, this);
	}

	/** The server's users among the contacts (id null: the signed-in user's); the answer comes to onResponse_. */
	public void GetDoubiContacts(String extensionId) {
		Base_helper.getDoubiContacts(this, extensionId, this, this);
	}

	/** A call through the VoIP service (Activity_outcall); contactsId may be null. */
	public void placeCallAgora(String number, String contactsId) {
		Base_helper.placeCallAgora(this, number, contactsId);
	}

	/** A carrier call; newTask: start the dialer in a task of its own. */
	public void placeCallGsm(String number, boolean newTask) {
		Base_helper.placeCallGsm(this, number, newTask);
	}

	/** Counterpart of a receiver registration; this base registers none, so there is nothing to undo. */
	public void unregisterReceiverCpor() {
	}

	@Override
	protected void onDestroy() {
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue().cancelAll(this);
		super.onDestroy();
	}
}
