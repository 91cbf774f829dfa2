package com.belvarex.plugin.ui.mysettings;

import java.util.List;

/** One bonus group of "records" in the call.activity.record.get answer (Gson). */
public class Records {
	// 5 face card, 6 cash red packet, 7 didi, 8 coupon
	private long typeId;
	private int count;
	private List<ActivityRecord> activityRecords;

	public long getTypeId() {
		return typeId;
	}

	public int getCount() {
		return count;
	}

	public List<ActivityRecord> getActivityRecords() {
		return activityRecords;
	}
}
