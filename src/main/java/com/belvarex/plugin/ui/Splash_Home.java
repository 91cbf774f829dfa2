package com.belvarex.plugin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belvarex.plugin.R;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

/**
 * The "how to use" tutorial: contacts -> call -> red pack -> repeat -> contacts, each step a
 * Fragment_splash_* page that asks for the next one. Opened from settings (isFromSet) it only
 * closes; on first run the skip button goes to sign-in.
 */
public class Splash_Home extends FragmentActivity implements View.OnClickListener {
	private boolean isFromSet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_home);
		isFromSet = getIntent().getBooleanExtra("isFromSet", false);
		findViewById(R.id.ll_splash_back).setOnClickListener(this);
		findViewById(R.id.ll_splash_jump).setOnClickListener(this);
		findViewById(R.id.ll_splash_jump).setVisibility(isFromSet ? View.GONE : View.VISIBLE);
		ContactsTransaction();
	}

	private void show(Fragment step) {
		getSupportFragmentManager().beginTransaction().replace(R.id.splash_homelay, step)
				.commitAllowingStateLoss();
	}

	public void ContactsTransaction() {
		show(new Fragment_splash_contacts());
	}

	public void CallTransaction() {
		show(new Fragment_splash_call());
	}

	public void RedpackTransaction() {
		show(new Fragment_splash_redpack(isFromSet));
	}

	/** the "look again" page lies over the red pack, which stays tappable */
	public void RepeatTransaction() {
		getSupportFragmentManager().beginTransaction()
				.add(R.id.splash_homelay, new Fragment_splash_repeat()).commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_splash_jump) {
			new PreferencesProviderWrapper(this).setPreferenceBooleanValue("has_guide_show", true);
			Intent login = new Intent(this, Activity_firstLogin.class);
			login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			login.putExtra("isFromDoubi", false);
			login.putExtra("isFromHelp", true);
			login.putExtra(Activity_firstLogin.EXTRA_HAVE_REDENVELOPE, true);
			startActivity(login);
		}
		finish();
	}
}
