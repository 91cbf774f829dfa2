package com.beltanex.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.beltanex.core.FarEnd;
import com.beltanex.sdk.util.NetworkUtil;
import com.beltanex.server.SdkServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK through its public calls, against the engine and server stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
	private final SdkServer server = new SdkServer().app("app1", "token-1");
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final Recorder recorder = new Recorder();
	private final FYClient client = FYClient.instance();
	private final FYCall call = FYCall.instance();

	@Before
	public void setUp() throws Exception {
		server.start();
		FarEnd.refuseRegistration = null;
		client.init(RuntimeEnvironment.getApplication(), "test", true);
		FYClient.addListener(recorder);
		FYCall.addListener(recorder);
	}

	@After
	public void tearDown() throws Exception {
		if (call.isInCall()) {
			call.rejectCall();
			call.endCall();
		}
		client.disconnect();
		waitFor(() -> !client.isConnected());
		FYClient.removeListener(recorder);
		FYCall.removeListener(recorder);
		server.stop();
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out, events: " + events, System.currentTimeMillis() < end);
			shadowOf(getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(getMainLooper()).idle();
	}

	private void await(String event) throws InterruptedException {
		waitFor(() -> events.contains(event));
		events.clear();
	}

	private void connect(String account, String pwd) throws InterruptedException {
		client.connect("app1", "token-1", account, pwd);
		waitFor(() -> !events.isEmpty());
	}

	@Test
	public void connectRegistersWithIssuedCredentialsAndDisconnectReturnsToIdle() throws Exception {
		connect("alice", "pw");
		assertEquals("[connected]", events.toString());
		assertTrue(client.isConnected());
		assertEquals(FYAccountNetState.Good, client.getMyFyAccountNetState());
		events.clear();
		client.disconnect();
		await("connectionFailed:301100");
		assertFalse(client.isConnected());
		assertEquals(FYAccountNetState.Offline, client.getMyFyAccountNetState());
	}

	@Test
	public void connectFailuresEndInTheFailureCallbackWithTheirCode() throws Exception {
		connect("alice", "");
		assertEquals("[connectionFailed:301004]", events.toString());
		events.clear();
		connect("alice", "pw");
		client.disconnect();
		waitFor(() -> !client.isConnected());
		events.clear();
		connect("alice", "wrong"); // the server refuses the dispatch step
		assertEquals("[connectionFailed:300000/300103]", events.toString());
		events.clear();
		FarEnd.refuseRegistration = "io error";
		connect("alice", "pw");
		assertEquals("[connectionFailed:301101/300006]", events.toString());
		events.clear();
		FarEnd.refuseRegistration = "Forbidden";
		connect("alice", "pw");
		assertEquals("[connectionFailed:300000/300006]", events.toString());
	}

	@Test
	public void networkAndDirectCallsGoThroughTheServerToTheEngine() throws Exception {
		connect("alice", "pw");
		events.clear();
		server.signIn("bob");
		call.networkCall("bob", FYCall.SHOW_NUMBER_DEFAULT, false, null);
		await("alerting:bob");
		assertEquals(FarEnd.callIdOfInvite(), call.getCallId());
		assertTrue(call.getCallId().length() > 1);
		FarEnd.answer();
		await("running:bob");
		call.endCall();
		await("end");
		assertFalse(call.isInCall());
		call.directCall("13800000000", FYCall.SHOW_NUMBER_ON, true, "x");
		await("outgoing:13800000000");
		FarEnd.hangUp();
		await("end");
	}

	@Test
	public void callbackReportsTheServersAcceptance() throws Exception {
		connect("alice", "pw");
		events.clear();
		call.callback("13800000000", FYCall.SHOW_NUMBER_OFF, false, null);
		await("callbackSuccessful");
		assertTrue(call.getCallId().startsWith("cb"));
	}

	@Test
	public void incomingCallIsAnsweredControlledAndRejected() throws Exception {
		connect("alice", "pw");
		events.clear();
		FarEnd.incomingCall("8613900000000");
		await("incoming:13900000000");
		assertTrue(call.isInCall());
		assertTrue(FarEnd.isRinging());
		call.stopRinging();
		assertFalse(FarEnd.isRinging());
		call.answerCall();
		await("running:13900000000");
		call.setMuteEnabled(true);
		call.setSpeakerEnabled(true);
		call.sendDtmf('5');
		assertTrue(call.isMuted() && call.isSpeakerEnabled());
		assertEquals("5", FarEnd.dtmfSent());
		call.endCall();
		await("end");
		assertFalse(call.isInCall() || call.isMuted() || call.isSpeakerEnabled());
		FarEnd.incomingCall("13700000000");
		await("incoming:13700000000");
		call.rejectCall();
		await("end");
		assertFalse(call.isInCall());
	}

	@Test
	public void onlineStateOfAccounts() throws Exception {
		connect("alice", "pw");
		server.signIn("bob");
		AtomicReference<Map<String, FYAccountNetState>> states = new AtomicReference<>();
		client.getFyAccountNetState(new String[] {"alice", "bob", "carol"}, states::set);
		waitFor(() -> states.get() != null);
		// alice's quality comes from her probe's delay, which a busy machine may make weak
		assertNotEquals(FYAccountNetState.Offline, states.get().get("alice"));
		assertEquals(FYAccountNetState.Good, states.get().get("bob"));
		assertEquals(FYAccountNetState.Offline, states.get().get("carol"));
	}

	@Test
	public void uploadLogSendsTheSdkLogFiles() throws Exception {
		connect("alice", "pw");
		AtomicReference<Boolean> result = new AtomicReference<>();
		client.uploadLog(result::set);
		waitFor(() -> result.get() != null);
		assertTrue(result.get());
		String log = server.logs.get("alice/" + NetworkUtil.formatCurrentDate("yyyyMMdd"));
		assertTrue(log, log.contains("sip_PhoneId:") && log.contains("Found best server:"));
	}

	@Test
	public void ringAndVibratorSettingsApplyToIncomingCalls() throws Exception {
		connect("alice", "pw");
		client.setRing(null);
		client.setVibratorEnabled(false);
		assertEquals("no_ring", client.getRing());
		assertFalse(client.isVibratorEnabled());
		FarEnd.incomingCall("13700000000");
		assertFalse(FarEnd.isRinging() || FarEnd.isVibrating());
		call.rejectCall();
		client.setRing(Uri.parse("content://media/ring/1"));
		client.setVibratorEnabled(true);
		assertEquals("content://media/ring/1", client.getRing());
		FarEnd.incomingCall("13700000000");
		assertTrue(FarEnd.isRinging() && FarEnd.isVibrating());
	}

	@Test
	public void callFailuresAreMappedToTheirCodes() throws Exception {
		connect("alice", "pw");
		events.clear();
		call.networkCall("", 0, false, null);
		await("callFailed:302102");
		call.networkCall("bob", 7, false, null);
		await("callFailed:302103");
		call.answerCall();
		await("callFailed:302105");
		call.networkCall("carol", 0, false, null); // offline at the server
		await("callFailed:303002");
		String[][] reasons = {{"Call declined", "302202"}, {"Not Online", "302201"}, {"Request Timeout", "302204"},
				{"Busy here", "302203"}, {"Forbidden", "302206"}, {"Temporarily unavailable", "302207"},
				{"Interval too brief", "302205"}, {"Request terminated", "302208"}, {"Not Found", "302209"},
				{"Payment Required scs;cause=2;text=\"no balance\"", "302210"}, {"Server error", "302101"}};
		for (String[] r : reasons) {
			call.directCall("13800000000", 0, false, null);
			await("alerting:13800000000");
			if (r[0].equals("Busy here")) {
				call.directCall("13800000001", 0, false, null);
				await("callFailed:302106");
			}
			FarEnd.decline(r[0]);
			await("callFailed:" + r[1]);
		}
		client.disconnect();
		waitFor(() -> !client.isConnected());
		call.directCall("13800000000", 0, false, null);
		await("callFailed:302104");
	}

	private class Recorder implements FYClientListener, FYCallListener {
		@Override
		public void onConnectionSuccessful() {
			events.add("connected");
		}

		@Override
		public void onConnectionFailed(FYError e) {
			events.add("connectionFailed:" + e.code + (e.subCode == 0 || e.code == 301100 ? "" : "/" + e.subCode));
		}

		@Override
		public void onCallbackSuccessful() {
			events.add("callbackSuccessful");
		}

		@Override
		public void onCallbackFailed(FYError e) {
			events.add("callbackFailed:" + e.code);
		}

		@Override
		public void onIncomingCall(String peer) {
			events.add("incoming:" + peer);
		}

		@Override
		public void onOutgoingCall(String peer) {
			events.add("outgoing:" + peer);
		}

		@Override
		public void onCallAlerting(String peer) {
			events.add("alerting:" + peer);
		}

		@Override
		public void onCallRunning(String peer) {
			events.add("running:" + peer);
		}

		@Override
		public void onCallEnd() {
			events.add("end");
		}

		@Override
		public void onCallFailed(FYError e) {
			events.add("callFailed:" + e.code);
		}
	}
}
