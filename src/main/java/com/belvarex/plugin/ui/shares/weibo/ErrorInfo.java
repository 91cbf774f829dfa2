package com.belvarex.plugin.ui.shares.weibo;

import org.json.JSONObject;

/** A Weibo API error reply: {"error":..., "error_code":..., "request":...}. */
public class ErrorInfo {
	public String error, error_code, request;

	/** Any text that is not such a reply is kept whole as the error. */
	public static ErrorInfo parse(String json) {
		ErrorInfo info = new ErrorInfo();
		JSONObject o = null;
		try {
			o = new JSONObject(json);
		} catch (Exception e) {
			info.error = json;
			return info;
		}
		info.error = o.optString("error");
		info.error_code = o.optString("error_code");
		info.request = o.optString("request");
		return info;
	}

	@Override
	public String toString() {
		return "error: " + error + ", error_code: " + error_code + ", request: " + request;
	}
}
