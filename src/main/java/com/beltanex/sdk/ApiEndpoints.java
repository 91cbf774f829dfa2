package com.beltanex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server URLs, request parameters and the SDK's stored settings. The server base URL is the system
 * property "beltanex.sdk.server" (default: a placeholder host).
 */
final class ApiEndpoints {
    private ApiEndpoints() {
    }

    static String base() {
        return System.getProperty("beltanex.sdk.server", "http://sdk.sample-host.example");
    }

    static String getDispatchUrl(Context ctx) {
        return base() + "/dispatch";
    }

    static String getConnectInfoUrl(Context ctx) {
        return base() + "/connectInfo";
    }

    static String getNetworkCallUrl(Context ctx) {
        return base() + "/call";
    }

    static String getCallbackUrl(Context ctx) {
        return base() + "/callback";
    }

    static String getOnlineStatusUrl(Context ctx) {
        return base() + "/onlineStatus";
    }

    static String getUploadLogUrl(Context ctx) {
        return base() + "/uploadLog";
    }

    static String getLogoutUrl(Context ctx) {
        return base() + "/logout";
    }

    /** App credentials and account id: enough for calls that need no connection. */
    static Map<String, String> getBaseParams(Context ctx) {
        FYClient c = FYClient.instance();
        Map<String, String> p = new LinkedHashMap<>();
        p.put("appId", c.getAppId());
        p.put("appToken", c.getAppToken());
        p.put("fyAccountId", c.getAccountId());
        p.put("channelId", c.getChannelId());
        p.put("sdkVersion", FYClient.getVersion());
        p.put("platform", "android");
        return p;
    }

    /** Base params plus the account password and, once issued, the SIP phoneId. */
    static Map<String, String> getCommonParams(Context ctx) {
        FYClient c = FYClient.instance();
        Map<String, String> p = getBaseParams(ctx);
        p.put("fyAccountPwd", c.getAccountPwd());
        if (c.phoneId != null) {
            p.put("phoneId", c.phoneId);
        }
        return p;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("fy_sdk", Context.MODE_PRIVATE);
    }

    static void setRing(Context ctx, String ring) {
        prefs(ctx).edit().putString("ring", ring).apply();
    }

    /** The ring URI the engine plays on an incoming call, "no_ring" for silence, null for the default. */
    static String getRing(Context ctx) {
        return prefs(ctx).getString("ring", null);
    }

    static boolean isVibratorEnabled(Context ctx) {
        return prefs(ctx).getBoolean("vibrator", true);
    }

    static void setVibratorEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean("vibrator", enabled).apply();
    }
}
