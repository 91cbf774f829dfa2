// Stand-in for the SIP/media engine (in-memory, no audio): call parameters
package com.beltanex.core;

public class FYSipCallParams {
	boolean video;
	boolean lowBandwidth;

	public void setVideoEnabled(boolean enabled) {
		video = enabled;
	}

	public void enableLowBandwidth(boolean enabled) {
		lowBandwidth = enabled;
	}
}
