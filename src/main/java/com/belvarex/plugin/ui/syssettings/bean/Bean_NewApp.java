package com.belvarex.plugin.ui.syssettings.bean;

/**
 * The newest app version ("appVersion" of call.appversion.get), parsed by Gson.
 */
public class Bean_NewApp {
	private String sysType;
	private String versionCode;
	private String downloadUrl;
	private String version;
	private String description;
	private long apkLength;

	public String getSysType() {
		return sysType;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}

	public long getApkLength() {
		return apkLength;
	}
}
