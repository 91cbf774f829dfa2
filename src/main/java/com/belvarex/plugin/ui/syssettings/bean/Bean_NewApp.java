package com.belvarex.plugin.ui.syssettings.bean;

/** The "appVersion" object of the call.appversion.get answer (Gson). */
public class Bean_NewApp {
	private String sysType;
	private String versionCode;
	private String version;
	private String downloadUrl;
	private String description;
	private long apkLength;

	public String getSysType() {
		return sysType;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public String getVersion() {
		return version;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getDescription() {
		return description;
	}

	public long getApkLength() {
		return apkLength;
	}
}
