/*
 * Shows the repeat step of the splash tutorial, whose only action is a tap on iv_look_again.
 */
package com.belvarex.plugin.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvarex.plugin.R;

public class Fragment_splash_repeat extends Fragment {

	private View view;
	private ImageView iv_look_again;
	private Bitmap[] repeatBitmaps;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_splash_repeat, container,false);
		initWidget();
		return view;
	}

	private void initWidget() {
		iv_look_again = (ImageView) view.findViewById(R.id.iv_look_again);
		
		iv_look_again.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restarts the tutorial from the contacts step through the host, which must be
				// Splash_Home.
				Splash_Home guideActivity = (Splash_Home) getActivity();
				guideActivity.ContactsTransaction();
			}
		});

	}

}
