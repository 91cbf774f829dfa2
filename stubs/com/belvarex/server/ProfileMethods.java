// Stand-in for the app server's profile, head-image, system-picture, prize-record and payment-account methods.
package com.belvarex.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Keeps each account's profile and head image in its extension, its balance under "balance" (yuan, as the
 * red-packet methods keep it), and here its prizes (records) and payment accounts. The server holds a few
 * system head images, served as files under their picCode.
 */
public class ProfileMethods implements AppServer.Methods {
	/** The one instance that the server asks (its line in AppServer.METHODS). */
	public static final ProfileMethods INSTANCE = new ProfileMethods();
	private static final List<String> MINE = java.util.Arrays.asList("call.extension.update",
			"call.extension.head.image.update", "call.extension.image.upload", "call.picture.type.get", "call.picture.get",
			"call.activity.record.get", "call.payment.type.get", "call.extension.payment.binding",
			"call.extension.payment.update", "call.extension.payment.unbundling", "call.money.get");
	/** Prize kinds: 5 head-image card, 6 cash red packet, 7 didi, 8 coupon. */
	private static final int[] KINDS = { 5, 6, 7, 8 };
	/** Payment types: id 1 Alipay. */
	private static final String ALIPAY = "1";
	/** System head images: typeId, type name, then name and colour of each. */
	private static final Object[][] SYSTEM_HEADS = { { 1L, "卡通头像", "小蓝", 0x1E88E5, "小橙", 0xFB8C00 },
			{ 2L, "风景头像", "草地", 0x43A047, "晚霞", 0xE53935, "夜空", 0x3949AB } };
	private final Map<String, List<Map<String, Object>>> records = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, List<Map<String, Object>>> payments = new HashMap<String, List<Map<String, Object>>>();
	private List<Map<String, Object>> pictures;
	private long lastPaymentId = 0;

	private ProfileMethods() {
	}

	/** A prize won by the account (as the red-packet side hands them out): cash adds its amount to the balance. */
	public void award(AppServer server, String extensionId, int typeId, String content, String amount, String url) {
		synchronized (server) {
			String now = AppServer.now();
			list(records, extensionId).add(AppServer.map("typeId", typeId, "content", content, "url", url,
					"luckbagName", content, "createDate", now, "updateDate", now));
			if (amount != null)
				addBalance(server.extension(extensionId), new BigDecimal(amount));
		}
	}

	@Override
	public Map<String, Object> answer(AppServer server, String method, Map<String, String> p,
			Map<String, Object> ok) throws Exception {
		if (!MINE.contains(method) || method.equals("call.picture.get") && !"head".equals(p.get("picType")))
			return null;
		String id = p.get("extensionId");
		Map<String, Object> ext = server.extension(id);
		if (ext == null && !method.equals("call.payment.type.get"))
			return AppServer.error("35", "该用户未注册");
		if (method.equals("call.payment.type.get")) {
			ok.put("paymentTypes", java.util.Collections.singletonList(AppServer.map("id", 1, "name", "支付宝")));
		} else if (method.equals("call.extension.update")) {
			String name = p.get("realName"), email = p.get("email");
			if (name != null && (name.trim().isEmpty() || name.length() > 20))
				return AppServer.error("41", "姓名须为1到20个字");
			if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return AppServer.error("42", "邮箱格式不正确");
			for (String field : new String[] { "realName", "email", "sex", "firstWord" })
				if (p.get(field) != null)
					ext.put(field, p.get(field));
		} else if (method.equals("call.extension.head.image.update") || method.equals("call.extension.image.upload")) {
			// The picture comes as "suffix@base64" in "image", or is one the server has (picCode).
			String code = p.get("picCode"), image = p.get("image");
			if (code == null || code.isEmpty())
				return AppServer.error("43", "图片编号为空");
			if (image != null && image.indexOf('@') >= 0)
				server.files.put(code, Base64.getMimeDecoder().decode(image.substring(image.indexOf('@') + 1)));
			else if (!server.files.containsKey(code))
				return AppServer.error("44", "图片不存在");
			if (method.equals("call.extension.head.image.update"))
				ext.put("headImage", server.url() + "/call-server/file?id=" + code);
		} else if (method.equals("call.picture.type.get")) {
			List<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
			for (Object[] type : SYSTEM_HEADS)
				types.add(AppServer.map("id", type[0], "name", type[1]));
			ok.put("types", types);
		} else if (method.equals("call.picture.get")) {
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> picture : pictures(server))
				if (p.get("typeId") == null || p.get("typeId").isEmpty() || p.get("typeId").equals(String.valueOf(picture.get("typeId"))))
					found.add(picture);
			ok.put("pictures", found);
		} else if (method.equals("call.activity.record.get")) {
			List<Map<String, Object>> kinds = new ArrayList<Map<String, Object>>();
			for (int kind : KINDS) {
				List<Map<String, Object>> of = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> record : list(records, id))
					if (record.get("typeId").equals(kind))
						of.add(record);
				kinds.add(AppServer.map("typeId", kind, "count", of.size(), "activityRecords", of));
			}
			ok.put("amount", balance(ext).doubleValue());
			ok.put("records", kinds);
			ok.put("extensionPayments", list(payments, id));
		} else if (method.equals("call.extension.payment.binding")) {
			if (!ALIPAY.equals(p.get("typeId")))
				return AppServer.error("45", "不支持的支付方式");
			if (!list(payments, id).isEmpty())
				return AppServer.error("46", "已绑定收款账户");
			String refused = refused(p);
			if (refused != null)
				return AppServer.error("47", refused);
			list(payments, id).add(AppServer.map("id", ++lastPaymentId, "typeId", 1, "account", p.get("account"),
					"accountName", p.get("accountName")));
		} else {
			Map<String, Object> payment = null;
			// A withdrawal without an account goes to the bound one.
			for (Map<String, Object> each : list(payments, id))
				if (String.valueOf(each.get("id")).equals(p.get("extensionPaymentId"))
						|| method.equals("call.money.get") && (p.get("extensionPaymentId") == null || p.get("extensionPaymentId").isEmpty()))
					payment = each;
			if (payment == null)
				return AppServer.error("48", "收款账户不存在");
			if (method.equals("call.extension.payment.update")) {
				String refused = refused(p);
				if (refused != null)
					return AppServer.error("47", refused);
				payment.put("account", p.get("account"));
				payment.put("accountName", p.get("accountName"));
			} else if (method.equals("call.extension.payment.unbundling")) {
				list(payments, id).remove(payment);
			} else {
				// Pays the whole balance out to the account: at least 10 yuan.
				BigDecimal balance = balance(ext);
				if (balance.compareTo(BigDecimal.TEN) < 0)
					return AppServer.error("49", "提现余额必须大于10元");
				addBalance(ext, balance.negate());
				ok.put("amount", balance.toString());
			}
		}
		return ok;
	}

	/** Why an Alipay account (a mobile number or an e-mail address) and its holder's name are refused; null if not. */
	private static String refused(Map<String, String> p) {
		String account = p.get("account"), name = p.get("accountName");
		if (name == null || name.trim().isEmpty())
			return "姓名不能为空";
		if (account == null || !(account.matches("1\\d{10}") || account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
			return "支付宝账户须为手机号或邮箱";
		return null;
	}

	private static BigDecimal balance(Map<String, Object> ext) {
		Object balance = ext.get("balance");
		return new BigDecimal(balance == null ? "0.00" : balance.toString());
	}

	private static void addBalance(Map<String, Object> ext, BigDecimal amount) {
		ext.put("balance", balance(ext).add(amount).setScale(2).toString());
	}

	private static List<Map<String, Object>> list(Map<String, List<Map<String, Object>>> all, String id) {
		List<Map<String, Object>> list = all.get(id);
		if (list == null)
			all.put(id, list = new ArrayList<Map<String, Object>>());
		return list;
	}

	/** The system head images, made (one colour each) and stored as files on first use. */
	private List<Map<String, Object>> pictures(AppServer server) throws Exception {
		if (pictures == null) {
			pictures = new ArrayList<Map<String, Object>>();
			for (Object[] type : SYSTEM_HEADS)
				for (int i = 2; i < type.length; i += 2) {
					BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
					java.awt.Graphics g = image.getGraphics();
					g.setColor(new Color((Integer) type[i + 1]));
					g.fillRect(0, 0, 96, 96);
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					ImageIO.write(image, "png", png);
					String code = "syshead" + type[0] + "_" + i / 2;
					server.files.put(code, png.toByteArray());
					pictures.add(AppServer.map("typeId", type[0], "typeName", type[1], "name", type[i], "picCode", code,
							"picUrls", java.util.Collections.singletonList(server.url() + "/call-server/file?id=")));
				}
		}
		return pictures;
	}
}
