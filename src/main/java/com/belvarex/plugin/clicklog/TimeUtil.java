package com.belvarex.plugin.clicklog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The click log's dates.
 */
public class TimeUtil {
	/** Today as yyyy-MM-dd. */
	public static String getTimeOfYMD() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/** Now as yyyy-MM-dd HH:mm:ss. */
	public static String getTimeofYMDHMS() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
