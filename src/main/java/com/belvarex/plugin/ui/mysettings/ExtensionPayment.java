package com.belvarex.plugin.ui.mysettings;

/**
 * A payment account bound to the user ("extensionPayments"), parsed by Gson.
 */
public class ExtensionPayment {
	private long id;
	private String accountName;
	private String account;

	public long getId() {
		return id;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getAccount() {
		return account;
	}
}
