package com.belvarex.plugin.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.utils.contacts.Contacts_phone;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers shared by the app's screens, services and receivers.
 */
public class Common {
	private static final String TAG = "Common";
	/** The head images the app ships, as drawable names that UILManager resolves. */
	private static final String[] HEAD_IMAGES = { "head_man", "head_women", "head_100", "avatar", "doubi_face", "login_head" };
	private static final int[] SAO_RAO = { R.string.sorao_1, R.string.sorao_2, R.string.sorao_3,
			R.string.sorao_4, R.string.sorao_5, R.string.sorao_6 };
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final Pattern MOBILE = Pattern.compile("^(\\+?86)?1[3-9]\\d{9}$");
	private static final Random RANDOM = new Random();
	private static MediaPlayer player;
	private static long lastClickTime;

	/** {width, height} of the screen in pixels. */
	public static int[] getDevicePix(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static int getNavigationBarHeight(Context context) {
		int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/** Whether some network connection is up. */
	public static boolean netWorkEnable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/** Digits only: "+86 138-0013 8000" gives "8613800138000". */
	public static String filterUnNumber(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s.trim()).matches();
	}

	/** A mainland mobile number (11 digits starting 13-19), optionally with +86/86, spaces and dashes ignored. */
	public static boolean isMobile(String s) {
		return s != null && MOBILE.matcher(s.replaceAll("[\\s-]", "")).matches();
	}

	/** 1 for the left third of the screen, 2 for the middle, 3 for the right. */
	public static int checkPostionView(int x, Context context) {
		int third = getDevicePix(context)[0] / 3;
		return x < third ? 1 : x < 2 * third ? 2 : 3;
	}

	/** A random number from min to max, both included. */
	public static int random(int max, int min) {
		return max < min ? min : min + RANDOM.nextInt(max - min + 1);
	}

	/** Days from the date (yyyy-MM-dd) until today; a date that cannot be read counts as long ago. */
	public static long getChaTime(String date) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date then = f.parse(date);
			Date today = f.parse(f.format(new Date()));
			return (today.getTime() - then.getTime()) / (24L * 3600 * 1000);
		} catch (ParseException e) {
			return Long.MAX_VALUE;
		} catch (NullPointerException e) {
			return Long.MAX_VALUE;
		}
	}

	/** The query of a URL as a map, its values URL-decoded; empty when there is none. */
	public static Map<String, String> getParamsFromUrl(String url) {
		Map<String, String> map = new HashMap<String, String>();
		if (url == null || url.indexOf('?') == -1)
			return map;
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				map.put(kv[0], decode(kv[1]));
		}
		return map;
	}

	public static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** A string resource naming a marked (harassing) caller. */
	public static int getSaoRao(Context context) {
		return SAO_RAO[RANDOM.nextInt(SAO_RAO.length)];
	}

	/** One of the app's head images, picked at random. */
	public static String randomHeadImage(Context context, Object unused) {
		return HEAD_IMAGES[RANDOM.nextInt(HEAD_IMAGES.length)];
	}

	/** The same head image every time for the same contact id. */
	public static String pseudoRandomHeadImageByContactId(int id, Context context) {
		return HEAD_IMAGES[Math.abs(id % HEAD_IMAGES.length)];
	}

	public static String randomHeadImageByContactId(int id, Context context) {
		return pseudoRandomHeadImageByContactId(id, context);
	}

	public static void useImageloader(int drawableRes, View view) {
		if (view instanceof ImageView)
			ImageLoader.getInstance().displayImage("drawable://" + drawableRes, (ImageView) view);
		else
			view.setBackgroundResource(drawableRes);
	}

	/** Android version and device model. */
	public static String[] getDeviceInfo() {
		return new String[] { Build.VERSION.RELEASE, Build.MODEL };
	}

	/** Ignores a second click within half a second. */
	public static synchronized boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		boolean fast = now - lastClickTime < 500;
		lastClickTime = now;
		return fast;
	}

	/** The package of the activity in front. */
	@SuppressWarnings("deprecation")
	public static String getCurrentRunningPackage(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			return am.getRunningTasks(1).get(0).topActivity.getPackageName();
		} catch (Exception e) {
			return "";
		}
	}

	/** Whether the app's accessibility service (the call monitor) is switched on. */
	public static boolean getBooleanMonitor(Context context) {
		String s = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		return s != null && s.contains(context.getPackageName() + "/");
	}

	private static void notify(Context context, NotificationManager nm, String tag, String title, String text) {
		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		PendingIntent pi = i == null ? null : PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
		Notification n = new NotificationCompat.Builder(context).setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(title).setContentText(text).setContentIntent(pi).setAutoCancel(true).build();
		nm.notify(tag, 0, n);
	}

	/** A notice from the call monitor (e.g. that it must be switched on), one per tag. */
	public static void showMonitorNotify(Context context, String tag, int strRes) {
		notify(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), tag,
				context.getString(R.string.app_name), context.getString(strRes));
	}

	/** The missed-call notice for a caller. */
	public static void initNotification(Context context, String name, NotificationManager nm) {
		notify(context, nm, "missed_call", context.getString(R.string.missed_call), name);
	}

	private static synchronized int play(Context context, int raw) {
		stopAllRing();
		player = MediaPlayer.create(context, raw);
		if (player == null)
			return 0;
		player.start();
		return player.getDuration();
	}

	/** Plays the busy prompt; returns its length in ms. */
	public static int playBusy(Context context) {
		return play(context, R.raw.busy);
	}

	/** Plays the "not reachable" prompt; returns its length in ms. */
	public static int playUnline(Context context) {
		return play(context, R.raw.unline);
	}

	/** Plays the "nobody answers" prompt; returns its length in ms. */
	public static int playNobodyHold(Context context) {
		return play(context, R.raw.miscall);
	}

	public static synchronized void stopAllRing() {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
			}
			player.release();
			player = null;
		}
	}

	private static String dir(File f) {
		f.mkdirs();
		return f.getAbsolutePath();
	}

	/** Where downloads (new app version, number-location data) go. */
	public static String getDownfilePath(Context context) {
		File ext = context.getExternalFilesDir(null);
		return dir(new File(ext != null ? ext : context.getFilesDir(), "download"));
	}

	/** Where gesture and head pictures are kept. */
	public static String getImagePath(Context context) {
		return dir(new File(context.getFilesDir(), "images"));
	}

	public static String getContactsTempDir(Context context) {
		return new File(dir(context.getCacheDir()), "contacts.temp").getAbsolutePath();
	}

	public static String getAllContactsTempDir(Context context) {
		return new File(dir(context.getCacheDir()), "allcontacts.temp").getAbsolutePath();
	}

	/** Empties the cache folder but keeps the click logs (cache/log) that wait for upload. */
	public static void clearCacheFile(Context context) {
		File[] files = context.getCacheDir().listFiles();
		if (files == null)
			return;
		for (File f : files)
			if (!f.getName().equals("log"))
				delFiles(f);
	}

	public static void deleteFile(File file) {
		if (file != null && file.isFile())
			file.delete();
	}

	/** Deletes a file or a folder with everything in it. */
	public static void delFiles(File file) {
		if (file == null || !file.exists())
			return;
		File[] children = file.listFiles();
		if (children != null)
			for (File c : children)
				delFiles(c);
		file.delete();
	}

	/** Copies the stream into the file, creating its folders, and closes the stream. */
	public static void copyFile(InputStream in, String target) throws IOException {
		File f = new File(target);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			out.close();
			in.close();
		}
	}

	/** Unpacks the zip file into the folder; false when it cannot. */
	public static boolean unZipToDirectory(String zip, String dir) {
		try {
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
			try {
				File root = new File(dir).getCanonicalFile();
				ZipEntry e;
				while ((e = zin.getNextEntry()) != null) {
					File f = new File(root, e.getName()).getCanonicalFile();
					if (!f.getPath().startsWith(root.getPath() + File.separator) && !f.equals(root))
						continue;
					if (e.isDirectory()) {
						f.mkdirs();
						continue;
					}
					f.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(f);
					byte[] buf = new byte[8192];
					int n;
					while ((n = zin.read(buf)) != -1)
						out.write(buf, 0, n);
					out.close();
				}
			} finally {
				zin.close();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "unzip " + zip, e);
			return false;
		}
	}

	/** Copies the bundled seed database (raw resource of the same name) into the databases folder. */
	public static void imporDatabase(Context context, String dbName) {
		String name = dbName.endsWith(".db") ? dbName.substring(0, dbName.length() - 3) : dbName;
		int raw = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		if (raw == 0)
			return;
		try {
			copyFile(context.getResources().openRawResource(raw), context.getDatabasePath(dbName).getAbsolutePath());
		} catch (IOException e) {
			Log.e(TAG, "import " + dbName, e);
		}
	}

	public static Bitmap getDiskBitmap(String path) throws FileNotFoundException {
		if (!new File(path).exists())
			throw new FileNotFoundException(path);
		return BitmapFactory.decodeFile(path);
	}

	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		Matrix m = new Matrix();
		m.postScale((float) newWidth / bm.getWidth(), (float) newHeight / bm.getHeight());
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}

	public static void saveBitmap2file(Bitmap bm, String path) {
		try {
			OutputStream out = new FileOutputStream(path);
			bm.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "save " + path, e);
		}
	}

	/**
	 * Writes the rows of a cursor (name column, number column) as the contacts file the server
	 * takes: a JSON array of {"name","phoneNumber"}. Closes the cursor.
	 */
	private static boolean writeContacts(Cursor c, String nameCol, String numberCol, String path) {
		if (c == null)
			return false;
		try {
			JSONArray arr = new JSONArray();
			while (c.moveToNext()) {
				String number = c.getString(c.getColumnIndex(numberCol));
				if (TextUtils.isEmpty(number))
					continue;
				JSONObject o = new JSONObject();
				o.put("name", c.getString(c.getColumnIndex(nameCol)));
				o.put("phoneNumber", number);
				arr.put(o);
			}
			OutputStream out = new FileOutputStream(path);
			out.write(arr.toString().getBytes("UTF-8"));
			out.close();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "write " + path, e);
			return false;
		} finally {
			c.close();
		}
	}

	/** The phone's own contacts into allcontacts.temp, for the server backup. */
	public static boolean backupContactPhoneToServer(Context context) {
		try {
			return writeContacts(context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
					null, null, null), ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER, getAllContactsTempDir(context));
		} catch (SecurityException e) {
			return false;
		}
	}

	/** The app's contacts table (contacts_phone) into contacts.temp, for upload. */
	public static boolean copyContactsTableToBoubi(Context context) {
		return writeContacts(context.getContentResolver().query(Contacts_phone.CONTACTS_PHONE_URI_BASE,
				new String[] { Contacts_phone.display_name, Contacts_phone.phone_number }, null, null, null),
				Contacts_phone.display_name, Contacts_phone.phone_number, getContactsTempDir(context));
	}
}
