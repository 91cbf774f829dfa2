// Stand-in for cn.shuzilm.core.Main, a device-identity library: go() reports this device's id.
package cn.shuzilm.core;

import android.content.Context;
import android.provider.Settings;

public class Main {
	/** Returns the device id that would be reported, or null without a context. */
	public static String go(Context ctx, String channel, String message) {
		return ctx == null ? null : Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
