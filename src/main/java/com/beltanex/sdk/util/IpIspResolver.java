package com.beltanex.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Public IP and ISP last seen on a Wi-Fi network, cached by its id. */
public final class IpIspResolver {
    private IpIspResolver() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("fy_ipisp", Context.MODE_PRIVATE);
    }

    public static String getIp(Context ctx, String wifiId) {
        return wifiId == null ? null : prefs(ctx).getString("ip_" + wifiId, null);
    }

    public static String getIsp(Context ctx, String wifiId) {
        return wifiId == null ? null : prefs(ctx).getString("isp_" + wifiId, null);
    }

    /** Kept only on Wi-Fi, where the id names the network. */
    public static void save(Context ctx, String ip, int isp) {
        String wifiId = NetworkUtil.isWifi(ctx) ? NetworkUtil.getWifiId(ctx) : null;
        if (wifiId != null && ip != null && isp >= 0) {
            prefs(ctx).edit().putString("ip_" + wifiId, ip).putString("isp_" + wifiId, String.valueOf(isp)).apply();
        }
    }
}
