package com.beltanex.sdk.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Form-encoded POST; any HTTP status is returned, only transport errors throw. */
public final class HttpClient2 {
    private HttpClient2() {
    }

    public static HttpResponse2 execute(Context context, HttpRequest request) throws IOException {
        byte[] body = request.encodedParams().getBytes("UTF-8");
        return post(request.url, "application/x-www-form-urlencoded; charset=UTF-8", body);
    }

    static HttpResponse2 post(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                in.close();
            }
            return new HttpResponse2(status, buf.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
