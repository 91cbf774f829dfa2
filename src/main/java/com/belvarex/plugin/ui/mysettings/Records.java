package com.belvarex.plugin.ui.mysettings;

/**
 * One kind of the user's prizes ("records" of call.activity.record.get), parsed by Gson: typeId 5 face card, 6 cash red packet, 7 didi, 8 coupon.
 */
public class Records {
	private long typeId;
	private int count;
	private java.util.List<ActivityRecord> activityRecords;

	public long getTypeId() {
		return typeId;
	}

	public int getCount() {
		return count;
	}

	public java.util.List<ActivityRecord> getActivityRecords() {
		return activityRecords;
	}
}
