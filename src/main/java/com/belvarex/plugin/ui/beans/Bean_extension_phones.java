/*
 * A dialable entry tied to a contact id, made of a phone number, an extension id, a gesture and a
 * phone type, all kept as strings with matching getters and setters and no checking or conversion.
 */
package com.belvarex.plugin.ui.beans;

/**
 * 可拨打的企业号码
 * 
 */
public class Bean_extension_phones {

	private String contactsId;

	/**
	 * phoneNumber, extensionId and gesture are public fields as well as having accessors, so code
	 * can write them without going through the setters.
	 */
	public String phoneNumber;

	public String extensionId;

	public String gesture;

	private String phoneType;

	public String getContactsId() {
		return contactsId;
	}

	public void setContactsId(String contactsId) {
		this.contactsId = contactsId;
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

	public String getGesture() {
		return gesture;
	}
	public void setGesture(String gesture) {
		this.gesture = gesture;
	}

	public String getPhoneType() {
		return phoneType;
	}
	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}

}
