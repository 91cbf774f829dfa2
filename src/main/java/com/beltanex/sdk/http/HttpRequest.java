package com.beltanex.sdk.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** A POST to one URL: form params (null values left out) and, for uploads, file parts. */
public class HttpRequest {
    final String url;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, File> files = new LinkedHashMap<>();

    public HttpRequest(String url) {
        this.url = url;
    }

    public void addParams(Map<String, String> map) {
        for (Map.Entry<String, String> e : map.entrySet()) {
            addParam(e.getKey(), e.getValue());
        }
    }

    public void addParam(String name, String value) {
        if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
    }

    public void addParam(String name, int value) {
        params.put(name, String.valueOf(value));
    }

    public void addIntParam(String name, int value) {
        addParam(name, value);
    }

    public void addFile(String name, File file) {
        files.put(name, file);
    }

    String encodedParams() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return url + " " + params.keySet() + (files.isEmpty() ? "" : " files:" + files.keySet());
    }
}
