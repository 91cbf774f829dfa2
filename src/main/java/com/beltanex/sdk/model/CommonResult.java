package com.beltanex.sdk.model;

import org.json.JSONObject;

/**
 * The server's reply envelope {"code":0,"message":"...","data":...}; code 0 is success and data
 * keeps the payload as raw JSON text.
 */
public class CommonResult {
    public int code = -1;
    public String message;
    public String data;

    public boolean isSuccess() {
        return code == 0;
    }

    public static CommonResult parse(String body) {
        CommonResult r = new CommonResult();
        try {
            JSONObject json = new JSONObject(body);
            r.code = json.getInt("code");
            r.message = json.optString("message");
            Object data = json.opt("data");
            r.data = data == null ? null : data.toString();
        } catch (Exception e) {
            r.code = -1;
            r.message = "bad response";
        }
        return r;
    }
}
