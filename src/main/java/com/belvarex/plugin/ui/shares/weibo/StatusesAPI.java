package com.belvarex.plugin.ui.shares.weibo;

import android.content.Context;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboServer;

import java.io.ByteArrayOutputStream;

/** Posts statuses to Weibo with the signed-in token; the reply goes to the listener. */
public class StatusesAPI {
	private final Oauth2AccessToken token;

	public StatusesAPI(Context ctx, String appKey, Oauth2AccessToken token) {
		this.token = token;
	}

	private String accessToken() {
		return token != null && token.isSessionValid() ? token.getToken() : null;
	}

	/** A status with a picture given by URL (picId, lat and lon are optional). */
	public void uploadUrlText(String status, String imageUrl, String picId, String lat, String lon, RequestListener listener) {
		WeiboServer.post("statuses/upload_url_text.json", accessToken(), status, imageUrl, listener);
	}

	/** A status with a picture sent as a PNG. */
	public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		if (bitmap != null) bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		WeiboServer.post("statuses/upload.json", accessToken(), content, bitmap == null ? null : png.toByteArray(), listener);
	}
}
