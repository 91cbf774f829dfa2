package com.belvarex.plugin.ui.skin.adapter;

/** A dial-pad skin: display title, key (stored as default_dialpad_skin) and thumbnail drawable. */
public class Skin_info {
	private String title;
	private String _title;
	private int iconID;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String get_title() {
		return _title;
	}

	public void set_title(String _title) {
		this._title = _title;
	}

	public int getIconID() {
		return iconID;
	}

	public void setIconID(int iconID) {
		this.iconID = iconID;
	}
}
