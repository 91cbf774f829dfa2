package com.belvarex.plugin.clicklog;

/**
 * One line of the click log, serialised by Gson (its field names are the server's keys).
 */
public class ClickLogBean {
	private String action;
	private String appChannel;
	private String appId;
	private String appVersion;
	private String companyId;
	private String count;
	private String createDate;
	private String extensionId;
	private String info;
	private String pageName;
	private String type;
	private String phoneId;
	private String phoneInfo;

	public ClickLogBean(String action, String appChannel, String appId, String appVersion, String companyId,
			String count, String createDate, String extensionId, String info, String pageName, String type,
			String phoneId, String phoneInfo) {
		this.action = action;
		this.appChannel = appChannel;
		this.appId = appId;
		this.appVersion = appVersion;
		this.companyId = companyId;
		this.count = count;
		this.createDate = createDate;
		this.extensionId = extensionId;
		this.info = info;
		this.pageName = pageName;
		this.type = type;
		this.phoneId = phoneId;
		this.phoneInfo = phoneInfo;
	}
}
