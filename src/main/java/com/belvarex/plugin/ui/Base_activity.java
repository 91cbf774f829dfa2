package com.belvarex.plugin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the app's screens: the title bar (layout_titlebar), toasts, the progress and OK
 * dialogs, the shared API helper with the Volley result hooks, contacts sync and calling.
 */
public class Base_activity extends Activity implements Base_helper.Posts {
	public ImageView titleRightBtn;
	public ImageView titleLeftBtn;
	/** Shared by every screen; built in the first onCreate. */
	public static GenerateApiUrl api;
	private ProgressDialog mProgressDialog;
	public AlertDialog dialog;
	/** Set once a carrier call was placed from this screen. */
	public boolean placeCallGsmed = false;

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

	/** The title bar's left button (android:onClick): back. */
	public void onClickLeft(View v) {
		finish();
	}

	/** The title bar's right button (android:onClick): screens that show it handle it. */
	public void onClickRight(View v) {
	}

	/** Shown from any thread. */
	public void showToast(String s) {
		Base_helper.showToast(this, s);
	}

	public void showToast(int s) {
		showToast(getString(s));
	}

	public void showMyProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("玩命工作中……");
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					onCancel_(dialog);
				}
			});
		}
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
	}

	/** Safe from any thread and when no dialog is showing. */
	public void dissmissMyProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
		});
	}

	/** The progress dialog was cancelled: drop this screen's pending requests. */
	public void onCancel_(DialogInterface dialog) {
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue().cancelAll(this);
	}

	public void showMyOKProgressDialog(String title, String message, String positive,
			View.OnClickListener positiveListener, String negative, View.OnClickListener negativeListener) {
		dialog = Base_helper.showOKDialog(this, title, message, positive, positiveListener, negative, negativeListener);
	}

	/** The query of the URL as a map (values decoded); empty when there is none. */
	public Map<String, String> getParamsFromUrl(String url) {
		if (url != null && url.indexOf('?') != -1)
			return splitUrlQuery(url.substring(url.indexOf('?') + 1));
		return new HashMap<String, String>();
	}

	public Map<String, String> splitUrlQuery(String query) {
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				result.put(kv[0], com.belvarex.plugin.utils.Common.decode(kv[1]));
		}
		return result;
	}

	public void onResponse_(JSONObject response) {
		dissmissMyProgressDialog();
	}

	/** Result of PostDoubiContacts; called on its worker thread. */
	public void onResponse_post(JSONObject response) {
		dissmissMyProgressDialog();
	}

	/** Failure of PostDoubiContacts; called on its worker thread. */
	public void onErrorResponse_post(String error) {
		dissmissMyProgressDialog();
	}

	/** Uploads the app's contacts to the server; the answer comes to onResponse_post / onErrorResponse_post. */
	public void PostDoubiContacts() {
		Base_helper.postDoubiContacts(this, this);
	}

	/** Restores the contacts saved on the server; true when done. */
	public boolean contactsUpdate(Context context) {
		return Base_helper.contactsUpdate(context);
	}

	/** A call through the VoIP service (Activity_outcall); contactsId may be null. */
	public void placeCallAgora(String number, String contactsId) {
		Base_helper.placeCallAgora(this, number, contactsId);
	}

	/**
	 * A carrier call. fallback: the VoIP call could not be made (the call is the same);
	 * newTask: start the dialer in a task of its own.
	 */
	public void placeCallGsm(String number, boolean fallback, boolean newTask) {
		placeCallGsmed = true;
		Base_helper.placeCallGsm(this, number, newTask);
	}

	@Override
	protected void onDestroy() {
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue().cancelAll(this);
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		super.onDestroy();
	}
}
