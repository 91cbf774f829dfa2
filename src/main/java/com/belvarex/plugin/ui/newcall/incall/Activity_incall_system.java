/*
 * Shows a full-screen incoming-call screen over the lock screen and lets the user answer or refuse
 * the call by dragging a button. The background is either a local HTML page in a WebView or a GIF.
 * onCreate reads the "fake" extra and fills the caller's name, number, photo and location into a
 * WebFunction_incall_system object, which the page's JavaScript and the native views both read. It
 * then builds the chosen view and registers a receiver for finish, hang-up, answer, play-media and
 * caller-update broadcasts. In fake mode it shows fixed caller data, a cover image and looping
 * audio, and the answer and hang-up broadcasts open the login screen instead of acting on the
 * call.
 */
package com.belvarex.plugin.ui.newcall.incall;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.clicklog.NetUtils;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.Activity_Guide;
import com.belvarex.plugin.ui.Activity_firstLogin;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.beans.Bean_extension;
import com.belvarex.plugin.ui.newcall.agora.receiver.Brod;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.CompatibleUtils;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.belvarex.plugin.utils.image.DecodeStreamUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

public class Activity_incall_system extends Base_activity {
	/**
	 * Set true in onResume and false in onDestroy, so other code can tell whether this screen is
	 * showing.
	 */
	public static boolean isFront = false;
	public static boolean isCalling = false;
	private WebView mWebView;
	private WebFunction_incall_system webfunction;
	private TextView name, attribution;
	private Bean_extension caller_be;
	private ImageView animation_btn, left_btn, right_btn, left_hungup_btn,
			hungup_btn, right_answer_btn, incallHandBg;
	private CheckBox soundoff_btn, loudspeaker_btn;
	private RelativeLayout rl;
	private String srcDir;
	/**
	 * Broadcast actions handled by myReceiver; a sender must use these exact strings.
	 */
	public static String ACTION_FINISH = "com.belvarex.plugin.ui.newcall.incall.finish";
	public static String ACTION_HNAGUP = "com.belvarex.plugin.ui.newcall.incall.hangup";
	public static String ACTION_ANWSER = "com.belvarex.plugin.ui.newcall.incall.anwser";
	public static String ACTION_PLAYMEDIA = "com.belvarex.plugin.ui.newcall.incall.playmedia";
	/**
	 * If this key is present in the starting intent's extras, whatever its value, the screen
	 * switches into fake mode.
	 */
	public static String LABEL_FAKE = "fake";
	private myReceiver receiver;
	private boolean isFake = false;
	private MediaPlayer mPlayer;
	private PreferencesProviderWrapper wrapper;
	private LinearLayout incallLeftRight;

	private GifDrawable gifFromAssets;
	Custom_GifImageView gifImageView;
	private View view_gif;
	/**
	 * Display mode from Activity_incall_web.queryAnimType: 1 shows a GIF and 0 shows the WebView,
	 * or a GIF if the path ends in "gif". Any other value sets up neither.
	 */
	int showType = 0;
	private Chronometer timer;
	/**
	 * Location text shown after the number in GIF mode; it falls back to the unknown-location
	 * label.
	 */
	String local = "";
	private AnimationDrawable buttonAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bd = getIntent().getExtras();
		if (null != bd) {
			if (bd.containsKey(LABEL_FAKE)) {
				isFake = true;
			}
		}
		if (isFake) {
			playMedia();
		}
		if (!isFake) {
			ClickLogManager.getInstance(this).editClickLog("Web_Receive_Num");
			ClickLogManager.getInstance(this).uploadClickLogItemNow(
					"Active_user_incall_local", "活跃用户_本地来电");
		}
		// These flags let the screen appear over the keyguard, wake the display and keep it on for
		// the whole call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		wrapper = new PreferencesProviderWrapper(this);
		setContentView(R.layout.layout_incall_webview);
		initWidget();

		// showType must be read before initData, which uses it to pick srcDir; initShowView then
		// uses that srcDir, so the three calls must keep this order.
		showType = Activity_incall_web.queryAnimType(this);

		// webfunction must exist before initData fills it and before initShowView exposes it to
		// the page as "webfunction".
		webfunction = new WebFunction_incall_system(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		initData();

		initShowView();
		receiver = new myReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_FINISH);
		filter.addAction(ACTION_HNAGUP);
		filter.addAction(ACTION_ANWSER);
		filter.addAction(ACTION_PLAYMEDIA);
		filter.addAction(Brod.PHONE_NUMBER);
		// Registered here and unregistered in onDestroy. Brod.PHONE_NUMBER lets another component
		// ask this screen to refresh the caller's name.
		registerReceiver(receiver, filter);
		setResult(RESULT_OK);

	}

	private void initWidget() {
		animation_btn = (ImageView) findViewById(R.id.in_call_phone_button_animation_btn);
		rl = (RelativeLayout) findViewById(R.id.incall_front_bg);
		// 拖拽的手势背景
		incallLeftRight = (LinearLayout) findViewById(R.id.incall_left_right);
		incallHandBg = (ImageView) findViewById(R.id.incall_hand_bg);
		mWebView = (WebView) findViewById(R.id.incallWeb);
		gifImageView = (Custom_GifImageView) findViewById(R.id.gif1);
		view_gif = findViewById(R.id.view_gif);
		name = (TextView) findViewById(R.id.in_call_name);
		attribution = (TextView) findViewById(R.id.in_call_attribution);
		left_btn = (ImageView) findViewById(R.id.in_call_left_btn);
		right_btn = (ImageView) findViewById(R.id.in_call_right_btn);
		left_hungup_btn = (ImageView) findViewById(R.id.in_call_left_btn_hungup_btn);
		hungup_btn = (ImageView) findViewById(R.id.in_call_btn_hungup_btn);
		soundoff_btn = (CheckBox) findViewById(R.id.in_call_btn_soundoff_btn);
		right_answer_btn = (ImageView) findViewById(R.id.in_call_btn_answer_btn);
		loudspeaker_btn = (CheckBox) findViewById(R.id.in_call_btn_loudspeaker_btn);
		timer = (Chronometer) findViewById(R.id.incall_timer);

	}

	/**
	 * Sets up the chosen background once srcDir is known. In GIF mode a real call's play is logged
	 * right away.
	 */
	private void initShowView() {
		if (showType == 1) {
			showGif(srcDir);
			if (!isFake) {
				ClickLogManager.getInstance(Activity_incall_system.this)
						.editClickLog("Incall_Video_Play");
			}
		} else if (showType == 0) {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.addJavascriptInterface(webfunction, "webfunction");
			// 加载本地页面。
			if (null != srcDir && !srcDir.isEmpty() && srcDir.length() > 3) {
				String temp = srcDir.substring(srcDir.length() - 3,
						srcDir.length());
				if (temp.toLowerCase().equals("gif")) {
					showGif(srcDir);
				} else {
					mWebView.loadUrl("file://" + srcDir
							+ "/index.html");
				}
			}

			// Returning true consumes long presses, so the WebView's default long-press handling
			// does not run.
			mWebView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			mWebView.setWebViewClient(new WebViewClient() {
				// In WebView mode the play is logged only once the page has finished loading.
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (!isFake) {
						ClickLogManager.getInstance(
								Activity_incall_system.this).editClickLog(
								"Incall_Video_Play");
					}
				}
			});

			mWebView.setWebChromeClient(new WebChromeClient());
		}
	}

	/**
	 * Used for GIF display from either mode. It also builds the native caller line, in-call
	 * buttons and drag-to-answer gesture.
	 */
	private void showGif(String srcDir) {
		view_gif.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);
		timer.setVisibility(View.GONE);
		// The chronometer starts counting when the GIF screen opens and stays hidden until the
		// call is answered.
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();

		try {
			// 获取文件的字节数
			InputStream is = new FileInputStream(srcDir);
			// available() on a file stream gives the bytes left, so the whole GIF fits one buffer.
			// A read failure is only printed, and the GIF view stays empty.
			byte[] b = new byte[is.available()];
			// 一次性读取
			is.read(b);
			is.close();
			gifFromAssets = new GifDrawable(b);
			gifImageView.setResource(gifFromAssets);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// A null location or the value "-1" is replaced by the unknown-location label. That label
		// is written back to webfunction so the page and the native views agree.
		if (null != webfunction.getLocal()) {
			if (webfunction.getLocal().equals("-1")) {
				local = "未知归属地";
				webfunction.setLocal(local);
			} else {
				local = webfunction.getLocal();
			}
		} else {
			local = "未知归属地";
			webfunction.setLocal(local);
		}
		name.setText(webfunction.getCaller());
		attribution.setText(webfunction.getPhoneNum() + " " + local);

		// The cast needs animation_btn's background to be an AnimationDrawable.
		buttonAnimation = (AnimationDrawable) animation_btn.getBackground();
		buttonAnimation.start();

		// The in-call controls stay hidden until the drag gesture answers the call.
		hungup_btn.setVisibility(View.GONE);
		soundoff_btn.setVisibility(View.GONE);
		loudspeaker_btn.setVisibility(View.GONE);

		soundoff_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setMute();
			}
		});

		loudspeaker_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Toggles the speaker from the audio manager's current state, not from the
				// checkbox state.
				audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
			}
		});

		hungup_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				webfunction.refuse();
				finish();
			}
		});

		animation_btn.setOnTouchListener(new OnTouchListener() {
			// Last raw X seen, kept across the events of one gesture by this listener instance.
			int lastX = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int ea = event.getAction();
				switch (ea) {
				case MotionEvent.ACTION_DOWN:
					// A press swaps the pulsing hint for a still image and shows the two drop
					// targets.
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
					// Re-lays the button centred on the finger horizontally while keeping its top
					// and bottom. A 100-pixel-wide button at raw X 400 spans 350 to 450.
					int l = lastX - v.getWidth() / 2;
					int b = v.getBottom();
					int r = lastX + v.getWidth() / 2;
					int t = v.getTop();
					v.layout(l, t, r, b);
					v.postInvalidate();
					break;
				case MotionEvent.ACTION_UP:
					// A release past the answer target's left edge answers, one before the hang-up
					// target's right edge refuses, and anything between restores the idle state.
					// With the targets ending at 200 and starting at 800, a release at 850
					// answers, 150 refuses and 500 resets.
					if (lastX > right_answer_btn.getLeft()) {
						timer.setVisibility(View.VISIBLE);

						webfunction.answer();
						animation_btn.setVisibility(View.GONE);
						right_answer_btn.setVisibility(View.GONE);
						left_hungup_btn.setVisibility(View.GONE);

						loudspeaker_btn.setVisibility(View.VISIBLE);
						soundoff_btn.setVisibility(View.VISIBLE);
						hungup_btn.setVisibility(View.VISIBLE);
						attribution.setVisibility(View.GONE);

					} else if (lastX < left_hungup_btn.getRight()) {
						webfunction.refuse();
						finish();
					} else {
						// The animation is reloaded from its resource because the press replaced
						// the background with answer_05.
						animation_btn
								.setBackgroundResource(R.drawable.in_call_phone_button_animation);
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

				// Returning true claims the whole gesture, so MOVE and UP events keep arriving
				// here.
				return true;
			}
		});
	}

	/**
	 * Stores "province city" in webfunction. A number that Common.isMobile rejects stores a single
	 * space. The early returns store nothing.
	 */
	public void getLocalFromDB(String number) {

		String city = "";
		String province = "";
		if (Common.isMobile(number)) {
			String threeStr = number.substring(0, 3);
			String fourStr = number.substring(3, 7);
			if (!TextUtils.isDigitsOnly(threeStr) || !TextUtils.isDigitsOnly(fourStr))
				return;
			// The four digits after the three-digit prefix become a zero-based row offset. For
			// 13812345678 the table is number_138, and "1234" becomes offset 1233, the 1234th row.
			fourStr = Integer.toString(Integer.parseInt(fourStr) - 1);

			SQLiteDatabase sqLiteDatabase;
			sqLiteDatabase = openOrCreateDatabase("number_location.db",
					MODE_PRIVATE, null);
			// Nothing is queried unless the preference records that the location database finished
			// downloading.
			int dbStates = wrapper.getPreferenceIntegerValueHaveDefault(
					Activity_Guide.LABEL_NUMBERLOCATION_DOWN,
					Activity_Guide.LABEL_NUMBERLOCATION_DOWN_FAILE);
			if (dbStates != Activity_Guide.LABEL_NUMBERLOCATION_DOWN_OK) {
				return;
			}
			Cursor cursor = sqLiteDatabase.rawQuery("select p.province,"
					+ "c.city from " + "number_" + threeStr + " n "
					+ "left join city c " + "on n.city_id=c._id "
					+ "left join province p "
					+ "on c.province_id=p.id limit " + fourStr + ",1", null);

			if (cursor != null && cursor.getCount() >= 1) {
				// With "limit offset,1" at most one row comes back.
				while (cursor.moveToNext()) {
					province = cursor.getString(0);
					city = cursor.getString(1);
				}
			}
		}

		webfunction.setLocal(province + " " + city);
	}

	@Override
	protected void onDestroy() {
		try {
			if (gifFromAssets != null) {
				gifFromAssets.stop();
				gifFromAssets.recycle();
			}
			if (null != timer) {
				timer.stop();
			}
			if( buttonAnimation != null ){
				buttonAnimation.stop() ;
			}
		} catch (NullPointerException e) {
		}
		stopMedia();
		isFront = false;
		// Exceptions from unregistering are swallowed, so teardown still reaches super.onDestroy.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		isFront = true;
		super.onResume();
	}

	@SuppressLint("NewApi")
	private void initData() {
		caller_be = new Bean_extension();
		caller_be = getBeFromContacts();
		srcDir = Activity_incall_web.getIncallAnimLocalDir(this, showType);
		if (!isFake) {
			// The caller name is the contact's real name, or the number if that name is empty.
			// Unmatched numbers already carry the unknown label from getBeFromContacts, so the
			// number is used only when a matched contact's name is blank.
			String s = TextUtils.isEmpty(caller_be.getRealName()) ? caller_be
					.getPhoneNumber() : caller_be.getRealName();
			String caller_number = caller_be.getPhoneNumber();
			if (!caller_number.isEmpty()) {
				// A true boolean preference keyed by the number itself marks it. The name is then
				// replaced by the string whose id Common.getSaoRao returns.
				boolean isFilter = wrapper.getPreferenceBooleanValue(caller_number);
				if (isFilter) {
					s = getString(Common.getSaoRao(this));
				}
			}
			webfunction.setCallerName(s);
			webfunction.setPhoneNum(caller_number);
			getLocalFromDB(caller_number);
		} else {
			// Fake mode fills fixed caller values and covers the screen with a cover image until
			// the first touch.
			webfunction.setCallerName("小逗比");
			webfunction.setPhoneNum("12100001111");
			webfunction.setLocal("逗比基地");
			rl.setVisibility(View.VISIBLE);
			CompatibleUtils.setBackgroud(rl, DecodeStreamUtil.getDrawable(
					R.drawable.cover_bg, getResources()));
			rl.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {

					// The first touch down removes the cover and reveals the drag button.
					// Returning false leaves the touch unconsumed.
					switch (arg1.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (null != rl) {
							animation_btn.setVisibility(View.VISIBLE);
							rl.setVisibility(View.GONE);
						}
						break;
					}
					return false;
				}
			});
			animation_btn.setVisibility(View.INVISIBLE);
			incallLeftRight.setBackgroundResource(R.drawable.cover_lead);

			// 拖拽的手势背景
			incallHandBg.setImageBitmap(DecodeStreamUtil.getBitmap(
					R.drawable.shou, getResources()));
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			int width = metric.widthPixels;
			// The hand hint slides from x 10 to a quarter of the screen width at a fixed y of 50,
			// taking 1400 ms and repeating forever. A 1080-pixel screen gives an end x of 270.
			TranslateAnimation am = new TranslateAnimation(10f, width / 4, 50f, 50f);
			am.setDuration(1400);
			am.setRepeatCount(Animation.INFINITE);
			incallHandBg.setAnimation(am);
			am.startNow();
		}
		String photo = caller_be.getHeadImage();
		webfunction.setNetphoto(photo);
	}

	/**
	 * Resolves the caller from the intent's "incomingNumber" extra. A matching row in the app's
	 * contact table gives the number, the system contact name and the head image. A blank number
	 * or no match gives a bean with the unknown name and a random head image, so the result is
	 * never null.
	 */
	public Bean_extension getBeFromContacts() {
		Bean_extension bean = null;
		String incomingNumber = getIntent().getStringExtra("incomingNumber");
		if (org.apache.http.util.TextUtils.isBlank(incomingNumber)) {
			incomingNumber = "";
		} else {
			Cursor cpCursor = DBManager.getInstance(this).queryCPCursor(
					new String[] { "phone_number",
							"contacts_id", "head_image" },
					"phone_number" + "=?", new String[] { incomingNumber }, null);
			if (cpCursor != null && cpCursor.moveToFirst()) {
				bean = new Bean_extension();
				bean.setPhoneNumber(cpCursor.getString(cpCursor
						.getColumnIndex("phone_number")));
				String contactId = cpCursor.getString(cpCursor
						.getColumnIndex("contacts_id"));
				String realName = DBManager.getInstance(this)
						.queryContactNameFromSystemContactByContactId(contactId);
				bean.setRealName(realName);
				bean.setHeadImage(cpCursor.getString(cpCursor
						.getColumnIndex("head_image")));
				cpCursor.close();
			}
		}
		if (bean == null) {
			bean = new Bean_extension();
			bean.setPhoneNumber(incomingNumber);
			bean.setRealName(getString(R.string.unknown));
			bean.setHeadImage(Common.randomHeadImage(this, null));
		}
		return bean;
	}

	/**
	 * 编写来电被记录的日志
	 */
	public void editLocalReceiveLog() {
		// The duration comes from the newest system call-log entry for the number and stays 0 when
		// there is no number or no entry. The text reads like "time:35;env:...;phone_number:...".
		if (null != caller_be) {
			int time = 0;
			String env = NetUtils.getCurrentNetType(this);
			String phone_number = caller_be.getPhoneNumber();
			Cursor cursor = null;
			if (null != phone_number && !phone_number.equals("")) {
				// The limit clause is carried in the sort-order argument so only the latest call
				// for the number is returned. Index 1 in the cursor is DURATION.
				cursor = getContentResolver().query(
						CallLog.Calls.CONTENT_URI, 
						new String[] { CallLog.Calls._ID, 
										CallLog.Calls.DURATION },
						" number=? ", 
						new String[] { phone_number },
						" _id desc limit 1 ");
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					time = cursor.getInt(1);
				}
			}
			String info = "time:" + time + ";env:" + env + ";phone_number:"
					+ phone_number;
			ClickLogManager.getInstance(this).editInfoLog(info,
					"Local_Receive");
		}
	}

	@Override
	public void finish() {
		// Refusing, the finish broadcast and back presses all end here, so for real calls the
		// receive log is written and Brod.isReceiveRing is cleared.
		if (!isFake) {
			editLocalReceiveLog();
			Brod.isReceiveRing = false;
		}
		super.finish();
	}
	private void playMedia() {

		try {
			// MediaPlayer.create returns null on failure; the catch turns the resulting exception
			// into a log line.
			mPlayer = MediaPlayer.create(this, R.raw.husbandcome);
			mPlayer.setLooping(true);
			mPlayer.start();
		} catch (Exception ex) {
			Log.e("TAG", "播放音乐失败了");
		}

	}

	private void stopMedia() {
		try {
			// Nulling mPlayer makes later calls, such as the one from onDestroy, do nothing.
			if (mPlayer != null) {
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}
		} catch (Exception ex) {

		}

	}

	@Override
	public void onBackPressed() {
		// In fake mode, back opens the login screen and finishes; the default back handling still
		// runs afterwards.
		if (isFake) {
			goLogin();
			finish();
		}
		super.onBackPressed();
	}

	private void goLogin() {
		startActivity(new Intent(this, Activity_firstLogin.class));
		Map<String, String> m = new HashMap<String, String>();
		m.put("clickGotoRegist", "去注册");
		MobclickAgent.onEvent(this, "splash", m);
	}

	/**
	 * Sends a headset-hook key press through the shell "input" command. If starting it throws
	 * IOException, it falls back to ordered MEDIA_BUTTON broadcasts of key down then key up,
	 * delivered only to receivers holding CALL_PRIVILEGED.
	 */
	private void answer() {

		try {
			Runtime.getRuntime().exec(
					"input keyevent "
							+ Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));

		} catch (IOException e) {
			// Runtime.exec(String) had an I/O problem, try to fall back
			String enforcedPerm = "android.permission.CALL_PRIVILEGED";
			Intent btnDown = new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(
							Intent.EXTRA_KEY_EVENT,
							new KeyEvent(KeyEvent.ACTION_DOWN,
									KeyEvent.KEYCODE_HEADSETHOOK));
			Intent btnUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
					Intent.EXTRA_KEY_EVENT,
					new KeyEvent(KeyEvent.ACTION_UP,
							KeyEvent.KEYCODE_HEADSETHOOK));
			sendOrderedBroadcast(btnDown, enforcedPerm);
			sendOrderedBroadcast(btnUp, enforcedPerm);
		}
	}

	/**
	 * Imitates plugging in a headset, pressing and releasing its hook button and unplugging it, as
	 * four ordered broadcasts in that order. FLAG_RECEIVER_REGISTERED_ONLY limits the plug
	 * broadcasts to dynamically registered receivers. Failures are printed and ignored.
	 */
	public synchronized void answerRingingCall() {
		try {
			Intent plugIn = new Intent(Intent.ACTION_HEADSET_PLUG);
			plugIn.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			plugIn.putExtra("state", 1);
			plugIn.putExtra("microphone", 1);
			plugIn.putExtra("name", "Headset");
			sendOrderedBroadcast(plugIn,
					"android.permission.CALL_PRIVILEGED");
			Intent buttonDown = new Intent("android.intent.action.MEDIA_BUTTON");
			KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_HEADSETHOOK);
			buttonDown.putExtra("android.intent.extra.KEY_EVENT",downEvent);
			sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
			Intent buttonUp = new Intent("android.intent.action.MEDIA_BUTTON");
			KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_HEADSETHOOK);
			buttonUp.putExtra("android.intent.extra.KEY_EVENT",upEvent);
			sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
			Intent plugOut = new Intent(Intent.ACTION_HEADSET_PLUG);
			plugOut.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			plugOut.putExtra("state", 0);
			plugOut.putExtra("microphone", 1);
			plugOut.putExtra("name", "Headset");
			sendOrderedBroadcast(plugOut,
					"android.permission.CALL_PRIVILEGED");
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Gets the telephony binder through ServiceManager by reflection and invokes endCall on it.
	 * Any failure is swallowed, so nothing is reported.
	 */
	public static void hangup() {
		try {
			Class c = Class.forName("android.os.ServiceManager");
			// get the getService method
			Method method = c.getMethod("getService", String.class);
			// get the telephony service
			IBinder binder = (IBinder) method.invoke(null,
					new Object[] { Context.TELEPHONY_SERVICE });
			ITelephony telephony = ITelephony.Stub.asInterface(binder);
			telephony.getClass().getMethod("endCall").invoke(telephony);// 挂电话 (endCall is gone from newer platforms: called by name)
		} catch (Exception e) {
		}

	}

	AudioManager audioManager;
	/**
	 * Tracks whether setMute last muted the microphone. It starts false and flips on each toggle,
	 * apart from the checkbox's own state.
	 */
	boolean state = false;

	/**
	 * Each toggle first sets MODE_NORMAL. Unmuting restores MODE_IN_CALL, while muting leaves the
	 * mode normal.
	 */
	private void setMute() {
		audioManager.setMode(AudioManager.MODE_NORMAL);
		if (state) {
			audioManager.setMicrophoneMute(false);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			state = false;
		} else {
			audioManager.setMicrophoneMute(true);
			state = true;
		}

	}

	/**
	 * Handles the broadcasts registered in onCreate. In fake mode, hang-up and answer open the
	 * login screen instead of acting on the call, and answer also closes this screen.
	 */
	class myReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_FINISH)) {
				finish();
			} else if (action.equals(ACTION_HNAGUP)) {
				if (!isFake) {
					hangup();
				} else {
					goLogin();
				}
			} else if (action.equals(ACTION_ANWSER)) {
				if (!isFake) {
					answer();
				} else {
					goLogin();
					finish();
				}
			} else if (action.equals(ACTION_PLAYMEDIA)) {
				playMedia();
			} else if(action.equals(Brod.PHONE_NUMBER)){
				// The number comes from the activity's starting intent, not from the broadcast.
				// display_name is read from the app's contact table.
				String phoneNumber = getIntent()
						.getStringExtra("incomingNumber");
				Cursor cpCursor = DBManager.getInstance(context).queryCPCursor(
						new String[] { "display_name",
								"head_image" }, "phone_number" + "=?",
								new String[] { phoneNumber }, null);
				if (cpCursor != null && cpCursor.moveToFirst()) {
					String realName = cpCursor.getString(cpCursor
							.getColumnIndex("display_name"));
					webfunction.setCallerName(realName);
					webfunction.setPhoneNum(phoneNumber);
					name.setText(realName);
				} else {
					webfunction.setCallerName("未知");
					webfunction.setPhoneNum(phoneNumber + " "
							+ webfunction.getLocal());
					name.setText("未知");
					attribution.setText(phoneNumber + " "
							+ webfunction.getLocal());
				}
			}
		}
	}
}
