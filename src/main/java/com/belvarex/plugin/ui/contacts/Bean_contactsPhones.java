package com.belvarex.plugin.ui.contacts;

/**
 * One phone number of the contact being created or edited; an empty id means a new number.
 */
public class Bean_contactsPhones {
	private String contactPhone;
	private String id;
	private String phoneType;
	private String headImage;
	private String contactsId;
	private String extensionId;
	private int position;

	public String getContactPhone() {
		return contactPhone;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}

	public String getHeadImage() {
		return headImage;
	}

	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}

	public void setContactsId(String contactsId) {
		this.contactsId = contactsId;
	}

	public void setExtensionId(String extensionId) {
		this.extensionId = extensionId;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
