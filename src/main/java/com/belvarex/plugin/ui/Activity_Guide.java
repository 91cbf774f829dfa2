package com.belvarex.plugin.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.shuzilm.core.Main;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.mysettings.MySettingsActivity;
import com.belvarex.plugin.ui.newcall.agora.service.AccessServiceOfMonitor;
import com.belvarex.plugin.ui.newcall.agora.service.ServiceOfMonitor;
import com.belvarex.plugin.ui.newcall.agora.service.Thread_downloadWebIncall;
import com.belvarex.plugin.ui.newcall.incall.Activity_incall_system;
import com.belvarex.plugin.ui.newcall.incall.Activity_incall_web;
import com.belvarex.plugin.ui.newcall.incall.Custom_GifImageView;
import com.belvarex.plugin.ui.syssettings.db.Table_anima;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;

public class Activity_Guide extends Base_activity implements View.OnClickListener {
	private static final String TAG = "Activity_Guide";
	private int mObserverProcessPid = -1;
	private ImageView splashView;
	private Custom_GifImageView logoView;
	private ImageView jupmBtn;
	private PostRequest mPostRequest;
	private PreferencesProviderWrapper prefProviderWrapper;

	private int versionCode;
	private String VERSION = "version_doubi";
	private float scale;
	private final String NUMBER_LOCATION = "number_location.db";
	static {
		Log.d(TAG, "load lib --> uninstalled_observer");
		System.loadLibrary("uninstalled_observer");
	}
	public static String LABEL_NUMBERLOCATION_DOWN = "label_number_location_down";
	public static int LABEL_NUMBERLOCATION_DOWN_FAILE = 0;
	public static int LABEL_NUMBERLOCATION_DOWN_ING = 1;
	public static int LABEL_NUMBERLOCATION_DOWN_OK = 2;
	public static String GIF_FINISFED = "gifFinished";

	/** the cache for screen pix */
	private int[] devicePix;
	/** check new version or not */
	private boolean isNewVersion = false;

	private GifDrawable gif;

	int ba_id = 0;
	int ba_id2 = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		initWidget();
		Intent intent = new Intent(this, ServiceOfMonitor.class);
		startService(intent);
		ClickLogManager.getInstance(this);
		ClickLogManager.uploadClickLogItemNow("Active_user_launch", "活跃用户_启动");
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		getDeviceInfo();
		Activity_incall_system.isFront = false;// 重启程序后默认为后部
		Activity_incall_system.isCalling = false;
		Activity_incall_web.isFront = false;
		int version = prefProviderWrapper.getPreferenceIntegerValueHaveDefault(VERSION, 0);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo("com.belvarex.plugin", 0);
			versionCode = pInfo.versionCode;
			isNewVersion = versionCode == version ? false : true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		autoUpdate();
		copyNumberLocationToDB();
		if (isNewVersion) {
			unZipGame();
			unZipIncallAnim();
			prefProviderWrapper.setPreferenceIntegerValue(VERSION, versionCode);
		}
		showImage();
		umeng();
		cleanDB();
	}

	/** init Guide View */
	private void initWidget() {
		splashView = (ImageView) findViewById(R.id.start_guide_splash);
		logoView = (Custom_GifImageView) findViewById(R.id.guide_splash);
		logoView.setOnClickListener(this);
		jupmBtn = (ImageView) findViewById(R.id.jupmBtn);
		jupmBtn.setOnClickListener(this);
	}

	private void cleanDB() {
		getContentResolver()
				.delete(Table_anima.CONTENT_URI, "state=0", null);
	}

	private void umeng() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("enter", "进入引导页");
		MobclickAgent.onEvent(this, "splash", params);

	}

	/**
	 * 判断是否创建了解决@hide问题问题文件
	 */
	private void createFile() {
		final File observedFile = new File("/data/data/com.belvarex.plugin/files/observedFile");
		if (!observedFile.exists()) {
			try {
				final File fileFiles = new File("/data/data/com.belvarex.plugin/files");
				if (!fileFiles.exists()) {
					boolean fileR = fileFiles.mkdir();
					if (!fileR) {
						Log.e(TAG, "创建files目录失败");
						return;
					}
					Log.e(TAG, "创建files目录成功");
				}
				boolean fileO = observedFile.createNewFile();
				if (fileO) {
					Log.e(TAG, "创建observedFile成功");
				} else {
					Log.e(TAG, "创建observedFile失败");
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "创建observedFile失败");
			}
		} else {
			Log.e(TAG, "observedFile存在");
		}
	}

	/**
	 * upload ClickLog File
	 */
	public void uploadClickLog() {
		ClickLogManager.getInstance(this);
		ClickLogManager.uploadclickLogFile();
	}

	/**
	 * Copy number location 2 file
	 */
	public void copyNumberLocationToDB() {
		new Thread() {
			public void run() {
				String dirNL = Common.getDownfilePath(getApplicationContext()) + "/"
						+ "numberlocation.zip";
				String dirNLL = Common.getDownfilePath(getApplicationContext()) + "/"
						+ "numberlocation";
				try {
					File db = getDatabasePath(NUMBER_LOCATION);
					int downTag = prefProviderWrapper.getPreferenceIntegerValueHaveDefault(
							LABEL_NUMBERLOCATION_DOWN, LABEL_NUMBERLOCATION_DOWN_FAILE);
					if (downTag == LABEL_NUMBERLOCATION_DOWN_FAILE) {
						prefProviderWrapper.setPreferenceIntegerValue(LABEL_NUMBERLOCATION_DOWN,
								LABEL_NUMBERLOCATION_DOWN_ING);
						if (db.exists()) {
							db.delete();
						}
						File nlZipFile = new File(dirNL);
						if (nlZipFile.exists()) {
							nlZipFile.delete();
						}
						String url = new GenerateApiUrl(getApplicationContext())
								.getNumberLocation();
						HttpURLConnection huc = (HttpURLConnection) (new URL(url)).openConnection();
						if (huc.getResponseCode() == 200) {
							InputStream is = huc.getInputStream();
							InputStreamReader inr = new InputStreamReader(is, "UTF-8");
							String line = "";
							StringBuffer sb = new StringBuffer();
							BufferedReader br = new BufferedReader(inr);
							while ((line = br.readLine()) != null) {
								sb.append(line);
							}
							br.close();
							inr.close();
							is.close();

							/**
							 * 获取需要的zip数据
							 */
							JSONObject response = new JSONObject(sb.toString());
							Log.e("TAG", "response:" + response.toString());
							JSONArray pages = response.getJSONArray("pages");
							JSONObject zipObj = pages.getJSONObject(0);
							String picCode = zipObj.getString("picCode");
							String picUrl = zipObj.getJSONArray("picUrls").getString(0);
							String zipUrl = picUrl + picCode;
							HttpURLConnection mConn = (HttpURLConnection) (new URL(zipUrl))
									.openConnection();
							if (mConn.getResponseCode() != 200) {
								prefProviderWrapper.setPreferenceIntegerValue(
										LABEL_NUMBERLOCATION_DOWN, LABEL_NUMBERLOCATION_DOWN_FAILE);
								mConn.disconnect();
								return;
							}
							if (mConn.getResponseCode() == 200) {
								copyStreamToFile(mConn.getInputStream(), nlZipFile);
								Common.unZipToDirectory(dirNL, dirNLL);
								copyStreamToFile(new FileInputStream(dirNLL + "/" + NUMBER_LOCATION),
										db);
								prefProviderWrapper.setPreferenceIntegerValue(
										LABEL_NUMBERLOCATION_DOWN, LABEL_NUMBERLOCATION_DOWN_OK);
							} else {
								prefProviderWrapper.setPreferenceIntegerValue(
										LABEL_NUMBERLOCATION_DOWN, LABEL_NUMBERLOCATION_DOWN_FAILE);
							}
						} else {
							prefProviderWrapper.setPreferenceIntegerValue(
									LABEL_NUMBERLOCATION_DOWN, LABEL_NUMBERLOCATION_DOWN_FAILE);
							huc.disconnect();
						}
					}
				} catch (Exception e) {
					prefProviderWrapper.setPreferenceIntegerValue(LABEL_NUMBERLOCATION_DOWN,
							LABEL_NUMBERLOCATION_DOWN_FAILE);
				}
			}

		}.start();
	}

	/**
	 * copy stream to file
	 * 
	 * @param input
	 * @param file
	 * @throws Exception
	 */
	private void copyStreamToFile(InputStream input, File file) throws Exception {
		FileOutputStream fos = new FileOutputStream(file);
		final byte[] buffer = new byte[1024];
		int size;
		while ((size = input.read(buffer)) != -1) {
			fos.write(buffer, 0, size);
		}
		fos.flush();
		fos.close();
		input.close();
	}

	/** copy default incall anim to file */
	private void unZipIncallAnim() {
		try {
			InputStream ins = getAssets().open("lzl.gif");
			String targetUrl = getApplication().getFilesDir() + "/incallanim/gif/lzl.gif";
			Common.copyFile(ins, targetUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}
		ContentValues gif_values = new ContentValues();
		gif_values.put("animid", Integer.valueOf(1000));
		gif_values.put("logurl", getApplication().getFilesDir() + "/incallanim/gif/lzl.gif");
		gif_values.put("name", "壁咚简");
		gif_values.put("localdir", getApplication().getFilesDir() + "/incallanim/gif/lzl.gif");
		gif_values.put("state", new Integer(1));
		gif_values.put("animationtype", new Integer(1));
		getContentResolver().delete(Table_anima.CONTENT_URI, "animid=1000",
				null);
		getContentResolver().insert(Table_anima.CONTENT_URI, gif_values);
		prefProviderWrapper.setPreferenceIntegerValue(
				Thread_downloadWebIncall.INCALL_ANIM_DEFAULT_ID, 1000);
	}

	/** unZip game to file */
	private void unZipGame() {
		new Thread() {
			public void run() {
				File defaultIndexFile = new File(getApplication().getFilesDir(),
						"/games/defaultgame/index.html");
				File gameFloder = new File(getApplication().getFilesDir(), "/games/defaultgame");
				if (gameFloder.isDirectory()) {
					Common.deleteFile(defaultIndexFile);
				}
				try {
					gameFloder.mkdirs();
					String dir = gameFloder.getAbsolutePath() + "/game.zip";
					File zipfile = new File(dir);
					if (zipfile.isFile()) {
						zipfile.delete();
					}
					InputStream ins = getAssets().open("game.zip");
					FileOutputStream fos = new FileOutputStream(dir);
					final byte[] buffer = new byte[1024];
					int size;
					while ((size = ins.read(buffer)) != -1) {
						fos.write(buffer, 0, size);
					}
					fos.flush();
					fos.close();
					ins.close();
					if (!Common.unZipToDirectory(dir, gameFloder.getAbsolutePath()))
						Common.delFiles(gameFloder);
				} catch (Exception e) {
					Common.delFiles(gameFloder);
				}
			};
		}.start();
	}

	/** auto update for app */
	private void autoUpdate() {
		String extensionId = DBManager.getInstance(this).queryExtensionId();
		if (extensionId != null) {
			int isNewVersionUpdate = prefProviderWrapper
					.getPreferenceIntegerValueHaveDefault("com.belvarex.plugin.newversionstate",
							0);
			if (isNewVersionUpdate != 1) {
				new Thread_update(extensionId, this).start();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void goLoginPage() {
		getWindow().setBackgroundDrawable(null);
		ClickLogManager.getInstance(this);
		ClickLogManager.uploadClickLogItemNow("New_User", "新增用户");
		prefProviderWrapper.setPreferenceBooleanValue("has_guide_show", true);
		Intent in = new Intent(Activity_Guide.this, Activity_firstLogin.class);
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		in.putExtra("isFromDoubi", false);
		in.putExtra("isFromHelp", true);
		in.putExtra(Activity_firstLogin.EXTRA_HAVE_REDENVELOPE, true);
		startActivity(in);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		goLoginPage();
	}

	/**
	 * 获取屏幕尺寸，并跳转到不同页面
	 */
	private void showImage() {
		Main.go(null, null, null);
		devicePix = Common.getDevicePix(this);
		getServerTimeClip();
	}

	/** 展示gif图片引导页 */
	private void iniGifSplash() {
		try {
			prefProviderWrapper.setPreferenceBooleanValue(GIF_FINISFED, true);
			jupmBtn.setVisibility(View.VISIBLE);
			logoView.setVisibility(View.VISIBLE);
			splashView.setVisibility(View.GONE);
			splashView.setImageBitmap(null);
			InputStream is = getAssets().open("splash.gif");
			byte[] gifBytes = new byte[is.available()];
			is.read(gifBytes);
			is.close();
			gif = new GifDrawable(gifBytes);
			gif.setLoopCount(1);
			gif.addAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationCompleted(int loopNumber) {
					prefProviderWrapper.setPreferenceBooleanValue(GIF_FINISFED, true);
				}
			});
			logoView.setResource(gif);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 延时跳转到不同页面
	 */
	private void getServerTimeClip() {
		requestTimeResultTrue();
	}

	/** true go page */
	private void requestTimeResultTrue() {
		Common.clearCacheFile(this);
		boolean isMutIn = prefProviderWrapper.getPreferenceBooleanValue("has_guide_show", false);
		mHander.sendEmptyMessageDelayed(isMutIn ? mutIn : firstIn, 1000);
	}

	private final int firstIn = 0;
	private final int mutIn = 1;
	@SuppressLint("HandlerLeak")
	private Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case firstIn:
				getWindow().setBackgroundDrawable(null);
				boolean isFinish = prefProviderWrapper.getPreferenceBooleanValue(GIF_FINISFED,
						false);
				if (!isFinish) {
					iniGifSplash();
				} else {
					goLoginPage();
				}
				break;
			case mutIn:
				getWindow().setBackgroundDrawable(null);
				boolean isLogined = prefProviderWrapper.getPreferenceBooleanValue(
						"has_already_setup", false);
				if (isLogined) {
					Intent in = new Intent(Activity_Guide.this, MySettingsActivity.class);
					boolean haveFy = DBManager.getInstance(Activity_Guide.this).haveFYAccount();
					// 判断用户是否登录过账号
					if (!haveFy) {
						// 没有账号
						in = new Intent(Activity_Guide.this, Activity_firstLogin.class);
					}
					startActivityForResult(in, 0);
				} else {
					Intent in = new Intent(Activity_Guide.this, Activity_firstLogin.class);
					startActivityForResult(in, 0);
				}
				break;

			default:
				break;
			}
			uploadClickLog();
		};
	};

	/**
	 * 释放指定View中的Bitmap
	 * 
	 * @param view
	 */
	public static void recycleImageView(View view) {
		if (null == view || !(view instanceof ImageView)) {
			return;
		}

		Drawable drawable = ((ImageView) view).getDrawable();
		if (!(drawable instanceof BitmapDrawable)) {
			return;
		}

		Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
		if (null == bmp || bmp.isRecycled()) {
			return;
		}

		((ImageView) view).setImageBitmap(null);
		bmp.recycle();
	}

	private void getDeviceInfo() {
		String contacts = prefProviderWrapper.getPreferenceStringValue(
				AccessServiceOfMonitor.LABEL_CONTACTS, "");
		if (TextUtils.isEmpty(contacts)) {
			String[] device = Common.getDeviceInfo();
			GenerateApiUrl api = new GenerateApiUrl(this);
			String model = device[1].replace(" ", "");
			String url = api.getDeviceInfoOrPost(model, device[0], "get");
			Map<String, String> map = Common.getParamsFromUrl(url);
			mPostRequest = new PostRequest(api.getServerUrl(), map,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								Log.e("TAG", "设备信息：" + response.toString());
								String contactsClass = response.getString("contacts");
								String smsClass = response.getString("message");
								String dialClass = response.getString("phone");
								if (!TextUtils.isEmpty(contactsClass)
										&& !TextUtils.isEmpty(smsClass)
										&& !TextUtils.isEmpty(dialClass)) {
									prefProviderWrapper = new PreferencesProviderWrapper(
											getApplicationContext());
									prefProviderWrapper.setPreferenceStringValue(
											AccessServiceOfMonitor.LABEL_CONTACTS, contactsClass);
									prefProviderWrapper.setPreferenceStringValue(
											AccessServiceOfMonitor.LABEL_SMS, smsClass);
									prefProviderWrapper.setPreferenceStringValue(
											AccessServiceOfMonitor.LABEL_DIAL, dialClass);
								}
							} catch (Exception e) {
								Log.e("TAG", "取设备信息失败");
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e("TAG", "取设备信息失败" + error.getMessage());
						}
					});
			mPostRequest.setTag("guuid");
			VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(mPostRequest);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_splash:
			boolean isFinish = prefProviderWrapper.getPreferenceBooleanValue(GIF_FINISFED, false);
			if (isFinish)
				mHander.sendEmptyMessage(firstIn);
			break;
		case R.id.jupmBtn:
			goLoginPage();
			break;
		default:
			break;
		}
	}
}
