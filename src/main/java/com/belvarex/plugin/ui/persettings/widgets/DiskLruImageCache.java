package com.belvarex.plugin.ui.persettings.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Volley image cache on disk (cache/uniqueName), one file per key. When the files pass
 * cacheSize bytes, the least recently used ones are deleted.
 */
public class DiskLruImageCache implements ImageLoader.ImageCache {
	private final File dir;
	private final long cacheSize;
	private final Bitmap.CompressFormat format;
	private final int quality;

	public DiskLruImageCache(Context context, String uniqueName, int cacheSize, Bitmap.CompressFormat format, int quality) {
		dir = new File(context.getCacheDir(), uniqueName);
		dir.mkdirs();
		this.cacheSize = cacheSize;
		this.format = format;
		this.quality = quality;
	}

	private File fileOf(String key) {
		return new File(dir, Integer.toHexString(key.hashCode()) + "_" + key.length());
	}

	@Override
	public synchronized Bitmap getBitmap(String key) {
		File f = fileOf(key);
		if (!f.isFile())
			return null;
		f.setLastModified(System.currentTimeMillis());
		return BitmapFactory.decodeFile(f.getAbsolutePath());
	}

	@Override
	public synchronized void putBitmap(String key, Bitmap bitmap) {
		try {
			FileOutputStream out = new FileOutputStream(fileOf(key));
			bitmap.compress(format, quality, out);
			out.close();
		} catch (IOException e) {
			return;
		}
		trim();
	}

	private void trim() {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		long total = 0;
		for (File f : files)
			total += f.length();
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length && total > cacheSize; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
