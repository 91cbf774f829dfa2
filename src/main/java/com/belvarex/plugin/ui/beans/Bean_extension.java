package com.belvarex.plugin.ui.beans;

import java.io.Serializable;

/**
 * A user of the service: the signed-in account (DBManager.getUserBean) or one of the
 * "extensions" the server returns for the contacts (parsed by Gson, so the field names are
 * its keys). Passed between screens as an extra.
 */
public class Bean_extension implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String phoneNumber;
	private String extensionId;
	private String headImage;
	private String realName;
	private String email;
	private String extensionCode;
	private String gesture;
	private String sex;
	private String firstWord;
	private boolean isNew;
	private boolean freemark;
	private Bean_fy account;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getExtensionId() {
		return extensionId;
	}

	public void setExtensionId(String extensionId) {
		this.extensionId = extensionId;
	}

	public String getHeadImage() {
		return headImage;
	}

	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getExtensionCode() {
		return extensionCode;
	}

	public void setExtensionCode(String extensionCode) {
		this.extensionCode = extensionCode;
	}

	public String getGesture() {
		return gesture;
	}

	public void setGesture(String gesture) {
		this.gesture = gesture;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getFirstWord() {
		return firstWord;
	}

	public void setFirstWord(String firstWord) {
		this.firstWord = firstWord;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isFreemark() {
		return freemark;
	}

	public void setFreemark(boolean freemark) {
		this.freemark = freemark;
	}

	public Bean_fy getAccount() {
		return account;
	}

	public void setAccount(Bean_fy account) {
		this.account = account;
	}
}
