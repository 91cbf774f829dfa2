// Stand-in for the SIP/media engine (in-memory, no audio): one call
package com.beltanex.core;

public class FYSipCall {
	public enum State {
		Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
		Connected, StreamsRunning, Error, CallEnd, CallReleased
	}

	volatile State state = State.Idle;
	final CallDirection direction;
	final FYSipAddress remote;
	/** The server's id of the call, carried in the INVITE. */
	final String fyCallId;

	FYSipCall(CallDirection direction, FYSipAddress remote, String fyCallId) {
		this.direction = direction;
		this.remote = remote;
		this.fyCallId = fyCallId;
	}

	public State getState() {
		return state;
	}

	public FYSipAddress getRemoteAddress() {
		return remote;
	}

	public CallDirection getDirection() {
		return direction;
	}
}
