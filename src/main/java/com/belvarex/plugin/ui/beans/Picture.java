package com.belvarex.plugin.ui.beans;

/**
 * A system head image from call.picture.get, parsed by Gson.
 */
public class Picture {
	private long typeId;
	private String typeName;
	private String name;
	private String picCode;
	private java.util.List<String> picUrls;

	public long getTypeId() {
		return typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getName() {
		return name;
	}

	public String getPicCode() {
		return picCode;
	}

	public java.util.List<String> getPicUrls() {
		return picUrls;
	}
}
