// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the app key, redirect page and scope of a sign-in.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	public final String appKey, redirectUrl, scope;

	public AuthInfo(Context ctx, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}
