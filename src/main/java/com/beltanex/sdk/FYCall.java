/*
 * Singleton facade that places, answers, rejects and ends SIP calls, controls mute, speaker and
 * DTMF, and reports outcomes to registered listeners on the main thread. Outgoing requests are
 * validated, cleared of stale state and handed to CallDispatcher. When a call is ready,
 * prepareOutgoingCall starts the SIP call. A CallStateListener registered with the SIP core in
 * init turns core state changes into listener callbacks, and maps SIP error messages to numeric
 * codes. The static callId and peerNumber are shared by all of these paths. Nothing is posted to
 * listeners until init has created the main-thread handler.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.beltanex.base.FYSipManager;
import com.beltanex.base.NetworkUtils;
import com.beltanex.core.CallDirection;
import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreListenerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FYCall {
    private Context context;
	private CallStateListener callStateListener = new CallStateListener();
	/**
	 * Emptied before each new call and on CallReleased; set by prepareOutgoingCall and
	 * notifyCallId, and passed to the SIP core as the outgoing call's id.
	 */
	private static String callId;
	/**
	 * Set by prepareOutgoingCall; for outgoing calls it replaces the number derived from the SIP
	 * remote address as the peer name shown to listeners.
	 */
	private static String peerNumber;
	/**
	 * No duplicate check is made, so a listener added twice receives every event twice; each
	 * notification posts one task per entry.
	 */
	private static List<FYCallListener> listeners = new ArrayList<FYCallListener>();
	/**
	 * Bound to the main looper in init; while it is null, every notify loop skips posting, so
	 * events are silently dropped.
	 */
	private Handler handler;
	
	/**
	 * The only showNumberType values validateCall accepts; any other int fails with 302103.
	 */
	public static final int SHOW_NUMBER_DEFAULT = 0;
	public static final int SHOW_NUMBER_ON = 1;
	public static final int SHOW_NUMBER_OFF = 2;
	
	/**
	 * The holder class is initialised on the first instance() call, so the singleton is created
	 * lazily and once.
	 */
	private static class SingletonHolder {
		final static FYCall instance = new FYCall();
	}
	
	public static FYCall instance() {
		return SingletonHolder.instance;
	}
	
	private FYCall() {
		
	}
	
	/**
	 * A null listener is rejected with a warning instead of being stored.
	 */
	public static void addListener(FYCallListener l) {
		if (l != null) {
			listeners.add(l);
		} else {
			Logger.warn("FYCallListener add failed, listener is null.");
		}
	}
	
	public static void removeListener(FYCallListener l) {
		listeners.remove(l);
	}
	
	/**
	 * Must run before any call method, since context feeds the dispatcher and the wifi check. If
	 * the SIP core does not exist yet, no state listener is registered until init is called again.
	 */
	public void init(Context context) {
		this.context = context;
		handler = new Handler(context.getMainLooper());
		FYSipCore sipCore = FYSipManager.getCoreOrNull();
		if (sipCore != null) {
			// Removing first keeps repeated init calls from registering the same listener twice.
			sipCore.removeListener(callStateListener);
			sipCore.addListener(callStateListener);
		}
	}
	
	/**
	 * Checks run in order: validation, then client connection (302104). Only when both pass is
	 * stale call state cleared and the request dispatched. The method returns nothing; outcomes
	 * reach listeners only as notifications.
	 */
	public void networkCall(String fyAccountId, int showNumberType, boolean isRecord, String extra) {
		Logger.log("FYCall", "invoke networkCall(), fyAccountId:" + fyAccountId + ", showNumberType:" + showNumberType
				+ ", isRecord:" + isRecord + ", extraData:" + extra);
		boolean legal = validateCall(fyAccountId, showNumberType);
		if (!legal) {
			return;
		}
		
		boolean isHeaderRight = FYClient.instance().isConnected();
		if (!isHeaderRight) {
			notifyCallFailed(302104, 0);
			return;
		}
		
		// Clearing here keeps an id or peer number left from an earlier call from being used for
		// this one.
		callId = "";
		peerNumber = "";
		
		CallDispatcher.networkCall(context, fyAccountId, showNumberType, isRecord, extra);
	}
	
	public void directCall(String number, int showNumberType, boolean isRecord, String extra) {
		Logger.log("FYCall", "invoke directCall(), number:" + number + ", showNumberType:" + showNumberType
				+ ", isRecord:" + isRecord + ", extraData:" + extra);
		boolean legal = validateCall(number, showNumberType);
		if (!legal) {
			return;
		}
		
		boolean isHeaderRight = FYClient.instance().isConnected();
		if (!isHeaderRight) {
			notifyCallFailed(302104, 0);
			return;
		}
		
		callId = "";
		peerNumber = "";
		
		CallDispatcher.directCall(context, number, showNumberType, isRecord, extra);
	}
	
	/**
	 * Unlike networkCall and directCall, this skips the FYClient connection check and goes
	 * straight from validation to the dispatcher.
	 */
	public void callback(String fromNumber, int showNumberType, boolean isRecord, String extra) {
		Logger.log("FYCall", "invoke callback(), number:" + fromNumber + ", showNumberType:" + showNumberType
				+ ", isRecord:" + isRecord + ", extraData:" + extra);
		boolean legal = validateCall(fromNumber, showNumberType);
		if (!legal) {
			return;
		}
		
		callId = "";
		peerNumber = "";
		
		CallDispatcher.callback(context, fromNumber, showNumberType, isRecord, extra);
	}
	
	/**
	 * Returns false after notifying listeners of the first failed rule: empty number 302102,
	 * unknown showNumberType 302103, existing current call 302106. The current-call check is
	 * skipped when the SIP core does not exist yet.
	 */
	private boolean validateCall(String number, int showNumberType) {
		boolean legal = true;
		
		if (TextUtils.isEmpty(number)) {
			notifyCallFailed(302102, 0, null);
			legal = false;
		} else if (showNumberType != SHOW_NUMBER_DEFAULT && showNumberType != SHOW_NUMBER_ON
				&& showNumberType != SHOW_NUMBER_OFF) {
			notifyCallFailed(302103, 0, null);
			legal = false;
		} else if (FYSipManager.getCoreOrNull() != null
				&& FYSipManager.getCoreOrNull().getCurrentCall() != null) { // call state check, avoid duplicate call
			Logger.warn("Already have a call, can not call out.");
			notifyCallFailed(302106, 0, null);
			legal = false;
		}
		
		return legal;
	}
	
	public String getCallId() {
		return callId;
	}
	
	/**
	 * Acts only on the core's current call; unlike answerCall and rejectCall it does not search
	 * getCalls() for a ringing call.
	 */
	public void endCall() {
		boolean ready = checkSipReady();
		if (!ready) {
			Logger.log("FYCall", "End call sanityCheck false");
			return;
		}

		FYSipCore core = FYSipManager.getCore();
		FYSipCall currentCall = core.getCurrentCall();
		if (currentCall != null) {
			Logger.log("FYCall", "invoke endCall(): " + callId);
			core.terminateCall(currentCall);
		} else {
			Logger.log("FYCall", "There's no call to end.");
		}
	}

	public void answerCall() {
		Logger.log("FYCall", "invoke answerCall().");
		boolean ready = checkSipReady();
		if (!ready) {
			return;
		}
		FYSipCore core = FYSipManager.getCore();
		FYSipCall currentCall = core.getCurrentCall();
		// Fallback search: the loop keeps overwriting, so with calls [A, B] both in
		// IncomingReceived, B is chosen.
		if (currentCall == null) {
			FYSipCall[] calls = core.getCalls();
			
			for (FYSipCall call : calls) {
				if (call == null)
					continue;
				FYSipCall.State callState = call.getState();
				if (FYSipCall.State.IncomingReceived == callState) {
					currentCall = call;
				}
			}
		}
		if (currentCall == null) {
			Logger.warn("There's no call to answer.");
			// 302105 is the code for having no call to act on; the same code is used by
			// rejectCall.
			notifyCallFailed(302105, 0, null);
			
			return;
		}

		// Audio-only default parameters; off wifi, low bandwidth is also enabled before accepting.
		FYSipCallParams params = core.createDefaultCallParameters(); 
		params.setVideoEnabled(false);
		
		// set low bandwidth if not on wifi 
		boolean isWifiNet = NetworkUtils.isWifi(context);
		if (!isWifiNet) {	
			params.enableLowBandwidth(true);
			Logger.debug();
		}
		
		// A failed accept is only logged; listeners are not told.
		boolean status = FYSipManager.getInstance().acceptCallWithParams(currentCall, params);
		if (!status) {
			Logger.log("FYCall", "Answer call failed");
		}
	}
	
	public void rejectCall() {
		Logger.log("FYCall", "invoke rejectCall()");
		boolean ready = checkSipReady();
		if (!ready) {
			return;
		}
		FYSipCore core = FYSipManager.getCore();
		FYSipCall currentCall = core.getCurrentCall();
		if (currentCall == null) {
			FYSipCall[] calls = core.getCalls();
			for (FYSipCall call : calls) {
				if (call == null)
					continue;
				FYSipCall.State callState = call.getState();
				if (FYSipCall.State.IncomingReceived == callState) {
					currentCall = call;
				}
			}
		}
		if (currentCall == null) {
			Logger.warn("There's no call to reject.");
			notifyCallFailed(302105, 0, null);
			
			return;
		}
		
		// Rejecting uses the same terminateCall as endCall, applied to the call found above.
		FYSipManager.getCore().terminateCall(currentCall);
	}
	
	/**
	 * Does nothing outside a call; any exception, such as from a missing core, is logged and
	 * swallowed.
	 */
	public void setMuteEnabled(boolean mute) {
		try {
			if (isInCall()) {
				FYSipManager.getCore().muteMic(mute);
			}
		} catch (Exception e) {
			Logger.error("setMute error:" + e.getMessage());
		}
	}
	
	/**
	 * Reports false whenever the SIP manager or core is missing, not only when unmuted.
	 */
	public boolean isMuted() {
		boolean ready = checkSipReady();
		if (!ready) {
			return false;
		}
		return FYSipManager.getCore().isMicMuted();
	}
	
	/**
	 * Same guard as setMuteEnabled: routing changes only while in a call, and errors are logged,
	 * not thrown.
	 */
	public void setSpeakerEnabled(boolean speaker) {
		try {
			if (isInCall()) {
				if (speaker) {
					FYSipManager.getInstance().routeAudioToSpeaker();
				} else {
					FYSipManager.getInstance().routeAudioToReceiver();
				}
			}
		} catch (Exception e) {
			Logger.error("setSpeaker error:" + e.getMessage());
		}
	}
	
	public boolean isSpeakerEnabled() {
		boolean ready = checkSipReady();
		if (!ready) {
			return false;
		}
		return FYSipManager.getCore().isSpeakerEnabled();
	}
	
	/**
	 * Shared readiness guard: both the manager instance and its core must exist.
	 */
	private static boolean checkSipReady() {
		return FYSipManager.getInstance() != null && FYSipManager.getCore() != null;
	}
	
	/**
	 * Any exception while reading the core, including a missing core, yields false.
	 */
	public boolean isInCall() {
		boolean isInCall = false;
		try {
			FYSipCore cr = FYSipManager.getCore();
			isInCall = cr.isIncall();
		} catch (Exception e) {
			
		}
		
		return isInCall;
	}
	
	/**
	 * Ringing can only be stopped while the core reports being in a call.
	 */
	public void stopRinging() {
		Logger.log("FYCall", "invoke stopRinging()");
		if (!isInCall()) {
			Logger.warn("Not incall, can not stop ring.");
			return;
		}
		
		FYSipManager sm = FYSipManager.getInstance();
		if (sm != null) {
			sm.stopRinging();
		}
	}
	
	/**
	 * Sends the tone to the peer, then plays it locally with 100 as the duration argument.
	 */
	public void sendDtmf(char dtmf) {
		Logger.log("FYCall", "invoke sendDtmf(): " + dtmf);
		boolean ready = checkSipReady();
		if (!ready) {
			return;
		}
		FYSipCore sc = FYSipManager.getCore();
		sc.sendDtmf(dtmf);
		sc.playDtmf(dtmf, 100);
	}
	
	/**
	 * Reports with subCode 0, then resets mute and speaker; those resets only take effect if a
	 * call is still active.
	 */
	final void notifyCallbackFailed(int code, String msg) {
		final FYError fyError = new FYError(code, 0, msg);		
		for (final FYCallListener l : listeners) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (l != null) {
							l.onCallbackFailed(fyError);
						}
					}
				});
			}
		}
		
		// set default mic/speaker status
		setMuteEnabled(false);
		setSpeakerEnabled(false);
	}
	
	final void notifyCallFailed(int code, int subCode) {
		notifyCallFailed(code, subCode, null);
	}
	
	/**
	 * One FYError is shared by all posted tasks; each listener is checked for null when its task
	 * runs.
	 */
	final void notifyCallFailed(int code, int subCode, String desc) {
		final FYError fyError = new FYError(code, subCode, desc);
		
		for (final FYCallListener l : listeners) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (l != null) {
							l.onCallFailed(fyError);
						} else {
							Logger.warn("invoke onCallFailed, FYCallListener is null.");
						}
					}
				});
			}
		}
	}

	/**
	 * Entry point for the dispatcher once a call can be placed; it simply forwards to
	 * prepareOutgoingCall.
	 */
	final void onCallReady(String callee, String newCallId, String number) {
		prepareOutgoingCall(callee, newCallId, number);
	}

	final void onCallFailed(int code, int subCode) {
		notifyCallFailed(code, subCode);
	}

	final void onCallFailed(int code, int subCode, String desc) {
		notifyCallFailed(code, subCode, desc);
	}

	/**
	 * Runs on the main thread. callId and peerNumber are stored before the readiness checks, so
	 * they stay set even when the call then fails.
	 */
	final void prepareOutgoingCall(final String callee, final String newCallId, final String number) {
		Logger.debug();
		handler.post(new Runnable() {
			@Override
			public void run() {
				callId = newCallId;
				peerNumber = number;
				
				boolean isSipReady = checkSipReady();
				if (!isSipReady) {
					// Subcode 300401 marks a SIP stack that is not ready, distinct from 300400
					// used for unmapped SIP errors.
					notifyCallFailed(302101, 300401, null);
					return;
				}
				
				boolean header = FYClient.instance().isConnected();
				if (!header) {
					notifyCallFailed(302104, 0, null);
					return;
				}
				
				Logger.log("FYCall", "SIP newOutgoingCall, number:" + callee + ", callId:" + callId);
				// The callee string is passed as both the address and the display name.
				FYSipManager.getInstance().newOutgoingCall(callee, callee, callId);
			}
		});
	}

	/**
	 * Stores the id immediately on the calling thread; only the listener callbacks are posted.
	 */
	final void notifyCallId(final String newCallId) {
		Logger.debug();
		
		callId = newCallId;
		
		for (final FYCallListener l : listeners) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (l != null) {
							l.onCallbackSuccessful();
						} else {
							Logger.warn("invoke onPreparedCallId, FYCallListener is null.");
						}
					}
				});
			}
		}
	}
	
	/**
	 * Each state event computes one peer name and then posts the callback that matches the state;
	 * Error goes to handleCallFailed for code mapping.
	 */
	private class CallStateListener extends FYSipCoreListenerAdapter {
		@Override
		public void callState(FYSipCore core, FYSipCall call, FYSipCall.State state, String message) {
			// Peer number derivation: the display name is preferred; if it is null the URI is
			// stripped of "sip:" and of everything from '@'. Example: "sip:861234@host" gives
			// "861234", then the step below gives "1234".
			FYSipAddress address = call.getRemoteAddress();
			String remoteNumber = "";
			if (address != null) {
				remoteNumber = address.getDisplayName();
			}
			// If the address itself is null, remoteNumber is already "" and this branch is
			// skipped.
			if (remoteNumber == null) {
				remoteNumber = address.asStringUriOnly();
				if (remoteNumber.contains("sip:")) {
					remoteNumber = remoteNumber.replace("sip:", "");
				}
				if (remoteNumber.contains("@")) {
					remoteNumber = remoteNumber.split("@")[0];
				}
			}
			// A leading "86" is removed whatever the remaining length.
			if (remoteNumber.startsWith("86")) {
				remoteNumber = remoteNumber.substring(2);
			}
			
			// Outgoing calls show the number the dispatcher supplied, not the one from the SIP
			// address.
			String peerName = call.getDirection() == CallDirection.Outgoing ? peerNumber : remoteNumber;
			
			String callStateLog = "call state=" + state + ", peerName=" + remoteNumber + " msg:" + message;
			Logger.debug();
			String callPeerLog = "call peerNameFinal=" + peerName;
			Logger.debug();
			
			Logger.log("FYCall", "callState:" + state + ", message:" + message);
			if (state == FYSipCall.State.OutgoingInit) {
				final String finalPeerName = call.getDirection() == CallDirection.Outgoing && !TextUtils.isEmpty(peerNumber) ? peerNumber : peerName;
				
				for (final FYCallListener l : listeners) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (l != null) {
									l.onOutgoingCall(finalPeerName);
								} else {
									Logger.warn("invoke onCallOutgoingInit, FYCallListener is null.");
								}
							}
						});
					}
				}
			} else if (state == FYSipCall.State.IncomingReceived) {
				for (final FYCallListener l : listeners) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (l != null) {
									l.onIncomingCall(peerName);
								} else {
									Logger.warn("invoke onCallIncoming, FYCallListener is null.");
								}
							}
						});
					} else {
						Logger.trace();
					}
				}
			} else if (state == FYSipCall.State.Error) {
				handleCallFailed(message);
			} else if (state == FYSipCall.State.CallEnd) {
				// A declined call ending is reported as failure 302202 instead of onCallEnd, and
				// mute and speaker are not reset on that path.
				if ("Call declined".equalsIgnoreCase(message)) {
					notifyCallFailed(302202, 0);
				} else {
					for (final FYCallListener l : listeners) {
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (l != null) {
										l.onCallEnd();
									} else {
										Logger.warn("invoke onCallEnded, FYCallListener is null.");
									}
								}
							});
						}
					}
					
					// set default mic/speaker status after call ends
					setMuteEnabled(false);
					setSpeakerEnabled(false);
				}
			} else if (state == FYSipCall.State.StreamsRunning) {
				// no notification while streams are running
			} else if (state == FYSipCall.State.Connected) {
				for (final FYCallListener l : listeners) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (l != null) {
									l.onCallRunning(peerName);
								} else {
									Logger.error("FYCallListener is null in FYCall# onCallConnected");
								}
							}
						});
					}
				}
			} else if (state == FYSipCall.State.OutgoingEarlyMedia
					|| state == FYSipCall.State.OutgoingRinging) {
				for (final FYCallListener l : listeners) {
					if (handler != null) {
						handler.post(new Runnable() { 
							@Override
							public void run() {
								if (l != null) {
									l.onCallAlerting(peerName);
								} else {
									Logger.error("FYCallListener is null in FYCall# onCallOutgoingRinging");
								}
							}
						});
					}
				}
			} else if (state == FYSipCall.State.CallReleased) {
				// Clearing on release keeps the next call from inheriting this call's id or peer
				// number.
				callId = "";
				peerNumber = "";
			}
		}

		/**
		 * Matches the SIP reason text exactly; all comparisons ignore case except "Not Online".
		 * Any text not listed falls through to 302101/300400 with the raw message as description.
		 */
		private void handleCallFailed(String message) {
			if ("Call declined".equalsIgnoreCase(message)) {
				// declined
				notifyCallFailed(302202, 0);
			} else if ("Not Online".equals(message)) {
				// not online
				notifyCallFailed(302201, 0);
			} else if ("Request Timeout".equalsIgnoreCase(message)) {
				// call time out
				notifyCallFailed(302204, 0);
			} else if ("Busy here".equalsIgnoreCase(message)) {
				// busy here
				notifyCallFailed(302203, 0);
			} else if ("Forbidden".equalsIgnoreCase(message)) {
				// forbidden
				notifyCallFailed(302206, 0);
			} else if ("Temporarily unavailable".equalsIgnoreCase(message)) {
				// temporarily unavailable
				notifyCallFailed(302207, 0);
			} else if ("Interval too brief".equalsIgnoreCase(message)) {
				// interval too brief
				notifyCallFailed(302205, 0);
			} else if ("Request terminated".equalsIgnoreCase(message)) {
				// request terminated
				notifyCallFailed(302208, 0);
			} else if ("Not Found".equalsIgnoreCase(message)) {
				// not found
				notifyCallFailed(302209, 0);
			} else if ("Payment Required scs;cause=2;text=\"no balance\""
					.equalsIgnoreCase(message)) {
				// no balance
				notifyCallFailed(302210, 0);
			} else {
				//as other cases
				Logger.write(2, "call", "handleCallFailed:" + message);
				notifyCallFailed(302101, 300400, message);
			}
		}
	}

}
