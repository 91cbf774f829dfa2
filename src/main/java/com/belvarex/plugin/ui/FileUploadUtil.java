package com.belvarex.plugin.ui;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one file as a multipart form (field "file") and keeps the server's answer. Blocking:
 * callers run it on a worker thread.
 */
public class FileUploadUtil {
	private static final String BOUNDARY = "----belvarex-upload-boundary";
	/** The body of the last answer, or null when the upload failed. */
	public String response;

	/** True when the server took the file (HTTP 200). */
	public boolean fileUpload(String url, String filePath) {
		response = null;
		File file = new File(filePath);
		if (!file.isFile())
			return false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			InputStream rin = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((n = rin.read(buf)) != -1)
				body.write(buf, 0, n);
			rin.close();
			response = body.toString("UTF-8");
			return true;
		} catch (Exception e) {
			Log.e("FileUploadUtil", "upload " + filePath + " failed", e);
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
