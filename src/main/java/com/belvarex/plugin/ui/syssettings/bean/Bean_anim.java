package com.belvarex.plugin.ui.syssettings.bean;

/**
 * A call-show animation ("pages" of call.called.pages.get, a push, or a row of Table_anima); animationtype 1 is a single GIF, others a zip with index.html.
 */
public class Bean_anim {
	private int id;
	private String name;
	private String zipUrl;
	private String logoUrl;
	private String localDir;
	private String previewUrl;
	private int animationtype;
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

	public String getLocalDir() {
		return localDir;
	}

	public void setLocalDir(String localDir) {
		this.localDir = localDir;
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

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public String toString() {
		return "Bean_anim{id=" + id + ", name=" + name + ", zipUrl=" + zipUrl + ", localDir=" + localDir
				+ ", animationtype=" + animationtype + "}";
	}
}
