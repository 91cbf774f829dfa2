// Stand-in for the QQ SDK (com.tencent.tauth.Tencent): QQ itself is played on this device and answers a share on the main thread.
package com.tencent.tauth;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;

public class Tencent {
	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context ctx) {
		return TextUtils.isEmpty(appId) ? null : new Tencent(appId);
	}

	/** A share needs a title and an http(s) target URL; QQ answers {"ret":0} with the app id, or an error. */
	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		final boolean ok = !TextUtils.isEmpty(params.getString("title")) && URLUtil.isNetworkUrl(params.getString("targetUrl"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!ok) {
					listener.onError(new UiError(-6, "title or targetUrl missing"));
					return;
				}
				try {
					listener.onComplete(new JSONObject().put("ret", 0).put("appid", appId));
				} catch (JSONException e) {
					listener.onError(new UiError(-4, e.getMessage()));
				}
			}
		});
	}

	/** QQ's result passed back through an activity result: a "ret" extra, 0 for success. */
	public static boolean handleResultData(Intent data, IUiListener listener) {
		if (data == null || !data.hasExtra("ret")) return false;
		int ret = data.getIntExtra("ret", -1);
		if (ret == 0) listener.onComplete(new JSONObject());
		else listener.onError(new UiError(ret, data.getStringExtra("msg")));
		return true;
	}

	/** Shares are answered directly, so no activity result is pending here. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
