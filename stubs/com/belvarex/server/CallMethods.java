// Stand-in for the app server's call alert (call.app.alert.push): a push that wakes the callee's phone for an incoming call.
package com.belvarex.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallMethods implements AppServer.Methods {
	/** The alerts pushed to each phone number, oldest first. */
	private static final Map<String, List<String>> alerts = new HashMap<String, List<String>>();

	@Override
	public Map<String, Object> answer(AppServer server, String method, Map<String, String> p, Map<String, Object> ok) {
		if (!method.equals("call.app.alert.push"))
			return null;
		Map<String, Object> target = server.extension(p.get("targetId"));
		if (target == null)
			target = server.extensions.get(p.get("phoneNumber"));
		if (server.extension(p.get("extensionId")) == null || target == null)
			return AppServer.error("35", "该用户未注册");
		synchronized (alerts) {
			List<String> tray = alerts.get(target.get("phoneNumber"));
			if (tray == null)
				alerts.put((String) target.get("phoneNumber"), tray = new ArrayList<String>());
			tray.add(p.get("from"));
		}
		return ok;
	}

	/** The callers whose alerts reached this phone number, oldest first. */
	public static List<String> alertsTo(String phoneNumber) {
		synchronized (alerts) {
			List<String> tray = alerts.get(phoneNumber);
			return tray == null ? new ArrayList<String>() : new ArrayList<String>(tray);
		}
	}
}
