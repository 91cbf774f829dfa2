// Stand-in for the SIP/media engine's network helper
package com.beltanex.base;

import android.content.Context;

import com.beltanex.sdk.util.NetworkUtil;

public class NetworkUtils {
	public static boolean isWifi(Context context) {
		return NetworkUtil.isWifi(context);
	}
}
