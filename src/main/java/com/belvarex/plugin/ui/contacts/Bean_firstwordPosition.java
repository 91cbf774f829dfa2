/*
 * Plain holder pairing a first-letter string with an int list position, read and written through
 * its getters and setters.
 */
package com.belvarex.plugin.ui.contacts;

/**
 * 根据首字母的集合，得到指示符.position
 */
public class Bean_firstwordPosition {
	private String firstWord;
	private int position;
	public String getFirstWord() {
		return firstWord;
	}
	public void setFirstWord(String firstWord) {
		this.firstWord = firstWord;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}

	
}
