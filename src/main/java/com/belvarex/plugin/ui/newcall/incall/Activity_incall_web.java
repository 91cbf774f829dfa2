/*
 * Shows the screen for an incoming network call and passes the user's answer, refuse, hang-up,
 * mute and speaker choices to the call SDK's shared call object. onCreate builds the caller record
 * from the intent's number and picks an animation type and local path from preferences and the
 * animation table. It then shows either an HTML page in a WebView, whose JavaScript bridge posts
 * handler messages, or a GIF with a swipe control that calls the same bridge methods. The SDK
 * callbacks run the timer, write one call log row and log analytics events, then finish the
 * activity; onDestroy undoes the flags, receiver, wake lock, notification and sensor listener.
 */
package com.belvarex.plugin.ui.newcall.incall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltanex.sdk.FYCall;
import com.beltanex.sdk.FYCallListener;
import com.beltanex.sdk.FYError;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.clicklog.NetUtils;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.Activity_Guide;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.beans.Bean_extension;
import com.belvarex.plugin.ui.newcall.agora.receiver.Brod;
import com.belvarex.plugin.ui.newcall.agora.service.Thread_downloadWebIncall;
import com.belvarex.plugin.ui.syssettings.db.Table_anima;
import com.belvarex.plugin.utils.CallLogHelper;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

/**
 * onCreate registers the activity as an SDK call listener and onDestroy removes it. Only
 * onCallRunning, onCallEnd and onCallFailed act; the other callbacks are empty.
 */
public class Activity_incall_web extends Base_activity implements FYCallListener {

	public static final String TAG = "SensorTest";

	/**
	 * Bridge object shared by both display modes. It holds the caller name, number, location and
	 * the mute and speaker states, and is built with mHandler so its actions come back here as
	 * messages.
	 */
	private WebFunction_incall webfunction;
	private WebView mWebView;
	private ImageView animation_btn;
	private ImageView hungup_bth;
	private CheckBox soundoff_btn;
	private CheckBox loudspeaker_btn;
	private TextView name;
	private TextView attribution;
	private ImageView left_hungup_btn;
	private ImageView right_answer_btn;
	private ImageView left_btn;
	private ImageView right_btn;

	private View view_gif;
	private AnimationDrawable buttonAnimation;
	private SensorManager mManager;
	private SensorEventListener listener;

	private FYCall mCall;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock proximityWakeLock = null;
	private PreferencesProviderWrapper wrapper;

	private Bean_extension caller_be;
	public static boolean isFront = false;
	/**
	 * Set true in onCreate and not reset anywhere in this class.
	 */
	public static Boolean isWebCalled = false;

	myReceiver receiver;
	private Chronometer mChronometer;

	/**
	 * The same id is used to post the notification and to cancel it in onDestroy, so the activity
	 * removes exactly the notification it created.
	 */
	public static final int CALL_NOTIF_ID = 1;

	/**
	 * These are the message codes the handler switches on. Codes 0 to 2 are call actions, while 3
	 * and 4 copy a toggle state from the bridge.
	 */
	public static final int HAND_WHAT_REFUSE = 0;// 拒绝接听
	public static final int HAND_WHAT_ANSWER = 1;// 接听
	public static final int HAND_WHAT_HANGUP = 2;// 挂断
	public static final int HAND_WHAT_MUTE = 3;// 静音
	public static final int HAND_WHAT_SPAKER = 4;// 扬声器

	private static NotificationManager notificationManager;
	private NotificationCompat.Builder inCallNotification;
	private String phoneNum;

	/**
	 * 监听到输入返回后处理的方法
	 */
	private Handler mHandler = new Handler() {

		// The default Handler constructor binds to the looper of the thread that creates the
		// activity, so every call action below runs on that thread.
		@Override
		public void handleMessage(Message msg) {
			// Codes 0 to 2 set hasWork before calling the SDK, so that onCallEnd logs the call
			// with its normal type and not as missed (type 3). Mute and speaker pass the bridge's
			// current state instead of flipping it.
			switch (msg.what) {
				case HAND_WHAT_REFUSE:
					hasWork = true;
					mCall.rejectCall();// 拒接
					break;
				case HAND_WHAT_ANSWER:
					hasWork = true;
					mCall.answerCall();// 接听
					break;
				case HAND_WHAT_HANGUP:
					hasWork = true;
					mCall.endCall();// 挂断
					break;
				case HAND_WHAT_MUTE:
					mCall.setMuteEnabled(webfunction.getMuteState());// 静音
					break;
				case HAND_WHAT_SPAKER:
					mCall.setSpeakerEnabled(webfunction.getSpakerState());// 扬声器
					break;
			}
		}
	};

	/**
	 * 是否已进行接听、拒接或挂断操作；未操作就结束的通话记为未接来电
	 */
	private boolean hasWork = false;

	/**
	 * Display mode from queryAnimType. Mode 0 uses the web page, or a GIF when srcDir ends in
	 * "gif"; mode 1 always uses a GIF.
	 */
	int showType = 0;
	/**
	 * Location text shown in GIF mode; the broadcast receiver reuses it when it rewrites the
	 * number line.
	 */
	String attributions = "";
	/**
	 * Call log type written by doQuit. It stays 1 unless onCallEnd finds that no action was taken
	 * and sets it to 3, which also raises a missed-call notification.
	 */
	int type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isWebCalled = true;
		phoneNum = getIntent().getStringExtra("phone_number");
		// Wall-clock start, used by editWebReceiveWaitTime to report how many seconds the call
		// rang.
		startWebTime = System.currentTimeMillis();
		ClickLogManager.getInstance(this).uploadClickLogItemNow(
				"Active_user_incall_web", "活跃用户_网络来电");
		ClickLogManager.getInstance(this).editClickLog("Web_Receive_Num");
		//让窗口在锁屏时出现并点亮屏幕
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The listener is registered before the views and timer exist, so callbacks that arrive
		// early find mChronometer still null.
		mCall = FYCall.instance();
		FYCall.addListener(this);
		// The wrapper must exist before initData, which reads the filter flag, and before
		// getLocalFromDB, which reads the download state.
		wrapper = new PreferencesProviderWrapper(this);
		setContentView(R.layout.layout_incall_webview);
		// Order matters: showType is passed to the bridge constructor, and initData sets srcDir,
		// the caller data and the location that initShowView and showGif read.
		showType = queryAnimType(this);
		webfunction = new WebFunction_incall(this, mHandler, showType);
		initData();
		initShowView();

		mManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		listener = new listener();

		// 获取距离感应熄屏锁
		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// Acquired and released by the proximity listener, and released again in onDestroy.
		proximityWakeLock = powerManager.newWakeLock(
				PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");

		//名字显示网络
		receiver = new myReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Brod.PHONE_NUMBER);
		// Registered on the application context, so onDestroy must unregister it on that same
		// context.
		getApplicationContext().registerReceiver(receiver, filter);

	}


	/**
	 * Mode 0 sets up the WebView with no cache and the JavaScript bridge, then loads srcDir as a
	 * page directory or hands it to showGif. Mode 1 always shows the GIF.
	 */
	private void initShowView() {
		mWebView = (WebView) findViewById(R.id.incallWeb);
		if (showType == 0) {
			mWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.addJavascriptInterface(webfunction, "webfunction");
			// Returning true consumes the long press, so the WebView's default long-press handling
			// never starts.
			mWebView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			// The length check keeps the three-character suffix in range. For example, "/a/b.gif"
			// gives "gif" and goes to showGif, while the directory "/a/pack" gives "ack" and loads
			// "/a/pack/index.html".
			if (srcDir != null && !srcDir.isEmpty() && srcDir.length() > 3) {
				String fileType = srcDir.substring(srcDir.length() - 3, srcDir.length()).toLowerCase();
				if (fileType.equals("gif")) {//由于GIF和HTML在这里的地址有区别（缺一个/），所以分开处理
					showGif(srcDir);
				} else {
					mWebView.loadUrl("file://" + srcDir + "/index.html");
					webfunction.onCreate();//在加载页面的时候就初始化音乐
				}
			}
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// The play event is logged only once the page has finished loading.
					ClickLogManager.getInstance(Activity_incall_web.this).editClickLog("Incall_Video_Play");
				}

				// 这个能监听网络加载是否失败，无论什么原因
				@Override
				public void onReceivedError(WebView view, int errorCode,
											String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					Log.i("zoulilang", "加载来电页错误");

				}

			});
		} else if (showType == 1) {
			showGif(srcDir);
			ClickLogManager.getInstance(this).editClickLog("Incall_Video_Play");
		}

	}


	/**
	 * Hides the WebView, binds the native controls and fills in the name and the number with its
	 * location. It starts the idle button animation, decodes the file at srcDir into a GifDrawable
	 * and wires the buttons to bridge methods, which in turn post handler messages.
	 */
	private void showGif(String srcDir) {
		view_gif = findViewById(R.id.view_gif);
		view_gif.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);
		name = (TextView) findViewById(R.id.in_call_name);
		attribution = (TextView) findViewById(R.id.in_call_attribution);
		left_btn = (ImageView) findViewById(R.id.in_call_left_btn);
		right_btn = (ImageView) findViewById(R.id.in_call_right_btn);
		left_hungup_btn = (ImageView) findViewById(R.id.in_call_left_btn_hungup_btn);
		hungup_bth = (ImageView) findViewById(R.id.in_call_btn_hungup_btn);
		soundoff_btn = (CheckBox) findViewById(R.id.in_call_btn_soundoff_btn);
		animation_btn = (ImageView) findViewById(R.id.in_call_phone_button_animation_btn);
		right_answer_btn = (ImageView) findViewById(R.id.in_call_btn_answer_btn);
		loudspeaker_btn = (CheckBox) findViewById(R.id.in_call_btn_loudspeaker_btn);

		name.setText(webfunction.getCaller());
		// A null location or the value "-1" both show the unknown-location text. For example, a
		// local of "-1" shows the number followed by that text.
		attributions = webfunction.getLocal() == null ? "未知归属地"
				: webfunction.getLocal();
		if (webfunction.getLocal() != null
				&& webfunction.getLocal().equals("-1"))
			attributions = "未知归属地";
		attribution.setText(webfunction.getPhoneNum() + " " + attributions);
		// The layout's background for this button must be an AnimationDrawable for this cast to
		// work.
		buttonAnimation = (AnimationDrawable) animation_btn.getBackground();
		buttonAnimation.start();

		// 动画控制
		gifImageView = (Custom_GifImageView) findViewById(R.id.gif1);
		InputStream is;
		try {
			is = new FileInputStream(srcDir);//这里没到/index.gif,所以要单独处理
			// The file is read into a byte array sized by available() and decoded from memory, not
			// from the path.
			byte[] b = new byte[is.available()];
			is.read(b);
			is.close();
			try {
				gifFromAssets = new GifDrawable(b);
			} catch (OutOfMemoryError e) {

			}
			gifImageView.setResource(gifFromAssets);
		} catch (IOException e1) {
			// On a read failure the activity shows a toast and a log line, and no GIF is set.
			e1.printStackTrace();
			Toast.makeText(this, "加载来电页gif错误", 3000).show();
			Log.i("zoulilang", "加载来电gif错误");

		}

		// 运行中挂断操作
		hungup_bth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webfunction.hangup();
			}
		});

		// 运行中静音操作
		soundoff_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webfunction.doMute();
			}
		});

		// 运行中扬声器操作
		loudspeaker_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webfunction.doSpaker();
			}
		});

		// Swipe control: lastX follows the finger's raw X position, and the release position
		// decides answer, refuse or reset.
		animation_btn.setOnTouchListener(new View.OnTouchListener() {
			int lastX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int ea = event.getAction();
				switch (ea) {
					// On press, the idle animation stops, the answer and hang-up targets appear
					// and the hint arrows are hidden.
					case MotionEvent.ACTION_DOWN:
						buttonAnimation.stop();
						animation_btn
								.setBackgroundResource(R.drawable.answer_05);
						lastX = (int) event.getRawX();
						left_hungup_btn.setVisibility(View.VISIBLE);
						right_answer_btn.setVisibility(View.VISIBLE);
						left_btn.setVisibility(View.GONE);
						right_btn.setVisibility(View.GONE);
						break;
					case MotionEvent.ACTION_MOVE:
						lastX = (int) event.getRawX();
						// The button is laid out again, centred on the finger, with top and bottom
						// unchanged. For example, a width of 100 at lastX 400 gives left 350 and
						// right 450.
						int l = lastX - v.getWidth() / 2;
						int b = v.getBottom();
						int r = lastX + v.getWidth() / 2;
						int t = v.getTop();
						v.layout(l, t, r, b);
						v.postInvalidate();
						break;
					case MotionEvent.ACTION_UP:
						// The answer check runs first. With the answer target's left at 600 and
						// the hang-up target's right at 150, a release at 650 answers, at 100
						// refuses, and at 400 restores the idle state.
						if (lastX > right_answer_btn.getLeft()) {
							webfunction.answer();
							animation_btn.setVisibility(View.GONE);
							right_answer_btn.setVisibility(View.GONE);
							left_hungup_btn.setVisibility(View.GONE);

							// After answering, the swipe widgets are swapped for the in-call
							// hang-up, mute and speaker controls.
							loudspeaker_btn.setVisibility(View.VISIBLE);
							soundoff_btn.setVisibility(View.VISIBLE);
							hungup_bth.setVisibility(View.VISIBLE);
							attribution.setVisibility(View.GONE);
						} else if (lastX < left_hungup_btn.getRight()) {
							webfunction.refuse();
							attribution.setVisibility(View.GONE);
						} else {
							animation_btn.setBackgroundResource(R.drawable.in_call_phone_button_animation);
							buttonAnimation = (AnimationDrawable) animation_btn
									.getBackground();
							buttonAnimation.start();
							left_hungup_btn.setVisibility(View.GONE);
							right_answer_btn.setVisibility(View.GONE);
							left_btn.setVisibility(View.VISIBLE);
							right_btn.setVisibility(View.VISIBLE);
						}
						break;
				}
				// Every event is consumed, so MOVE and UP keep coming to this view after DOWN.
				return true;
			}
		});
	}

	/**
	 * Sends one analytics event with an "enter" attribute. It is called only from
	 * editWebReceiveWaitTime, so its flag limits it to once per activity.
	 */
	private void umeng(){
		Map<String, String> m = new HashMap<String, String>();
		m.put("enter", "进入豆比来电页");
		MobclickAgent.onEvent(this, "incall_web", m);
	}

	/**
	 * 获取本地归属地
	 *
	 * @param number
	 */
	public void getLocalFromDB(String number) {
		// Splits the first seven digits into a three-digit prefix, which names the table, and a
		// four-digit block, which is used as a row offset. For example, "1381234..." queries table
		// number_138 with "limit 1233,1". Numbers shorter than 7 or with non-digits leave the
		// location unset.
		if (number.length() < 7)
			return;
		String threeStr = number.substring(0, 3);
		String fourStr = number.substring(3, 7);
		if (!TextUtils.isDigitsOnly(threeStr) || !TextUtils.isDigitsOnly(fourStr))
			return;
		// 号段转换为数据库中的行偏移（从0开始）
		fourStr = Integer.toString(Integer.parseInt(fourStr) - 1);
		SQLiteDatabase sqLiteDatabase = openOrCreateDatabase("number_location.db", MODE_PRIVATE, null);
		int dbStates = wrapper.getPreferenceIntegerValueHaveDefault(
				Activity_Guide.LABEL_NUMBERLOCATION_DOWN, Activity_Guide.LABEL_NUMBERLOCATION_DOWN_FAILE);
		// The query runs only once the preference marks the location database download as
		// complete.
		if (dbStates != Activity_Guide.LABEL_NUMBERLOCATION_DOWN_OK)
			return;
		Cursor cursor = sqLiteDatabase.rawQuery(
				"select p.province,c.city from " + "number_" + threeStr
						+ " n left join city c on n.city_id=c._id " +
						"left join province p on c.province_id=p.id limit " + fourStr
						+ ",1", null);
		String province = null;
		String city = "";
		// At most one row comes back because of "limit ...,1". If none matches, province and city
		// keep their initial values.
		while (cursor.moveToNext()) {
			province = cursor.getString(0);
			city = cursor.getString(1);
		}
		// showGif and the receiver read this value through getLocal; initData calls this method
		// before initShowView.
		webfunction.setLocal(province + " " + city);
	}

	/**
	 * 查询动画类型
	 *
	 * @return 动画类型
	 */
	public static int queryAnimType(Context context) {
		// Reads the selected animation id from preferences, falling back to the package default
		// id. A non-zero id returns the animationtype column of its row.
		int i;
		ContentResolver cr = context.getContentResolver();
		PreferencesProviderWrapper pp = new PreferencesProviderWrapper(context);
		int id = pp.getPreferenceIntegerValueHaveDefault(Thread_downloadWebIncall.INCALL_ANIM_DEFAULT_ID,
				Thread_downloadWebIncall.INCALL_ANIM_PACKAGE_DEFAULT_ID);
		// An id of 0 means no animation has been chosen, and it is treated as type 0 (the web
		// page), as is an id with no stored row.
		if (id == 0) {
			i = 0;
		} else {
			Cursor mCursor = cr.query(Table_anima.CONTENT_URI,
					new String[]{"animationtype"}, "animid=" + id, null,
					null);
			i = mCursor.moveToFirst() ? mCursor.getInt(mCursor.getColumnIndex("animationtype")) : 0;
		}
		return i;
	}

	/**
	 * 返回本地文件目录
	 */
	public static String getIncallAnimLocalDir(Context context, int type) {
		// Id 0 selects a row from the whole table by position. Any other id uses that row's path
		// and checks it: type 1 expects the path to be the file itself, any other type expects
		// dir/index.html. It returns null when no usable row is found.
		Cursor mCursor;
		ContentResolver cr = context.getContentResolver();
		PreferencesProviderWrapper pp = new PreferencesProviderWrapper(context);
		int id = pp.getPreferenceIntegerValueHaveDefault(Thread_downloadWebIncall.INCALL_ANIM_DEFAULT_ID,
				Thread_downloadWebIncall.INCALL_ANIM_PACKAGE_DEFAULT_ID);
		String dir = null;
		if (id == 0) {
			mCursor = cr.query(Table_anima.CONTENT_URI,
					new String[]{"localdir"}, null, null,
					null);
			int position = Common.random(mCursor.getCount(),1);
			mCursor.moveToFirst();
			// Moves are relative after moveToFirst. A position of 1 stays on row 0, and 3 lands on
			// row 2.
			mCursor.move(position - 1);//注意，move是从非0开始算的
		} else {
			mCursor = cr.query(Table_anima.CONTENT_URI,
					new String[]{"localdir"}, "animid=" + id, null,
					null);
			// With no row for the id, dir is "" and the file check below decides whether to fall
			// back.
			dir = mCursor.moveToFirst() ? mCursor.getString(mCursor.getColumnIndex("localdir")) : "";
			File f;
			if (type == 1) {//做一下容错，有数据库里地址是错的，而且地址要+/index.html
				f = new File(dir);
			} else {
				f = new File(dir + "/index.html");
			}
			// If the file is missing, the row is deleted and the preference is reset to the
			// default id. The cursor is then requeried with the default id.
			if (!f.isFile()) {
				cr.delete(Table_anima.CONTENT_URI, "animid=" + id, null);
				pp.setPreferenceIntegerValue(
						Thread_downloadWebIncall.INCALL_ANIM_DEFAULT_ID,
						Thread_downloadWebIncall.INCALL_ANIM_PACKAGE_DEFAULT_ID);
				dir = null;
				mCursor = cr.query(Table_anima.CONTENT_URI,
						new String[]{"localdir"}, "animid=" + Thread_downloadWebIncall.INCALL_ANIM_PACKAGE_DEFAULT_ID, null, null);
				mCursor.moveToFirst();
			}
		}
		// dir is read from the cursor only when the cursor sits on a row. It is still empty at
		// this point for id 0 or after the fallback; an empty table leaves the cursor after the
		// last row, so dir stays null.
		if (TextUtils.isEmpty(dir) && !mCursor.isBeforeFirst() && !mCursor.isAfterLast())
			dir = mCursor.getString(mCursor.getColumnIndex("localdir"));
		mCursor.close();
		return dir;
	}

	/**
	 * Builds the caller record, display name and filter state, resolves srcDir and the location,
	 * prepares the hidden timer and posts the ongoing notification.
	 */
	private void initData() {
		caller_be = getBeFromContacts();//拿到联系人实体bean
		String caller_number = caller_be.getPhoneNumber();
		// An empty contact name falls back to the phone number.
		real_name = TextUtils.isEmpty(caller_be.getRealName()) ? caller_be
				.getPhoneNumber() : caller_be.getRealName();
		// A boolean preference keyed by the number itself marks it as filtered. A filtered caller
		// gets a replacement name and number label, and doQuit writes no call log row for it.
		boolean isFilter = wrapper.getPreferenceBooleanValue(caller_be
				.getPhoneNumber());
		webfunction.setPhoneNum(caller_number);

		//拿到网络来电的动画方案
		srcDir = getIncallAnimLocalDir(this, showType);

		if (isFilter) {
			real_name = getString(Common.getSaoRao(this));
			webfunction.setPhoneNum("私人");
		}
		// 获取本地归属地信息
		getLocalFromDB(caller_number);//归属地

		mChronometer = (Chronometer) findViewById(R.id.incall_timer);//开始计时器
		// The timer stays hidden until onCallRunning sets its base and shows it.
		mChronometer.setVisibility(View.GONE);
		mChronometer.setText(""+System.currentTimeMillis());

		webfunction.setCallerName(real_name);
		String photo = caller_be.getHeadImage();
		webfunction.setNetphoto(photo);
		showNotificationForCall();
	}

	/**
	 * 创建通话的状态通知
	 */
	public void showNotificationForCall() {

		// 获取手机系统的通知管理器
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The builder is created once and reused on later calls. The notification itself is
		// rebuilt with a fresh content intent each time.
		int icon = android.R.drawable.stat_sys_phone_call;
		CharSequence tickerText = getText(R.string.ongoing_call);
		long when = System.currentTimeMillis();
		if (inCallNotification == null) {
			inCallNotification = new NotificationCompat.Builder(Activity_incall_web.this);
			inCallNotification.setSmallIcon(icon);
			inCallNotification.setTicker(tickerText);
			inCallNotification.setWhen(when);
			inCallNotification.setOngoing(true);
		}
		Intent notificationIntent = new Intent(this,Activity_incall_web.class);
		notificationIntent.setPackage(getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// SINGLE_TOP reuses an instance of this activity if it is already on top, and
		// CANCEL_CURRENT replaces any earlier pending intent for request code 0.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		inCallNotification.setContentTitle(getText(R.string.ongoing_call));
		inCallNotification.setContentIntent(contentIntent);
		Notification notification = inCallNotification.build();

		// Together with setOngoing, this flag keeps the notification from being cleared by the
		// user.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		/**
		 * 最后依然使用notificationManager.notify方法，传入两个参数， 第一个参数是通知的唯一标示，
		 * 第二个参数则是刚刚构建的Notification对象，这样通知就显示出来了。
		 */
		notificationManager.notify(CALL_NOTIF_ID, notification);
	}

	Custom_GifImageView gifImageView;
	private GifDrawable gifFromAssets;
	/**
	 * Both times are elapsedRealtime values: stopTime is set in onCallEnd and compared with the
	 * timer base to get call length in seconds.
	 */
	private long stopTime = 0L;
	private long startWebTime;
	/**
	 * Set in onCallRunning; doQuit logs a duration of 0 unless this is true.
	 */
	private Boolean isCallRunning = false;
	private String real_name;
	private String srcDir;

	@Override
	protected void onResume() {
		super.onResume();
		// Listens to the proximity sensor; onDestroy unregisters the listener.
		mManager.registerListener(listener,
				mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * A reading of 0 acquires the screen-off wake lock if it is not held; any other reading
	 * releases it if held. Reference counting is turned off before release, so one release frees
	 * the lock however many times it was taken.
	 */
	class listener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			if (values != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				System.out.println("its[0]:" + values[0]);
				if (values[0] == 0.0) { // 贴近手机
					System.out.println("hands up");
					if (proximityWakeLock.isHeld()) {
						return;
					} else {
						proximityWakeLock.acquire(); // 申请设备电源锁
					}

				} else { // 远离手机
					if (!proximityWakeLock.isHeld()) {
						return;
					} else {
						proximityWakeLock.setReferenceCounted(false);
						try {
							proximityWakeLock.release(); // 释放设备电源锁
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Looks up the number, quoted and escaped by sqlEscapeString, in the contact table. A match
	 * takes its name from system contacts by contact id and its head image from the row; otherwise
	 * the unknown name and a random head image are used. Never returns null.
	 */
	public Bean_extension getBeFromContacts() {
		Bean_extension bean = null;

		Cursor cpCursor = DBManager.getInstance(this).queryCPCursor(
				new String[]{"contacts_id", "head_image"},
				"phone_number= " + DatabaseUtils.sqlEscapeString(phoneNum), null, null);
		// 1.查询联系人表
		if (cpCursor != null && cpCursor.moveToFirst()) {
			bean = new Bean_extension();
			bean.setPhoneNumber(phoneNum);

			String contactId = cpCursor.getString(cpCursor
					.getColumnIndex("contacts_id"));
			String name = DBManager.getInstance(this)
					.queryContactNameFromSystemContactByContactId(contactId);

			bean.setRealName(name);
			bean.setHeadImage(cpCursor.getString(cpCursor
					.getColumnIndex("head_image")));

		}
		// 2.联系人表没有此条数据，使用未知联系人信息
		if (bean == null) {

			bean = new Bean_extension();
			bean.setPhoneNumber(phoneNum);
			bean.setRealName(getString(R.string.unknown));
			bean.setHeadImage(Common.randomHeadImage(this, null));
		}

		// The cursor is closed only if queryCPCursor returned one.
		if (cpCursor != null)
			cpCursor.close();

		return bean;

	}

	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		// Removing the listener first stops SDK callbacks from reaching an activity being torn
		// down.
		FYCall.removeListener(this);
		if (gifFromAssets != null) {
			gifFromAssets.recycle();
		}
		try{
			getApplicationContext().unregisterReceiver(receiver);
			if(buttonAnimation!=null){
				buttonAnimation.stop();
				buttonAnimation = null;
			}
			if(mChronometer!=null)
				mChronometer.stop();
		}catch(IllegalArgumentException e){
			// Only the "Receiver not registered" error is swallowed; any other
			// IllegalArgumentException is rethrown. Because the animation and timer stops come
			// after the unregister, they are skipped when it throws.
			if (!e.getMessage().contains("Receiver not registered")) {
				throw e;
			}
		}
		webfunction.onDestroy();
		if(notificationManager!=null)
			notificationManager.cancel(CALL_NOTIF_ID);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		if (mManager != null) {
			try {
				proximityWakeLock.setReferenceCounted(false);
				proximityWakeLock.release();
				mManager.unregisterListener(listener);
			} catch (Exception e) {

			}
		}
		// Cleared here; this class never sets it to true.
		isFront = false;
		super.onDestroy();
	}

	private boolean writeed = false;

	/**
	 * 挂断电话，保存数据到系统通话记录中；
	 */
	private void doQuit() {
		// The written flag makes the log write happen once. A second call to doQuit returns here
		// at once.
		if (!writeed) {
			writeed = true;
		} else {
			return;
		}
		// Removes any pending message with what 0, the refuse action.
		mHandler.removeMessages(0);
		boolean isFilter = wrapper.getPreferenceBooleanValue(caller_be
				.getPhoneNumber());
		// 挂断电话，保存数据到系统(豆比)通话记录中；
		if (!isFilter) {
			// 存入数据库。
			ContentValues cv = new ContentValues();
			cv.put("number", caller_be.getPhoneNumber());
			// A missed call (type 3) also raises a notification showing the contact name, or the
			// unknown label if there is none.
			if (type == 3)
				Common.initNotification(this, TextUtils.isEmpty(caller_be.getRealName()) ? getString(R.string.unknown) : caller_be.getRealName(), notificationManager);
			cv.put("type", type);
			// Seconds from the timer base to stopTime, never below 0. For example, a base of 10000
			// and a stop of 75500 give 65; the value is 0 if the call never ran.
			cv.put("duration",
					mChronometer == null || !isCallRunning ? 0L
							: Math.max(0L, (stopTime - mChronometer.getBase()) / 1000));
			cv.put("date", System.currentTimeMillis());
			cv.put("name", caller_be.getRealName());
			cv.put("numberlabel",
					caller_be.getPhoneNumber());
			ContentValues extraCv = new ContentValues();
			extraCv.put("provider",
					DBManager.getInstance(this).getUserBean().getRealName());
			CallLogHelper.addCallLog(this, cv, extraCv);
		}
	}

	@Override
	public void onCallAlerting(String callID) {

	}

	@Override
	public void onCallbackSuccessful() {

	}

	@Override
	public void onIncomingCall(String callId) {
	}

	private boolean isEditWebReceiveWaitTime  = false;

	/**
	 * 打电话成功的时长
	 */
	public void editWebReceiveLog(){
		// Seconds from the timer base to stopTime, raised to 0 if negative, sent as
		// "time:65;env:...;phone_number:..." under Web_Receive.
		int time = (int)((stopTime - mChronometer.getBase())/1000);
		if(time<0)
			time=0;
		String env = NetUtils.getCurrentNetType(this);
		String phone_number = caller_be.getPhoneNumber();
		String info = "time:"+time+";env:"+env+";phone_number:"+phone_number;
		ClickLogManager.getInstance(this).editInfoLog(info,
				"Web_Receive");
	}

	@Override
	public void onCallEnd() {
		if(mChronometer!=null)
			mChronometer.stop();
		// 只适合于豆比来电页面。
		stopTime = SystemClock.elapsedRealtime();
		// type must be decided before doQuit, which writes it to the log.
		if (!hasWork) type = 3;
		doQuit();
		// The success-time entry is logged only when Brod.isRing is false.
		if(!Brod.isRing){
			int time = (int)((stopTime - mChronometer.getBase())/1000);
			if(time<0)
				time=0;
			String env = NetUtils.getCurrentNetType(this);
			String phone_number = caller_be.getPhoneNumber();
			String info = "time:"+time+";env:"+env+";phone_number:"+phone_number;
			ClickLogManager.getInstance(this).editInfoLog(info, "Receive_Web_Call_Success_Time");
		}
		// Logs the ring time if no earlier callback has done so, then logs the call length, shows
		// the monitor notification and closes the screen.
		editWebReceiveWaitTime();
		editWebReceiveLog();
		Common.showMonitorNotify(this, Brod.MONITOR_CALL_TAG, R.string.notify_msg_2);
		finish();
	}

	@Override
	public void onCallFailed(FYError error) {
		// A failed call logs its ring time and closes without writing a call log row.
		editWebReceiveWaitTime();
		finish();
	}

	@Override
	public void onCallRunning(String callID) {
		isCallRunning = true;
		editWebReceiveWaitTime();
		if(mChronometer!=null){
			mChronometer.setVisibility(View.VISIBLE);
			// Resetting the base here makes the timer and the logged duration count from the
			// moment the call connected.
			mChronometer.setBase(SystemClock.elapsedRealtime());
			mChronometer.start();
		}
	}

	/**
	 * 网络来电响铃时长
	 */
	public synchronized void editWebReceiveWaitTime(){
		// The synchronized method and the flag together ensure a single log. The first of
		// onCallRunning, onCallEnd or onCallFailed records the seconds since onCreate, so an
		// answered call reports its time to answer.
		if(!isEditWebReceiveWaitTime){
			long time = (System.currentTimeMillis()-startWebTime)/1000;
			String env = NetUtils.getCurrentNetType(this);
			String phone_number = caller_be.getPhoneNumber();
			String info = "time:"+time+";env:"+env+";phone_number:"+phone_number;
			ClickLogManager.getInstance(this.getApplicationContext()).editInfoLog(info, "Web_Receive_Wait_time");
			umeng();
			isEditWebReceiveWaitTime = true;
		}

	}


	@Override
	public void onCallbackFailed(FYError error) {

	}

	@Override
	public void onOutgoingCall(String callId) {

	}

	/**
	 * Handles the PHONE_NUMBER broadcast by reading the number from Brod.targetPhone and looking
	 * it up in the contact table. The text views are bound only by showGif, so in web mode they
	 * are looked up here first.
	 */
	class myReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Brod.PHONE_NUMBER)) {
				String phoneNumber = Brod.targetPhone;
				Cursor cpCursor = DBManager.getInstance(context).queryCPCursor(
						new String[]{"phone_number", "head_image",
								"display_name"},
						"phone_number=" + DatabaseUtils.sqlEscapeString(phoneNumber), null, null);
				if (attribution == null) {
					name = (TextView) findViewById(R.id.in_call_name);
					attribution = (TextView) findViewById(R.id.in_call_attribution);
				}
				// A match updates the bridge and the screen with display_name, keeping the stored
				// location text. No match shows a fixed unknown label and the bridge's location.
				if (cpCursor != null && cpCursor.moveToFirst()) {
					String realName = cpCursor.getString(cpCursor.getColumnIndex("display_name"));
					webfunction.setCallerName(realName);
					webfunction.setPhoneNum(phoneNumber);
					name.setText(realName);
					attribution.setText(phoneNumber + " " + attributions);
				} else {
					// 控件可能尚未初始化，此时重新获取控件对象
					try {
						name.setText("未知");
					}catch(NullPointerException e){
						name = (TextView) findViewById(R.id.in_call_name);
						name.setText("未知");
					}
					attribution.setText(phoneNumber + " "+ webfunction.getLocal());
				}
			}
		}
	}

}
