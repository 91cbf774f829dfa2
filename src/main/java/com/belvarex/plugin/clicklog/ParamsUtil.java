package com.belvarex.plugin.clicklog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

/**
 * The device and app facts that go with each click log.
 */
public class ParamsUtil {
	/** {device id, phone info (maker model, Android version), Android version, IP, MAC}. */
	@SuppressWarnings("deprecation")
	public static String[] getIMEIAndInfo(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String ip = "", mac = "";
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
			if (wi != null) {
				int a = wi.getIpAddress();
				ip = (a & 0xff) + "." + (a >> 8 & 0xff) + "." + (a >> 16 & 0xff) + "." + (a >> 24 & 0xff);
				mac = wi.getMacAddress();
			}
		} catch (SecurityException e) {
		}
		return new String[] { id == null ? "" : id, Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE,
				Build.VERSION.RELEASE, ip, mac == null ? "" : mac };
	}

	/** The app's versionName. */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The distribution channel (the UMENG_CHANNEL meta-data of the application). */
	public static String getChannelFolder(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object v = ai.metaData == null ? null : ai.metaData.get("UMENG_CHANNEL");
			return v == null ? "" : v.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
