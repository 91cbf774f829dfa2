// Stand-in for the SIP/media engine (in-memory, no audio): listener with empty callbacks
package com.beltanex.core;

public class SipCoreListenerBase implements FYSipCoreListener {
	@Override
	public void registrationState(FYSipCore core, FYSipProxyConfig cfg, FYSipCore.RegistrationState state, String message) {
	}

	@Override
	public void callState(FYSipCore core, FYSipCall call, FYSipCall.State state, String message) {
	}
}
