package com.belvarex.plugin.ui.beans;

/** A person found by the red-envelope shake (the "content" of its result, read by Gson). */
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
