/*
 * Hosts a single Activity_gesture_edit fragment in the content area, passing the intent extras on
 * as its arguments, and closes itself when the left title handler runs.
 */
package com.belvarex.plugin.ui.gesture;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.Base_fragmentactivity;

import java.util.List;

public class Activity_gesture_edit_Activity extends Base_fragmentactivity {

	private static final String THIS_FILE = "Activity_gesture_edit_Acivity";
	private List<Fragment> fragments;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place while the base class's
		// onCreate runs.
		activityName="Activity_gesture_edit_Activity";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_edit_activity);
		Activity_gesture_edit editFragment= new Activity_gesture_edit();
		editFragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, editFragment).commit();
	}
	
	public void onClickLeft(View v) {
		finish();
	}
}
