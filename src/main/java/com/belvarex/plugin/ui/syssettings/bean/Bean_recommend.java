package com.belvarex.plugin.ui.syssettings.bean;

/** A recommended app, element of "recommends" in the call.recommend.get answer (Gson). */
public class Bean_recommend {
	private String logoUrl;
	private String title;
	private String descriptionShort;
	// size in KB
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
