package com.belvarex.plugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;

import com.belvarex.plugin.api.SipProfile;
import com.belvarex.plugin.ui.Activity_firstLogin;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.server.AppServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test support: signs numbers up and in, reads the stand-ins' answers and waits for network answers. */
public final class SignedIn {
	private static long next = 13800000000L + System.nanoTime() % 1000000;

	/** Signs a fresh number in on the sign-in screen; returns the screen the app opens next (MySettingsActivity's intent) and its number. */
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

	/** Signs the number up at the app server (code sent, code validated, the sign-in screen's default sex): its answer, with "extension" and "account". */
	public static JSONObject signUp(String phone) throws Exception {
		GenerateApiUrl api = new GenerateApiUrl(RuntimeEnvironment.getApplication());
		get(api.getExtensionValidateCode(phone, "", ""));
		return get(api.extensionValidate(phone, Servers.APP.codeSentTo(phone), "1"));
	}

	/** Signs the number up and stores its account on the device in place of the last, as Activity_firstLogin does; the server's answer. */
	public static JSONObject signIn(String phone) throws Exception {
		JSONObject answer = signUp(phone);
		ContentValues v = new ContentValues();
		v.put("id", 1);
		v.put("extensionId", answer.getJSONObject("extension").getString("extensionId"));
		v.put("extensionCode", phone);
		v.put("fy_count", answer.getJSONObject("account").getString("fyId"));
		v.put("fy_pwd", answer.getJSONObject("account").getString("fyPwd"));
		v.put("headImage", "");
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		cr.delete(SipProfile.ACCOUNT_URI, null, null);
		cr.insert(SipProfile.ACCOUNT_URI, v);
		return answer;
	}

	/** Calls the app server's method with the parameters (name, value, ...) in a URL that GenerateApiUrl builds; its answer. */
	public static JSONObject api(String method, String... kv) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
		GenerateApiUrl gau = new GenerateApiUrl(RuntimeEnvironment.getApplication());
		return get(gau.buildGetUrl(gau.getServerUrl(), gau.getRequestForm(method, "1.0", p, new ArrayList<String>())));
	}

	/** The stand-in's JSON answer at the URL. */
	public static JSONObject get(String url) throws Exception {
		return new JSONObject(new String(AppServer.read(new URL(url).openStream()), "UTF-8"));
	}

	/** Runs the main looper, its clock 20 ms on a turn (delayed messages run too), until the condition holds (at most 5 s). */
	public static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), i < 250);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}
}
