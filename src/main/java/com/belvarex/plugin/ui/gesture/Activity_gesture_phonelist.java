/*
 * Lists the phone numbers of one contact that have no gesture yet, and opens the gesture editor
 * for the number the user chooses. The contact bean and contactsId come from the launching Intent.
 * A table query for that contacts_id fills a list of maps, which a SimpleAdapter shows as phone
 * type and number. Tapping a row passes that number, its gesture, and the contact's name and head
 * image to the editor as extras, then closes this list.
 */
package com.belvarex.plugin.ui.gesture;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.beans.Bean_extension;

import java.util.ArrayList;
import java.util.HashMap;

/** {手势密码Activity —— 点击后弹出手势密码，设置手势密码} */
public class Activity_gesture_phonelist extends Base_activity {

	ImageView back;
	TextView name;
	ListView listViewPhoneList;
	Bean_extension userBean;
	String contactsId;
	/**
	 * Holds one map per listed number, with the keys phoneType, phoneNumber and guesture. The
	 * click handler reads it by position, so it must stay in adapter order.
	 */
	ArrayList<HashMap<String, String>> myArrayList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_phonelist);
		initTitle();
		initWidget();
	}

	private void initWidget() {
		Intent intent = getIntent();
		userBean = (Bean_extension) intent.getSerializableExtra("userBean");
		contactsId = intent.getStringExtra("contactsId");
		listViewPhoneList = (ListView) findViewById(R.id.gesture_phonelist_litsview);
		name = (TextView) findViewById(R.id.gesture_phonelist_name);
		// Appending "" turns a null name into the text "null" instead of passing null to setText.
		name.setText(userBean.getRealName() + "");

		myArrayList =
				new ArrayList<HashMap<String, String>>();
		 Cursor my_cursor = DBManager
		 .getInstance(this)
		 .queryCPCursor(
		 new String[] {},
		 "contacts_id=? and (gesture is null or gesture='')",
		 new String[] { contactsId }, null);
		if (my_cursor.moveToFirst()) {
			do {
				String phoneType = my_cursor.getString(my_cursor.getColumnIndex("phone_type"));
				String phoneNumber = my_cursor.getString(my_cursor.getColumnIndex("phone_number"));
				String guesture = my_cursor.getString(my_cursor.getColumnIndex("gesture"));
				// A number stored without a type gets a default label.
				if (phoneType == null) {
					phoneType = "电话";
				}
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("phoneType", phoneType);
				map.put("phoneNumber", phoneNumber);
				map.put("guesture", guesture);
				myArrayList.add(map);
			} while (my_cursor.moveToNext());
		}
		my_cursor.close();
		SimpleAdapter mySimpleAdapter = new SimpleAdapter(
				Activity_gesture_phonelist.this, myArrayList,
				R.layout.activity_gesture_phonelist_item, new String[] {
						"phoneType", "phoneNumber" }, new int[] {
						R.id.gesture_phonetype, R.id.gesture_phonenumber });
		listViewPhoneList.setAdapter(mySimpleAdapter);
		listViewPhoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@SuppressLint("ResourceAsColor")
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				arg1.setBackgroundColor(getResources().getColor(R.color.line));
				// 把点击项的信息包含到下一个页面
				Intent intent = new Intent(Activity_gesture_phonelist.this,
						Activity_gesture_edit_Activity.class);
				// arg2 indexes myArrayList directly because the adapter is built on that same
				// list. Given the query filter, the gesture passed here is null or empty.
				intent.putExtra("oldGesture", myArrayList.get(arg2).get("guesture"));
				intent.putExtra("oldName", userBean.getRealName());
				intent.putExtra("oldPhone", myArrayList.get(arg2).get("phoneNumber"));
				intent.putExtra("oldHeadImage", userBean.getHeadImage());
				startActivity(intent);
				// finish() removes this list from the back stack, so backing out of the editor
				// does not return here.
				finish();
			}
		});
	}

	/** {标题栏} */
	private void initTitle() {
		back = (ImageView) findViewById(R.id.gesture_phonelist_titlebar_leftBtn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
