/*
 * A serializable pair of strings, an id and a password, with plain getters and setters and a fixed
 * serial version of 1.
 */
package com.belvarex.plugin.ui.beans;

import java.io.Serializable;

public class Bean_fy implements Serializable{

	private static final long serialVersionUID = 1L;

	private String fyId;
	private String fyPwd;
	
	public String getFyId() {
		return fyId;
	}
	public void setFyId(String fyId) {
		this.fyId = fyId;
	}
	public String getFyPwd() {
		return fyPwd;
	}
	public void setFyPwd(String fyPwd) {
		this.fyPwd = fyPwd;
	}

	
	
}
