package com.belvarex.plugin;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.belvarex.plugin.ui.Activity_firstLogin;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test support: signs a new number in on the sign-in screen and waits for network answers. */
public final class SignedIn {
	private static long next = 13800000000L + System.nanoTime() % 1000000;

	/** Signs a fresh number in; returns the screen the app opens next (MySettingsActivity's intent) and its number. */
	public static Intent signIn() throws Exception {
		String phone = String.valueOf(next++);
		Activity login = Robolectric.buildActivity(Activity_firstLogin.class).setup().get();
		((EditText) login.findViewById(R.id.activityFirsrLogin_number)).setText(phone);
		login.findViewById(R.id.activityFirstlogin_getauthcode).performClick();
		until(() -> Servers.APP.codeSentTo(phone) != null);
		((EditText) login.findViewById(R.id.activityFierstlogin_authcode)).setText(Servers.APP.codeSentTo(phone));
		login.findViewById(R.id.activityFirstlogin_submit).performClick();
		until(login::isFinishing);
		return shadowOf(login).getNextStartedActivity().putExtra("phone", phone);
	}

	/** Runs the main looper until the condition holds (at most 5 s). */
	public static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		assertTrue("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), condition.call());
	}
}
