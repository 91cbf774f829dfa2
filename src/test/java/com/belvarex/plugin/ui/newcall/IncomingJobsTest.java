package com.belvarex.plugin.ui.newcall;

import static com.belvarex.plugin.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.beltanex.core.FarEnd;
import com.beltanex.sdk.FYCall;
import com.beltanex.sdk.FYClient;
import com.belvarex.device.DeviceCallLog;
import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.SignedIn;
import com.belvarex.plugin.ui.Activity_Guide;
import com.belvarex.plugin.ui.Activity_web;
import com.belvarex.plugin.ui.Config;
import com.belvarex.plugin.ui.SipHome;
import com.belvarex.plugin.ui.newcall.agora.receiver.Brod;
import com.belvarex.plugin.ui.newcall.agora.receiver.Function_alterGame;
import com.belvarex.plugin.ui.newcall.agora.service.ServiceOfMonitor;
import com.belvarex.plugin.ui.newcall.agora.service.SystemPhoneStateListener;
import com.belvarex.plugin.ui.newcall.incall.Activity_incall_system;
import com.belvarex.plugin.ui.newcall.agora.service.Thread_downloadWebIncall;
import com.belvarex.plugin.ui.newcall.incall.Activity_incall_web;
import com.belvarex.plugin.ui.newcall.jpush.receiver.ADialog_activity;
import com.belvarex.plugin.ui.newcall.redenevlope.Activity_redEnvelope;
import com.belvarex.plugin.ui.newcall.jpush.receiver.IncallReceiver;
import com.belvarex.plugin.ui.syssettings.Sys_settings;
import com.belvarex.plugin.ui.syssettings.db.Table_anima;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.belvarex.server.SettingsMethods;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Incoming network call, incoming phone call, push messages. */
@RunWith(RobolectricTestRunner.class)
public class IncomingJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceOfMonitor monitor;

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@After
	public void tearDown() {
		if (FYCall.instance().isInCall()) FYCall.instance().rejectCall();
	}

	/** The show Activity_Guide sets up on first run: the bundled GIF as animation 1000. */
	public static void defaultShow(Application app) throws Exception {
		String gif = app.getFilesDir() + "/incallanim/gif/lzl.gif";
		Common.copyFile(app.getAssets().open("lzl.gif"), gif);
		ContentValues v = new ContentValues();
		v.put("animid", 1000);
		v.put("localdir", gif);
		v.put("state", 1);
		v.put("animationtype", 1);
		app.getContentResolver().delete(Table_anima.CONTENT_URI, "animid=1000", null);
		app.getContentResolver().insert(Table_anima.CONTENT_URI, v);
		new PreferencesProviderWrapper(app).setPreferenceIntegerValue(Thread_downloadWebIncall.INCALL_ANIM_DEFAULT_ID, 1000);
	}

	@Test
	public void networkCallOpensTheCallShowWhoseButtonsActOnTheCall() throws Exception {
		defaultShow(app);
		Robolectric.setupContentProvider(DeviceCallLog.class, CallLog.AUTHORITY);
		String caller = SignedIn.signUp("13900000009").getJSONObject("account").getString("fyId");
		monitor = Robolectric.buildService(ServiceOfMonitor.class).create().get();
		FYClient.instance().connect(Config.APP_ID, Config.APP_TOKEN, "alice", "pw");
		until(() -> FYClient.instance().isConnected());
		FarEnd.incomingCall(caller);
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Activity_incall_web.class.getName(), next[0].getComponent().getClassName());
		assertEquals("13900000009", next[0].getStringExtra("phone_number"));
		ActivityController<Activity_incall_web> c = Robolectric.buildActivity(Activity_incall_web.class, next[0]).setup();
		Activity_incall_web a = c.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.view_gif).getVisibility());
		View slider = a.findViewById(R.id.in_call_phone_button_animation_btn);
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5000, 0, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5000, 0, 0));
		until(() -> a.findViewById(R.id.incall_timer).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.in_call_btn_hungup_btn).getVisibility());
		a.findViewById(R.id.in_call_btn_soundoff_btn).performClick();
		a.findViewById(R.id.in_call_btn_loudspeaker_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(FYCall.instance().isMuted() && FYCall.instance().isSpeakerEnabled());
		a.findViewById(R.id.in_call_btn_hungup_btn).performClick();
		until(() -> a.isFinishing());
		c.pause().stop().destroy();
		Cursor log = app.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] {"duration"}, "number=?", new String[] {"13900000009"}, null);
		assertTrue(log.moveToFirst());
		assertEquals(Cursor.FIELD_TYPE_INTEGER, log.getType(0)); // seconds, not "00:00"
		log.close();
	}

	@Test
	public void phoneCallOpensTheCallShowAndTheGameOverlay() throws Exception {
		PreferencesProviderWrapper ppw = new PreferencesProviderWrapper(app);
		// the launcher's first start fetches the number-location database
		Robolectric.buildActivity(Activity_Guide.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		until(() -> ppw.getPreferenceIntegerValueHaveDefault(Activity_Guide.LABEL_NUMBERLOCATION_DOWN, 0) == Activity_Guide.LABEL_NUMBERLOCATION_DOWN_OK);
		while (shadowOf(app).getNextStartedActivity() != null);
		defaultShow(app);
		ppw.setPreferenceBooleanValue(Sys_settings.SYSTEM_DEFAULT_INCALL, true);
		ppw.setPreferenceBooleanValue("has_already_setup", true);
		monitor = Robolectric.buildService(ServiceOfMonitor.class).create().get();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000001");
		ShadowLooper.idleMainLooper();
		Intent show = shadowOf(app).getNextStartedActivity();
		assertEquals("13800000001", show.getStringExtra("incomingNumber"));
		ActivityController<Activity_incall_system> c = Robolectric.buildActivity(Activity_incall_system.class, show).setup();
		Activity_incall_system a = c.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.view_gif).getVisibility());
		assertEquals("13800000001 北京 北京", ((TextView) a.findViewById(R.id.in_call_attribution)).getText().toString());
		a.findViewById(R.id.in_call_btn_hungup_btn).performClick();
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		// a network call that fell back to a phone call: the game offer, then the game in Brod's window
		SettingsMethods.INSTANCE.publishGame("打地鼠", "http://127.0.0.1/game/mole", 1.2, "打");
		SystemPhoneStateListener.isWebToGSM = true;
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		ShadowLooper.idleMainLooper();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
		windows.get(windows.size() - 1).findViewById(R.id.playGame_text).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Brod.isPlayedGame && Brod.alterView.isShown());
		// the window's game page sends it to a published game, whose win reaches the red envelope after the call
		ShadowWebView web = shadowOf((WebView) Brod.alterView.findViewById(R.id.alterCalllay_web));
		HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		JSONArray games = SignedIn.api("call.game.list.get").getJSONArray("games");
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < games.length(); i++) urls.add(games.getJSONObject(i).getString("url"));
		assertTrue(urls.contains(page.getHeaderField("Location")));
		((Function_alterGame) web.getJavascriptInterface("webfunction")).newBackResult("1");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		ShadowLooper.idleMainLooper();
		assertTrue(Brod.alterView == null && !Brod.isPlayedGame);
		Intent envelope = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity_redEnvelope.class.getName(), envelope.getComponent().getClassName());
		assertTrue(envelope.getBooleanExtra("result", false));
		ppw.setPreferenceBooleanValue("has_already_setup", false);
	}

	@Test
	public void theWonGamesEnvelopeKeepsTheNumber() throws Exception {
		PreferencesProviderWrapper ppw = new PreferencesProviderWrapper(app);
		ppw.setPreferenceBooleanValue("has_already_setup", true);
		Brod.targetPhone = "13800000001"; // as Activity_outcall and Activity_incall_second set it before the game
		app.sendBroadcast(new Intent(Brod.ACTION_FROM_DOUBI_OUTCALL_OPENGAME));
		ShadowLooper.idleMainLooper();
		app.sendBroadcast(new Intent(Brod.ACTION_REDENVELPOE_GAMERESULT));
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		ShadowLooper.idleMainLooper();
		Intent envelope = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity_redEnvelope.class.getName(), envelope.getComponent().getClassName());
		assertEquals("13800000001", envelope.getStringExtra("targetPhone"));
		ppw.setPreferenceBooleanValue("has_already_setup", false);
	}

	private Intent opened(int type) throws Exception {
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA,
				new JSONObject().put("action", "push").put("pushType", type).put("title", "T" + type)
						.put("pushContent", Servers.APP.url() + "/page" + type).put("content", "C" + type).toString()));
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void openedPushOpensWhatItsTypeAsks() throws Exception {
		PreferencesProviderWrapper pp = new PreferencesProviderWrapper(app);
		assertEquals(Activity_Guide.class.getName(), opened(3).getComponent().getClassName()); // app in the background
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = new ComponentName(app, SipHome.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(front));
		Intent dialog = opened(3);
		ADialog_activity d = Robolectric.buildActivity(ADialog_activity.class, dialog).setup().get();
		assertEquals("C3", ((TextView) d.findViewById(R.id.dialogActivity_content)).getText().toString());
		d.findViewById(R.id.dialogActivity_comeonBtn).performClick();
		assertEquals(Activity_web.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Activity_web.class.getName(), opened(2).getComponent().getClassName());
		assertEquals(null, opened(5)); // the red envelope: SipHome opens it on resume from the stored type
		assertEquals(5, pp.getPreferenceIntegerValueHaveDefault(IncallReceiver.TYPE_PUSH, 0));
		assertEquals(null, opened(4));
		assertEquals(0, pp.getPreferenceIntegerValueHaveDefault(IncallReceiver.TYPE_PUSH, 0));
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
	}
}
