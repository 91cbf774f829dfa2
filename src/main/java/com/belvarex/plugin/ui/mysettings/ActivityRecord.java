package com.belvarex.plugin.ui.mysettings;

/** One entry of Records.activityRecords (Gson). */
public class ActivityRecord {
	private String url;
	private String createDate;
	private String updateDate;
	private String content;
	private String luckbagName;

	public String getUrl() {
		return url;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getUpdateDate() {
		return updateDate;
	}

	public String getContent() {
		return content;
	}

	public String getLuckbagName() {
		return luckbagName;
	}
}
