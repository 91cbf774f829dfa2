// Stand-in for the SIP/media engine (in-memory, no audio): its listener type
package com.beltanex.core;

public interface FYSipCoreListener {
	void registrationState(FYSipCore core, FYSipProxyConfig cfg, FYSipCore.RegistrationState state, String message);

	void callState(FYSipCore core, FYSipCall call, FYSipCall.State state, String message);
}
