/*
 * Hosts a single Activity_gesture_edit_contacts fragment in the content area, with the launching
 * intent's extras as its arguments.
 */
package com.belvarex.plugin.ui.gesture;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.Base_fragmentactivity;

import java.util.List;

public class Activity_gesture_edit_Activity_contacts extends Base_fragmentactivity {

	private static final String THIS_FILE = "Activity_gesture_edit_Acivity";
	private List<Fragment> fragments;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the base class's onCreate already sees this
		// activity's name.
		activityName="Activity_gesture_edit_Activity_contacts";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_edit_activity_contacts);
		Activity_gesture_edit_contacts editFragment= new Activity_gesture_edit_contacts();
		editFragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, editFragment).commit();
	}

}
