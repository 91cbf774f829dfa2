// Stand-in for the app server's settings area: feedback, app versions, recommended apps, games.
package com.belvarex.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds what the operators published (versions, recommended apps, games) and what the
 * users wrote (feedback, played games). A fresh server has published nothing.
 */
public class SettingsMethods implements AppServer.Methods {
	public static final SettingsMethods INSTANCE = new SettingsMethods();

	private final Map<String, List<Map<String, Object>>> feedbacks = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, Map<String, Object>> versions = new HashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> recommends = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> games = new ArrayList<Map<String, Object>>();

	private static String fileUrl(AppServer s, String id) {
		return s.url() + "/call-server/file?id=" + id;
	}

	/** Publishes a version of the app for a system type; the apk is served from the download URL. */
	public synchronized void publishVersion(AppServer s, String sysType, int versionCode, String version, String description, byte[] apk) {
		String id = "apk-" + sysType + "-" + versionCode;
		synchronized (s) {
			s.files.put(id, apk);
		}
		versions.put(sysType, AppServer.map("sysType", sysType, "versionCode", String.valueOf(versionCode), "version", version,
				"description", description, "downloadUrl", fileUrl(s, id), "apkLength", apk.length));
	}

	/** Publishes an app to recommend (apkLength in KB, as the app reads it). */
	public synchronized void publishRecommend(AppServer s, String title, String description, byte[] apk) {
		String id = "recommend-" + recommends.size();
		synchronized (s) {
			s.files.put(id, apk);
		}
		recommends.add(AppServer.map("title", title, "descriptionShort", description, "logoUrl", "",
				"apkLength", apk.length / 1024, "downloadUrl", fileUrl(s, id)));
	}

	public synchronized void publishGame(String name, String url, double size, String content) {
		games.add(AppServer.map("id", games.size() + 1, "name", name, "url", url, "picUrls", new ArrayList<String>(),
				"picCode", "", "size", size, "content", content, "count", 0, "players", new ArrayList<String>()));
	}

	/** An operator answers the newest feedback of an extension that has no answer yet. */
	public synchronized boolean reply(String extensionId, String reContent) {
		List<Map<String, Object>> list = feedbacks.get(extensionId);
		if (list != null)
			for (Map<String, Object> fb : list)
				if (fb.get("reContent") == null) {
					fb.put("reContent", reContent);
					fb.put("reDate", AppServer.now());
					return true;
				}
		return false;
	}

	@Override
	public synchronized Map<String, Object> answer(AppServer s, String method, Map<String, String> p, Map<String, Object> ok) throws Exception {
		String ext = p.get("extensionId");
		if (method.equals("call.feedback.get")) {
			List<Map<String, Object>> list = feedbacks.get(ext);
			ok.put("feedbacks", list == null ? Collections.emptyList() : list);
			ok.put("urls", new ArrayList<String>());
		} else if (method.equals("call.feedback.add")) {
			String content = p.get("content"), image = p.get("image"), type = "1";
			if (image != null && image.contains("@")) {
				// "suffix@base64" of the picture, kept as a file under its picCode.
				byte[] pic = Base64.getMimeDecoder().decode(image.substring(image.indexOf('@') + 1));
				synchronized (s) {
					s.files.put(p.get("picCode"), pic);
				}
				content = fileUrl(s, p.get("picCode"));
				type = "2";
			} else if (content == null || content.trim().isEmpty()) {
				return AppServer.error("36", "反馈内容不能为空");
			}
			List<Map<String, Object>> list = feedbacks.get(ext);
			if (list == null)
				feedbacks.put(ext, list = new ArrayList<Map<String, Object>>());
			// Newest first, as the app reverses the list for display.
			list.add(0, AppServer.map("content", content, "contentType", type, "createDate", AppServer.now()));
		} else if (method.equals("call.appversion.get")) {
			Map<String, Object> v = versions.get(p.get("sysType"));
			if (v != null)
				ok.put("appVersion", v);
		} else if (method.equals("call.recommend.get")) {
			ok.put("recommends", recommends);
		} else if (method.equals("call.game.list.get")) {
			ok.put("games", games);
		} else if (method.equals("call.game.user.add")) {
			for (Map<String, Object> g : games)
				if (String.valueOf(g.get("id")).equals(p.get("gameId"))) {
					@SuppressWarnings("unchecked")
					List<String> players = (List<String>) g.get("players");
					if (!players.contains(ext)) {
						players.add(ext);
						g.put("count", players.size());
					}
					return ok;
				}
			return AppServer.error("37", "游戏不存在");
		} else if (method.equals("call.game.random.get")) {
			if (games.isEmpty())
				return AppServer.error("37", "游戏不存在");
			ok.put("game", games.get(new java.util.Random().nextInt(games.size())));
		} else {
			return null;
		}
		return ok;
	}
}
