/*
 * Shows every stored phone entry whose gesture column is non-empty in a grid, and lets the user
 * switch the grid in and out of a delete mode. onCreate builds the views and starts a cursor
 * loader. When the load finishes, the rows become beans and a fresh adapter is set on the grid;
 * the edit button then flips that adapter's delete flag. The firstFlag field decides whether a
 * finished load reopens delete mode, so the first load shows the normal view and later loads come
 * back in delete mode.
 */
package com.belvarex.plugin.ui.gesture;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.api.SipProfile;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.beans.Bean_extension_phones;
import com.belvarex.plugin.ui.gesture.adapter.Adapter_gesture;
import com.belvarex.plugin.utils.contacts.Contacts_phone;

import java.util.ArrayList;

public class Activity_gesture extends Base_activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener  {
	private static final String THIS_FILE = "Activity_gesture";
	private GridView gesture_gridView;
	private Adapter_gesture adapter;
	private TextView cb;
	private boolean isCheck;
	/**
	 * True until the first load finishes; setFirstFlag can set it again so the next load starts
	 * outside delete mode.
	 */
	private boolean  firstFlag=true;
	private MyLoader mLoader=new MyLoader();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture);
		initTitle();
		initWidget();
		getLoaderManager().initLoader(0, null, mLoader);

	}
	public void setFirstFlag(Boolean firstFlag){
		this.firstFlag=firstFlag;
	}
	private void initTitle() {
		((ImageView) findViewById(R.id.layout_titlebar_leftBtn))
				.setOnClickListener(this);
		cb=(TextView) findViewById(R.id.layout_titlebar_edit);
		cb.setOnClickListener(this);
	}

	private void initWidget() {
		gesture_gridView = (GridView) findViewById(R.id.gesture_gridView);
	}


	private void showDelete(boolean isChecked) {
		// The button reads ok while deleting and shows the edit label otherwise; the adapter must
		// already exist, since it is dereferenced here.
		cb.setText(isChecked?R.string.ok:R.string.gesture_edit);
		adapter.setShowDelete(isChecked);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_titlebar_edit:
			// Ignored until the first load has created an adapter, because showDelete dereferences
			// it.
			if (adapter == null) break;
			isCheck = !isCheck;
			showDelete(isCheck);
			break;
		case R.id.layout_titlebar_leftBtn:
			finish();
			break;
		default:
			break;
		}
		}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.layout_titlebar_edit:
			showDelete(isChecked);
			break;

		default:
			break;
		}
	}
	private class MyLoader implements LoaderManager.LoaderCallbacks<Cursor>{
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader cursor = new CursorLoader(Activity_gesture.this, Contacts_phone.CONTACTS_PHONE_URI_BASE,
					new String[]{
							"contacts_id",
							"phone_number",
							"gesture",
							"phone_type"
					},
					"gesture IS NOT NULL and gesture!=''", null, null);
			return cursor;

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			ArrayList<Bean_extension_phones> contactslist=new ArrayList<>();
			// moveToFirst returns false on an empty cursor, so no gesture rows gives an empty list
			// before the null is added.
			if (data.moveToFirst()&&data.getCount()>0){
				do {
					contactslist.add(SipProfile.transCursor2Bean_extension_phones(Activity_gesture.this,data));
				}while (data.moveToNext());
			}
			// A null element is always appended, so the adapter gets one more item than there are
			// rows, even when none match.
			contactslist.add(null);
			adapter = new Adapter_gesture(Activity_gesture.this,contactslist);
			gesture_gridView.setAdapter(adapter);
			// Any load after the first comes back with delete mode switched on.
			if (!firstFlag)showDelete(true);
			firstFlag=false;
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			adapter.notifyDataSetInvalidated();
		}
	}

}
