// Stand-in for JPush's Android API (cn.jpush.android.api.JPushInterface): registration, alias and notifications on this device.
package cn.jpush.android.api;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	/** Alias accepted by the push service: letters, digits, _ and a few signs, up to 40 characters. */
	private static final Pattern ALIAS = Pattern.compile("[\\w@!#$&*+=.|-]{0,40}");
	private static boolean debug;
	private static Context app;

	public static void setDebugMode(boolean on) {
		debug = on;
	}

	public static void init(Context ctx) {
		app = ctx.getApplicationContext();
		if (debug) android.util.Log.d("JPush", "init " + app.getPackageName());
	}

	/** Stores the alias and tags of this device and answers the callback on the main thread: 0 done, 6001 not initialised, 6003 bad alias. */
	public static void setAliasAndTags(Context ctx, final String alias, final Set<String> tags, final TagAliasCallback callback) {
		int code = 0;
		if (app == null) code = 6001;
		else if (alias != null && !ALIAS.matcher(alias).matches()) code = 6003;
		else {
			SharedPreferences.Editor e = ctx.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit();
			if (alias != null) e.putString("alias", alias);
			if (tags != null) e.putStringSet("tags", new HashSet<String>(tags));
			e.apply();
		}
		final int result = code;
		if (callback != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(result, alias, tags);
			}
		});
	}

	public static void clearNotificationById(Context ctx, int notificationId) {
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
	}
}
