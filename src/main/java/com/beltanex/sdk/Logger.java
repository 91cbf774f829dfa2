package com.beltanex.sdk;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.beltanex.sdk.util.NetworkUtil;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK log: console lines when enabled, and persistent lines appended to one file a day,
 * "sdk_yyyyMMdd.log" in the folder that UploadLogTask collects.
 */
public final class Logger {
    private static final String TAG = "FeiyuSDK";
    private static Context context;
    private static boolean enabled;

    private Logger() {
    }

    public static void init(Context ctx, boolean logEnabled) {
        context = ctx;
        enabled = logEnabled;
    }

    /** Same rule as UploadLogTask: external storage when mounted, else the files dir. */
    public static File logDir(Context ctx) {
        if (NetworkUtil.hasExternalStorage()) {
            return new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "FeiyuLib");
        }
        return new File(ctx.getFilesDir() + File.separator + "FeiyuLib");
    }

    public static void print(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(TAG, tag + ": " + msg);
        }
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String msg) {
        if (enabled) {
            Log.w(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }

    public static void error(String msg, Throwable e) {
        error(msg + ": " + e);
    }

    public static void error(String tag, String msg, Throwable e) {
        record(1, tag, msg + ": " + e);
    }

    public static void exception(String tag, String msg, Throwable e) {
        record(1, tag, msg + ": " + e);
    }

    public static void report(int level, String tag, String msg) {
        record(level, tag, msg);
    }

    public static void write(int level, String tag, String msg) {
        record(level, tag, msg);
    }

    /** Level 1 = failure, 2 = info; appended to today's file, never throws. */
    public static void record(int level, String tag, String msg) {
        if (level == 1) {
            error(tag + ": " + msg);
        } else {
            info(tag, msg);
        }
        if (context == null) {
            return;
        }
        try {
            File dir = logDir(context);
            dir.mkdirs();
            FileWriter w = new FileWriter(new File(dir, "sdk_" + NetworkUtil.formatCurrentDate("yyyyMMdd") + ".log"), true);
            w.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level + " " + tag + " " + msg + "\n");
            w.close();
        } catch (Exception e) {
            Log.w(TAG, "log write failed: " + e);
        }
    }

    // Release build: the debug strings were stripped, these markers stay as no-ops.
    public static void debug() {
    }

    public static void info() {
    }

    public static void verbose() {
    }

    public static void trace() {
    }

    public static void error() {
    }
}
