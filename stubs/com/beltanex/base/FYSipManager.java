// Stand-in for the SIP/media engine (in-memory, no audio): the manager holding the core
package com.beltanex.base;

import android.content.Context;

import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;

public class FYSipManager {
	private static FYSipManager instance;
	private final FYSipCore core;

	private FYSipManager(Context context) {
		core = new FYSipCore();
	}

	public static FYSipManager getInstance() {
		return instance;
	}

	public static void create(Context context) {
		instance = new FYSipManager(context);
	}

	public static FYSipCore getCore() {
		return instance == null ? null : instance.core;
	}

	public static FYSipCore getCoreIfReady() {
		return getCore();
	}

	public static FYSipCore getCoreOrNull() {
		return getCore();
	}

	public boolean acceptCallWithParams(FYSipCall call, FYSipCallParams params) {
		return core.accept(call);
	}

	public void routeAudioToSpeaker() {
		core.routeAudio(true);
	}

	public void routeAudioToReceiver() {
		core.routeAudio(false);
	}

	public void stopRinging() {
		core.stopRinging();
	}

	public void newOutgoingCall(String to, String displayName, String fyCallId) {
		core.invite(to, fyCallId);
	}
}
