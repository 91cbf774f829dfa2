/*
 * Shows the phone entries of a single contact, chosen by the contactsId extra, in a grid with an
 * edit button that toggles delete mode. onCreate reads the contact's id, name and head image URL
 * from the intent before building the title and starting the loader. When the load finishes, three
 * things go together to a new adapter: the loaded rows as beans, a second cursor over the same
 * contact from DBManager, and the head URL.
 */
package com.belvarex.plugin.ui.gesture;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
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
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.beans.Bean_extension_phones;
import com.belvarex.plugin.ui.gesture.adapter.Adapter_gesture_contacts;
import com.belvarex.plugin.utils.contacts.Contacts_phone;

import java.util.ArrayList;

public class Activity_gesture_contacts extends Base_activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener  {
	private GridView gesture_gridView;
	private TextView name;
	private Adapter_gesture_contacts adapter;
	private TextView cb;
	private MyLoader mLoader=new MyLoader();
	private boolean isCheck;
	private String headUrl;
	private String contactsId;
	private String _id;
	private String realName;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_contacts);
		Intent intent = getIntent();
		_id = intent.getStringExtra("_id");
		// Must be read before initLoader runs, because onCreateLoader binds contactsId as the only
		// selection argument.
		contactsId = intent.getStringExtra("contactsId");
		realName = intent.getStringExtra("realName");
		headUrl = intent.getStringExtra("headImg");
		initTitle();
		initWidget();
		getLoaderManager().initLoader(0, null, mLoader);

	}
	private void initTitle() {
		((ImageView) findViewById(R.id.gesture_contacts_layout_titlebar_leftBtn))
				.setOnClickListener(this);
		cb=(TextView) findViewById(R.id.gesture_contacts_layout_titlebar_edit);
		cb.setOnClickListener(this);
		name = (TextView) findViewById(R.id.gesture_contacts_name);
		// realName comes from the intent read in onCreate, so initTitle has to follow those reads.
		name.setText(realName);
	}

	private void initWidget() {
		gesture_gridView = (GridView) findViewById(R.id.gesture_gridView_contacts);
	}


	private void showDelete(boolean isChecked) {
		cb.setText(isChecked?R.string.ok:R.string.gesture_edit);
		adapter.setShowDelete(isChecked);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gesture_contacts_layout_titlebar_edit:
			// An edit tap before the first load would call into a null adapter, so the toggle is
			// skipped then.
			if (adapter == null) {
				break;
			}
			isCheck = !isCheck;
			showDelete(isCheck);
			break;
		case R.id.gesture_contacts_layout_titlebar_leftBtn:
			finish();
			break;
		default:
			break;
		}
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.gesture_contacts_layout_titlebar_edit:
			showDelete(isChecked);
			break;

		default:
			break;
		}
	}
    private class MyLoader implements LoaderManager.LoaderCallbacks<Cursor>{

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Selects only rows whose contacts_id equals the extra, and includes rows with or
			// without a gesture, unlike the overview grid's query.
			CursorLoader cursor = new CursorLoader(Activity_gesture_contacts.this, Contacts_phone.CONTACTS_PHONE_URI_BASE,
					new String[]{
							"contacts_id",
							"phone_number",
							"gesture",
							"phone_type"
					},
					"contacts_id = ?", new String[]{contactsId}, null);
			return cursor;

		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// A separate query over the same contact is handed to the adapter as a raw cursor,
			// next to the bean list built from the loader's cursor.
			Cursor cursor = DBManager.getInstance(Activity_gesture_contacts.this).queryCPCursor(null,"contacts_id=?", new String[]{contactsId},null);
			ArrayList<Bean_extension_phones> contactslist=new ArrayList<>();
			if (data.moveToFirst()&&data.getCount()>0){
				do {
					contactslist.add(SipProfile.transCursor2Bean_extension_phones(Activity_gesture_contacts.this,data));
				}while (data.moveToNext());
			}
			// No trailing null is added here, so the adapter sees exactly one bean per loaded row.
			adapter = new Adapter_gesture_contacts(Activity_gesture_contacts.this,contactslist,cursor,headUrl);
			gesture_gridView.setAdapter(adapter);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			adapter.notifyDataSetInvalidated();
		}
	}
}
