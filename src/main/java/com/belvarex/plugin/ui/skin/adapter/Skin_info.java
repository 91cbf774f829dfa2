package com.belvarex.plugin.ui.skin.adapter;

/**
 * A dial-pad skin: its shown title, its key (the suffix stored as default_dialpad_skin) and its icon.
 */
public class Skin_info {
	private String title;
	private String key;
	private int iconID;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getIconID() {
		return iconID;
	}

	public void setIconID(int iconID) {
		this.iconID = iconID;
	}
}
