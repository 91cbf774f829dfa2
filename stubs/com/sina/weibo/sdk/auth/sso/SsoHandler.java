// Stand-in for the Weibo SDK (com.sina.weibo.sdk): Weibo's sign-in page, played on this device; it grants a token for the app key.
package com.sina.weibo.sdk.auth.sso;

import java.util.UUID;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
	/** Lifetime of a granted token, in seconds. */
	static final long EXPIRES_IN = 30L * 24 * 3600;
	private final AuthInfo info;

	public SsoHandler(Activity activity, AuthInfo info) {
		this.info = info;
	}

	/** Answers on the main thread: a token bound to the app key, or an error for a missing key or redirect page. */
	public void authorizeWeb(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String key = info.appKey, redirect = info.redirectUrl;
				if (TextUtils.isEmpty(key) || TextUtils.isEmpty(redirect)) {
					listener.onWeiboException(new WeiboException("invalid_client"));
					return;
				}
				Bundle values = new Bundle();
				values.putString("access_token", UUID.nameUUIDFromBytes((key + System.nanoTime()).getBytes()).toString());
				values.putString("expires_in", Long.toString(EXPIRES_IN));
				listener.onComplete(values);
			}
		});
	}
}
