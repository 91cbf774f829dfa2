package com.belvarex.plugin.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.beltanex.sdk.FYClient;
import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.api.SipProfile;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.contacts.Activity_createContacts;
import com.belvarex.plugin.ui.contacts.Fragment_contacts;
import com.belvarex.plugin.ui.mysettings.MySettingsActivity;
import com.belvarex.plugin.ui.newcall.agora.service.AccessServiceOfMonitor;
import com.belvarex.plugin.ui.newcall.redenevlope.Activity_redEnvelope;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.belvarex.plugin.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start from the launcher, sign-in and sign-out, the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(app);

	/** the screen that this one opened last, after a second of the main looper */
	private static String next(Activity from) {
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private Activity_Guide launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Activity_Guide.class, launch).setup().get();
	}

	@Test
	public void firstStartUnpacksCopiesAsksThenShowsTheGifSplashThenSignIn() throws Exception {
		Activity_Guide guide = launch();
		final File game = new File(app.getFilesDir(), "games/defaultgame/index.html");
		until(() -> game.isFile() && prefs.getPreferenceIntegerValueHaveDefault(
				Activity_Guide.LABEL_NUMBERLOCATION_DOWN, 0) == Activity_Guide.LABEL_NUMBERLOCATION_DOWN_OK
				&& !prefs.getPreferenceStringValue(AccessServiceOfMonitor.LABEL_CONTACTS, "").isEmpty());
		assertTrue(new File(app.getFilesDir(), "incallanim/gif/lzl.gif").isFile());
		assertTrue(app.getDatabasePath("number_location.db").length() > 0);
		assertEquals(null, next(guide));
		assertEquals(View.VISIBLE, guide.findViewById(R.id.jupmBtn).getVisibility());
		guide.findViewById(R.id.guide_splash).performClick();
		assertEquals(Activity_firstLogin.class.getName(), next(guide));
	}

	@Test
	public void laterStartsGoToSettingsWhenSignedInWithAnFyAccountElseToSignIn() throws Exception {
		prefs.setPreferenceBooleanValue(Activity_Guide.GIF_FINISFED, true);
		assertEquals(Activity_firstLogin.class.getName(), next(launch()));
		prefs.setPreferenceBooleanValue("has_guide_show", true);
		assertEquals(Activity_firstLogin.class.getName(), next(launch()));
		prefs.setPreferenceBooleanValue("has_already_setup", true);
		assertEquals(Activity_firstLogin.class.getName(), next(launch()));
		ContentValues account = new ContentValues();
		account.put("id", 1);
		account.put("extensionId", "7");
		account.put("fy_count", "800000007");
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, account);
		assertEquals(MySettingsActivity.class.getName(), next(launch()));
	}

	/** the sign-in screen as the launcher opens it after the GIF splash, with a number typed */
	private Activity_firstLogin signIn(String phone) {
		Intent in = new Intent(app, Activity_firstLogin.class).putExtra("isFromHelp", true)
				.putExtra(Activity_firstLogin.EXTRA_HAVE_REDENVELOPE, true);
		Activity_firstLogin login = Robolectric.buildActivity(Activity_firstLogin.class, in).setup().get();
		((EditText) login.findViewById(R.id.activityFirsrLogin_number)).setText(phone);
		return login;
	}

	private static void submit(Activity_firstLogin login, String code) {
		((EditText) login.findViewById(R.id.activityFierstlogin_authcode)).setText(code);
		login.findViewById(R.id.activityFirstlogin_submit).performClick();
	}

	@Test
	public void signInWithTheCodeSentStoresTheAccountAndConnectsThenSignOut() throws Exception {
		final String phone = "13800000005";
		Activity_firstLogin login = signIn(phone);
		login.findViewById(R.id.activityFirstlogin_getauthcode).performClick();
		until(() -> Servers.APP.codeSentTo(phone) != null);
		submit(login, Servers.APP.codeSentTo(phone));
		until(login::isFinishing);
		assertEquals(Activity_redEnvelope.class.getName(), next(login));
		DBManager db = DBManager.getInstance(app);
		assertEquals(phone, db.getUserBean().getExtensionCode());
		assertTrue(db.haveFYAccount() && prefs.getPreferenceBooleanValue("has_already_setup", false));
		until(FYClient.instance()::isConnected);
		FYClient.instance().disconnect();
		until(() -> !FYClient.instance().isConnected());

		// sign-out: the settings' unbind, confirmed (the screen itself has no view that starts it)
		MySettingsActivity settings = Robolectric.buildActivity(MySettingsActivity.class).setup().get();
		java.lang.reflect.Method unbind = MySettingsActivity.class.getDeclaredMethod("unbindAccount");
		unbind.setAccessible(true);
		unbind.invoke(settings);
		settings.dialog.findViewById(R.id.layout_dialog_btn_submit).performClick();
		until(settings::isFinishing);
		assertEquals(Activity_firstLogin.class.getName(), next(settings));
		assertFalse(db.haveAccount() || prefs.getPreferenceBooleanValue("has_already_setup", true));
	}

	@Test
	public void anEmptyOrWrongCodeSignsNoOneIn() throws Exception {
		final String phone = "13800000006";
		Activity_firstLogin login = signIn(phone);
		login.findViewById(R.id.activityFirstlogin_getauthcode).performClick();
		until(() -> app.getString(R.string.get_authcode).equals(ShadowToast.getTextOfLatestToast()));
		submit(login, "");
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.authcode_must_true), ShadowToast.getTextOfLatestToast());
		submit(login, "123456".equals(Servers.APP.codeSentTo(phone)) ? "654321" : "123456");
		until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(DBManager.getInstance(app).haveAccount());
	}

	@Test
	public void mainScreenSwitchesDialerContactsAndCallLogAndSetsThePushAlias() throws Exception {
		ContentValues account = new ContentValues();
		account.put("id", 1);
		account.put("extensionId", "9");
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, account);
		SipHome home = Robolectric.buildActivity(SipHome.class, new Intent(Intent.ACTION_DIAL)).setup().get();
		ShadowLooper.idleMainLooper();
		NewDialerFragment dialer = home.getNewDialerFragment();
		assertTrue(dialer.isVisible() && dialer.getDialerFragment().isVisible()
				&& dialer.getCallLogFragment().isVisible());
		home.findViewById(R.id.layout_bottomMenu_contacts).performClick();
		ShadowLooper.idleMainLooper();
		android.support.v4.app.Fragment contacts = home.getSupportFragmentManager().getFragments().get(1);
		assertTrue(dialer.isHidden() && contacts instanceof Fragment_contacts && contacts.isVisible());
		// the first-use tips of the contacts tab, one per visit until accepted
		android.widget.PopupWindow tip = shadowOf(app).getLatestPopupWindow();
		tip.getContentView().findViewById(R.id.help_tip_begin).performClick();
		tip.getContentView().findViewById(R.id.rl_click).performClick();
		assertFalse(tip.isShowing());
		assertEquals(Activity_createContacts.class.getName(), next(home));
		assertEquals(app.getString(R.string.menu_bottom_contacts),
				((android.widget.TextView) home.findViewById(R.id.layout_titlebar_title)).getText());
		home.findViewById(R.id.layout_bottomMenu_dial).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(!dialer.isHidden() && contacts.isHidden());
		home.findViewById(R.id.layout_bottomMenu_contacts).performClick();
		assertTrue(shadowOf(app).getLatestPopupWindow() != tip && shadowOf(app).getLatestPopupWindow().isShowing());
		// accepted, the update tip and then the long-click tip are not offered again: the share tip comes next
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.help_tip_begin).performClick();
		home.findViewById(R.id.layout_bottomMenu_dial).performClick();
		home.findViewById(R.id.layout_bottomMenu_contacts).performClick();
		tip = shadowOf(app).getLatestPopupWindow();
		tip.getContentView().findViewById(R.id.help_tip_begin).performClick();
		tip.dismiss();
		home.findViewById(R.id.layout_bottomMenu_dial).performClick();
		home.findViewById(R.id.layout_bottomMenu_contacts).performClick();
		assertTrue(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll0) != null);
		home.findViewById(R.id.layout_bottomMenu_calllog).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(!dialer.isHidden() && contacts.isHidden());
		assertEquals(app.getString(R.string.menu_bottom_calllog),
				((android.widget.TextView) home.findViewById(R.id.layout_titlebar_title)).getText());
		assertEquals("9", app.getSharedPreferences("jpush", 0).getString("alias", null));
	}

	@Test
	public void tutorialFromSettingsStepsThroughItsPages() throws Exception {
		MySettingsActivity settings = Robolectric.buildActivity(MySettingsActivity.class).setup().get();
		settings.findViewById(R.id.rl_splash_help).performClick();
		org.robolectric.android.controller.ActivityController<Splash_Home> controller = Robolectric.buildActivity(Splash_Home.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		Splash_Home tutorial = controller.get();
		// contacts -> call -> red pack with "look again" over it, each page moving on by itself
		for (int i = 0; i < 40 && top(tutorial) != Fragment_splash_repeat.class; i++)
			ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(Fragment_splash_redpack.class, tutorial.getSupportFragmentManager().getFragments().get(0).getClass());
		tutorial.findViewById(R.id.iv_look_again).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Fragment_splash_contacts.class, top(tutorial));
		// turned on the red pack page: the tutorial is made again and starts over
		for (int i = 0; i < 40 && top(tutorial) != Fragment_splash_repeat.class; i++)
			ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		tutorial = controller.recreate().get();
		ShadowLooper.idleMainLooper();
		assertEquals(Fragment_splash_contacts.class, top(tutorial));
		tutorial.findViewById(R.id.ll_splash_back).performClick();
		assertTrue(tutorial.isFinishing());
	}

	private static Class<?> top(Splash_Home tutorial) {
		java.util.List<android.support.v4.app.Fragment> pages = tutorial.getSupportFragmentManager().getFragments();
		return pages.isEmpty() ? null : pages.get(pages.size() - 1).getClass();
	}
}
