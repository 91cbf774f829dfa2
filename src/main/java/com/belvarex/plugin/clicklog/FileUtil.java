package com.belvarex.plugin.clicklog;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the click-log file.
 */
public class FileUtil {
	/** Replaces the file's content with the text (UTF-8); a failure is only logged. */
	public static void writeStringtoFile(File file, String text) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("FileUtil", "write " + file, e);
		}
	}
}
