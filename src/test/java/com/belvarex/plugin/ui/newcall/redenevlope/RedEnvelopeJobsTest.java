package com.belvarex.plugin.ui.newcall.redenevlope;

import static com.belvarex.plugin.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.SignedIn;
import com.belvarex.plugin.ui.Activity_firstLogin;
import com.belvarex.plugin.ui.newcall.jpush.receiver.IncallReceiver;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.belvarex.plugin.wxapi.WXEntryActivity;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The red envelopes after a call, from a share or an activity, the shake, and the login envelopes. */
@RunWith(RobolectricTestRunner.class)
public class RedEnvelopeJobsTest {
	private static int phones = 0;

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void signedIn() throws Exception {
		SignedIn.signIn(String.format("139%08d", ++phones + 5000));
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	/** The screen Activity_outcall opens when a call with a game ends. */
	private static Activity_redEnvelope afterCall() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Activity_redEnvelope.class);
		i.putExtra("isFromDoubi", true);
		i.putExtra("calltime", "35");
		i.putExtra("targetId", "");
		i.putExtra("targetPhone", "13800000000");
		return Robolectric.buildActivity(Activity_redEnvelope.class, i).setup().get();
	}

	/** Taps open once the envelope has come, and waits until it shows money or is empty; true for money. */
	public static boolean open(final Activity_redEnvelope re) throws Exception {
		Field content = field(Activity_redEnvelope.class, "content");
		until(() -> content.get(re) != null);
		re.findViewById(R.id.redEnvelope_openBtn).performClick();
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		until(() -> shown(re, R.id.redEnvelope_openedMoneyLay) || shown(re, R.id.redEnvelope_openedEmptyLay)
				|| re.findViewById(R.id.redEnvelope_openBtn).isClickable());
		return shown(re, R.id.redEnvelope_openedMoneyLay);
	}

	@Test
	public void openTheEnvelopeAfterACall() throws Exception {
		Activity_redEnvelope re = afterCall();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(shown(re, R.id.redEnvelope_unopenContentLay) && !shown(re, R.id.endbtnLay));
		assertTrue(open(re));
		String amount = ((TextView) re.findViewById(R.id.redEnvelope_openedMoneyText)).getText().toString();
		assertTrue(amount, amount.matches("\\d+\\.\\d\\d"));
		re.findViewById(R.id.redEnvelope_openedShared).performClick();
		Intent share = shadowOf(re).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getStringExtra("shareUrl").endsWith("&content=" + amount));
	}

	@Test
	public void aNewEnvelopeResetsAnUnopenedOne() throws Exception {
		Activity_redEnvelope re = afterCall();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		re.sendBroadcast(new Intent(Activity_redEnvelope.FINISH_BROAD)); // Brod / MySettingsActivity before a new one
		ShadowLooper.idleMainLooper();
		assertTrue(shown(re, R.id.redEnvelope_unopenContentLay) && re.findViewById(R.id.redEnvelope_openBtn).isClickable());
	}

	@Test
	public void alreadyOpenedAndNoneLeft() throws Exception {
		// Two screens hold the same envelope: the one opened second is told so and offers the button again.
		final Activity_redEnvelope first = afterCall(), second = afterCall();
		until(() -> field(Activity_redEnvelope.class, "billNo").get(first) != null
				&& field(Activity_redEnvelope.class, "billNo").get(second) != null);
		assertTrue(open(first));
		assertFalse(open(second));
		assertEquals("红包已经领取过了", ShadowToast.getTextOfLatestToast());
		// The day's call envelopes run out: the screen shows the empty envelope.
		int opened = 1;
		while (open(afterCall()))
			opened++;
		assertEquals(3, opened); // the server's day limit
		assertEquals("红包已经抢完了，下次再来吧", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anActivityEnvelopeOnceEach() throws Exception {
		// A pushed activity (push type 5) makes SipHome open the envelope screen, which asks for that activity's envelope.
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(RuntimeEnvironment.getApplication());
		Intent fromHome = new Intent(RuntimeEnvironment.getApplication(), Activity_redEnvelope.class);
		for (boolean first : new boolean[] { true, false }) {
			prefs.setPreferenceIntegerValue(IncallReceiver.TYPE_PUSH, 5);
			prefs.setPreferenceStringValue("activityId", "spring");
			assertEquals(first, open(Robolectric.buildActivity(Activity_redEnvelope.class, fromHome).setup().get()));
			assertEquals(0, prefs.getPreferenceIntegerValueHaveDefault(IncallReceiver.TYPE_PUSH, -1));
		}
		prefs.setPreferenceStringValue("activityId", null);
	}

	@Test
	public void shakeFindsAStranger() throws Exception {
		SignedIn.signUp(String.format("137%08d", phones));
		final Activity_RE_sharkItOff shake = Robolectric.buildActivity(Activity_RE_sharkItOff.class,
				new Intent(RuntimeEnvironment.getApplication(), Activity_RE_sharkItOff.class)).setup().get();
		SensorEvent jolt = SensorEventBuilder.newBuilder().setValues(new float[] { 25, 3, 9.8f })
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).build();
		android.hardware.SensorEventListener pad = (android.hardware.SensorEventListener) shake.findViewById(R.id.pop_gameView);
		pad.onSensorChanged(jolt);
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		until(() -> shown(shake, R.id.shark_shejiaoLay));
		assertTrue(((TextView) shake.findViewById(R.id.shark_shejiao_name)).getText().length() > 0);
		// The stranger is poked (the card goes), and a second shake on the same screen is answered too.
		shake.findViewById(R.id.shark_chuoBtn).performClick();
		assertFalse(shown(shake, R.id.shark_shejiaoLay));
		for (int i = 0; i < 2; i++) {
			pad.onSensorChanged(jolt);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		until(() -> shown(shake, R.id.shark_shejiaoLay));
	}

	@Test
	public void loginEnvelopes() throws Exception {
		final FirstLoginRedEnvelopeActivity first = Robolectric.buildActivity(FirstLoginRedEnvelopeActivity.class).setup().get();
		until(() -> ((TextView) first.findViewById(R.id.tv_content)).getText().toString().equals("0.00"));
		first.findViewById(R.id.iv_login).performClick();
		assertEquals(Activity_firstLogin.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		MoreLoginRedEnvelopeActivity more = Robolectric.buildActivity(MoreLoginRedEnvelopeActivity.class).setup().get();
		more.findViewById(R.id.iv_share).performClick();
		assertEquals(WXEntryActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		assertTrue(more.isFinishing());
	}
}
