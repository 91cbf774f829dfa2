package com.belvarex.plugin.ui.beans;

/**
 * The prize card of a shake (the "content" of a shake result), parsed by Gson.
 */
public class Shark_resoult {
	private String name;
	private String sex;

	public String getName() {
		return name;
	}

	public String getSex() {
		return sex;
	}
}
