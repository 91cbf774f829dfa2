/*
 * Fetches an in-call animation package, either over HTTP from the bean's zip URL or from the
 * bundled web.zip asset, and stores it under the app's files/incallanim directory. run() copies
 * the stream to disk and, unless the animation type is 1 (kept as a single .gif), extracts it with
 * unZip. It then marks the animation table row as state 1 and saves the id as the default
 * animation preference. Either outcome ends with a result broadcast, and on failure the row is
 * deleted.
 */
package com.belvarex.plugin.ui.newcall.agora.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.belvarex.plugin.ui.syssettings.bean.Bean_anim;
import com.belvarex.plugin.ui.syssettings.db.Table_anima;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Thread_downloadWebIncall extends Thread {
	private Context mContext;
	private String localDir;
	private String localFile;
	private boolean isUnzipLocalFile = false;
	private Bean_anim holder;
	private ContentResolver cr;
	private String fileName;
	private PreferencesProviderWrapper wrapper;

	public static int INCALL_ANIM_PACKAGE_DEFAULT_ID = 69;
	public static String INCALL_ANIM_PACKAGE_DEFAULT_NAME = "\u58c1\u549a\u7b80";
	public static String INCALL_ANIM_DEFAULT_ID = "com.belvarex.plugin.ui.newcall.agora.service.defaultanimid";

	public static String INCALL_ANIM_DOWN_RESULT = "com.belvarex.plugin.ui.newcall.agora.service.animdownresult";
	public static int INCALL_ANIM_DOWN_RESULT_SUCCESS = 1;
	public static int INCALL_ANIM_DOWN_RESULT_FAIL = 0;

	public Thread_downloadWebIncall(Context context, boolean localfile,
			Bean_anim holder) {
		this.cr = context.getContentResolver();
		this.holder = holder;
		mContext = context;
		wrapper = new PreferencesProviderWrapper(context);
		if (!localfile) {
			this.localDir = context.getFilesDir().getAbsolutePath()
					+ "/incallanim";
			// The file name is everything after the last '=' in the URL, e.g.
			// ".../get?name=rain.zip" gives "rain.zip" and localFile ".../incallanim/rain.zip";
			// with no '=' lastIndexOf returns -1 and the whole URL is kept.
			fileName = holder.getZipUrl().substring(
					holder.getZipUrl().lastIndexOf("=") + 1);
			this.localFile = localDir + "/" + fileName;
		} else {
			this.localDir = context.getFilesDir().getAbsolutePath()
					+ "/incallanim";
			// Local mode uses the fixed name "web" for the contents of the bundled web.zip asset
			// read in run().
			this.localFile = this.localDir + "/web";
			this.fileName = "web";
		}
		this.isUnzipLocalFile = localfile;
	}

	@Override
	public void run() {
		InputStream ins = null;
		OutputStream os = null;
		File file = null;
		try {
			if (isUnzipLocalFile) {
				ins = mContext.getAssets().open("web.zip");
			} else {
				URL url = new URL(holder.getZipUrl());
				HttpURLConnection huc = (HttpURLConnection) url
						.openConnection();
				int responseCode = huc.getResponseCode();
				// Any other response code leaves ins null, so the copy loop below throws and the
				// catch block takes the failure path.
				if (responseCode == 200) {
					ins = huc.getInputStream();
				}
			}
			File dir = new File(localDir);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}

			// Type 1 is saved as localFile + ".gif" and used as is; other types go to localFile +
			// "_zip", the name unZip opens.
			if (holder.getAnimationtype() != 1) {
				file = new File(localFile + "_zip");
			} else {
				file = new File(localFile + ".gif");
			}
			if (file.isFile())
				file.delete();
			os = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int size = 0;
			while ((size = ins.read(buffer)) != -1) {
				os.write(buffer, 0, size);
			}
			os.flush();
			os.close();
			ins.close();

			if (holder.getAnimationtype() != 1) {
				unZip(localFile);
			}

			ContentValues values = new ContentValues();
			values.put("state", 1);
			// The row is marked ready with state 1 only after the copy and any extraction finished
			// without throwing.
			cr.update(Table_anima.CONTENT_URI, values,
					"animid=" + holder.getId(), null);

			wrapper.setPreferenceIntegerValue(INCALL_ANIM_DEFAULT_ID,
					holder.getId());
			sendResult(true, mContext);
		} catch (Exception e) {
			// Failure removes the target path and the table row, so the package is no longer
			// listed.
			Common.deleteFile(new File(localFile));
			cr.delete(Table_anima.CONTENT_URI, "animid="
					+ this.holder.getId(), null);
			sendResult(false, mContext);
		} finally {
			try {
				// The _zip archive is removed after every attempt, while a type 1 .gif stays as
				// the animation itself; the repeated closes are wrapped so their exceptions are
				// swallowed.
				if (null != file && file.isFile()
						&& holder.getAnimationtype() != 1) {
					file.delete();
				}
				os.close();
				ins.close();
			} catch (Exception e) {
			}
		}

	}

	private void sendResult(boolean isSuccess, Context context) {
		Intent aniTentent = new Intent(INCALL_ANIM_DOWN_RESULT);
		if (isSuccess)
			aniTentent.putExtra("result", INCALL_ANIM_DOWN_RESULT_SUCCESS);
		else
			aniTentent.putExtra("result", INCALL_ANIM_DOWN_RESULT_FAIL);
		context.sendBroadcast(aniTentent);
	}

	/**
	 * Extracts filedir + "_zip" into the directory filedir/, creating parent directories as
	 * needed. Each name goes through entryTarget, so one bad entry aborts extraction with an
	 * IOException that run() treats as failure.
	 */
	public void unZip(String filedir) throws IOException {
		ZipFile zfile = new ZipFile(filedir + "_zip");
		String dirPath = filedir + "/";
		File zDircoty = new File(dirPath);
		zDircoty.mkdirs();
		Enumeration zList = zfile.entries();
		ZipEntry ze = null;
		byte[] buf = new byte[1024];
		while (zList.hasMoreElements()) {
			ze = (ZipEntry) zList.nextElement();
			if (ze.isDirectory()) {
				File f = entryTarget(zDircoty, ze.getName());
				f.mkdirs();
				continue;
			}
			File tStr = entryTarget(zDircoty, ze.getName());
			File tParent = tStr.getParentFile();
			if (tParent != null && !tParent.isDirectory()) {
				tParent.mkdirs();
			}
			InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
			OutputStream os = new BufferedOutputStream(new FileOutputStream(
					tStr));
			int readLen = 0;
			while ((readLen = is.read(buf, 0, 1024)) != -1) {
				os.write(buf, 0, readLen);
			}
			os.flush();
			os.close();
			is.close();
		}
		zfile.close();
	}

	/**
	 * Rejects an entry whose canonical path does not start with baseDir plus a separator, e.g.
	 * "../x"; the separator also stops a sibling "incallanim/web2" from matching base
	 * "incallanim/web".
	 */
	private static File entryTarget(File baseDir, String entryName)
			throws IOException {
		File target = new File(baseDir, entryName);
		String basePath = baseDir.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Zip entry outside target directory: "
					+ entryName);
		}
		return target;
	}
}
