// Stand-in for Weibo's statuses API server: posts and keeps a status (with its picture), answering the listener with it as JSON, or with an error.
package com.sina.weibo.sdk.net;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboServer {
	/** Longest status text accepted. */
	static final int MAX_TEXT = 140;
	private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
	/** The statuses posted, oldest first: id, text and pic (a URL, or the picture's bytes as sent). */
	private static final List<Map<String, Object>> statuses = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

	public static List<Map<String, Object>> statuses() {
		return new ArrayList<Map<String, Object>>(statuses);
	}

	/** @param path the API path, e.g. "statuses/upload.json"; picture is a URL (String) or the sent image's bytes */
	public static void post(final String path, final String accessToken, final String status, final Object picture, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					if (TextUtils.isEmpty(accessToken)) listener.onWeiboException(new WeiboException(error(21332, "invalid_access_token", path)));
					else if (TextUtils.isEmpty(status)) listener.onWeiboException(new WeiboException(error(10016, "miss required parameter (status)", path)));
					else if (status.length() > MAX_TEXT) listener.onWeiboException(new WeiboException(error(20012, "Text too long, please input text less than 140 characters!", path)));
					else {
						long id = ids.incrementAndGet();
						Map<String, Object> kept = new HashMap<String, Object>();
						kept.put("id", id);
						kept.put("text", status);
						kept.put("pic", picture);
						statuses.add(kept);
						listener.onComplete(new JSONObject()
								.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()))
								.put("id", id).put("text", status).put("pic", picture instanceof String ? picture : null).toString());
					}
				} catch (JSONException e) {
					listener.onWeiboException(new WeiboException(e.getMessage()));
				}
			}
		});
	}

	private static String error(int code, String message, String path) throws JSONException {
		return new JSONObject().put("error", message).put("error_code", code).put("request", "/2/" + path).toString();
	}
}
