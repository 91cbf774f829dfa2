package com.belvarex.plugin.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base of the app's support fragments: toasts and the shared API helper.
 */
public class Base_fragment extends Fragment {
	/** Shared by every screen; built in the first onCreate. */
	public static GenerateApiUrl api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = Base_helper.api(getActivity());
	}

	/** Shown from any thread while the fragment is attached. */
	public void showToast(String s) {
		Activity a = getActivity();
		if (a != null)
			Base_helper.showToast(a, s);
	}
}
