package com.belvarex.plugin.ui.syssettings.bean;

/**
 * A call-show animation: an element of "pages" in the call.called.pages.get answer (Gson), or
 * built from a Table_anima row or a push message. localDir and position are set locally.
 */
public class Bean_anim {
	private int id;
	private String name;
	private String zipUrl;
	private String logoUrl;
	private String previewUrl;
	// 1 is a single gif, anything else a zip holding index.html
	private int animationtype;
	private String localDir;
	private int position;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getZipUrl() {
		return zipUrl;
	}

	public void setZipUrl(String zipUrl) {
		this.zipUrl = zipUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public int getAnimationtype() {
		return animationtype;
	}

	public void setAnimationtype(int animationtype) {
		this.animationtype = animationtype;
	}

	public void setLocalDir(String localDir) {
		this.localDir = localDir;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
