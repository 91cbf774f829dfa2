// Stand-in for the SIP/media engine (in-memory, no audio): SipCoreException
package com.beltanex.core;

public class SipCoreException extends Exception {
	public SipCoreException(String message) {
		super(message);
	}
}
