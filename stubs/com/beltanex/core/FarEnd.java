// Stand-in for the SIP/media engine: driver of the far end (registrar, remote party) for tests and the app start
package com.beltanex.core;

import com.beltanex.base.FYSipManager;
import com.beltanex.server.SdkServer;

public final class FarEnd {
	/** When set, registrations are refused with this SIP reason (e.g. "io error"). */
	public static volatile String refuseRegistration;

	private FarEnd() {
	}

	static String register(String user, String pwd, String domain) {
		String refusal = refuseRegistration;
		return refusal != null ? refusal : SdkServer.sipRegister(domain, user, pwd);
	}

	static void unregister(String user, String domain) {
		SdkServer.sipUnregister(domain, user);
	}

	static String invite(String domain, String to, String fyCallId) {
		return SdkServer.sipInvite(domain, to, fyCallId);
	}

	private static FYSipCore core() {
		return FYSipManager.getCore();
	}

	private static FYSipCall call() {
		for (FYSipCall c : core().getCalls()) {
			if (c.state != FYSipCall.State.Error && c.state != FYSipCall.State.CallEnd && c.state != FYSipCall.State.CallReleased) {
				return c;
			}
		}
		return null;
	}

	/** A call comes in from this number (as the URI user, e.g. "8613800000000"). */
	public static void incomingCall(String number) {
		core().incoming(number);
	}

	/** The callee of the outgoing call picks up. */
	public static void answer() {
		FYSipCall c = call();
		core().setState(c, FYSipCall.State.Connected, "Connected");
		core().setState(c, FYSipCall.State.StreamsRunning, "Streams running");
	}

	/** The far end refuses the call with a SIP reason phrase (e.g. "Busy here"). */
	public static void decline(String reason) {
		FYSipCall c = call();
		core().setState(c, FYSipCall.State.Error, reason);
		core().setState(c, FYSipCall.State.CallReleased, "");
	}

	/** The far end hangs up. */
	public static void hangUp() {
		FYSipCall c = call();
		core().setState(c, FYSipCall.State.CallEnd, "Call terminated");
		core().setState(c, FYSipCall.State.CallReleased, "");
	}

	public static boolean isRinging() {
		return core().ringing;
	}

	public static boolean isVibrating() {
		return core().vibrating;
	}

	public static String dtmfSent() {
		return core().dtmfSent.toString();
	}

	/** The server's call id carried by the current INVITE. */
	public static String callIdOfInvite() {
		FYSipCall c = call();
		return c == null ? null : c.fyCallId;
	}
}
