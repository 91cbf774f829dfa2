package com.belvarex.plugin.ui.beans;

/** One head image cell of the system head image grid, built from a Picture. */
public class PictureParam {
	private String headImageUrl;
	private String name;
	private String type;
	private String picCode;

	public String getHeadImageUrl() {
		return headImageUrl;
	}

	public void setHeadImageUrl(String headImageUrl) {
		this.headImageUrl = headImageUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPicCode() {
		return picCode;
	}

	public void setPicCode(String picCode) {
		this.picCode = picCode;
	}
}
