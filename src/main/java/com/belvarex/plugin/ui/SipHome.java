/*
 * Runs the app's main screen, where a bottom radio bar switches one container between a dialer
 * fragment (which also hosts the call log) and a contacts fragment created on first use, with the
 * bar's buttons changing according to whether digits have been typed. At start-up it registers the
 * push alias, starts a monitor service, refreshes a harassment-number table in the background and
 * resets a stuck contacts upload to failed. The contacts refresh is a small state machine kept in
 * preferences under POST_LOCAL_CONTACTS_STATE: from the failed state it uploads, and the upload
 * callback sets success and then fetches extension data into the contacts table. A chain of
 * one-time help popups, each gated by a boolean preference, walks the user through contacts
 * features. Lifecycle hooks log usage time and click events and connect the FYClient session.
 */
package com.belvarex.plugin.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltanex.sdk.FYClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.beans.Bean_extension;
import com.belvarex.plugin.ui.beans.Bean_fy;
import com.belvarex.plugin.ui.calllog.Fragment_calllogList;
import com.belvarex.plugin.ui.contacts.Activity_createContacts;
import com.belvarex.plugin.ui.contacts.Adapter_framgentContacts;
import com.belvarex.plugin.ui.contacts.Fragment_contacts;
import com.belvarex.plugin.ui.dialpad.DialerFragment;
import com.belvarex.plugin.ui.dialpad.DigitsEditText;
import com.belvarex.plugin.ui.newcall.agora.service.ServiceOfMonitor;
import com.belvarex.plugin.ui.newcall.incall.Custom_GifImageView;
import com.belvarex.plugin.ui.newcall.jpush.receiver.ADialog_activity;
import com.belvarex.plugin.ui.newcall.jpush.receiver.IncallReceiver;
import com.belvarex.plugin.ui.newcall.redenevlope.Activity_RE_sharkItOff;
import com.belvarex.plugin.ui.newcall.redenevlope.Activity_redEnvelope;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.Log;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.belvarex.plugin.wxapi.WXEntryActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Receives its own radio, click, long-click and touch events. mCurrentPosition (0 dialer, 1
 * contacts, 2 call log) is the one value that transaction(), onBackPressed and the title button
 * handlers branch on.
 */
public class SipHome extends Base_fragmentactivity implements
		RadioGroup.OnCheckedChangeListener, View.OnLongClickListener,
		View.OnClickListener, View.OnTouchListener {
	private static final int CHANGE_PREFS = 1;
	public final static int ACCOUNTS_MENU = Menu.FIRST + 1;
	public final static int PARAMS_MENU = Menu.FIRST + 2;
	public final static int CLOSE_MENU = Menu.FIRST + 3;
	public final static int HELP_MENU = Menu.FIRST + 4;
	public final static int DISTRIB_ACCOUNT_MENU = Menu.FIRST + 5;
	public final static String POST_LOCAL_CONTACTS_COPY_STATE = "postlocalcontactscopystate";
	/**
	 * Preference key whose integer value holds the contacts upload state; the state constants
	 * below are its values, and FAILE (-1) is the default read when nothing is stored.
	 */
	public final static String POST_LOCAL_CONTACTS_STATE = "postlocalcontactsstate";
	public static final int POST_LOCAL_CONTACTS_STATE_COPY_SUCCESS = 3;
	private static final int REQUEST_EDIT_DISTRIBUTION_ACCOUNT = 0;
	private static final int REQUEST_ADD_CONTACT_CODE = 1;
	private static final String THIS_FILE = "SIP_HOME";
	public static final int POST_LOCAL_CONTACTS_STATE_COPY_ING = 4;
	public static final int POST_LOCAL_CONTACTS_STATE_SUCCESS = 2;
	/**
	 * IN PROGRESS marker: refreshFreeContacts refuses to start a second upload while this is
	 * stored, and onCreate turns it back into FAILE so an upload cut off when the process ended
	 * can be tried again.
	 */
	public static final int POST_LOCAL_CONTACTS_STATE_ING = 1;
	/**
	 * FAILE doubles as the idle state, because refreshFreeContacts starts an upload only from this
	 * value.
	 */
	public static final int POST_LOCAL_CONTACTS_STATE_FAILE = -1;
	public static final int POST_LOCAL_CONTACTS_STATE_COPY_FAILE = -2;
	/**
	 * Holds the call log fragment at index 0 (added in onCreate) and the contacts fragment at
	 * index 1 once addContactFragment has run; onErrorResponse_post relies on that index.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();

	private NewDialerFragment dialerFragment;
	private Fragment_contacts contacts;
	/**
	 * False while a worker thread is writing fetched extension data; refreshFreeContacts starts a
	 * new fetch only while this is true.
	 */
	public boolean upFreeContactsFinished = true;
	/**
	 * Minimum gap in milliseconds (30 s) between fetches while isOnResumed is true. It is compared
	 * with oldTime, the time of the previous refreshFreeContacts call in the success state.
	 */
	private int refreshSecondsInterval = 30000;
	private long oldTime = 0;
	private PopupWindow pwContact;
	private PopupWindow pwCalllog;
	private RadioButton rbCalllog;
	private RadioButton rbdial;
	private RadioButton rbContacts;
	private RadioButton rbDelete;
	private View rbhome;
	private View rlPhone;
	private View rlHome;
	private View rbPhone;
	private RadioGroup mRadioGroup;
	/**
	 * Flipped on every onResume, so it alternates true and false across resumes; setOnResumed lets
	 * callers set it directly.
	 */
	private boolean isOnResumed = false;
	/**
	 * True while the dialer's digit field is non-empty. The text listener keeps it current, and
	 * the dial tab handler reads it so the bar matches the field.
	 */
	private boolean notEmpty;
	private PopupWindow helpDeleteContactWindow;
	private PopupWindow helpUpdateContactsWindow;
	private PopupWindow helpLongClickContactWindow;
	private PopupWindow helpSlideCallLogWindow;
	private PopupWindow helpDeleteCallLogWindow;
	/**
	 * Preference keys for the four chained contacts tips. A flag becomes true only when the user
	 * taps that tip's begin button, and showHelp offers the first tip whose flag is still false.
	 */
	final String help_add_contact_tag = "help_add_contact";
	final String help_update_contact_tag = "help_update_contact";
	final String help_longclick_contact_tag = "help_longclick_contact";
	final String help_share_tag = "help_share";
	private PopupWindow helpUpdatingContacts;
	private PopupWindow helpShareWindow;
	/**
	 * Each help popup replaces this with its newly decoded GIF; onDestroy recycles whatever it
	 * holds at that point.
	 */
	private GifDrawable gifFromAssets;
	private View siphomeLay;
	/**
	 * Only logs the outcome of the JPush alias request: 0 means success, 6002 means a timeout, and
	 * any other code is logged with its number.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				break;
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				break;
			default:
				logs = "Failed with errorCode = " + code;
			}
			Log.e("SipHome", logs);
		}

	};
	private PreferencesProviderWrapper prefProviderWrapper;
	private Boolean isFirstLogin;

	/**
	 * 0 dialer, 1 contacts, 2 call log; the radio handler, onLongClick and onBackPressed set it
	 * before calling transaction().
	 */
	private int mCurrentPosition = 0;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			}
		}
	};
	private long openTime;

	public NewDialerFragment getNewDialerFragment() {
		return dialerFragment;
	}

	public void setOnResumed(boolean tag) {
		isOnResumed = tag;
	}

	/**
	 * The body is empty and super is not called, so no fragment or view state is written into
	 * outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	private void updateOlderVersionDefaultValue() {
		// These two values are written every time initDatas runs, so any stored use_srtp or
		// use_zrtp setting is replaced on each launch of this screen.
		prefProviderWrapper.setPreferenceStringValue("use_srtp", "0");
		prefProviderWrapper.setPreferenceStringValue("use_zrtp", "2");
	}

	/**
	 * 设置推送身份标识
	 */
	private void setAliasAndTags() {
		// The alias is the extension id stored in the local database. mAliasCallback only logs the
		// result, so a failure is not retried here.
		String sAlias = DBManager.getInstance(this).queryExtensionId();
		JPushInterface.setAliasAndTags(getApplicationContext(), sAlias, null,
				mAliasCallback);
	}

	/**
	 * 启动看门狗
	 */
	private void startServiceOfMonitor() {
		// Calling startService on a service that is already running only delivers another start
		// request, so calling this in each onCreate does not create a second instance.
		Intent monitorService = new Intent(this, ServiceOfMonitor.class);
		startService(monitorService);
	}

	/**
	 * 拨号界面设置数据改变监听用于刷新界面，选择数据不为空展示通话界面，为空展示通讯录和通话记录
	 */
	private void setDialerFragmentTextChangeListener() {
		// Runs on every change to the dialer digits. Typing the first digit makes notEmpty true,
		// which hides the home, call log and dial buttons and shows delete and the call button;
		// clearing the field brings back home and call log. rbPhone is enabled only while there
		// are digits.
		dialerFragment.getDialerFragment().setOnTextChange(

		new DialerFragment.textChanged() {
			@Override
			public void onTextChanged(DigitsEditText digits) {
				notEmpty = (digits.length() != 0);
				rbPhone.setEnabled(notEmpty);
				if (!notEmpty) {
					rlHome.setVisibility(View.VISIBLE);
					rbhome.setVisibility(View.VISIBLE);
					rbCalllog.setVisibility(View.VISIBLE);
					rbdial.setVisibility(View.GONE);
					rbDelete.setVisibility(View.GONE);
					rlPhone.setVisibility(View.GONE);
					rbPhone.setVisibility(View.GONE);
				} else {
					rlHome.setVisibility(View.GONE);
					rbhome.setVisibility(View.GONE);
					rbCalllog.setVisibility(View.GONE);
					rbdial.setVisibility(View.GONE);
					rbDelete.setVisibility(View.VISIBLE);
					rlPhone.setVisibility(View.VISIBLE);
					rbPhone.setVisibility(View.VISIBLE);
				}
			}

		});
	}

	/**
	 * 添加拨号界面到容器中
	 */
	private void addNewDialerFragment() {
		// The listener is attached right after construction, so the very first text change already
		// updates the bar.
		dialerFragment = new NewDialerFragment(SipHome.this);
		setDialerFragmentTextChangeListener();
		// A tel: URI from the launching intent pre-fills the dialer, so tel:10086 becomes the
		// argument 10086. replace removes every occurrence of the prefix, not only the leading
		// one.
		String tel = getIntent().getDataString();
		if (!TextUtils.isEmpty(tel)) {
			Bundle args = new Bundle();
			args.putString("tel", tel.replace("tel:", ""));
			dialerFragment.setArguments(args);
		}

		FragmentTransaction ft = this.getSupportFragmentManager()
				.beginTransaction();
		// Both fragments live in the same R.id.pager container; transaction() later shows one and
		// hides the other.
		ft.add(R.id.pager, dialerFragment);
		ft.commit();

	}

	/**
	 * 把联系人界面添加到容器中
	 */
	private void addContactFragment() {
		// Appended after the call log fragment, so it lands at index 1 of fragments.
		contacts = new Fragment_contacts();
		fragments.add(contacts);
		FragmentTransaction ft = this.getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.pager, contacts);
		ft.commit();
		// Runs after the fragment is assigned to contacts, since refreshFreeContacts and
		// setIsFirstLogin both dereference it.
		refreshIfIsFirstLogin();
	}

	/**
	 * 判断是不是首次登录，是的话就主动刷新联系人数据
	 */
	private void refreshIfIsFirstLogin() {
		// The flag defaults to true, so the first opening of the contacts tab triggers a refresh.
		// The flag is then stored as false and does not fire again.
		if (prefProviderWrapper.getPreferenceBooleanValue(
				"first_into_contacts_fragment", true)) {
			refreshFreeContacts();
			contacts.setIsFirstLogin(true);
			prefProviderWrapper.setPreferenceBooleanValue(
					"first_into_contacts_fragment", false);
		}
	}

	private void initDatas() {
		setTitle(getString(R.string.dialpage));
		// openTime is the starting point for the launch duration logged in finish().
		openTime = System.currentTimeMillis();
		activityName = "SipHome";
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		isFirstLogin = getIntent().getBooleanExtra("isFirstLogin", false);
		updateOlderVersionDefaultValue();
		setAliasAndTags();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, so the content frame is already padded below the status
		// bar when the layout is inflated into it.
		smoothSwitchScreen();
		setContentView(R.layout.sip_home);
		initDatas();
		siphomeLay = findViewById(R.id.siphomelay);
		ViewTreeObserver viewTreeObserver = siphomeLay.getViewTreeObserver();
		// The listener only removes itself on the first pre-draw and returns true to let that draw
		// go ahead.
		if (viewTreeObserver != null)
			viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					siphomeLay.getViewTreeObserver()
							.removeOnPreDrawListener(this);
					return true;
				}
			});
		startServiceOfMonitor();
		// The navigation views must exist before addNewDialerFragment, because its text listener
		// writes to rbPhone, rlHome and the other bar views.
		initNavigation();
		addNewDialerFragment();
		// The call log fragment is only recorded in fragments here and is not added to a
		// container; it takes index 0.
		Fragment_calllogList calllog = new Fragment_calllogList(this, 0);
		fragments.add(calllog);
		addInActivityList();
		// An IN PROGRESS state can only be left over from an earlier run at this point, so it is
		// reset to FAILE to let the next refresh start a new upload.
		if (prefProviderWrapper.getPreferenceIntegerValueHaveDefault(
				POST_LOCAL_CONTACTS_STATE, POST_LOCAL_CONTACTS_STATE_FAILE) == POST_LOCAL_CONTACTS_STATE_ING) {
			prefProviderWrapper.setPreferenceIntegerValue(
					POST_LOCAL_CONTACTS_STATE, POST_LOCAL_CONTACTS_STATE_FAILE);
		}
		refreshHarassContacts();
		ClickLogManager.getInstance(SipHome.this);
		ClickLogManager.editClickLog("Dial_pad");

		// RESULT_OK is set up front, so a caller that started this activity for a result sees
		// success even if it later finishes without another setResult.
		setResult(RESULT_OK);

	}

	private void smoothSwitchScreen() {
		// status_bar_height is looked up by name in the platform resources. The two window flags
		// let the layout extend under the status bar, and the top padding keeps the content below
		// it.
		ViewGroup mContentView = (ViewGroup) findViewById(android.R.id.content);
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		int statusBarHeight = getResources()
				.getDimensionPixelSize(resourceId);
		mContentView.setPadding(0, statusBarHeight, 0, 0);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	@Override
	public void finish() {
		long finishTime = System.currentTimeMillis();
		// The cast applies to the millisecond difference before the division, so the result is
		// whole seconds: 125400 ms gives 125.
		int launchDuration = (int) (finishTime - openTime) / 1000;
		ClickLogManager.getInstance(SipHome.this);
		ClickLogManager.editLaunchDurationClickLog(
				"Launch_duration", launchDuration);
		super.finish();
	}

	/**
	 * 更新骚扰电话号码
	 */
	private void refreshHarassContacts() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				// Runs on a worker thread. When harass.db is missing from the app's database
				// folder, Common.imporDatabase creates it before any update is attempted.
				if (!getDatabasePath("harass.db").exists()) {
					Log.e(THIS_FILE, "HARASS_DB不存在");
					Common.imporDatabase(SipHome.this, "harass.db");
				}
				String time = "";
				// The last fetch date is stored as yyyy-MM-dd text; when none is stored, a fixed
				// default date is used for the comparison.
				time = prefProviderWrapper.getPreferenceStringValue(
						"last_harass_gettime", "2015-03-20");

				// A request is made only when Common.getChaTime for the stored date returns 7 or
				// more; otherwise this run ends without any network traffic.
				if (Common.getChaTime(time) >= 7) {
					String Url = api.getHarassNumberUrl("", "", time);
					Log.e(THIS_FILE, Url);

					// The request is built on the worker thread, but Volley delivers listener
					// callbacks on the main thread, so the date update and bulkInsert below run
					// there.
					JsonObjectRequest jor = new JsonObjectRequest(Request.Method.GET,
							Url, (JSONObject) null, new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									Log.e(THIS_FILE, response.toString());
									// The new date is saved before the body is parsed, so a
									// response whose markers cannot be read still postpones the
									// next request by the same interval.
									SimpleDateFormat df = new SimpleDateFormat(
											"yyyy-MM-dd");
									Date curDate = new Date(System
											.currentTimeMillis());// 获取当前时间
									String str = df.format(curDate);
									prefProviderWrapper
											.setPreferenceStringValue(
													"last_harass_gettime", str);
									try {

										String s = response
												.getString("markers");
										Gson gson = new Gson();
										ArrayList<Harass> persons = gson
												.fromJson(
														s,
														new TypeToken<ArrayList<Harass>>() {
														}.getType());
										// Each marker becomes one row, with the phone number and
										// marker name trimmed. An empty list inserts nothing and
										// only writes a log line.
										if (persons.size() > 0) {
											ArrayList<ContentValues> values = new ArrayList<ContentValues>();
											for (Harass h : persons) {
												ContentValues v = new ContentValues();
												v.put("markerid",
														h.getMarkerId());
												v.put("phonenumber",
														h.getPhoneNumber()
																.trim());
												v.put("marker_name",
														h.getMarkerName().trim());
												v.put("count",
														h.getCount());
												v.put("createdate",
														h.getCreateDate());
												v.put("updatedate",
														h.getUpdateDate());
												values.add(v);
											}
											ContentValues[] cValues = values
													.toArray(new ContentValues[values
															.size()]);
											// All rows go to the provider at
											// Harass_phone.HARASS_PHONE_URI_BASE in a single
											// bulkInsert call.
											getContentResolver()
													.bulkInsert(
															Harass_phone.HARASS_PHONE_URI_BASE,
															cValues);
										} else {
											Log.e(THIS_FILE, "此次无更新");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
								}
							});
					// The tag lets onDestroy cancel this request through cancelAll with the same
					// tag.
					jor.setTag("SipHome");
					VolleyRequestQueueSingleton.getInstance(SipHome.this)
							.addToRequestQueue(jor);
				}

			}
		}).start();

	}

	/**
	 * 把SipHome添加到主界面列表中
	 */
	private void addInActivityList() {
		((SursenApplication) getApplication()).getActivityList().add(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showHelpOfUpdateContacts() {
		// Shown only while the update-contacts flag is false and no such popup is already showing.
		// The begin button stores true and makes the underlying click area active; the later
		// button stores false, so showHelp offers the tip again next time.
		boolean showed = prefProviderWrapper.getPreferenceBooleanValue(
				help_update_contact_tag, false);
		if (!showed
				&& ((helpUpdateContactsWindow == null || (!helpUpdateContactsWindow
						.isShowing())))) {
			final View contentView = LayoutInflater.from(this).inflate(
					R.layout.help_update_contact, null);
			final View llHelpTip = contentView.findViewById(R.id.ll_help_tip);
			final View helpBegin = contentView.findViewById(R.id.help_tip_begin);
			View helpLater = contentView.findViewById(R.id.help_tip_later);
			int resourceId = getResources().getIdentifier("status_bar_height",
					"dimen", "android");
			int statusBarHeight = getResources()
					.getDimensionPixelSize(resourceId);
			int resourceId2 = getResources().getIdentifier(
					"navigation_bar_height", "dimen", "android");
			int navigationBarHeight = getResources().getDimensionPixelSize(
					resourceId2);

			// navigation_bar_height is looked up the same way as the status bar height. When it is
			// non-zero, the status bar height is subtracted before it becomes bottom padding, so
			// 144 px and 72 px give 72 px; a zero height gives no padding.
			if (navigationBarHeight != 0) {
				navigationBarHeight = navigationBarHeight - statusBarHeight;
			} else {
				navigationBarHeight = 0;
			}
			contentView.setPadding(0, 0, 0, navigationBarHeight);
			final View rlClick = contentView.findViewById(R.id.rl_click);
			Custom_GifImageView helpUpcateContact = (Custom_GifImageView) contentView
					.findViewById(R.id.help_update_contact);
			try {
				// The whole GIF asset is read into memory and decoded. Any failure is only logged,
				// so the popup still shows but without the animation.
				InputStream is = getResources().getAssets()
						.open("help_update_contact.gif");
				byte[] b = new byte[is.available()];
				is.read(b);
				is.close();
				gifFromAssets = new GifDrawable(b);
				helpUpcateContact.setResource(gifFromAssets);
			} catch (Exception e) {
				Log.i("zoulilang", e.toString());
				e.printStackTrace();
			}
			// The click area stays inactive until the user accepts the tip.
			rlClick.setClickable(false);
			helpBegin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prefProviderWrapper.setPreferenceBooleanValue(
							help_update_contact_tag, true);
					rlClick.setClickable(true);
					helpUpdateContactsWindow.dismiss();
				}
			});
			helpLater.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					helpUpdateContactsWindow.dismiss();
					prefProviderWrapper.setPreferenceBooleanValue(
							help_update_contact_tag, false);
				}
			});
			// A focusable full-screen popup. Setting a background drawable lets touches outside it
			// and the Back key dismiss it.
			helpUpdateContactsWindow = new PopupWindow(contentView,
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, true);
			helpUpdateContactsWindow.setBackgroundDrawable(new BitmapDrawable());
			int[] location = new int[2];
			// The popup is centred with a vertical offset equal to the top of siphomeLay in the
			// window, so siphomeLay must already be laid out.
			siphomeLay.getLocationInWindow(location);

			helpUpdateContactsWindow.showAtLocation(siphomeLay, Gravity.CENTER,
					0, location[1]);
		}
	}

	private void showHelpOfUpdatingContacts() {
		String tag = "help_updating_contact";
		boolean showed = prefProviderWrapper
				.getPreferenceBooleanValue(tag, false);
		if (!showed) {
			// The flag is stored as true before the popup is built, so this tip appears at most
			// once even if the popup never shows.
			prefProviderWrapper.setPreferenceBooleanValue(tag, true);

			if ((helpUpdatingContacts == null || (!helpUpdatingContacts
					.isShowing()))) {
				View contentView = LayoutInflater.from(this).inflate(
						R.layout.help_updating_contact, null);
				Custom_GifImageView view = (Custom_GifImageView) contentView
						.findViewById(R.id.help_click);
				// Any tap on the content closes the popup.
				contentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						helpUpdatingContacts.dismiss();
					}
				});

				helpUpdatingContacts = new PopupWindow(contentView,
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT, true);
				helpUpdatingContacts.setBackgroundDrawable(new BitmapDrawable());
				int[] location = new int[2];
				siphomeLay.getLocationInWindow(location);

				helpUpdatingContacts.showAtLocation(siphomeLay, Gravity.CENTER,
						0, location[1]);
			}

		}
	}

	/*
	 * 加载联系人成功后，设置提醒使用手机通讯录
	 */
	public void showHelpOfUpdatingContactsUseConatct() {
		// Defers the tip until the next pre-draw of siphomeLay, when its window position is known.
		// The listener removes itself first, so each call tries the tip only once.
		siphomeLay.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				siphomeLay.getViewTreeObserver()
						.removeOnPreDrawListener(this);
				showHelpOfUpdatingContacts();
				return true;
			}

		});
	}

	/*
	 * 长按删除联系人
	 */
	private void showHelpOfLongClickContact() {
		// Uses the same gating as the other tips: shown while the long-click flag is false and no
		// such popup is showing.
		boolean showed = prefProviderWrapper.getPreferenceBooleanValue(
				help_longclick_contact_tag, false);
		if (!showed
				&& ((helpLongClickContactWindow == null || (!helpLongClickContactWindow
						.isShowing())))) {

			View contentView = LayoutInflater.from(this).inflate(
					R.layout.help_longclick_contact, null);
			final View rlClick = contentView.findViewById(R.id.rl_click);
			final View llHelpTip = contentView.findViewById(R.id.ll_help_tip);
			View helpBegin = contentView.findViewById(R.id.help_tip_begin);
			View helpLater = contentView.findViewById(R.id.help_tip_later);
			Custom_GifImageView helpClick = (Custom_GifImageView) contentView
					.findViewById(R.id.help_click);
			try {
				InputStream is = getResources().getAssets().open(
						"help_click.gif");
				byte[] b = new byte[is.available()];
				is.read(b);
				is.close();
				gifFromAssets = new GifDrawable(b);
				helpClick.setResource(gifFromAssets);
			} catch (Exception e) {
				Log.i("zoulilang", e.toString());
				e.printStackTrace();
			}
			// Long-pressing the animation puts the contacts list into delete mode, opens the
			// delete tip and closes this popup. Returning false leaves the long press unconsumed,
			// so a normal click can also be handled.
			helpClick.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					contacts.showDeleteModel();
					showHelpOfDeleteContact();
					helpLongClickContactWindow.dismiss();
					return false;
				}
			});
			rlClick.setClickable(false);
			helpBegin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Accepting the tip stores the flag as true, so the tip is not offered
					// again.
					prefProviderWrapper.setPreferenceBooleanValue(
							help_longclick_contact_tag, true);
					// Unlike the update tip, this popup stays open with only the tip panel hidden,
					// so the user can now try the long press on the click area, which is active
					// from here on.
					rlClick.setClickable(true);
					llHelpTip.setVisibility(View.GONE);
				}
			});
			helpLater.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Later closes the popup and leaves the flag false, so showHelp offers this
					// tip again.
					helpLongClickContactWindow.dismiss();
					prefProviderWrapper.setPreferenceBooleanValue(
							help_longclick_contact_tag, false);
				}
			});
			helpLongClickContactWindow = new PopupWindow(contentView,
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, true);
			helpLongClickContactWindow.setBackgroundDrawable(new BitmapDrawable());
			int[] location = new int[2];
			siphomeLay.getLocationInWindow(location);

			helpLongClickContactWindow.showAtLocation(siphomeLay,
					Gravity.CENTER, 0, location[1]);
		}
	}

	/*
	 * 删除联系人成功后，设置分享
	 */
	private void showHelpOfDeleteContact() {
		String tag = "help_delete_contact";
		boolean showed = prefProviderWrapper
				.getPreferenceBooleanValue(tag, false);
		if (!showed) {
			// The flag is written before the popup is built, so the delete tip appears at most
			// once.
			prefProviderWrapper.setPreferenceBooleanValue(tag, true);
			if ((helpDeleteContactWindow == null || (!helpDeleteContactWindow
					.isShowing()))) {
				View contentView = LayoutInflater.from(this).inflate(
						R.layout.help_delete_contact, null);
				Custom_GifImageView helpClick = (Custom_GifImageView) contentView
						.findViewById(R.id.help_click);
				try {
					InputStream is = getResources().getAssets().open(
							"help_click.gif");
					byte[] b = new byte[is.available()];
					is.read(b);
					is.close();
					gifFromAssets = new GifDrawable(b);
					helpClick.setResource(gifFromAssets);
				} catch (Exception e) {
					Log.i("zoulilang", e.toString());
					e.printStackTrace();
				}
				// A long press on the animation again opens delete mode on the contacts list.
				helpClick.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						contacts.showDeleteModel();
						return false;
					}
				});
				// Tapping anywhere moves the chain on to the share tip and closes this popup.
				contentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showHelpOfShare();
						helpDeleteContactWindow.dismiss();
					}
				});
				helpDeleteContactWindow = new PopupWindow(contentView,
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT, true);
				helpDeleteContactWindow.setBackgroundDrawable(new BitmapDrawable());
				int[] location = new int[2];
				siphomeLay.getLocationInWindow(location);

				helpDeleteContactWindow.showAtLocation(siphomeLay,
						Gravity.CENTER, 0, location[1]);
			}
		}
	}

	public void showHelpOfDeleteCallLog() {
		String tag = "help_delete_calllog";
		boolean showed = prefProviderWrapper
				.getPreferenceBooleanValue(tag, false);
		// The call log delete tip is marked as shown before it is built, so it appears at most
		// once; any tap closes it.
		if (!showed) {
			prefProviderWrapper.setPreferenceBooleanValue(tag, true);

			if ((helpDeleteCallLogWindow == null || (!helpDeleteCallLogWindow
					.isShowing()))) {
				View contentView = LayoutInflater.from(this).inflate(
						R.layout.help_delete_calllog, null);
				Custom_GifImageView helpClick = (Custom_GifImageView) contentView
						.findViewById(R.id.help_click);
				try {
					InputStream is = getResources().getAssets().open(
							"help_click.gif");
					byte[] b = new byte[is.available()];
					is.read(b);
					is.close();
					gifFromAssets = new GifDrawable(b);
					helpClick.setResource(gifFromAssets);
				} catch (Exception e) {
					Log.i("zoulilang", e.toString());
					e.printStackTrace();
				}
				contentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						helpDeleteCallLogWindow.dismiss();
					}
				});
				helpDeleteCallLogWindow = new PopupWindow(contentView,
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT, true);
				helpDeleteCallLogWindow.setBackgroundDrawable(new BitmapDrawable());
				int[] location = new int[2];
				siphomeLay.getLocationInWindow(location);

				helpDeleteCallLogWindow.showAtLocation(siphomeLay,
						Gravity.CENTER, 0, location[1]);
			}
		}
	}

	private void showHelpOfShare() {
		boolean showed = prefProviderWrapper.getPreferenceBooleanValue(
				help_share_tag, false);
		// Last tip in the showHelp chain, gated by help_share_tag. Tapping the animation starts
		// sharing and closes the popup; begin stores true and hides the tip panel, and later
		// stores false so the tip comes back.
		if (!showed
				&& ((helpShareWindow == null || (!helpShareWindow.isShowing())))) {

			View contentView = LayoutInflater.from(this).inflate(
					R.layout.help_share, null);
			final View rlClick = contentView.findViewById(R.id.ll0);
			final View llHelpTip = contentView.findViewById(R.id.ll_help_tip);
			View helpBegin = contentView.findViewById(R.id.help_tip_begin);
			View helpLater = contentView.findViewById(R.id.help_tip_later);
			Custom_GifImageView helpClick = (Custom_GifImageView) contentView
					.findViewById(R.id.help_click);
			try {
				InputStream is = getResources().getAssets().open(
						"help_click.gif");
				byte[] b = new byte[is.available()];
				is.read(b);
				is.close();
				gifFromAssets = new GifDrawable(b);
				helpClick.setResource(gifFromAssets);
			} catch (Exception e) {
				Log.i("zoulilang", e.toString());
				e.printStackTrace();
			}
			helpClick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					/**
					 * 执行分享
					 */
					onClickShare();
					helpShareWindow.dismiss();
				}
			});
			rlClick.setClickable(false);
			helpBegin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prefProviderWrapper.setPreferenceBooleanValue(
							help_share_tag, true);
					rlClick.setClickable(true);
					llHelpTip.setVisibility(View.GONE);
				}
			});
			helpLater.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					helpShareWindow.dismiss();
					prefProviderWrapper.setPreferenceBooleanValue(help_share_tag,
							false);
				}
			});
			helpShareWindow = new PopupWindow(contentView,
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, true);
			helpShareWindow.setBackgroundDrawable(new BitmapDrawable());
			int[] location = new int[2];
			siphomeLay.getLocationInWindow(location);

			helpShareWindow.showAtLocation(siphomeLay, Gravity.CENTER, 0,
					location[1]);
		}
	}

	private void initNavigation() {
		// Wires the bottom bar. The radio group reports tab changes to onCheckedChanged, home and
		// delete take both clicks and long presses, and the call button takes clicks.
		mRadioGroup = (RadioGroup) findViewById(R.id.layout_bottom_menu);
		mRadioGroup.setOnCheckedChangeListener(this);
		rbCalllog = (RadioButton) findViewById(R.id.layout_bottomMenu_calllog);
		rbCalllog.setVisibility(View.VISIBLE);
		rbContacts = (RadioButton) findViewById(R.id.layout_bottomMenu_contacts);
		rbContacts.setVisibility(View.VISIBLE);
		rbDelete = (RadioButton) findViewById(R.id.layout_bottomMenu_delete);
		rbDelete.setOnLongClickListener(this);
		rbDelete.setOnClickListener(this);
		rbdial = (RadioButton) findViewById(R.id.layout_bottomMenu_dial);
		rbhome = findViewById(R.id.layout_bottomMenu_home);
		rbhome.setVisibility(View.VISIBLE);
		rbhome.setOnClickListener(this);
		rbhome.setOnLongClickListener(this);
		rlHome = findViewById(R.id.rl_home);
		rlHome.setVisibility(View.VISIBLE);
		rlPhone = (RelativeLayout) findViewById(R.id.rl_phone);
		rbPhone = findViewById(R.id.layout_bottomMenu_phone);
		rbPhone.setOnClickListener(this);
		// The shared onTouch returns false, so these touch listeners never block the buttons'
		// default handling.
		rbContacts.setOnTouchListener(this);
		rbCalllog.setOnTouchListener(this);
		rbdial.setOnTouchListener(this);
		rbhome.setOnTouchListener(this);
	}

	@Override
	protected void onPause() {
		Log.d(THIS_FILE, "On Pause SIPHOME");
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Flips the flag on each resume: the first resume makes it true, the next makes it false,
		// and so on. refreshFreeContacts and onErrorResponse_ read it.
		if (isOnResumed) {
			isOnResumed = false;
		} else {
			isOnResumed = true;
		}
		Log.d(THIS_FILE, "On Resume SIPHOME");
		super.onResume();
		// has_been_quit is cleared each time the screen comes back to the foreground.
		prefProviderWrapper.setPreferenceBooleanValue(
				"has_been_quit", false);
		// Pending push actions stored in preferences are checked on every resume.
		doPushWork();
		try {
			// Connects the FYClient session with the stored account only when it is not already
			// connected. Any exception, including one from reading the user bean, is swallowed so
			// the resume continues.
			if (!FYClient.instance().isConnected()) {
				Bean_fy b = DBManager.getInstance(this).getUserBean()
						.getAccount();
				FYClient.instance().connect(Config.APP_ID, Config.APP_TOKEN,
						b.getFyId(), b.getFyPwd());
			}

		} catch (Exception e) {
		}
	}

	private void doPushWork() {

		// Reads the push type stored under IncallReceiver.TYPE_PUSH, defaulting to 0. Type 2 opens
		// the web page screen, 3 opens a dialog activity and 5 opens the red envelope screen; any
		// other value does nothing. The stored value is not changed here.
		int pushType = prefProviderWrapper.getPreferenceIntegerValueHaveDefault(
				IncallReceiver.TYPE_PUSH, 0);
		switch (pushType) {
		case 2:
			// 处理模板消息 url跳转
			Intent web = new Intent(SipHome.this, Activity_web.class);
			startActivity(web);

			break;
		case 3:
			// 处理模板消息 避免来电
			Intent adi = new Intent(this, ADialog_activity.class);
			startActivity(adi);
			break;
		case 5:
			// 处理红包
			Intent re = new Intent(this, Activity_redEnvelope.class);
			startActivity(re);
			break;
		default:
			break;
		}

	}

	public void refreshFreeContacts() {
		PreferencesProviderWrapper newprefProviderWrapper = new PreferencesProviderWrapper(
				this);
		// Dispatches on the stored upload state, defaulting to FAILE. FAILE marks the upload IN
		// PROGRESS and posts the local contacts; IN PROGRESS only ends the pull-to-refresh with a
		// busy toast; SUCCESS fetches extension data, subject to the throttle below.
		switch (newprefProviderWrapper
				.getPreferenceIntegerValueHaveDefault(
						SipHome.POST_LOCAL_CONTACTS_STATE,
						SipHome.POST_LOCAL_CONTACTS_STATE_FAILE)) {
		case SipHome.POST_LOCAL_CONTACTS_STATE_FAILE:
			newprefProviderWrapper
					.setPreferenceIntegerValue(
							SipHome.POST_LOCAL_CONTACTS_STATE,
							SipHome.POST_LOCAL_CONTACTS_STATE_ING);
			// onResponse_post or onErrorResponse_post later move the state to SUCCESS or FAILE.
			PostDoubiContacts();
			break;
		case SipHome.POST_LOCAL_CONTACTS_STATE_ING:
			contacts.setRefreshing(false);
			contacts.onRefreshComplete();
			hideHelpUpdatingContactsWindow();
			showToast("玩命工作中");
			break;
		case SipHome.POST_LOCAL_CONTACTS_STATE_SUCCESS:
			// tag is true when more than refreshSecondsInterval ms have passed since the previous
			// call, and oldTime is updated on every call. Calls at 10000 ms and 25000 ms leave a
			// 15000 ms gap, so tag is false; the first call compares against 0 and passes.
			long curTime = System.currentTimeMillis();
			boolean tag = false;
			if ((curTime - oldTime) > refreshSecondsInterval) {
				tag = true;
			}
			oldTime = curTime;
			// A fetch starts when the previous one has finished and either isOnResumed is false or
			// the throttle has passed. Otherwise the spinner is stopped and the finished flag is
			// set back to true.
			if ((upFreeContactsFinished && !isOnResumed)
					|| (upFreeContactsFinished && tag && isOnResumed)) {

				Thread t = new Thread() {
					public void run() {
						// The fetch runs on a plain thread so the caller is not blocked.
						GetDoubiContacts(null);
					}
				};
				t.start();
			} else {
				contacts.setRefreshing(false);
				upFreeContactsFinished = true;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResponse_(final JSONObject response) {
		// The parsing runs on a worker thread, while the lines after this block run at once on the
		// calling thread: the title button animation stops, a success toast shows and the contacts
		// adapter refreshes without waiting for the worker.
		try {
			new Thread() {
				public void run() {
					// Marked unfinished so refreshFreeContacts will not start another fetch while
					// rows are being written.
					upFreeContactsFinished = false;
					// Looper.prepare lets code on this worker thread create Handlers.
					Looper.prepare();
					try {
						try {

							// A response whose code field parses as an integer is treated as an
							// error reply: the handler is signalled and nothing is written. A
							// missing or non-numeric code throws and falls into the catch below,
							// which is where the extension list is read.
							String errorCode = response.getString("code");
							int tmep = Integer.parseInt(errorCode);
							mHandler.sendEmptyMessage(0);
							upFreeContactsFinished = true;
						} catch (Exception e) {
							e.printStackTrace();
							String s = response.getString("extensions");
							// An empty extensions string or the literal [null] writes nothing but
							// still marks the work as finished.
							if (!TextUtils.isEmpty(s) && !s.equals("[null]")) {
								if (!TextUtils.isEmpty(s)) {
									Gson gson = new Gson();
									ArrayList<Bean_extension> persons = gson
											.fromJson(
													s,
													new TypeToken<ArrayList<Bean_extension>>() {
													}.getType());
									if (persons != null && persons.size() != 0) {
										for (int i = 0; i < persons.size(); i++) {
											ContentValues value = new ContentValues();
											Bean_extension bean = persons
													.get(i);
											value.put(
													"phone_number",
													bean.getPhoneNumber());
											// An empty extension id is stored as 0; any other
											// value is parsed, so 1024 becomes 1024.
											value.put(
													"extension_id",
													TextUtils.isEmpty(bean
															.getExtensionId()) ? 0
															: Integer
																	.parseInt(bean
																			.getExtensionId()));
											if (!TextUtils.isEmpty(bean
													.getHeadImage())) {
												value.put(
														"head_image",
														bean.getHeadImage());
											}
											// Rows are matched by exact phone number, and
											// updateCPTable returns the number of rows it changed.
											int raw = DBManager
													.getInstance(SipHome.this)
													.updateCPTable(
															phoneNumberSelection(bean
																	.getPhoneNumber()),
															value);
											// When no row changed and an extension id exists, a
											// second update containing only extension_id is tried
											// with the same selection.
											if (raw == 0
													&& !TextUtils
															.isEmpty(bean
																	.getExtensionId())) {
												ContentValues phoneVaule = new ContentValues();
												phoneVaule
														.put("extension_id",
																bean.getExtensionId());
												DBManager
														.getInstance(
																SipHome.this)
														.updateCPTable(
																phoneNumberSelection(bean
																		.getPhoneNumber()),
																phoneVaule);
											}
										}
									}

								}
								upFreeContactsFinished = true;
							} else {
								upFreeContactsFinished = true;
							}

						}
					} catch (JSONException e) {
						// A JSONException while reading extensions ends the refresh with a failure
						// toast.
						e.printStackTrace();
						completeRefreshing("加载失败，稍后请重试");
					}

				};
			}.start();

		} catch (Exception e) {
			// This catch covers only the creation and start of the worker thread.
			completeRefreshing("加载失败，请检查网络连接后重试！");
		}

		if (titleRightBtn != null && titleRightBtn.getVisibility() == View.VISIBLE) {
			titleRightBtn.setClickable(true);
			titleRightBtn.clearAnimation();
		}
		completeRefreshing("加载成功");
		// contacts stays null until the contacts tab has been opened once.
		if (contacts != null) {

			contacts.refreshAdapter();
		}

	}

	private static String phoneNumberSelection(String phoneNumber) {
		// Builds the WHERE clause for updateCPTable, quoting the number with sqlEscapeString, so
		// 138'00 becomes phone_number='138''00'. A null number gives phone_number=null, which
		// matches no row in SQL.
		return "phone_number" + "="
				+ (phoneNumber == null ? "null" : DatabaseUtils
						.sqlEscapeString(phoneNumber));
	}

	private void completeRefreshing(String tip) {
		// Ends the pull-to-refresh if the contacts fragment exists, then shows the text as a
		// toast. The updating-tip window is hidden only when that tip has already been marked as
		// shown.
		if (contacts != null) {
			contacts.setRefreshing(false);
			contacts.onRefreshComplete();
		}

		String tag = "help_updating_contact";
		boolean showed = prefProviderWrapper
				.getPreferenceBooleanValue(tag, false);
		if (showed) {
			hideHelpUpdatingContactsWindow();
		}
		showToast(tip);
	}

	private void hideHelpUpdatingContactsWindow() {
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	@Override
	public void onErrorResponse_(VolleyError error) {
		// Feedback is given only while isOnResumed is false. The finished flag is reset in every
		// case, so a later refresh can start.
		if (!isOnResumed) {
			if (titleRightBtn != null && titleRightBtn.getVisibility() == View.VISIBLE) {
				titleRightBtn.setClickable(true);
				titleRightBtn.clearAnimation();
			}
			completeRefreshing("加载失败，请检查网络后重试！");
		}
		upFreeContactsFinished = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		// Teardown order: release the last GIF, cancel the tagged Volley requests, unregister the
		// receiver, clear cache files on a worker thread, then record the operate time and upload
		// the click log before super.onDestroy.
		if (gifFromAssets != null)
			gifFromAssets.recycle();
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue()
				.cancelAll("SipHome");
		unregisterReceiverCpor();
		new Thread() {
			public void run() {
				Common.clearCacheFile(getApplicationContext());
			}
		}.start();
		ClickLogManager.getInstance(SipHome.this);
		ClickLogManager.editClickLogOperateTime();
		ClickLogManager.getInstance(SipHome.this);
		ClickLogManager.uploadclickLogFile();
		super.onDestroy();
		Log.d(THIS_FILE, "---DESTROY SIP HOME END---");
	}

	public void onClickLeft(View v) {
		// The left title button acts only on the contacts tab, where it adds a contact or leaves
		// edit mode.
		switch (mCurrentPosition) {
		case 1:
			addContact();
			break;
		default:
			break;
		}

	}

	private void addContact() {
		ClickLogManager.getInstance(SipHome.this);
		ClickLogManager.editClickLog("Add_Contact");
		// While the list is in edit mode, this button ends edit mode and restores the add icon and
		// title instead of opening the editor.
		if (contacts.getAdapterEditStatus()) {
			contacts.setAdapterEditStatus(false);
			titleLeftBtn.setImageResource(R.drawable.title_add);
			titleLeftBtn.setPadding(0, 0, 0, 0);
			setTitle(getString(R.string.menu_bottom_contacts));
		} else {
			Intent i = new Intent(this, Activity_createContacts.class);
			// Started with REQUEST_ADD_CONTACT_CODE; onActivityResult only forwards the result to
			// super.
			startActivityForResult(i, REQUEST_ADD_CONTACT_CODE);
		}
	}

	public void onClickRight(View v) {
		// The right title button shares only on the contacts tab.
		switch (mCurrentPosition) {
		case 1:
			onClickShare();
			break;
		default:
			break;
		}

	}

	private void onClickShare() {
		ClickLogManager.getInstance(SipHome.this);
		ClickLogManager.editClickLog("Share");
		Intent shares = new Intent(SipHome.this, WXEntryActivity.class);
		startActivity(shares);
	}

	private void transaction() {
		// The contacts fragment is created the first time any tab switch happens, so
		// hide(contacts) below is never called with null.
		if (contacts == null) {
			addContactFragment();
		}
		FragmentTransaction ft = this.getSupportFragmentManager()
				.beginTransaction();
		// Dialer and call log share the dialer fragment and differ only in which inner view it
		// shows; the contacts case hides the dialer fragment instead.
		switch (mCurrentPosition) {
		case 0:
			ft.show(dialerFragment);
			ft.hide(contacts);
			dialerFragment.showDialerFragment();
			break;
		case 1:
			ft.show(contacts);
			ft.hide(dialerFragment);
			onTitleGoneClickBack();
			cancelEditStatus();
			break;
		case 2:
			ft.show(dialerFragment);
			ft.hide(contacts);
			dialerFragment.showCallLogFragment();
			cancelEditStatus();
			break;
		default:
			break;
		}
		// commitAllowingStateLoss lets the switch go through even after the state has been saved,
		// where commit would throw.
		ft.commitAllowingStateLoss();
	}

	private void onTitleGoneClickBack() {
		// When the title bar is collapsed or the search box gravity is not 13, the title is
		// restored, the gravity is set to 13 and the search cursor is hidden.
		if (getTitleViewVisible() == View.GONE
				|| contacts.getCurrentGarvity() != 13) {
			setTitleBarVisible(View.VISIBLE);
			contacts.setContactsSearchEdiGravity(13);
			contacts.getContactsSerchEdi().setCursorVisible(false);
		}
	}

	private void cancelEditStatus() {
		Adapter_framgentContacts adapter = contacts.getAdapter_framgentContacts();
		if (adapter != null && adapter.isEditStatus()) {
			adapter.cancelEditStutus();
		}
	}

	public void toCallLogFragment() {
		// Checking the radio button fires onCheckedChanged, which performs the actual switch.
		rbCalllog.setChecked(true);
	}

	public int getMCurrentPosition() {
		return mCurrentPosition;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Map<String, String> m = new HashMap<String, String>();
		// Any pop-up the dialer is showing is closed before the tab changes.
		if (dialerFragment != null) {
			dialerFragment.getDialerFragment()
					.disAppearPop();
		}
		switch (checkedId) {

		case R.id.layout_bottomMenu_contacts: {
			// Contacts tab: dial pad clicks are disabled, the title buttons are shown and the bar
			// shows dial plus home. Then the fragment switches and the next pending contacts tip
			// is offered.
			dialerFragment.getDialerFragment()
					.getDialPad().setClickable(false);
			ClickLogManager.getInstance(SipHome.this);
			ClickLogManager.editClickLog("Contact_list");
			m.put("contacts", "去通联系人页");
			setTitle(getString(R.string.menu_bottom_contacts));
			useTitlebarLeftBtn(true);
			useTitlebarRightBtn(true);
			titleLeftBtn.setImageResource(R.drawable.title_add);
			titleLeftBtn.setScaleType(ImageView.ScaleType.FIT_XY);
			titleLeftBtn.setPadding(0, 0, 0, 0);
			rlPhone.setVisibility(View.GONE);
			rbPhone.setVisibility(View.GONE);
			rbDelete.setVisibility(View.GONE);
			rbdial.setVisibility(View.VISIBLE);
			rbdial.setBackgroundResource(R.drawable.bottom_key_normal);
			rbCalllog.setVisibility(View.GONE);
			rlHome.setVisibility(View.VISIBLE);
			rbhome.setVisibility(View.VISIBLE);
			mCurrentPosition = 1;
			transaction();
			showHelp();
			break;
		}
		case R.id.layout_bottomMenu_dial:
			dialerFragment.getDialerFragment()
					.getDialPad().setClickable(true);
			m.put("dial", "键盘页");
			setTitle(getString(R.string.dialpage));
			// Back on the dialer, the bar depends on the digits: an empty field shows the call log
			// button, otherwise delete and call replace home and call log, matching the text
			// listener.
			if (!notEmpty) {
				rbCalllog.setVisibility(View.VISIBLE);

			} else {
				rlHome.setVisibility(View.GONE);
				rbhome.setVisibility(View.GONE);
				rbCalllog.setVisibility(View.GONE);
				rbDelete.setVisibility(View.VISIBLE);
				rlPhone.setVisibility(View.VISIBLE);
				rbPhone.setVisibility(View.VISIBLE);
			}
			rbContacts.setVisibility(View.VISIBLE);
			rbdial.setVisibility(View.GONE);
			mCurrentPosition = 0;
			cancelEditStatus();
			transaction();
			useTitlebarLeftBtn(false);
			useTitlebarRightBtn(false);
			break;
		case R.id.layout_bottomMenu_calllog:
			ClickLogManager.getInstance(SipHome.this);
			ClickLogManager.editClickLog("Call_log");
			m.put("calllog", "去通话记录页");
			dialerFragment.getDialerFragment()
					.getDialPad().setClickable(false);
			setTitle(getString(R.string.menu_bottom_calllog));
			// On the call log tab, the bar swaps the call log button for a dial button drawn in
			// its pressed state.
			mCurrentPosition = 2;
			transaction();
			rlPhone.setVisibility(View.GONE);
			rbPhone.setVisibility(View.GONE);
			rbDelete.setVisibility(View.GONE);
			rbCalllog.setVisibility(View.GONE);
			rlHome.setVisibility(View.VISIBLE);
			rbhome.setVisibility(View.VISIBLE);
			rbdial.setVisibility(View.VISIBLE);
			rbdial.setBackgroundResource(R.drawable.bottom_key_pressed_down);
			useTitlebarLeftBtn(false);
			useTitlebarRightBtn(false);
			break;
		}
		// One analytics event is sent per tab change, with the map naming the destination; an
		// unknown id sends an empty map.
		MobclickAgent.onEvent(this, "home", m);
	}

	private void showHelp() {
		// Offers at most one tip per call, in the fixed order add contact, update contacts, long
		// click, share. Once all four flags are true, nothing is shown.
		if (!prefProviderWrapper.getPreferenceBooleanValue(
				help_add_contact_tag, false)) {
			showHelpOfAddContact();

		} else if (!prefProviderWrapper.getPreferenceBooleanValue(
				help_update_contact_tag, false)) {
			showHelpOfUpdateContacts();

		} else if (!prefProviderWrapper.getPreferenceBooleanValue(
				help_longclick_contact_tag, false)) {
			showHelpOfLongClickContact();

		} else if (!prefProviderWrapper.getPreferenceBooleanValue(help_share_tag,
				false)) {
			showHelpOfShare();
		}
	}

	private void popupOfcalllog() {
		// Either tap sets calllognotify, so this popup keeps appearing until the user taps it
		// once. Tapping the highlighted item calls placeCallItem1 on the call log fragment before
		// closing.
		boolean showed = prefProviderWrapper.getPreferenceBooleanValue(
				"calllognotify", false);
		if (!showed && ((pwCalllog == null || (!pwCalllog.isShowing())))) {

			View contentView = LayoutInflater.from(this).inflate(
					R.layout.popupwindow_calllog, null);
			View item1 = contentView.findViewById(R.id.item);
			Custom_GifImageView helpClick = (Custom_GifImageView) contentView
					.findViewById(R.id.help_click);
			try {
				InputStream is = getResources().getAssets().open(
						"help_click.gif");
				byte[] b = new byte[is.available()];
				is.read(b);
				is.close();
				gifFromAssets = new GifDrawable(b);
				helpClick.setResource(gifFromAssets);
				item1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						android.util.Log.e("TAG", "----------");
						prefProviderWrapper.setPreferenceBooleanValue(
								"calllognotify", true);
						(dialerFragment.getCallLogFragment()).placeCallItem1();
						pwCalllog.dismiss();
					}
				});
				contentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						prefProviderWrapper.setPreferenceBooleanValue(
								"calllognotify", true);
						pwCalllog.dismiss();
					}
				});
			} catch (Exception e) {
				Log.i("zoulilang", e.toString());
				e.printStackTrace();
			}

			pwCalllog = new PopupWindow(contentView,
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, true);
			pwCalllog.setBackgroundDrawable(new BitmapDrawable());
			int[] location = new int[2];
			siphomeLay.getLocationInWindow(location);

			pwCalllog.showAtLocation(siphomeLay, Gravity.CENTER, 0,
					location[1]);

		}
	}

	private void showHelpOfSlideCallLog() {
		String tag = "help_slide_calllog";
		boolean showed = prefProviderWrapper
				.getPreferenceBooleanValue(tag, false);
		if (!showed) {
			// Marked as shown before it is built, so it appears at most once; any tap on it closes
			// it.
			prefProviderWrapper.setPreferenceBooleanValue(tag, true);
			if ((pwContact == null || (!pwContact.isShowing()))) {
				View contentView = LayoutInflater.from(this).inflate(
						R.layout.help_slide_calllog, null);
				Custom_GifImageView helpClick = (Custom_GifImageView) contentView
						.findViewById(R.id.help_click);
				try {
					InputStream is = getResources().getAssets().open(
							"help_slide_calllog.gif");
					byte[] b = new byte[is.available()];
					is.read(b);
					is.close();
					gifFromAssets = new GifDrawable(b);
					helpClick.setResource(gifFromAssets);
				} catch (Exception e) {
					Log.i("zoulilang", e.toString());
					e.printStackTrace();
				}
				contentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						helpSlideCallLogWindow.dismiss();
					}
				});
				helpSlideCallLogWindow = new PopupWindow(contentView,
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT, true);
				helpSlideCallLogWindow.setBackgroundDrawable(new BitmapDrawable());
				int[] location = new int[2];
				siphomeLay.getLocationInWindow(location);
				helpSlideCallLogWindow.showAtLocation(siphomeLay,
						Gravity.CENTER, 0, location[1]);
			}
		}
	}

	private void showHelpOfAddContact() {
		boolean showed = prefProviderWrapper.getPreferenceBooleanValue(
				help_add_contact_tag, false);
		// First tip of the chain. Its click area stays inactive until begin is tapped, and after
		// that a tap opens the add-contact flow and closes the popup. Later closes the popup and
		// keeps the flag false.
		if (!showed && ((pwContact == null || (!pwContact.isShowing())))) {

			View contentView = LayoutInflater.from(this).inflate(
					R.layout.popupwindow_contacts, null);
			final View rlClick = contentView.findViewById(R.id.rl_click);
			final View llHelpTip = contentView.findViewById(R.id.ll_help_tip);
			final View helpBegin = contentView.findViewById(R.id.help_tip_begin);
			View helpLater = contentView.findViewById(R.id.help_tip_later);
			Custom_GifImageView helpClick = (Custom_GifImageView) contentView
					.findViewById(R.id.help_click);
			try {
				InputStream is = getResources().getAssets().open(
						"help_click.gif");
				byte[] b = new byte[is.available()];
				is.read(b);
				is.close();
				gifFromAssets = new GifDrawable(b);
				helpClick.setResource(gifFromAssets);
			} catch (Exception e) {
				Log.i("zoulilang", e.toString());
				e.printStackTrace();
			}
			rlClick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addContact();
					pwContact.dismiss();
				}
			});
			rlClick.setClickable(false);
			helpBegin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prefProviderWrapper.setPreferenceBooleanValue(
							help_add_contact_tag, true);
					rlClick.setClickable(true);
					llHelpTip.setVisibility(View.GONE);
				}
			});
			helpLater.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pwContact.dismiss();
					prefProviderWrapper.setPreferenceBooleanValue(
							help_add_contact_tag, false);
				}
			});
			pwContact = new PopupWindow(contentView,
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, true);
			pwContact.setBackgroundDrawable(new BitmapDrawable());
			int[] location = new int[2];
			siphomeLay.getLocationInWindow(location);

			pwContact.showAtLocation(siphomeLay, Gravity.CENTER, 0,
					location[1]);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		Map<String, String> m = new HashMap<String, String>();
		// Returning true consumes the long press, so the matching onClick does not also run.
		switch (v.getId()) {
		case R.id.layout_bottomMenu_home:
			ClickLogManager.getInstance(SipHome.this);
			ClickLogManager.editClickLog("Gesture_Keyboard");
			m.put("bottomMenuHome", "弹出手势拨号");
			// Long-pressing home from another tab first returns to the dialer; only when already
			// on the dialer does it open the pattern pad.
			if (mCurrentPosition != 0) {
				mCurrentPosition = 0;
				transaction();
				rbdial.setChecked(true);
				useTitlebarLeftBtn(false);
				useTitlebarRightBtn(false);
			} else {
				dialerFragment.getDialerFragment()
						.togglePatternPad(true);
			}
			break;
		case R.id.layout_bottomMenu_delete:
			m.put("bottomMenuDelete", "删除整行电话号");
			// Long-pressing delete clears the whole number, while a click removes one character.
			dialerFragment.getDialerFragment()
					.deleteAll();
			break;
		}
		MobclickAgent.onEvent(this, "home", m);
		return true;
	}

	@Override
	public void onClick(View v) {
		Map<String, String> m = new HashMap<String, String>();
		switch (v.getId()) {
		case R.id.layout_bottomMenu_home:
			ClickLogManager.getInstance(SipHome.this);
			ClickLogManager.editClickLog("Settings");
			if (contacts != null) {
				contacts.cancelCustomToast();
			}

			m.put("popupMenu", "弹出设置菜单");
			int[] location = new int[2];
			rbhome.getLocationOnScreen(location);
			// Home click opens Activity_RE_sharkItOff as single-top, so an instance already on top
			// of the stack is reused.
			Intent goShark = new Intent(this, Activity_RE_sharkItOff.class);
			goShark.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			overridePendingTransition(R.anim.anim_alph01, R.anim.anim_alph10);
			startActivity(goShark);
			break;
		case R.id.layout_bottomMenu_phone:
			m.put("callPhone", "拨号");
			DialerFragment dialerFrag = dialerFragment
					.getDialerFragment();
			dialerFrag.placeCall();
			break;
		case R.id.layout_bottomMenu_delete:
			m.put("clearPhoneNum", "删除输入的号码");
			DialerFragment dialerFrag1 = dialerFragment
					.getDialerFragment();
			dialerFrag1.deleteChar();
			break;
		default:
			break;
		}
		MobclickAgent.onEvent(this, "home", m);

	}

	@Override
	public void onBackPressed() {
		// On the dialer, Back closes the pattern pad if it is open; otherwise it sends the user to
		// the launcher without finishing this activity. In both cases cache files are cleared on a
		// worker thread.
		switch (mCurrentPosition) {
		case 0:
			if ((dialerFragment.getDialerFragment())
					.isPatternPadVisible()) {
				(dialerFragment.getDialerFragment())
						.togglePatternPad(false);
			} else {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}
			new Thread() {
				public void run() {
					Common.clearCacheFile(getApplicationContext());
				}
			}.start();
			break;
		case 1:
			// On contacts, Back first restores a collapsed title bar, then leaves edit mode, and
			// only after that returns to the dialer.
			if (getTitleViewVisible() == View.GONE) {
				onTitleGoneClickBack();
				break;
			}
			if (contacts.getAdapterEditStatus()) {
				contacts.setAdapterEditStatus(false);
				titleLeftBtn.setImageResource(R.drawable.add_normal);
				setTitle(getString(R.string.menu_bottom_contacts));
			} else {
				mCurrentPosition = 0;
				transaction();
				// setChecked fires onCheckedChanged, which sets position 0 and runs transaction()
				// a second time.
				rbdial.setChecked(true);
				useTitlebarLeftBtn(false);
				useTitlebarRightBtn(false);
			}
			break;
		case 2:
			mCurrentPosition = 0;
			transaction();
			rbdial.setChecked(true);
			useTitlebarLeftBtn(false);
			useTitlebarRightBtn(false);
			break;

		}
	}

	@Override
	public void setTitleBarVisible(int v) {
		// Visibility is applied through height. The bar's height is captured on first use and
		// restored for 0 (View.VISIBLE); any other value sets the height to 0.
		if (view == null) {
			view = findViewById(R.id.title);
			titleBarHight = view.getHeight();
		}
		if (v == 0) {
			view.getLayoutParams().height = titleBarHight;
		} else {
			view.getLayoutParams().height = 0;
		}
	}

	@Override
	public int getTitleViewVisible() {
		// Reports GONE whenever the title's layout height is 0 and VISIBLE otherwise. The real
		// height is captured whenever the cached value is still 0.
		view = findViewById(R.id.title);
		if (titleBarHight == 0) {
			titleBarHight = view.getHeight();
		}
		return (view.getLayoutParams().height == 0 ? View.GONE
				: View.VISIBLE);
	}

	/**
	 * Cached title view and its original height, shared by setTitleBarVisible and
	 * getTitleViewVisible.
	 */
	private View view = null;
	private int titleBarHight = 0;

	@Override
	public void onResponse_post(JSONObject response) {
		try {
			// A true result moves the state to SUCCESS and immediately calls refreshFreeContacts,
			// which then takes its fetch branch. A false result or an unreadable reply sets FAILE,
			// so the next refresh uploads again.
			boolean result = response.getBoolean("result");
			if (result) {
				prefProviderWrapper
						.setPreferenceIntegerValue(
								SipHome.POST_LOCAL_CONTACTS_STATE,
								SipHome.POST_LOCAL_CONTACTS_STATE_SUCCESS);
				refreshFreeContacts();
			} else {
				prefProviderWrapper
						.setPreferenceIntegerValue(
								SipHome.POST_LOCAL_CONTACTS_STATE,
								SipHome.POST_LOCAL_CONTACTS_STATE_FAILE);
				showToast("刷新失败，请重试!");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			prefProviderWrapper.setPreferenceIntegerValue(
					SipHome.POST_LOCAL_CONTACTS_STATE,
					SipHome.POST_LOCAL_CONTACTS_STATE_FAILE);

		}
	}

	@Override
	public void onErrorResponse_post(String error) {
		// The state is reset first. The UI work is posted to the main looper, so it runs on the UI
		// thread whatever thread this is called on.
		prefProviderWrapper.setPreferenceIntegerValue(
				SipHome.POST_LOCAL_CONTACTS_STATE,
				SipHome.POST_LOCAL_CONTACTS_STATE_FAILE);
		new Handler(getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				// fragments has a second entry only after the contacts fragment was created. Its
				// adapter count decides between the empty-contacts toast and the retry toast.
				if (fragments.size() > 1) {
					if (((Fragment_contacts) fragments.get(1))
							.getAdapter_framgentContacts().getCount() == 0)
						showToast("通讯录中没有联系人！");
					else
						showToast("刷新失败,请重试！");
					contacts.getLv().onRefreshComplete();
				}
				hideHelpUpdatingContactsWindow();
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so touches on the bar buttons still reach their normal click and check
		// handling.
		return false;
	}

}
