package com.beltanex.sdk;

/**
 * Error passed to listeners: code is the category, subCode the exact failure point, msg a text.
 */
public class FYError {
    public int code;
    public int subCode;
    public String msg;

    public FYError(int code, int subCode) {
        this(code, subCode, null);
    }

    public FYError(int code, int subCode, String desc) {
        this.code = code;
        this.subCode = subCode;
        this.msg = desc != null ? desc : text(code);
    }

    private static String text(int code) {
        switch (code) {
            case 300000: return "connect failed";
            case 301000: return "context is null";
            case 301001: return "appId is empty";
            case 301002: return "appToken is empty";
            case 301003: return "accountId is empty";
            case 301004: return "accountPwd is empty";
            case 301005: return "channelId is empty";
            case 301100: return "registration cleared";
            case 301101: return "registration io error";
            case 302000: return "server response error";
            case 302001: return "network io error";
            case 302101: return "call failed";
            case 302102: return "number is empty";
            case 302103: return "illegal showNumberType";
            case 302104: return "not connected";
            case 302105: return "no call to answer or reject";
            case 302106: return "already in a call";
            case 302201: return "not online";
            case 302202: return "call declined";
            case 302203: return "busy";
            case 302204: return "request timeout";
            case 302205: return "interval too brief";
            case 302206: return "forbidden";
            case 302207: return "temporarily unavailable";
            case 302208: return "request terminated";
            case 302209: return "not found";
            case 302210: return "no balance";
            default: return "error " + code;
        }
    }

    @Override
    public String toString() {
        return "FYError{code=" + code + ", subCode=" + subCode + ", msg=" + msg + "}";
    }
}
