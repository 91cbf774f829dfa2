// Stand-in for the SIP/media engine (in-memory, no audio): the core, with registration and calls
package com.beltanex.core;

import android.os.Handler;
import android.os.Looper;

import com.beltanex.base.AccountStore;
import com.beltanex.sdk.FYClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FYSipCore {
	public enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
	}

	private final List<FYSipCoreListener> listeners = new CopyOnWriteArrayList<>();
	final List<FYSipCall> calls = new CopyOnWriteArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final FYSipProxyConfig proxyConfig = new FYSipProxyConfig();
	/** {username, domain} while registered. */
	private String[] registered;
	private boolean micMuted;
	private boolean speaker;
	boolean ringing;
	boolean vibrating;
	final StringBuilder dtmfSent = new StringBuilder();

	public void addListener(FYSipCoreListener l) {
		listeners.add(l);
	}

	public void removeListener(FYSipCoreListener l) {
		listeners.remove(l);
	}

	/** REGISTERs the default account at its domain, or un-REGISTERs when there is none. */
	public void refreshRegisters() {
		String[] account = AccountStore.defaultAccount();
		if (account == null) {
			if (registered != null) {
				FarEnd.unregister(registered[0], registered[1]);
				registered = null;
				notifyRegistration(RegistrationState.RegistrationCleared, "Unregistration done");
			}
			return;
		}
		notifyRegistration(RegistrationState.RegistrationProgress, "Registration in progress");
		String reason = FarEnd.register(account[0], account[1], account[2]);
		registered = reason == null ? new String[] {account[0], account[2]} : null;
		notifyRegistration(reason == null ? RegistrationState.RegistrationOk : RegistrationState.RegistrationFailed,
				reason == null ? "Registration successful" : reason);
	}

	private void notifyRegistration(final RegistrationState state, final String message) {
		for (final FYSipCoreListener l : listeners) {
			handler.post(() -> l.registrationState(this, proxyConfig, state, message));
		}
	}

	void setState(final FYSipCall call, final FYSipCall.State state, final String message) {
		call.state = state;
		if (state != FYSipCall.State.IncomingReceived) {
			ringing = false;
			vibrating = false;
		}
		for (final FYSipCoreListener l : listeners) {
			handler.post(() -> l.callState(this, call, state, message));
		}
		if (state == FYSipCall.State.CallReleased) {
			// Gone once the listeners have heard of its end, as with a real engine.
			handler.post(() -> calls.remove(call));
		}
	}

	/** INVITE sip:to@domain with the server's call id; the far end rings unless the server refuses. */
	public void invite(String to, String fyCallId) {
		String domain = registered == null ? "" : registered[1];
		FYSipCall call = new FYSipCall(CallDirection.Outgoing, new FYSipAddress(null, to, domain), fyCallId);
		calls.add(call);
		setState(call, FYSipCall.State.OutgoingInit, "Starting outgoing call");
		String reason = registered == null ? "Forbidden" : FarEnd.invite(domain, to, fyCallId);
		if (reason != null) {
			setState(call, FYSipCall.State.Error, reason);
			setState(call, FYSipCall.State.CallReleased, "");
		} else {
			setState(call, FYSipCall.State.OutgoingProgress, "Outgoing call in progress");
			setState(call, FYSipCall.State.OutgoingRinging, "Remote ringing");
		}
	}

	/** An INVITE from the far end; rings per the SDK's ring and vibrator settings. */
	void incoming(String number) {
		FYSipCall call = new FYSipCall(CallDirection.Incoming,
				new FYSipAddress(null, number, registered == null ? "" : registered[1]), null);
		calls.add(call);
		ringing = !"no_ring".equals(FYClient.instance().getRing());
		vibrating = FYClient.instance().isVibratorEnabled();
		setState(call, FYSipCall.State.IncomingReceived, "Incoming call");
	}

	public boolean accept(FYSipCall call) {
		if (call == null || call.state != FYSipCall.State.IncomingReceived) {
			return false;
		}
		setState(call, FYSipCall.State.Connected, "Connected");
		setState(call, FYSipCall.State.StreamsRunning, "Streams running");
		return true;
	}

	public void stopRinging() {
		ringing = false;
		vibrating = false;
	}

	public void routeAudio(boolean toSpeaker) {
		speaker = toSpeaker;
	}

	public FYSipCall getCurrentCall() {
		for (FYSipCall c : calls) {
			if (c.state != FYSipCall.State.IncomingReceived && c.state != FYSipCall.State.Error
					&& c.state != FYSipCall.State.CallEnd && c.state != FYSipCall.State.CallReleased) {
				return c;
			}
		}
		return null;
	}

	public FYSipCall[] getCalls() {
		return calls.toArray(new FYSipCall[0]);
	}

	public void terminateCall(FYSipCall call) {
		if (calls.contains(call) && call.state != FYSipCall.State.CallEnd) {
			setState(call, FYSipCall.State.CallEnd, "Call terminated");
			setState(call, FYSipCall.State.CallReleased, "");
		}
	}

	public FYSipCallParams createDefaultCallParameters() {
		return new FYSipCallParams();
	}

	public void muteMic(boolean mute) {
		micMuted = mute;
	}

	public boolean isMicMuted() {
		return micMuted;
	}

	public boolean isSpeakerEnabled() {
		return speaker;
	}

	public boolean isIncall() {
		return !calls.isEmpty();
	}

	public void sendDtmf(char dtmf) {
		dtmfSent.append(dtmf);
	}

	/** No audio in the stand-in. */
	public void playDtmf(char dtmf, int ms) {
	}
}
