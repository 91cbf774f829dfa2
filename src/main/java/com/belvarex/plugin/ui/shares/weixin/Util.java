package com.belvarex.plugin.ui.shares.weixin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Download helper of the WeChat share. */
public class Util {
	/** the bytes at the URL (a share's thumbnail), or null when it can't be read */
	public static byte[] getHtmlByteArray(String url) {
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int size;
			while ((size = in.read(buffer)) != -1) {
				out.write(buffer, 0, size);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
