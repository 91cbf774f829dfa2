// Stand-in for the SIP/media engine (in-memory, no audio): CallDirection
package com.beltanex.core;

public enum CallDirection {
	Incoming, Outgoing
}
