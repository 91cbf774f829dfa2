package com.belvarex.plugin.ui.syssettings.bean;

/**
 * A recommended app ("recommends" of call.recommend.get), parsed by Gson; apkLength in KB.
 */
public class Bean_recommend {
	private String logoUrl;
	private String title;
	private String descriptionShort;
	private long apkLength;
	private String downloadUrl;

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDescriptionShort() {
		return descriptionShort;
	}

	public long getApkLength() {
		return apkLength;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}
