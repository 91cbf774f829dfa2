package com.beltanex.sdk.http;

import com.beltanex.sdk.model.CommonResult;

import java.net.HttpURLConnection;

public class HttpResponse2 {
    private final int statusCode;
    private final String body;

    public HttpResponse2(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** Never null: a non-200 or unparsable body gives a failure result. */
    public CommonResult getResult() {
        return statusCode == HttpURLConnection.HTTP_OK ? CommonResult.parse(body) : new CommonResult();
    }

    @Override
    public String toString() {
        return statusCode + " " + body;
    }
}
