// Stand-in for the SIP/media engine's account store (in memory)
package com.beltanex.base;

import android.text.TextUtils;

import com.beltanex.core.FYSipCore;
import com.beltanex.core.SipCoreException;

import java.util.ArrayList;
import java.util.List;

public class AccountStore {
	private static final AccountStore instance = new AccountStore();
	/** Each account is {username, password, domain}. */
	private static final List<String[]> accounts = new ArrayList<>();
	private static int defaultIndex = -1;

	public static AccountStore getInstance() {
		return instance;
	}

	public static int getDefaultAccountIndex() {
		return defaultIndex;
	}

	public static void deleteAccount(int index) {
		accounts.remove(index);
		defaultIndex = accounts.isEmpty() ? -1 : 0;
	}

	public static int getAccountCount() {
		return accounts.size();
	}

	// Nothing to re-read or apply: the store lives in memory and the core reads it directly.
	public void refresh() {
	}

	public void reload() {
	}

	public static void loadAccounts() {
	}

	public static void setDefaultUsername(String v) {
		accounts.get(defaultIndex)[0] = v;
	}

	public static void setDefaultPassword(String v) {
		accounts.get(defaultIndex)[1] = v;
	}

	public static void setDefaultDomain(String v) {
		accounts.get(defaultIndex)[2] = v;
	}

	/** The default account {username, password, domain}, or null. */
	public static String[] defaultAccount() {
		return defaultIndex < 0 ? null : accounts.get(defaultIndex).clone();
	}

	public static class AccountEditor {
		private final String[] account = new String[3];

		public AccountEditor(FYSipCore core) {
		}

		public void setUsername(String v) {
			account[0] = v;
		}

		public void setPassword(String v) {
			account[1] = v;
		}

		public void setDomain(String v) {
			account[2] = v;
		}

		/** Adds the account as the new default. */
		public void save() throws SipCoreException {
			if (TextUtils.isEmpty(account[0]) || TextUtils.isEmpty(account[2])) {
				throw new SipCoreException("account needs username and domain");
			}
			accounts.add(account);
			defaultIndex = accounts.size() - 1;
		}
	}
}
