// Stand-in for the app server's red-packet methods (call.red.packet.*): each account's envelopes and balance.
package com.belvarex.server;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An account gets up to CALL_PACKETS envelopes a day from calls, one a day for sharing and one for each
 * activity. Until it is opened, the same envelope is handed out again; opening it adds its amount to the
 * account's "balance" (kept in the extension, in yuan).
 */
class RedPacketMethods implements AppServer.Methods {
	static final int CALL_PACKETS = 3;
	private final Random random = new Random();
	/** Envelopes by bill number: extensionId, source, amount, opened. */
	private final Map<String, Map<String, Object>> bills = new HashMap<String, Map<String, Object>>();

	@Override
	public Map<String, Object> answer(AppServer server, String method, Map<String, String> p, Map<String, Object> ok) {
		if (!method.startsWith("call.red.packet."))
			return null;
		String id = p.get("extensionId");
		Map<String, Object> ext = server.extension(id);
		if (ext == null)
			return AppServer.error("35", "该用户未注册");
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		if (method.equals("call.red.packet.open")) {
			Map<String, Object> bill = bills.get(p.get("billNo"));
			if (bill == null || !id.equals(bill.get("extensionId")))
				return AppServer.error("36", "红包不存在");
			if (bill.containsKey("opened"))
				return AppServer.error("37", "红包已经领取过了");
			bill.put("opened", today);
			Object balance = ext.get("balance");
			ext.put("balance", new BigDecimal(balance == null ? "0.00" : balance.toString())
					.add(new BigDecimal((String) bill.get("amount"))).toString());
		} else if (method.equals("call.red.packet.rock")) {
			// A shake finds another account: its head image if it has one from the server, else the stranger.
			List<Map<String, Object>> others = new ArrayList<Map<String, Object>>(server.extensions.values());
			others.remove(ext);
			ok.put("type", 0);
			ok.put("content", "");
			ok.put("url", "");
			if (others.isEmpty())
				return ok;
			Map<String, Object> other = others.get(random.nextInt(others.size()));
			String head = String.valueOf(other.get("headImage"));
			if (head.contains("id=")) {
				int users = 0;
				for (Map<String, Object> e : server.extensions.values())
					users += head.equals(e.get("headImage")) ? 1 : 0;
				ok.put("type", 5);
				ok.put("content", String.valueOf(users));
				ok.put("url", head);
			} else {
				String name = String.valueOf(other.get("realName"));
				ok.put("type", 19);
				ok.put("content", new Gson().toJson(AppServer.map("name", name.isEmpty() ? other.get("extensionCode") : name,
						"sex", "0".equals(other.get("sex")) ? "female" : "male")));
				ok.put("url", server.url() + "/call-server/f/front/anon/extension?extensionId=" + other.get("extensionId"));
			}
		} else {
			String source;
			int limit = 1;
			if (method.equals("call.red.packet.get")) {
				source = "call " + today;
				limit = CALL_PACKETS;
			} else if (method.equals("call.red.packet.share.get")) {
				source = "share " + today;
			} else if (method.equals("call.red.packet.activity.get")) {
				source = "activity " + p.get("activityId");
			} else {
				return null;
			}
			int given = 0;
			for (Map.Entry<String, Map<String, Object>> e : bills.entrySet()) {
				Map<String, Object> bill = e.getValue();
				if (!id.equals(bill.get("extensionId")) || !source.equals(bill.get("source")))
					continue;
				given++;
				if (!bill.containsKey("opened")) {
					ok.put("type", 2);
					ok.put("content", bill.get("amount"));
					ok.put("billNo", e.getKey());
					return ok;
				}
			}
			if (given >= limit) {
				ok.put("type", 0);
				ok.put("content", "红包已经抢完了，下次再来吧");
				return ok;
			}
			String billNo = String.format("%d%06d", System.currentTimeMillis(), random.nextInt(1000000));
			String amount = BigDecimal.valueOf(1 + random.nextInt(200), 2).toString();
			bills.put(billNo, AppServer.map("extensionId", id, "source", source, "amount", amount));
			ok.put("type", 2);
			ok.put("content", amount);
			ok.put("billNo", billNo);
		}
		return ok;
	}
}
