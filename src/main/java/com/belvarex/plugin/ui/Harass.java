package com.belvarex.plugin.ui;

/**
 * A marked (harassing) number from call.marker.get's "markers", parsed by Gson.
 */
public class Harass {
	private int markerId;
	private String phoneNumber;
	private String markerName;
	private int count;
	private long createDate;
	private long updateDate;

	public int getMarkerId() {
		return markerId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getMarkerName() {
		return markerName;
	}

	public int getCount() {
		return count;
	}

	public long getCreateDate() {
		return createDate;
	}

	public long getUpdateDate() {
		return updateDate;
	}
}
