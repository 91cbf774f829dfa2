package com.belvarex.plugin.ui.shares.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/** Keeps the Weibo access token and its expiry in the app's preferences. */
public class AccessTokenKeeper {
	private static final String PREFS = "weibo_access_token";

	public static Oauth2AccessToken readAccessToken(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return new Oauth2AccessToken(p.getString("token", null), p.getLong("expires_time", 0));
	}

	public static void writeAccessToken(Context ctx, Oauth2AccessToken token) {
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", token.getToken())
				.putLong("expires_time", token.getExpiresTime()).apply();
	}
}
