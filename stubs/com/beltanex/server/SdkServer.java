// Stand-in for the VoIP SDK's server: its HTTP API, SIP registrar and UDP probe echo, on 127.0.0.1
package com.beltanex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replies {"code":0|error,"message":..,"data":..}. Apps are registered with app(); an account is
 * created with the password of its first request. start() takes free ports (UDP <= 32767, as the
 * prober reads the port as a signed short) and points the SDK at itself.
 */
public class SdkServer {
	private static final Map<String, SdkServer> running = new ConcurrentHashMap<>();
	private final Map<String, String> apps = new ConcurrentHashMap<>();
	private final Map<String, String> accounts = new ConcurrentHashMap<>();
	/** fyAccountId -> SIP phoneId, phoneId -> SIP password, fyAccountId -> networkQualityType. */
	private final Map<String, String> phoneIds = new ConcurrentHashMap<>();
	private final Map<String, String> sipPwds = new ConcurrentHashMap<>();
	private final Map<String, Integer> quality = new ConcurrentHashMap<>();
	private final Set<String> registered = ConcurrentHashMap.newKeySet();
	/** fyCallId -> callee, for INVITEs and callbacks. */
	public final Map<String, String> calls = new ConcurrentHashMap<>();
	/** "fyAccountId/yyyyMMdd" -> uploaded log text. */
	public final Map<String, String> logs = new ConcurrentHashMap<>();
	private final AtomicInteger seq = new AtomicInteger(1000);
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private DatagramSocket udp;
	private String domain;

	public SdkServer app(String appId, String appToken) {
		apps.put(appId, appToken);
		return this;
	}

	public String start() throws IOException {
		for (int tries = 0; udp == null; tries++) {
			try {
				udp = new DatagramSocket(20000 + random.nextInt(12768), java.net.InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				if (tries > 20) {
					throw e;
				}
			}
		}
		domain = "127.0.0.1:" + udp.getLocalPort();
		Thread echo = new Thread(() -> {
			byte[] buf = new byte[64];
			while (!udp.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					udp.receive(p);
					udp.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
				} catch (IOException e) {
					// closed
				}
			}
		}, "sdk-server-udp");
		echo.setDaemon(true);
		echo.start();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "sdk-server-http");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		running.put(domain, this);
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		System.setProperty("beltanex.sdk.server", base);
		return base;
	}

	public void stop() {
		running.remove(domain);
		http.stop(0);
		udp.close();
	}

	/** Another device of this account is connected and registered (for calls to it). */
	public void signIn(String fyAccountId) {
		String phoneId = phoneIds.computeIfAbsent(fyAccountId, k -> "fy" + seq.incrementAndGet());
		registered.add(phoneId);
		quality.put(fyAccountId, 2);
	}

	private boolean online(String fyAccountId) {
		String phoneId = fyAccountId == null ? null : phoneIds.get(fyAccountId);
		return phoneId != null && registered.contains(phoneId);
	}

	public static String sipRegister(String domain, String user, String pwd) {
		SdkServer s = running.get(domain);
		if (s == null) {
			return "io error";
		}
		if (pwd == null || !pwd.equals(s.sipPwds.get(user))) {
			return "Forbidden";
		}
		s.registered.add(user);
		return null;
	}

	public static void sipUnregister(String domain, String user) {
		SdkServer s = running.get(domain);
		if (s != null) {
			s.registered.remove(user);
		}
	}

	/** Admits an INVITE only for a call id the HTTP API issued for that callee. */
	public static String sipInvite(String domain, String to, String fyCallId) {
		SdkServer s = running.get(domain);
		if (s == null) {
			return "Request Timeout";
		}
		return fyCallId != null && to.equals(s.calls.get(fyCallId)) ? null : "Forbidden";
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] out;
		try {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; ) {
				buf.write(b, 0, n);
			}
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> p = type != null && type.startsWith("multipart/form-data")
					? multipart(buf.toByteArray(), type.substring(type.indexOf("boundary=") + 9)) : form(buf.toString("UTF-8"));
			out = answer(ex.getRequestURI().getPath(), p, ex.getRemoteAddress().getAddress().getHostAddress()).toString().getBytes("UTF-8");
		} catch (Exception e) {
			out = "{\"code\":500,\"message\":\"server error\"}".getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private JSONObject answer(String path, Map<String, String> p, String clientIp) throws Exception {
		String token = apps.get(String.valueOf(p.get("appId")));
		if (token == null || !token.equals(p.get("appToken"))) {
			return result(100001, "app auth failed", null);
		}
		String id = p.get("fyAccountId");
		if (id == null || id.isEmpty()) {
			return result(100002, "no account", null);
		}
		if ("/callback".equals(path)) {
			String callId = "cb" + seq.incrementAndGet();
			calls.put(callId, p.get("callee"));
			return result(0, "ok", new JSONObject().put("fyCallId", callId));
		}
		String pwd = p.get("fyAccountPwd");
		String known = pwd == null ? null : accounts.putIfAbsent(id, pwd);
		if (pwd == null || known != null && !known.equals(pwd)) {
			return result(100002, "account auth failed", null);
		}
		switch (path) {
			case "/dispatch":
				return result(0, "ok", new JSONObject().put("clientIp", clientIp).put("sipServers", new JSONArray().put(domain)));
			case "/connectInfo": {
				String phoneId = phoneIds.computeIfAbsent(id, k -> "fy" + seq.incrementAndGet());
				String sipPwd = Long.toHexString(random.nextLong());
				sipPwds.put(phoneId, sipPwd);
				int q = Integer.parseInt(p.get("networkQualityNum")) <= 150 ? 2 : 1;
				quality.put(id, q);
				return result(0, "ok", new JSONObject().put("phoneId", phoneId).put("phonePwd", encrypt(sipPwd, token))
						.put("networkQualityType", q).put("clientIpIsp", 0));
			}
			case "/call": {
				if (!online(id)) {
					return result(303000, "caller not registered", null);
				}
				String callee = p.get("callee");
				if ("1".equals(p.get("callType"))) {
					if (!online(callee)) {
						return result(303002, "callee offline", null);
					}
					callee = phoneIds.get(callee);
				}
				String callId = "c" + seq.incrementAndGet();
				calls.put(callId, callee);
				return result(0, "ok", new JSONObject().put("callee", callee).put("fyCallId", callId));
			}
			case "/onlineStatus": {
				JSONArray list = new JSONArray();
				for (String acc : p.get("fyAccountIds").split(",")) {
					if (!acc.isEmpty()) {
						list.put(new JSONObject().put("fyAccountId", acc).put("networkQualityType", online(acc) ? quality.get(acc) : 0));
					}
				}
				return result(0, "ok", list);
			}
			case "/uploadLog":
				logs.merge(id + "/" + p.get("fileCreateDate"), p.get("filename"), String::concat);
				return result(0, "ok", null);
			case "/logout": {
				String phoneId = phoneIds.remove(id);
				if (phoneId != null) {
					registered.remove(phoneId);
					sipPwds.remove(phoneId);
				}
				return result(0, "ok", null);
			}
			default:
				return result(404, "no such method " + path, null);
		}
	}

	private static JSONObject result(int code, String message, Object data) throws Exception {
		JSONObject r = new JSONObject().put("code", code).put("message", message);
		return data == null ? r : r.put("data", data);
	}

	/** Base64 of the UTF-8 bytes XORed with the app token, as the SDK's FYNativeHelper reads it. */
	private static String encrypt(String pwd, String key) throws Exception {
		byte[] data = pwd.getBytes("UTF-8");
		byte[] k = key.getBytes("UTF-8");
		for (int i = 0; i < data.length; i++) {
			data[i] ^= k[i % k.length];
		}
		return Base64.getEncoder().encodeToString(data);
	}

	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> p = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	private static Map<String, String> multipart(byte[] body, String boundary) throws Exception {
		Map<String, String> p = new HashMap<>();
		for (String part : new String(body, "ISO-8859-1").split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head) {
				continue;
			}
			String value = part.substring(head + 4, part.length() - 2);
			p.put(part.substring(name + 6, part.indexOf('"', name + 6)), new String(value.getBytes("ISO-8859-1"), "UTF-8"));
		}
		return p;
	}
}
