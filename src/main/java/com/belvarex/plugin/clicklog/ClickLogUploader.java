package com.belvarex.plugin.clicklog;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.FileUploadUtil;
import com.belvarex.plugin.ui.GenerateApiUrl;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the click log: single events and counters through call.app.log.add, the log file
 * through call.app.log.upload. When the server answers that it took the file (result true), it and
 * the counters are cleared.
 */
public class ClickLogUploader {
	private static final String TAG = "ClickLogUploader";
	private static ClickLogUploader instance;
	private static Context context;

	private ClickLogUploader(Context c) {
		context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
	}

	public static synchronized ClickLogUploader getInstance(Context c) {
		if (instance == null)
			instance = new ClickLogUploader(c);
		return instance;
	}

	private static String extensionId() {
		String id = DBManager.getInstance(context).queryExtensionId();
		return id == null ? "" : id;
	}

	private static void add(String action, String pageName, String date, String count, String info) {
		String[] phone = ParamsUtil.getIMEIAndInfo(context);
		String url = new GenerateApiUrl(context).addClickLogUrl("", extensionId(), "Item", date, pageName,
				action, info, phone[0], phone[1], count);
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.w(TAG, "click log not sent: " + error);
					}
				});
		VolleyRequestQueueSingleton.getInstance(context).addToRequestQueue(req);
	}

	/** One request per counter (action -> count), with its page name. */
	public static void asyncUploadClickLogItems(Map<String, Integer> counters, Map<String, String> pageNames, String operateDate) {
		for (Map.Entry<String, Integer> e : counters.entrySet())
			add(e.getKey(), pageNames.get(e.getKey()), operateDate, String.valueOf(e.getValue()), "");
	}

	/** One event now: eTag the action, cTag its page name. */
	public static void asyncUploadClickLogItemNow(String eTag, String cTag, String date, String imei, String info) {
		add(eTag, cTag, date, "1", info);
	}

	/** Uploads the log file on a worker thread; when the server answers result true, the file and the counters are cleared. */
	public static void asyncUploadClickLogItems(final File logFile) {
		final String url = new GenerateApiUrl(context).uploadClickLogUrl("", extensionId(),
				ParamsUtil.getChannelFolder(context), ParamsUtil.getVersion(context));
		new Thread() {
			public void run() {
				if (logFile == null || !logFile.isFile())
					return;
				FileUploadUtil upload = new FileUploadUtil();
				try {
					if (upload.fileUpload(url, logFile.getAbsolutePath()) && new JSONObject(upload.response).optBoolean("result")) {
						logFile.delete();
						ClickLogManager.deleteAllLogs();
					}
				} catch (JSONException e) {
					Log.w(TAG, "click log file answer not understood: " + upload.response);
				}
			}
		}.start();
	}
}
