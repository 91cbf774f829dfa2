// Stand-in for the app server's address-book methods (call.extension.address.list.*) and its address-book uploads.
package com.belvarex.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** The backups that each extension uploaded, given back by ...download. */
class ContactsMethods implements AppServer.Methods {

	@Override
	public Map<String, Object> answer(AppServer server, String method, Map<String, String> p, Map<String, Object> ok) {
		if (method.equals("call.extension.address.list.download")) {
			if (server.extension(p.get("extensionId")) == null)
				return AppServer.error("35", "该用户未注册");
			List<Map<String, String>> list = server.backups.get(p.get("extensionId"));
			ok.put("addressList", list == null ? new ArrayList<Map<String, String>>() : list);
			return ok;
		}
		return null;
	}

	/**
	 * An uploaded file (a JSON array of {"name","phoneNumber"}): a backup replaces the extension's
	 * backup; otherwise its numbers join the extension's address list.
	 */
	static void keep(AppServer server, boolean backup, String extensionId, String file) {
		List<Map<String, String>> entries = new Gson().fromJson(file, new TypeToken<List<Map<String, String>>>() {
		}.getType());
		synchronized (server) {
			if (backup) {
				server.backups.put(extensionId, entries);
				return;
			}
			Set<String> list = server.addressLists.get(extensionId);
			if (list == null)
				server.addressLists.put(extensionId, list = new TreeSet<String>());
			for (Map<String, String> e : entries)
				list.add(e.get("phoneNumber").replaceAll("\\D", ""));
		}
	}
}
