package com.belvarex.plugin.ui.newcall.incall;

import static com.belvarex.plugin.SignedIn.signIn;
import static com.belvarex.plugin.SignedIn.signUp;
import static com.belvarex.plugin.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.beltanex.core.FarEnd;
import com.beltanex.sdk.FYCall;
import com.beltanex.sdk.FYClient;
import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.SignedIn;
import com.belvarex.plugin.ui.Config;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.SipHome;
import com.belvarex.server.CallMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The dial pad to Activity_outcall and FYCall, and the call-failure branches of Activity_outcall. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
	private ActivityController<Activity_outcall> last;

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	/** Signs the number up from an iPhone: the account's "os" is "ios". */
	static void signUpFromIos(String phone) throws Exception {
		SignedIn.api(GenerateApiUrl.METHOD_GET_AUTHCODE, "phoneNumber", phone);
		SignedIn.api(GenerateApiUrl.METHOD_AUTHCODE_VERIFY, "phoneNumber", phone, "validateCode", Servers.APP.codeSentTo(phone), "os", "ios");
	}

	@After
	public void hangUp() throws Exception {
		if (last != null)
			last.pause().stop().destroy(); // no longer an FYCall listener
		last = null;
		if (FYCall.instance().isInCall())
			FYCall.instance().endCall();
		ShadowMediaPlayer.resetStaticState();
	}

	@Test
	public void dialPadCallsTheNumberOverTheNetwork() throws Exception {
		signIn("13800000001");
		String callee = signUp("13900000002").getJSONObject("account").getString("fyId");
		Servers.SDK.signIn(callee);
		SipHome home = Robolectric.buildActivity(SipHome.class, new Intent()).setup().get();
		until(() -> FYClient.instance().isConnected());
		for (int id : new int[] {R.id.button1, R.id.button3, R.id.button9, R.id.button9})
			home.findViewById(id).performClick();
		home.findViewById(R.id.layout_bottomMenu_delete).performClick();
		for (int id : new int[] {R.id.button0, R.id.button0, R.id.button0, R.id.button0, R.id.button0, R.id.button0, R.id.button0, R.id.button2})
			home.findViewById(id).performClick();
		assertEquals("139 0000 0002", ((TextView) home.findViewById(R.id.digitsText)).getText().toString());
		home.findViewById(R.id.layout_bottomMenu_phone).performClick();
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Activity_outcall.class.getName(), call.getComponent().getClassName());
		assertEquals("13900000002", call.getStringExtra(Activity_outcall.CALL_TAGET_PHONE)); // the host is a Chinese phone
		last = Robolectric.buildActivity(Activity_outcall.class, call).setup();
		Activity_outcall screen = last.get();
		TextView state = screen.findViewById(R.id.contact_name_sip_address);
		until(() -> state.getText().toString().startsWith("对方正在响铃"));
		FarEnd.answer();
		until(() -> screen.findViewById(R.id.call_out_time).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.jingyin_btn).performClick();
		screen.findViewById(R.id.yangshengqi_btn).performClick();
		assertTrue(FYCall.instance().isMuted() && FYCall.instance().isSpeakerEnabled());
		screen.findViewById(R.id.endButton).performClick();
		until(() -> screen.isFinishing() && !FYCall.instance().isInCall());
	}

	/** Closes the last call screen and opens one for the number as placeCallAgora does; tones: the prompts played. */
	private Activity_outcall call(String number, List<ShadowMediaPlayer> tones) {
		if (last != null)
			last.pause().stop().destroy();
		tones.clear();
		last = Robolectric.buildActivity(Activity_outcall.class, new Intent(RuntimeEnvironment.getApplication(),
				Activity_outcall.class).putExtra(Activity_outcall.CALL_TAGET_PHONE, number)).setup();
		return last.get();
	}

	/** The name of the one prompt played. */
	private static String prompt(List<ShadowMediaPlayer> tones) {
		assertEquals(1, tones.size());
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(tones.get(0).getSourceResId());
	}

	private static Intent gsmCall(Activity_outcall screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		return next != null && Intent.ACTION_CALL.equals(next.getAction()) ? next : null;
	}

	@Test
	public void callFailuresTakeTheirBranches() throws Exception {
		List<ShadowMediaPlayer> tones = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> tones.add(shadow));
		JSONObject me = signIn("13800000011").getJSONObject("account");
		FYClient.instance().connect(Config.APP_ID, Config.APP_TOKEN, me.getString("fyId"), me.getString("fyPwd"));
		until(() -> FYClient.instance().isConnected());
		String bob = signUp("13900000012").getJSONObject("account").getString("fyId");
		Servers.SDK.signIn(bob);
		// not a user of the app: the server's answer and a carrier call instead
		Activity_outcall screen = call("13700000013", tones);
		until(() -> gsmCall(screen) != null);
		assertEquals("出现问题，为您转入普通电话。", ShadowToast.getTextOfLatestToast());
		// a user who is offline: the "not reachable" prompt, then a carrier call
		signUp("13900000014");
		Activity_outcall offline = call("13900000014", tones);
		until(() -> offline.isFinishing());
		assertEquals("tel:13900000014", gsmCall(offline).getDataString());
		assertEquals("unline", prompt(tones));
		// an iPhone user who is offline: an alert pushed to the phone, no prompt on the first try
		signUpFromIos("13900000015");
		Activity_outcall ios = call("13900000015", tones);
		until(() -> ios.isFinishing() && !CallMethods.alertsTo("13900000015").isEmpty());
		assertEquals("[13800000011]", CallMethods.alertsTo("13900000015").toString());
		assertTrue(tones.isEmpty());
		// busy: the "nobody answers" prompt
		Activity_outcall busy = call("13900000012", tones);
		until(() -> FarEnd.callIdOfInvite() != null);
		FarEnd.decline("Busy here");
		until(() -> busy.isFinishing());
		assertEquals("miscall", prompt(tones));
		// refused while ringing
		Activity_outcall refused = call("13900000012", tones);
		TextView state = refused.findViewById(R.id.contact_name_sip_address);
		until(() -> state.getText().toString().startsWith("对方正在响铃"));
		FarEnd.hangUp();
		until(() -> refused.isFinishing());
		assertEquals("miscall", prompt(tones));
		// a server error: "call failed, try again"
		Activity_outcall failed = call("13900000012", tones);
		until(() -> FarEnd.callIdOfInvite() != null);
		FarEnd.decline("Server error");
		until(() -> failed.isFinishing());
		assertEquals("呼叫失败,请重试!", ShadowToast.getTextOfLatestToast());
		assertTrue(tones.isEmpty());
	}
}
