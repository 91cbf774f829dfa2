/*
 * Runs the screen for an outgoing network call. On create it resolves the dialed number to a
 * contact profile, posts an ongoing-call notification, builds the views, registers with the FYCall
 * SDK as listener and broadcasts a request to open the game. On first resume it asks the server
 * for the target's account: a non-blank id starts mCall.networkCall, and any error or blank id
 * falls back to placeCallGsm. SDK callbacks set current_call_state and post a delayed code_exit
 * message to mHandler, and exit() uses that state to write the call log, retry, switch to a
 * regular call, or finish. The flags alerting, onCallFailed and placeCallGsmed, together with
 * whether the end and GSM buttons are still clickable, decide which ending path runs.
 */
package com.belvarex.plugin.ui.newcall.incall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltanex.sdk.FYCall;
import com.beltanex.sdk.FYCallListener;
import com.beltanex.sdk.FYError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.clicklog.NetUtils;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.imageutils.UILManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.Harass_phone;
import com.belvarex.plugin.ui.PostRequest;
import com.belvarex.plugin.ui.beans.Bean_extension;
import com.belvarex.plugin.ui.newcall.agora.receiver.Brod;
import com.belvarex.plugin.ui.newcall.agora.service.SystemPhoneStateListener;
import com.belvarex.plugin.ui.newcall.redenevlope.Activity_redEnvelope;
import com.belvarex.plugin.utils.CallLogHelper;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

/**
 * One instance receives SDK call events, checkbox toggles and button clicks, so all three share
 * the call-state fields below.
 */
public class Activity_outcall extends Base_activity implements FYCallListener,
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private View playLay;
	private FYCall mCall;
	private Chronometer mChronometer;
	private TextView callState, phoneTv, nameTv;
	private PreferencesProviderWrapper wrapper;
	/**
	 * Static, so it outlives the activity; editCallTime sets it to the chronometer reading in
	 * whole seconds.
	 */
	public static int webCallTime = 0;
	private String outCallNumber;
	private CheckBox muteCB, spakerCB;
	private ImageView headImg, iconImg, palyGamBtn, goSysCallBtn, endCallBtn;
	/**
	 * Scratch fields that formatChronometer overwrites on every call.
	 */
	private String xiaoshi, fen, miao;
	private ImageView backImg;
	private AudioManager audioManager;
	/**
	 * Intent extra key that onCreate reads to get the number being dialed.
	 */
	public static String CALL_TAGET_PHONE = "outcall_phone";
	private Bean_extension caller_be;

	/**
	 * 传感器用
	 */
	private SensorManager mManager;
	private SensorEventListener listener;
	private PowerManager powerManager = null;
	/**
	 * Created in initParams, acquired by the proximity listener when the sensor reads 0, and
	 * released when the reading changes or in onDestroy.
	 */
	private PowerManager.WakeLock proximityWakeLock = null;

	/**
	 * 呼叫状态
	 */
	private final int code_default = 0;
	private final int code_refuse = 1;
	private final int code_called = 2;
	private final int code_callbusy = 3;
	private final int code_unline = 4;
	private final int code_ringing = 5;
	private final int code_fail = 6;
	private final int code_exit = 7;
	/**
	 * The code_unline and code_exit values also serve as mHandler message codes. This field starts
	 * at code_default, the SDK callbacks change it, and exit() branches on it.
	 */
	private int current_call_state = code_default;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.jingyin_btn:
			// Mute goes straight to the SDK, whatever the call state.
			mCall.setMuteEnabled(isChecked);
			break;
		case R.id.yangshengqi_btn:
			// While the remote side is alerting and nothing has failed, speaker routing belongs to
			// the SDK. Before that, or after a failure when tones play locally, it is set through
			// AudioManager.
			if (alerting && !onCallFailed) {
				mCall.setSpeakerEnabled(isChecked);
			} else {
				setSpakerEnable(isChecked);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Set from the account lookup: any "os" value other than "android" makes this true. That
	 * triggers notifyCalled and enables the redial loop in exit().
	 */
	private boolean tagteIsIos = false;
	private PreferencesProviderWrapper prefProviderWrapper;
	private Bean_extension userBean;
	public static final int CALL_NOTIF_ID = 1;

	private static NotificationManager notificationManager;
	private NotificationCompat.Builder inCallNotification;
	private String fyOutAccount;
	/**
	 * Reset in onCreate; editWebCallWaitTime reports whole seconds elapsed since this moment.
	 */
	private long startWebCallTime = System.currentTimeMillis();
	/**
	 * Static flag set to true when the SDK reports the call running.
	 */
	private static boolean isOnCallRunning = false;

	private long startWebCallSuccessTime;
	private static Boolean isWebToLocal = false;

	private int tryCount = 0;
	/**
	 * code_unline redials the same account and counts attempts in tryCount. code_exit ends the
	 * call: if the GSM button was disabled by a switch request and no regular call was placed yet,
	 * it places one and finishes; otherwise it runs exit().
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case code_unline:
				tryCount++;
				mCall.networkCall(fyOutAccount, 1, false, fyOutAccount);
				break;
			case code_exit:
				if (!goSysCallBtn.isClickable() && !placeCallGsmed) {
					placeCallGsm(outCallNumber, false, false);
					finish();
				} else {
					exit();
				}
				break;
			}
		}
	};
	private GifDrawable gifFromAssets;
	private String uri = null;
	/**
	 * Kept as a field so onDestroy can cancel the lookup if it is still in flight.
	 */
	private JsonObjectRequest queryFYCountRequest = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_call_activity);
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		
		// Restarts the wait-time clock, because the field initializer ran when the object was
		// built, not when the screen appeared.
		startWebCallTime = System.currentTimeMillis();
		outCallNumber = getIntent().getStringExtra(
				Activity_outcall.CALL_TAGET_PHONE);
		// Must come after outCallNumber is set, since the lookup reads that field; initView below
		// depends on caller_be.
		caller_be = getBeFromContacts();

		wrapper = new PreferencesProviderWrapper(this);
		showNotificationForCall();
		initParams();
		initView();
		mCall = FYCall.instance();
		// Paired with FYCall.removeListener in onDestroy, so a finished screen gets no more call
		// events.
		FYCall.addListener(this);
		myReceiver = new outcallReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Brod.ACTION_REDENVELPOE_GAMERESULT);
		filter.addAction(Activity_incall_system.ACTION_FINISH);
		// Listens for the game result, which finish() reads, and for an external request to close
		// this screen.
		registerReceiver(myReceiver, filter);

		boolean isFirstRun = prefProviderWrapper.getPreferenceBooleanValue(
				"calllognotify", false);
		// The help animation is considered only when the "calllognotify" preference is on, and
		// showHelpClick then shows it at most once.
		if (isFirstRun) {
			showHelpClick();
		}
		// The game opens automatically; passing true also records the Game_Autorun click.
		playGame(true);
		ClickLogManager.getInstance(getApplicationContext());
		ClickLogManager.editClickLog("Game_pre_page");
	}

	private void showHelpClick() {

		// One-shot flag: the first showing stores true, so later calls hide the view instead.
		String tag = "help_game_start";
		boolean showed = prefProviderWrapper.getPreferenceBooleanValue(tag,
				false);

		Custom_GifImageView helpClick = (Custom_GifImageView) this
				.findViewById(R.id.help_click);
		if (showed == false) {
			prefProviderWrapper.setPreferenceBooleanValue(tag, true);
			helpClick.setVisibility(View.VISIBLE);
			try {
				InputStream is = getResources().getAssets()
						.open("help_click.gif");
				// Sizes the buffer from available(), then hands the whole asset to GifDrawable as
				// bytes.
				int length = is.available();
				byte[] b = new byte[length];
				is.read(b);
				is.close();
				gifFromAssets = new GifDrawable(b);
				helpClick.setResource(gifFromAssets);

			} catch (Exception ex) {
				Log.i("outcall_debug", ex.toString());
				ex.printStackTrace();
			}

		} else {
			helpClick.setVisibility(View.GONE);
		}
	}

	private Bean_extension getBeFromContacts() {
		String outCallNumber = this.outCallNumber;
		String contactId = getIntent().getStringExtra("contacts_id");
		// The number is escaped before being put into the selection, so quotes in it cannot break
		// the SQL. String.valueOf turns a null number into the text "null".
		Cursor cpCursor = DBManager.getInstance(this).queryCPCursor(
				new String[] { "extension_id", "phone_number" },
				"phone_number=" + DatabaseUtils.sqlEscapeString(
						String.valueOf(outCallNumber)), null, null);
		Bean_extension bean = null;
		// Only the first matching row is used.
		if (cpCursor != null && cpCursor.moveToFirst()) {
			bean = new Bean_extension();
			bean.setExtensionId(cpCursor
					.getString(cpCursor
							.getColumnIndex("extension_id")));
			bean.setPhoneNumber(this.outCallNumber);

			// A head image is derived only when a numeric "contacts_id" extra was passed; a
			// non-numeric value makes parseInt throw.
			if (contactId != null) {
				bean.setHeadImage(Common.pseudoRandomHeadImageByContactId(
						Integer.parseInt(contactId), this));
			}

			String real_name = DBManager.getInstance(
					Activity_outcall.this)
					.queryContactNameFromSystemContactByContactId(contactId);
			// An empty system-contact name is replaced by a fixed placeholder string.
			bean.setRealName(TextUtils
					.isEmpty(real_name) ? "未知" : real_name);
		}
		// 未找到朋友记录时使用默认资料
		if (bean == null) {
			bean = new Bean_extension();
			bean.setPhoneNumber(this.outCallNumber);
			bean.setHeadImage("login_head");
			bean.setRealName(getString(R.string.unknown));
		}
		cpCursor.close();
		return bean;
	}

	private void initParams() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		try {
			mManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		} catch (NullPointerException e) {

		}

		listener = new listener();
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// This lock turns the screen off while held; the proximity listener decides when it is
		// held.
		proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
	}

	private void initView() {
		iconImg = (ImageView) findViewById(R.id.call_freeIcon);
		backImg = (ImageView) findViewById(R.id.hv_head_big);
		String imageUri = caller_be.getHeadImage();
		headImg = (ImageView) findViewById(R.id.hv_head);
		if (!URLUtil.isNetworkUrl(imageUri) && imageUri != null) {
			imageUri = "drawable://"
					+ getResources().getIdentifier(imageUri, "drawable",
							"com.belvarex.plugin");
		}

		// The large background shows a blurred copy of the head image. If loading fails, the
		// login_head drawable is blurred instead.
		ImageLoader.getInstance().loadImage(imageUri,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.login_head);
						doBlur(bitmap, backImg);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						doBlur(loadedImage, backImg);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});

		// The small head view shows the same image unblurred, through UILManager.
		UILManager.getInstance(this).loadHeadImage(caller_be.getHeadImage(),
				headImg);
		phoneTv = (TextView) findViewById(R.id.contact_name_display_phoneNumber);
		phoneTv.setText(caller_be.getPhoneNumber());
		nameTv = (TextView) findViewById(R.id.contact_name_display_name);
		String realName = caller_be.getRealName();
		Cursor c = getContentResolver().query(Harass_phone.HARASS_PHONE_URI_BASE, null,
				"phonenumber=?",
				new String[] { String.valueOf(caller_be.getPhoneNumber()) }, null);
		// A marker name from the harass-phone provider overrides the contact name.
		if (c.moveToFirst() && c.getCount() > 0) {
			realName = c.getString(c.getColumnIndex("marker_name"));
			c.close();
		}
		boolean isFilter = wrapper
				.getPreferenceBooleanValue(caller_be.getPhoneNumber());
		// For a number flagged in preferences, the name becomes the string from Common.getSaoRao
		// and the phone text is cleared.
		if (isFilter) {
			realName = getString(Common.getSaoRao(this));
			phoneTv.setText("");
		}
		nameTv.setText(realName);
		// Static field, shared with the game side through Brod.
		Brod.name = realName;
		callState = (TextView) findViewById(R.id.contact_name_sip_address);

		mChronometer = (Chronometer) findViewById(R.id.call_out_time);
		playLay = findViewById(R.id.playGameLay);
		palyGamBtn = (ImageView) findViewById(R.id.inCall_palyGameBtn);
		palyGamBtn.setImageResource(R.drawable.btn_game_play);
		palyGamBtn.setOnClickListener(this);
		muteCB = (CheckBox) findViewById(R.id.jingyin_btn);
		muteCB.setOnCheckedChangeListener(this);
		spakerCB = (CheckBox) findViewById(R.id.yangshengqi_btn);
		spakerCB.setOnCheckedChangeListener(this);

		endCallBtn = (ImageView) findViewById(R.id.endButton);
		endCallBtn.setOnClickListener(this);
		goSysCallBtn = (ImageView) findViewById(R.id.inCall_goGSMCall);
		goSysCallBtn.setOnClickListener(this);
	}

	/**
	 * Passing auto as true records the automatic start; both paths hide the play button area and
	 * broadcast the target's id and phone to open the game.
	 */
	private void playGame(Boolean auto) {
		if (auto) {
			ClickLogManager.getInstance(getApplicationContext());
			ClickLogManager.editClickLog("Game_Autorun");
		}
		playLay.setVisibility(View.GONE);
		Brod.targetId = caller_be.getExtensionId();
		Brod.targetPhone = caller_be.getPhoneNumber();
		Intent broaGame = new Intent(Brod.ACTION_FROM_DOUBI_OUTCALL_OPENGAME);
		broaGame.putExtra("phone", caller_be.getPhoneNumber());
		sendBroadcast(broaGame);

	}

	private boolean writeed = false;
	private long stopTime = 0;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.endButton:
			// The end button does nothing until alerting is true, which happens in onCallAlerting
			// or onCallFailed.
			if (alerting) {
				mCall.stopRinging();
				// Stores the talk time in seconds, for example "01:05" gives "65".
				Brod.totLong = formatChronometer(mChronometer.getText()
						.toString());
				Brod.targetId = caller_be.getExtensionId();
				Brod.targetPhone = caller_be.getPhoneNumber();
				Intent cbroaGame = new Intent(
						Brod.ACTION_FROM_DOUBI_OUTCALL_CLOSEGAME);
				cbroaGame.putExtra("endButton", true);
				sendBroadcast(cbroaGame);
				if (notificationManager != null) {
					// 1 equals CALL_NOTIF_ID, the ongoing-call notification.
					notificationManager.cancel(1);
				}
				if (placeCallGsmed) {
					finish();
				}
				// Disabling the button records that the user hung up; exit(), onCallEnd and
				// onCallFailed test endCallBtn.isClickable() to tell this apart from a remote end.
				endCallBtn.setClickable(false);
				mCall.endCall();
				// With no running call (failed, ringing or never answered), the screen closes here
				// instead of waiting for onCallEnd.
				if (onCallFailed || current_call_state == code_ringing || current_call_state == code_default) {
					finish();
				}
			}
			break;
		case R.id.inCall_palyGameBtn:
			playGame(false);
			break;
		case R.id.inCall_goGSMCall:
			if (alerting) {
				Common.stopAllRing();
				// Switching to a regular call needs a ready SIM; otherwise the user gets a toast
				// and nothing changes.
				if (!isSimReady()) {
					Toast.makeText(this, getString(R.string.incall_nosim),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// A disabled GSM button is the signal mHandler's code_exit checks to place the
				// regular call once the network call has ended.
				goSysCallBtn.setClickable(false);
				SystemPhoneStateListener.isWebToGSM = true;
				// After a failure there is no network call to end, so the regular call is placed
				// at once.
				if (onCallFailed) {
					placeCallGsm(outCallNumber, false, false);
					finish();
					return;
				}
				mCall.endCall();
			}
			break;
		}
	}
	
	private void exit() {
		// Drops any queued exit message so a delayed code_exit cannot run exit() a second time.
		mHandler.removeMessages(code_exit);
		Common.stopAllRing();
		switch (current_call_state) {
		case code_called:
			writeCallLog();
			break;
		case code_callbusy:
			writeCallLog();
			break;
		case code_unline:
			// The end button is disabled, so the user pressed end. An iOS target is redialed every
			// 2 s while tryCount is at most 10. tryCount goes 0, 1, …, 10, each value schedules
			// one redial, and that gives 11 redials.
			if (!endCallBtn.isClickable()) {
				if (tagteIsIos && tryCount <= 10) {
					mHandler.sendEmptyMessageDelayed(code_unline, 2000);
					return;
				}
				// Once retries run out, a ready SIM means the screen just closes, with no call log
				// written.
				if (isSimReady()) {
					finish();
					return;
				}
			} else {
				// The end button is still clickable, so the user never pressed end. With a ready
				// SIM this performs a click on the GSM button and falls back to a regular call.
				if (isSimReady()) {
					goSysCallBtn.performClick();
					return;
				}
			}
			// An offline end that reaches here writes no call log, but still reports timing and
			// finishes below.
			break;
		case code_ringing:
			writeCallLog();
			break;
		case code_refuse:
			writeCallLog();
			break;
		case code_fail:
			writeCallLog();
			break;
		case code_default:
			// If no regular call replaced this one, the unanswered attempt is still logged.
			if (!placeCallGsmed) {
				writeCallLog();
			}
			break;
		}
		// The wait time is logged only once, so calling it here has no effect if it was already
		// reported.
		editWebCallWaitTime();
		editCallTime();
		// When a regular call was placed, this screen stays open.
		if (!placeCallGsmed) {
			finish();
		}
	}

	private void doBlur(Bitmap b, ImageView v) {
		v.setImageBitmap(blurBitmap(b));
	}

	/**
	 * Blurs into a new ARGB_8888 bitmap of the same size and leaves the input as it was. A new
	 * RenderScript context is created and destroyed on every call.
	 */
	public Bitmap blurBitmap(Bitmap bitmap) {

		Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		RenderScript rs = RenderScript.create(this.getApplicationContext());
		ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs,
				Element.U8_4(rs));
		Allocation allIn = Allocation.createFromBitmap(rs, bitmap);
		Allocation allOut = Allocation.createFromBitmap(rs, outBitmap);

		// Set the radius of the blur
		blurScript.setRadius(25.f);

		// Perform the Renderscript
		blurScript.setInput(allIn);
		blurScript.forEach(allOut);

		allOut.copyTo(outBitmap);

		// After finishing everything, we destroy the Renderscript.
		rs.destroy();

		return outBitmap;

	}

	private boolean isSimReady() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// This returns true only when a usable SIM is present; callers treat true as "can place a
		// normal phone call".
		return TelephonyManager.SIM_STATE_READY == tm.getSimState();
	}

	@Override
	protected void onResume() {
		// onResume runs on every return to the screen, but the account lookup starts only once,
		// while uri is still null.
		if (uri == null) {
			uri = new GenerateApiUrl(this).queryFYCount(outCallNumber, "");
			queryFYCount(uri);
		}
		// The proximity listener is registered on each resume; onDestroy unregisters it.
		if (mManager != null) {
			mManager.registerListener(listener, mManager
					.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		super.onResume();
	}

	private void queryFYCount(String uri) {
		queryFYCountRequest = new JsonObjectRequest(uri, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The wait time is logged from whichever arrives first, a response or an
						// error.
						editWebCallWaitTime();
						try {
							Log.e("TAG", response.toString());
							JSONObject jobject = response
									.getJSONObject("account");
							// 判断目标用户是否是苹果用户
							if (jobject.getString("os").equals("android")) {
								tagteIsIos = false;
							} else {
								tagteIsIos = true;
							}

							if (tagteIsIos) {
								notifyCalled();
							}

							// A blank fyId means the target has no network account; false selects
							// the matching toast before the regular call is placed.
							fyOutAccount = jobject.getString("fyId");

							if (org.apache.http.util.TextUtils.isBlank(fyOutAccount)) {
								onResumFaile(false);
								return;
							}

							mCall.networkCall(fyOutAccount, 1, false,
									fyOutAccount);

						} catch (Exception e) {

							// Tries to show the first subErrors message from the server. Either
							// way, the call then falls back through onResumFaile(true).
							try {
								String errorMessage = ((JSONObject) (response
										.getJSONArray("subErrors")).get(0))
										.getString("message");
								showToast(errorMessage);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							onResumFaile(true);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						editWebCallWaitTime();
						onResumFaile(true);
					}
				});
		// The tag lets onDestroy cancel this request together with the notify request.
		queryFYCountRequest.setTag("Activity_outcall");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(
				queryFYCountRequest);
	}

	/**
	 * Marks the switch to a regular call before placing it. isFail picks the toast: true for an
	 * error, false for a target with no account.
	 */
	private void onResumFaile(boolean isFail) {
		SystemPhoneStateListener.isWebToGSM = true;
		if (isFail) {
			Toast.makeText(this, "出现问题，为您转入普通电话。", Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(this, "对方没有注册逗比电话，为您转入普通电话。", Toast.LENGTH_SHORT)
					.show();
		}
		placeCallGsm(outCallNumber, true, false);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored, so the screen closes only through the end, exit or finish-broadcast
		// paths.
		return;
	};

	private void showNotificationForCall() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		final int icon = android.R.drawable.stat_sys_phone_call;
		final CharSequence tickerText = getText(R.string.ongoing_call);
		final long when = System.currentTimeMillis();
		// The builder is created once and reused if this method runs again.
		if (inCallNotification == null) {
			inCallNotification = new NotificationCompat.Builder(this);
			inCallNotification.setSmallIcon(icon);
			inCallNotification.setTicker(tickerText);
			inCallNotification.setWhen(when);
			inCallNotification.setOngoing(true);
		}
		Intent notificationIntent = new Intent(this, Activity_outcall.class);
		// Copies the current extras so that tapping the notification reopens this screen for the
		// same number. FLAG_CANCEL_CURRENT replaces any earlier pending intent.
		notificationIntent.putExtras(getIntent());
		notificationIntent.setPackage(getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		inCallNotification.setContentTitle(getText(R.string.ongoing_call));
		inCallNotification.setContentIntent(contentIntent);
		Notification notification = inCallNotification.build();
		// FLAG_NO_CLEAR and setOngoing together keep the notification from being swiped away.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notificationManager.notify(CALL_NOTIF_ID, notification);

	}

	private boolean gameResult = false;

	@Override
	public void finish() {
		Common.stopAllRing();
		// The red-envelope screen opens only when no regular call was placed and the game
		// broadcast reported a true result. It receives the talk time in seconds and the target.
		if (!placeCallGsmed && gameResult) {

			Intent redEnvelope = new Intent(this, Activity_redEnvelope.class);
			redEnvelope.putExtra("isFromDoubi", true);
			redEnvelope.putExtra("calltime",
					formatChronometer(mChronometer.getText().toString()));
			redEnvelope.putExtra("targetId", caller_be.getExtensionId());
			redEnvelope.putExtra("targetPhone", caller_be.getPhoneNumber());
			redEnvelope.putExtra("isPlayedGame", Brod.isPlayedGame);

			startActivity(redEnvelope);
		}
		super.finish();
	}

	@Override
	protected void onStop() {

		// Removes queued redial and exit messages so they do not fire while the screen is stopped.
		mHandler.removeMessages(code_unline);
		mHandler.removeMessages(code_exit);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (gifFromAssets != null) {
			gifFromAssets.recycle();
		}
		// Cancels every request tagged for this screen, including the notify post.
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue()
				.cancelAll("Activity_outcall");

		try {
			if (queryFYCountRequest.isCanceled()) {

			} else {
				queryFYCountRequest.cancel();
			}
			unregisterReceiver(myReceiver);
		} catch (Exception e) {

		}
		if (mChronometer != null) {
			mChronometer.stop();
		}
		FYCall.removeListener(this);
		if (notificationManager != null) {
			notificationManager.cancel(CALL_NOTIF_ID);
		}
		this.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		this.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		if (mManager != null) {
			try {
				// Turning off reference counting means a single release frees the lock however
				// many times it was acquired.
				proximityWakeLock.setReferenceCounted(false);
				proximityWakeLock.release();
				mManager.unregisterListener(listener);
			} catch (Exception e) {

			}
		}
		// The game is closed only if the call did not move to the regular phone.
		if (!placeCallGsmed) {

			Intent cbroaGame = new Intent(
					Brod.ACTION_FROM_DOUBI_OUTCALL_CLOSEGAME);
			sendBroadcast(cbroaGame);
		}
		// Staying on the network path restores speaker on with MODE_NORMAL; after a switch to a
		// regular call, the speaker is turned off and MODE_IN_COMMUNICATION is used.
		if (!placeCallGsmed) {
			setSpakerEnable(true);
		} else {
			setSpakerEnable(false);
		}
		super.onDestroy();
	}

	private void writeCallLog() {
		// writeed makes sure each screen writes at most one call-log entry, even though several
		// exit paths call this.
		if (!writeed) {
			writeed = true;
			boolean isFilter = wrapper.getPreferenceBooleanValue(
					caller_be.getPhoneNumber(), false);
			// Numbers flagged in preferences are kept out of the call log.
			if (!isFilter) {
				ContentValues cv = new ContentValues();
				String chronometer = mChronometer.getText().toString();
				String s = (mChronometer == null) ? "0" : formatChronometer(chronometer);
				cv.put(CallLog.Calls.NUMBER, caller_be.getPhoneNumber());
				cv.put(CallLog.Calls.TYPE,
						Integer.valueOf(CallLog.Calls.OUTGOING_TYPE));
				// Duration is written as whole seconds, taken from the chronometer text.
				cv.put(CallLog.Calls.DURATION, s);
				cv.put(CallLog.Calls.DATE, Long.valueOf(System
						.currentTimeMillis()));
				cv.put(CallLog.Calls.CACHED_NAME, caller_be.getRealName());
				cv.put(CallLog.Calls.CACHED_NUMBER_LABEL,
						caller_be.getPhoneNumber());

				// Extra column passed to CallLogHelper: the current user's name, as the provider.
				ContentValues extraCv = new ContentValues();
				extraCv.put(
						"provider",
						DBManager
								.getInstance(Activity_outcall.this)
								.getUserBean().getRealName());
				CallLogHelper.addCallLog(this, cv, extraCv);
			}
		}
	}

	/**
	 * Turns the chronometer text into seconds by removing colons and splitting by length.
	 * "1:02:03" becomes "10203", length 5, giving 3600+120+3=3723. "5:07" becomes "507", length 3,
	 * giving 307. "12:34" becomes "1234", which takes the last branch and gives 754.
	 */
	private String formatChronometer(String chronometer) {
		String s = chronometer.replaceAll(":", "");
		int sum;
		if (s.length() == 5) {
			xiaoshi = s.substring(0, 1);
			fen = s.substring(1, 3);
			miao = s.substring(3);
			sum = Integer.parseInt(xiaoshi) * 60 * 60 + Integer.parseInt(fen)
					* 60 + Integer.parseInt(miao);
		} else if (s.length() == 3) {
			fen = s.substring(0, 1);
			miao = s.substring(1);
			sum = Integer.parseInt(fen) * 60 + Integer.parseInt(miao);
		} else {
			fen = s.substring(0, 2);
			miao = s.substring(2);
			sum = Integer.parseInt(fen) * 60 + Integer.parseInt(miao);
		}
		Log.e("TAG","sum记录时间:"+String.valueOf(sum));
		return Integer.toString(sum);
	}

	private void editCallTime() {
		String time = formatChronometer(mChronometer.getText().toString());
		// Saves the seconds in the static webCallTime before logging.
		webCallTime = Integer.parseInt(time);
		String env = NetUtils.getCurrentNetType(Activity_outcall.this);
		String phone_number = caller_be.getPhoneNumber();
		String info = "time:" + time + ";env:" + env + ";phone_number:"
				+ phone_number;
		ClickLogManager.getInstance(getApplicationContext());
		ClickLogManager.editInfoLog(info, "Web_Call");

	}

	@Override
	public void onCallAlerting(String callId) {
		// Setting alerting enables the end and GSM buttons and moves speaker control to the SDK,
		// which here takes the checkbox state.
		alerting = true;
		mCall.setSpeakerEnabled(spakerCB.isChecked());
		// Stops any ringing still playing before the state label changes.
		mCall.stopRinging();
		callState.setText("对方正在响铃 ");
		current_call_state = code_ringing;

	}

	private boolean alerting = false, onCallFailed = false;

	@Override
	public void onCallEnd() {
		iconImg.setImageResource(R.drawable.callstate_hangup);
		stopTime = SystemClock.elapsedRealtime();
		mChronometer.stop();
		int time =0;
		// A ringing call that ends while both buttons are still clickable was not ended by the
		// user, so it counts as refused. Audio switches to local routing, and exit waits for the
		// length of the tone, which Common.playNobodyHold returns.
		if (current_call_state == code_ringing && endCallBtn.isClickable() && goSysCallBtn.isClickable()) { 
			current_call_state = code_refuse;
			setSpakerEnable(spakerCB.isChecked()); 
			time = Common.playNobodyHold(Activity_outcall.this); 
		} 
		// With no tone, the exit message goes out with zero delay.
		mHandler.sendEmptyMessageDelayed(code_exit, time);

		// If the call never ran, this reads whatever the unstarted chronometer shows.
		String webCallSuccessTime = formatChronometer(mChronometer.getText()
				.toString());
		String env = NetUtils.getCurrentNetType(Activity_outcall.this);
		String phone_number = caller_be.getPhoneNumber();
		String info = "time:" + webCallSuccessTime + ";env:" + env
				+ ";phone_number:" + phone_number;
		ClickLogManager.getInstance(getApplicationContext());
		ClickLogManager.editInfoLog(info, "Web_Call_Success_Time");

		editWebCallWaitTime();
	}

	@Override
	public void onCallFailed(FYError error) {
		onCallFailed = true;
		// Failure tones play locally, so the speaker choice goes through AudioManager instead of
		// the SDK.
		setSpakerEnable(spakerCB.isChecked());
		Log.e("kkdkdkkddkd", spakerCB.isChecked() + " 选中没");
		// Set so the end and GSM buttons still respond after a failure.
		alerting = true;
		Log.e("outcall_debug", error.msg + error.code);
		int time = 0;
		int code = error.code;
		// Sorts SDK error codes into call states. The duration returned by a tone player delays
		// code_exit so the tone can finish first.
		switch (error.code) {
			case 104005:
					current_call_state = code_callbusy;
					time = Common.playBusy(Activity_outcall.this);
					break;
			case 104013:
			case 302201:
			case 303002:
				current_call_state = code_unline;
				// For a non-iOS target the offline tone plays at once. For iOS it waits until
				// tryCount reaches 10 during redials. In both cases it plays only if the user has
				// not pressed end.
				if (!tagteIsIos || (tagteIsIos && tryCount == 10)) {
					if (endCallBtn.isClickable()) {
						time = Common.playUnline(Activity_outcall.this);
					}
				}
				break;
			case 302002:
			case 302105:
			case 302202:
			case 302203:
			case 302204:
				current_call_state = code_callbusy;
				if (endCallBtn.isClickable()) { 
					time = Common.playNobodyHold(Activity_outcall.this);
				} 
				break;
			case 302101:
			case 303000:
				current_call_state = code_fail;
				// 3000 is passed as the Toast duration argument.
				Toast.makeText(Activity_outcall.this, "呼叫失败,请重试!",
						3000).show();
				break;
			default:
				// Any other code counts as busy, so exit() writes the call log for it.
				current_call_state = code_callbusy;
				break;
		}
		
		mHandler.sendEmptyMessageDelayed(code_exit, time);
	}

	/**
	 * Synchronized, and guarded by isEditWebCallWaitTime, so only the first of its several callers
	 * logs the wait. The value is whole seconds since startWebCallTime.
	 */
	private synchronized void editWebCallWaitTime() {
		if (isEditWebCallWaitTime == false) {
			long duration = (System.currentTimeMillis() - startWebCallTime) / 1000;
			String env = NetUtils.getCurrentNetType(this);
			String phone_number = caller_be.getPhoneNumber();
			String info = "time:" + duration + ";env:" + env
					+ ";phone_number:" + phone_number;
			ClickLogManager.getInstance(this);
			ClickLogManager.editInfoLog(info, "Web_Call_Wait_Time");
			isEditWebCallWaitTime = true;
		}
	}

	private boolean isEditWebCallWaitTime = false;

	@Override
	public void onCallRunning(String callId) {
		isOnCallRunning = true;
		// On answer the SDK takes the checkbox's speaker state, local ringing stops, and listeners
		// learn through PHONE_ANSWERED.
		mCall.setSpeakerEnabled(spakerCB.isChecked());
		startWebCallSuccessTime = System.currentTimeMillis();
		playLay.setVisibility(View.GONE);
		Common.stopAllRing();
		sendBroadcast(new Intent(Brod.PHONE_ANSWERED));
		current_call_state = code_called;
		mChronometer.setVisibility(View.VISIBLE);
		SystemClock.elapsedRealtime();
		// Setting the base to now makes the chronometer count talk time from zero;
		// formatChronometer later reads it back.
		mChronometer.setBase(SystemClock.elapsedRealtime());
		mChronometer.start();
		callState.setVisibility(View.GONE);

		editWebCallWaitTime();
	}

	/**
	 * This screen does not react to these SDK events.
	 */
	@Override
	public void onCallbackFailed(FYError error) {

	}

	@Override
	public void onCallbackSuccessful() {

	}

	@Override
	public void onIncomingCall(String callId) {

	}

	@Override
	public void onOutgoingCall(String callId) {

	}

	/**
	 * Local routing for when the SDK is not handling audio: enabled means speaker on with
	 * MODE_NORMAL, disabled means earpiece with MODE_IN_COMMUNICATION.
	 */
	private void setSpakerEnable(boolean enable) {
		if (enable) {
			audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
	}

	/**
	 * Reacts only to proximity events: a reading of exactly 0 acquires the screen-off lock once,
	 * and any other reading releases it if held.
	 */
	class listener implements SensorEventListener {

		@Override
		public void onSensorChanged(SensorEvent event) {

			float[] values = event.values;
			if (values != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				System.out.println("its[0]:" + values[0]);
				// 以距离值是否为0区分是否靠近
				if (values[0] == 0.0) {
					System.out.println("hands up");
					if (!proximityWakeLock.isHeld()) {
						proximityWakeLock.acquire(); // 申请设备电源锁
					}
				} else {
					if (proximityWakeLock.isHeld()) {
						// Without reference counting, one release is enough even if acquire ran
						// more than once.
						proximityWakeLock.setReferenceCounted(false);
						proximityWakeLock.release(); // 释放设备电源锁
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	}

	private void notifyCalled() {
		// Reads the logged-in user to fill in the sender fields.
		userBean = DBManager.getInstance(this).getUserBean();

		// Starts from the map Common.getParamsFromUrl returns for the notify URL, then sets the
		// four keys explicitly. A missing target extension id is sent as "0".
		Map<String, String> params = Common
				.getParamsFromUrl(new GenerateApiUrl(this).getNotifyUrl(
						userBean.getExtensionId(), userBean.getPhoneNumber(),
						(caller_be.getExtensionId() == null) ? "0"
								: caller_be.getExtensionId(),
						caller_be.getPhoneNumber()));
		params.put("extensionId", userBean.getExtensionId() + "");
		params.put("from", userBean.getPhoneNumber());
		params.put("targetId",
				(caller_be.getExtensionId() == null) ? "0" : caller_be
						.getExtensionId());
		params.put("phoneNumber", caller_be.getPhoneNumber());

		PostRequest request = new PostRequest(new GenerateApiUrl(this)
				.getServerUrl(), params, null, null);

		// Tagged so onDestroy cancels the post if it is still pending.
		request.setTag("Activity_outcall");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(request);

	}

	class outcallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Brod.ACTION_REDENVELPOE_GAMERESULT)) {
				// Stores the game result, which finish() uses to decide whether to open the
				// red-envelope screen.
				gameResult = intent.getBooleanExtra("gameresult", false);
			} else if (intent.getAction().equals(
					Activity_incall_system.ACTION_FINISH)) {
				// Another screen's finish broadcast closes this one through the overridden
				// finish().
				finish();
			}

		}

	}

	private outcallReceiver myReceiver;
}
