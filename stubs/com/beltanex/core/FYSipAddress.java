// Stand-in for the SIP/media engine (in-memory, no audio): a SIP address
package com.beltanex.core;

public class FYSipAddress {
	private final String displayName;
	private final String user;
	private final String host;

	FYSipAddress(String displayName, String user, String host) {
		this.displayName = displayName;
		this.user = user;
		this.host = host;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String asStringUriOnly() {
		return "sip:" + user + "@" + host;
	}
}
