/*
 * Shows the user agreement layout; the title and widget setup methods are empty, so onCreate only
 * inflates the view.
 */
package com.belvarex.plugin.ui.syssettings;

import android.os.Bundle;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.Base_activity;

public class UserAgreementActivity extends Base_activity {

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useragreement);
		initTitle();
		initWidget();
		
	}
	private void initWidget(){
		
	}
	private void initTitle(){
		
	}
}
