// Stand-in for the app's own API server (call-server): the call.* methods that GenerateApiUrl builds, on 127.0.0.1.
package com.belvarex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Keeps its state in memory: verification codes sent per number, the extensions (accounts) it
 * created, devices that reported in, harass markers, click logs and files it serves.
 * Point the app at it with System.setProperty("belvarex.api.dom", server.url()) before
 * GenerateApiUrl is loaded.
 */
public class AppServer implements HttpHandler {

	/** The key and secret that the app signs its requests with (GenerateApiUrl). */
	public static final String APP_KEY = "YOUR_APP_KEY";
	public static final String APP_SECRET = "YOUR_APP_SECRET";
	/** The number-location database, served as a zip under this file id. */
	private static final String NUMBER_LOCATION = "numberlocation";
	/** The share picture (the WeChat share's thumbnail, -Dbelvarex.share.image), served under this file id. */
	public static final String SHARE_PICTURE = "share.png";

	private final HttpServer server;
	private final Random random = new SecureRandom();
	private final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, Map<String, Object>> extensions = new LinkedHashMap<String, Map<String, Object>>();
	/** Phone numbers that each extension uploaded from its address book. */
	final Map<String, Set<String>> addressLists = new HashMap<String, Set<String>>();
	/** The address books that each extension backed up: {"name","phoneNumber"} entries. */
	final Map<String, List<Map<String, String>>> backups = new HashMap<String, List<Map<String, String>>>();
	private final Map<String, Map<String, String>> devices = new HashMap<String, Map<String, String>>();
	private final List<Map<String, Object>> markers = new ArrayList<Map<String, Object>>();
	private final List<Map<String, String>> clickLogs = new ArrayList<Map<String, String>>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** Amount of the first-login red packet that a new extension is given. */
	private final String registMoney = System.getProperty("belvarex.server.registMoney", "0.00");
	private int lastExtensionId = 0;

	private AppServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/call-server/", this);
		files.put(NUMBER_LOCATION, read(AppServer.class.getResourceAsStream(NUMBER_LOCATION + ".zip")));
		// A plain placeholder: a solid red square.
		BufferedImage picture = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 120 * 120; i++)
			picture.setRGB(i % 120, i / 120, 0xd83a2e);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		files.put(SHARE_PICTURE, png.toByteArray());
		server.start();
	}

	public static AppServer start() throws IOException {
		return new AppServer();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The phone's SMS inbox: the last verification code sent to this number, or null. */
	public synchronized String codeSentTo(String phoneNumber) {
		return codes.get(phoneNumber);
	}

	/** The click logs received (call.app.log.add, and each line of a file of call.app.log.upload), oldest first. */
	public synchronized List<Map<String, String>> clickLogs() {
		return new ArrayList<Map<String, String>>(clickLogs);
	}

	/** The operators mark a number as harassing: what call.marker.get serves from then on. */
	public synchronized void mark(String phoneNumber, String markerName) {
		long now = System.currentTimeMillis();
		markers.add(map("markerId", markers.size() + 1, "phoneNumber", phoneNumber, "markerName", markerName,
				"count", 1, "createDate", now, "updateDate", now));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = form(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] body = read(ex.getRequestBody());
			if (type == null || type.contains("x-www-form-urlencoded"))
				p.putAll(form(new String(body, "UTF-8")));
			else if (type.startsWith("multipart/")) {
				// An uploaded file (the first part) travels beside the signed fields, as "file".
				String text = new String(body, "UTF-8");
				int start = text.indexOf("\r\n\r\n") + 4, end = text.lastIndexOf("\r\n--");
				if (start > 3 && end >= start)
					p.put("file", text.substring(start, end));
			}
			String path = ex.getRequestURI().getPath();
			if (path.equals("/call-server/file")) {
				byte[] file;
				synchronized (this) {
					file = files.get(p.get("id"));
				}
				reply(ex, file == null ? 404 : 200, file == null ? new byte[0] : file,
						String.valueOf(p.get("id")).endsWith(".html") ? "text/html;charset=UTF-8" : "application/octet-stream");
			} else if (path.equals("/call-server/api")) {
				reply(ex, 200, new GsonBuilder().disableHtmlEscaping().create().toJson(api(p)).getBytes("UTF-8"), "application/json;charset=UTF-8");
			} else if (path.equals("/call-server/game")) {
				// The in-call game page (GenerateApiUrl.getGameAddress), signed like /api: the caller is sent
				// to the game that call.game.random.get picks, or shown the error when none is published.
				Map<String, Object> answer = api(p);
				Object game = answer.get("game");
				if (game != null)
					ex.getResponseHeaders().set("Location", String.valueOf(((Map<?, ?>) game).get("url")));
				reply(ex, game != null ? 302 : 404, game != null ? new byte[0]
						: ("<html><body>" + answer.get("message") + "</body></html>").getBytes("UTF-8"), "text/html;charset=UTF-8");
			} else if (path.equals("/call-server/uploadAddressListFile") || path.equals("/call-server/backupAddressList")) {
				// An address book as a multipart file, signed like /api: ContactsMethods keeps it.
				Map<String, Object> answer = api(p);
				if (Boolean.TRUE.equals(answer.get("result")))
					ContactsMethods.keep(this, path.endsWith("backupAddressList"), p.get("extensionId"), p.get("file"));
				reply(ex, 200, new GsonBuilder().disableHtmlEscaping().create().toJson(answer).getBytes("UTF-8"), "application/json;charset=UTF-8");
			} else {
				reply(ex, 404, new byte[0], "text/plain");
			}
		} catch (Exception e) {
			reply(ex, 500, String.valueOf(e).getBytes("UTF-8"), "text/plain");
		}
	}

	private synchronized Map<String, Object> api(Map<String, String> p) throws Exception {
		if (!APP_KEY.equals(p.get("appKey")) || !signed(p))
			return error("25", "签名无效");
		String method = String.valueOf(p.get("method"));
		Map<String, Object> ok = map("result", true);
		if (method.equals("call.device.get")) {
			// The stock system apps; no maker-specific apps are known to a fresh server.
			devices.put(p.get("version"), p);
			ok.put("contacts", "com.android.contacts.activities.PeopleActivity");
			ok.put("message", "com.android.mms.ui.ConversationList");
			ok.put("phone", "com.android.dialer.DialtactsActivity");
		} else if (method.equals("call.home.get")) {
			ok.put("pages", Collections.singletonList(map("picCode", NUMBER_LOCATION,
					"picUrls", Collections.singletonList(url() + "/call-server/file?id="))));
		} else if (method.equals("call.extension.validate.code.get")) {
			String phone = p.get("phoneNumber");
			if (phone == null || !phone.matches("1\\d{10}"))
				return error("33", "手机号码格式不正确");
			codes.put(phone, String.format("%06d", random.nextInt(1000000)));
		} else if (method.equals("call.extension.validate")) {
			String phone = p.get("phoneNumber"), code = p.get("validateCode");
			if (code == null || code.isEmpty() || !code.equals(codes.get(phone)))
				return error("34", "验证码错误");
			codes.remove(phone);
			Map<String, Object> ext = extensions.get(phone);
			if (ext == null) {
				String id = String.valueOf(++lastExtensionId);
				ext = map("extensionId", id, "extensionCode", phone, "phoneNumber", phone, "realName", "",
						"headImage", "", "email", "", "firstWord", "", "companyId", "", "officeId", "",
						"account", map("fyId", String.format("8%09d", lastExtensionId), "fyPwd",
								Long.toHexString(random.nextLong()), "phoneNumber", phone, "os", p.containsKey("os") ? p.get("os") : "android"));
				extensions.put(phone, ext);
			}
			ext.put("sex", p.get("sex"));
			ok.put("extension", ext);
			ok.put("account", ext.get("account"));
		} else if (method.equals("call.feiyu.account.get")) {
			for (Map<String, Object> ext : extensions.values()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> account = (Map<String, Object>) ext.get("account");
				if (ext.get("phoneNumber").equals(p.get("phoneNumber")) || account.get("fyId").equals(p.get("fyId"))) {
					Map<String, Object> view = new LinkedHashMap<String, Object>(account);
					view.remove("fyPwd");
					ok.put("account", view);
					return ok;
				}
			}
			return error("35", "该用户未注册");
		} else if (method.equals("call.extension.address.list.upload") || method.equals("call.extension.address.list.add")) {
			if (extension(p.get("extensionId")) == null)
				return error("35", "该用户未注册");
			Set<String> list = addressLists.get(p.get("extensionId"));
			if (list == null)
				addressLists.put(p.get("extensionId"), list = new TreeSet<String>());
			for (String number : String.valueOf(p.get("phoneNumber")).split("[,;\\s]+"))
				if (!number.isEmpty())
					list.add(number);
		} else if (method.equals("call.extension.address.list.get")) {
			if (extension(p.get("extensionId")) == null)
				return error("35", "该用户未注册");
			// The extensions among the numbers of this address book, without their account.
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			Set<String> list = addressLists.get(p.get("extensionId"));
			for (Map<String, Object> ext : extensions.values())
				if (list != null && list.contains(ext.get("phoneNumber"))) {
					Map<String, Object> view = new LinkedHashMap<String, Object>(ext);
					view.remove("account");
					found.add(view);
				}
			ok.put("extensions", found);
		} else if (method.equals("call.marker.get")) {
			List<Map<String, Object>> newer = new ArrayList<Map<String, Object>>();
			// The app sends the day of its last fetch (yyyy-MM-dd); markers carry their time in ms.
			long since = new SimpleDateFormat("yyyy-MM-dd").parse(p.get("createDate")).getTime();
			for (Map<String, Object> m : markers)
				if (((Number) m.get("createDate")).longValue() > since)
					newer.add(m);
			ok.put("markers", newer);
		} else if (method.equals("call.app.log.add")) {
			p.put("received", now());
			clickLogs.add(p);
		} else if (method.equals("call.app.log.upload")) {
			// The file holds one click-log item (JSON) a line: each joins the account's click log.
			String file = p.get("file");
			if (file == null || file.trim().isEmpty())
				return error("50", "上传文件为空");
			for (String line : file.split("\n"))
				if (!line.trim().isEmpty()) {
					Map<String, String> item = new Gson().fromJson(line, new TypeToken<Map<String, String>>() {
					}.getType());
					item.put("method", method);
					item.put("extensionId", p.get("extensionId"));
					item.put("received", now());
					clickLogs.add(item);
				}
		} else if (method.equals("call.red.packet.regist.money.get")) {
			ok.put("amount", registMoney);
		} else {
			for (Methods area : METHODS) {
				Map<String, Object> answer = area.answer(this, method, p, ok);
				if (answer != null)
					return answer;
			}
			return error("22", "不存在的方法名: " + method);
		}
		return ok;
	}

	/** The methods of one area of the app, in a class of its own: null for a method it doesn't serve. */
	interface Methods {
		Map<String, Object> answer(AppServer server, String method, Map<String, String> p, Map<String, Object> ok) throws Exception;
	}

	/** The areas, one line each. */
	private static final List<Methods> METHODS = Arrays.<Methods>asList(
			SettingsMethods.INSTANCE,
			new CallMethods(),
			ProfileMethods.INSTANCE,
			new CallShowMethods(),
			new RedPacketMethods(),
			new ContactsMethods()
	);

	Map<String, Object> extension(String extensionId) {
		for (Map<String, Object> ext : extensions.values())
			if (ext.get("extensionId").equals(extensionId))
				return ext;
		return null;
	}

	/** The time as the server writes it in its answers and records. */
	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The sign GenerateApiUrl makes: SHA-1 of secret + sorted name/value pairs + secret. */
	private static boolean signed(Map<String, String> p) throws Exception {
		Map<String, String> fields = new TreeMap<String, String>(p);
		// A posted picture ("image") or file travels beside the signed fields.
		fields.keySet().removeAll(Arrays.asList("sign", "appChannel", "appVersion", "image", "file"));
		return sign(fields).equals(p.get("sign"));
	}

	private static String sign(Map<String, String> fields) throws Exception {
		StringBuilder sb = new StringBuilder(APP_SECRET);
		for (Map.Entry<String, String> e : fields.entrySet())
			sb.append(e.getKey()).append(e.getValue());
		sb.append(APP_SECRET);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes("UTF-8")))
			hex.append(String.format("%02X", b & 0xFF));
		return hex.toString();
	}

	static Map<String, Object> error(String code, String message) {
		return map("result", false, "code", code, "message", message,
				"subErrors", Collections.singletonList(map("code", code, "message", message)));
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	/** The stream's bytes, then closes it (tests read the server's files with it too). */
	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
