package com.belvarex.plugin.ui.mysettings;

/** A bound payment account, element of "extensionPayments" in the call.activity.record.get answer (Gson). */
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
