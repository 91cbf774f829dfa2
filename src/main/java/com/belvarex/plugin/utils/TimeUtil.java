package com.belvarex.plugin.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time strings for the API's signed timeStamp and for dates shown or stored.
 */
public class TimeUtil {
	/** Milliseconds since the epoch, as the API's timeStamp parameter. */
	public static String getCurrentTimeMillis() {
		return String.valueOf(System.currentTimeMillis());
	}

	/** Today's date (and time) in the given SimpleDateFormat pattern, e.g. "yyyy-MM-dd". */
	public static String getDate(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}
}
