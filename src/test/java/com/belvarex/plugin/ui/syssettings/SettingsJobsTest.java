package com.belvarex.plugin.ui.syssettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.belvarex.plugin.SignedIn.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.SignedIn;
import com.belvarex.plugin.service.Download_service;
import com.belvarex.plugin.ui.Activity_help;
import com.belvarex.plugin.ui.Activity_newVersionsInstallDialog;
import com.belvarex.plugin.ui.Activity_protocol;
import com.belvarex.plugin.ui.Activity_web;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.SipHome;
import com.belvarex.plugin.ui.newcall.agora.service.AccessServiceOfMonitor;
import com.belvarex.plugin.ui.newcall.agora.service.SystemPhoneStateListener;
import com.belvarex.plugin.ui.newcall.incall.Activity_incall_system;
import com.belvarex.plugin.ui.newcall.jpush.receiver.IncallReceiver;
import com.belvarex.plugin.ui.Thread_update;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.belvarex.server.SettingsMethods;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Feedback, recommended apps, the update check and download, the settings pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private Application app;
	private String ext;

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void signedIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ext = SignedIn.signIn("13300001101").getJSONObject("extension").getString("extensionId");
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void settingsOpenTheirPagesAndSetTheSwitches() throws Exception {
		Sys_settings settings = open(Sys_settings.class, new Intent(app, Sys_settings.class));
		assertEquals(FeedbackActivity.class.getName(), click(settings, R.id.layout_feedback).getComponent().getClassName());
		assertEquals(RecommendActivity.class.getName(), click(settings, R.id.layout_recommend).getComponent().getClassName());
		Intent about = click(settings, R.id.layout_about);
		assertEquals(GenerateApiUrl.DOUBIABOUT_URL + "&ver=1.0", shadowOf((android.webkit.WebView)
				open(Activity_about_child.class, about).findViewById(R.id.layout_protocolWeb)).getLastLoadedUrl());
		// The incall switch: a ringing phone call then shows the app's incall screen.
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(app);
		boolean incall = prefs.getPreferenceBooleanValue(Sys_settings.SYSTEM_DEFAULT_INCALL, false);
		if (incall)
			click(settings, R.id.layout_setDefaultIncallLay);
		click(settings, R.id.layout_setDefaultIncallLay);
		assertTrue(prefs.getPreferenceBooleanValue(Sys_settings.SYSTEM_DEFAULT_INCALL, false));
		new SystemPhoneStateListener(app).onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "13800000000");
		assertEquals(Activity_incall_system.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		click(settings, R.id.layout_setDefaultIncallLay);
		// The default dialer: first the accessibility settings, then, with the monitor on, the
		// system dialer's window brings the app's dialer forward until the switch is turned off.
		assertEquals("android.settings.ACCESSIBILITY_SETTINGS", click(settings, R.id.layout_setDefaultLay).getAction());
		assertTrue(prefs.getPreferenceBooleanValue(Sys_settings.SYSTEM_DEFAULT_BUTTON, false));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				app.getPackageName() + "/" + AccessServiceOfMonitor.class.getName());
		AccessServiceOfMonitor monitor = Robolectric.setupService(AccessServiceOfMonitor.class);
		prefs.setPreferenceStringValue(AccessServiceOfMonitor.LABEL_DIAL, "com.android.dialer.DialtactsActivity");
		AccessibilityEvent window = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		window.setClassName("com.android.dialer.DialtactsActivity");
		monitor.onAccessibilityEvent(window);
		assertEquals(SipHome.class.getName(), shadowOf(monitor).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, click(settings, R.id.layout_setDefaultLay));
		assertFalse(prefs.getPreferenceBooleanValue(Sys_settings.SYSTEM_DEFAULT_BUTTON, false));
		monitor.onAccessibilityEvent(window);
		assertEquals(null, shadowOf(monitor).getNextStartedActivity());
		// The protocol page, the help page, the user agreement.
		assertEquals(GenerateApiUrl.PROTOCOL_URL, shadowOf((android.webkit.WebView) open(Activity_protocol.class,
				new Intent(app, Activity_protocol.class)).findViewById(R.id.layout_protocolWeb)).getLastLoadedUrl());
		Activity help = open(Activity_help.class, new Intent(app, Activity_help.class));
		assertEquals("file:///android_asset/help/index.html",
				shadowOf((android.webkit.WebView) help.findViewById(R.id.myweb)).getLastLoadedUrl());
		assertTrue(prefs.getPreferenceBooleanValue(Activity_help.HELP_SHOWED, false));
		open(UserAgreementActivity.class, new Intent(app, UserAgreementActivity.class));
		// The web page of a push: its URL and title, cleared when the page closes.
		prefs.setPreferenceStringValue(IncallReceiver.PUSH_CONTENT, "http://127.0.0.1/push");
		prefs.setPreferenceStringValue(IncallReceiver.PUSH_TITLE, "活动");
		org.robolectric.android.controller.ActivityController<Activity_web> web = Robolectric.buildActivity(Activity_web.class,
				new Intent(app, Activity_web.class)).setup();
		assertEquals("http://127.0.0.1/push", shadowOf((android.webkit.WebView) web.get().findViewById(R.id.web)).getLastLoadedUrl());
		assertEquals("活动", ((android.widget.TextView) web.get().findViewById(R.id.layout_titlebar_title)).getText().toString());
		web.destroy();
		assertEquals(null, prefs.getPreferenceStringValue(IncallReceiver.PUSH_CONTENT, null));
	}

	@Test
	public void feedbackWithTextAndPictureAndTheAnswer() throws Exception {
		final FeedbackActivity feedback = open(FeedbackActivity.class, new Intent(app, FeedbackActivity.class));
		final ListView list = (ListView) feedback.findViewById(R.id.lv_feedback);
		((android.widget.EditText) feedback.findViewById(R.id.et_send)).setText("拨号太慢");
		feedback.findViewById(R.id.tv_button_send).performClick();
		until(() -> list.getAdapter().getCount() == 1);
		assertTrue(SettingsMethods.INSTANCE.reply(ext, "已修复"));
		// A picked picture is confirmed on PictureReadActivity, then uploaded.
		File pic = new File(app.getCacheDir(), "pick.png");
		FileOutputStream out = new FileOutputStream(pic);
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Intent read = click(feedback, R.id.iv_pic_send);
		shadowOf(feedback).receiveResult(read, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		Intent confirm = shadowOf(feedback).getNextStartedActivity();
		assertEquals(PictureReadActivity.class.getName(), confirm.getComponent().getClassName());
		PictureReadActivity reader = open(PictureReadActivity.class, confirm);
		reader.findViewById(R.id.tv_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		shadowOf(feedback).receiveResult(confirm, Activity.RESULT_OK, new Intent());
		until(() -> list.getAdapter().getCount() == 2);
		Feedback text = (Feedback) list.getAdapter().getItem(0), picture = (Feedback) list.getAdapter().getItem(1);
		assertEquals("拨号太慢", text.getContent());
		assertEquals("已修复", text.getReContent());
		assertEquals("2", picture.getContentType());
		assertTrue(picture.getContent().startsWith(Servers.APP.url() + "/call-server/file?id="));
	}

	@Test
	public void recommendedAppDownloadsAndAsksToInstall() throws Exception {
		byte[] apk = "recommended apk".getBytes("UTF-8");
		SettingsMethods.INSTANCE.publishRecommend(Servers.APP, "逗比游戏", "好玩", apk);
		Download_service service = Robolectric.buildService(Download_service.class).create().get();
		final RecommendActivity recommend = open(RecommendActivity.class, new Intent(app, RecommendActivity.class));
		until(() -> recommend.getListView().getAdapter() != null);
		int last = recommend.getListView().getAdapter().getCount() - 1;
		recommend.getListView().getAdapter().getView(last, null, recommend.getListView())
				.findViewById(R.id.item_app_button1).performClick();
		Intent install = awaitInstall(service);
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	private Intent awaitInstall(Download_service service) throws Exception {
		final Intent[] started = new Intent[1];
		until(() -> (started[0] = shadowOf(service).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		return started[0];
	}

	@Test
	public void updateCheckBranches() throws Exception {
		final Sys_settings settings = open(Sys_settings.class, new Intent(app, Sys_settings.class));
		// Not newer than the installed versionCode 1: no update.
		SettingsMethods.INSTANCE.publishVersion(Servers.APP, "android", 1, "1.0", "同一版本", new byte[] {1});
		settings.findViewById(R.id.layout_check_updates).performClick();
		until(() -> app.getString(R.string.none_update).equals(ShadowToast.getTextOfLatestToast()));
		// Newer: the upgrade dialog, whose OK downloads the apk and asks to install it.
		byte[] apk = "new apk".getBytes("UTF-8");
		SettingsMethods.INSTANCE.publishVersion(Servers.APP, "android", 2, "2.0", "<b>修复</b>", apk);
		settings.findViewById(R.id.layout_check_updates).performClick();
		final Intent[] dialog = new Intent[1];
		until(() -> (dialog[0] = shadowOf(settings).getNextStartedActivity()) != null
				&& dialog[0].getComponent() != null);
		assertEquals(Activity_dialog_upapk.class.getName(), dialog[0].getComponent().getClassName());
		Download_service service = Robolectric.buildService(Download_service.class).create().get();
		open(Activity_dialog_upapk.class, dialog[0]).findViewById(R.id.layout_dialog_upapk_submit).performClick();
		assertArrayEquals(apk, Files.readAllBytes(new File(awaitInstall(service).getData().getPath()).toPath()));
		// Thread_update at start: a stale file stays when no version is newer; a newer download
		// that is not this app's signed package is deleted and never offered.
		File stale = new File(Common.getDownfilePath(app), "doubi.apk");
		Files.write(stale.toPath(), new byte[] {9});
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(app);
		SettingsMethods.INSTANCE.publishVersion(Servers.APP, "android", 1, "1.0", "", new byte[] {1});
		new Thread_update(ext, app).run();
		assertTrue(stale.isFile());
		SettingsMethods.INSTANCE.publishVersion(Servers.APP, "android", 3, "3.0", "", apk);
		new Thread_update(ext, app).run();
		assertFalse(stale.exists());
		assertEquals(0, prefs.getPreferenceIntegerValueHaveDefault("com.belvarex.plugin.newversionstate", -1));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		// The prompt a checked download gets (the host has no signed package to pass the check).
		Activity prompt = open(Activity_newVersionsInstallDialog.class, new Intent(app, Activity_newVersionsInstallDialog.class));
		assertEquals(app.getString(R.string.newversion_descript_default),
				((android.widget.TextView) prompt.findViewById(R.id.layout_dialog_shareEdit)).getText().toString());
		Intent install = click(prompt, R.id.shareweibo_btnSubmit);
		assertEquals(new File(Common.getDownfilePath(app), "doubi.apk").getPath(), install.getData().getPath());
		assertTrue(prompt.isFinishing());
		SettingsMethods.INSTANCE.publishVersion(Servers.APP, "android", 1, "1.0", "", new byte[] {1});
	}
}
