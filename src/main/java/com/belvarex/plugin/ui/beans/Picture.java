package com.belvarex.plugin.ui.beans;

import java.util.List;

/** A system picture, element of "pictures" in the call.picture.get answer (Gson). */
public class Picture {
	private long typeId;
	private String typeName;
	private String name;
	private String picCode;
	// image url = picUrls.get(0) + picCode
	private List<String> picUrls;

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

	public List<String> getPicUrls() {
		return picUrls;
	}
}
