/*
 * Builds a system settings screen whose rows open the feedback, gesture, contact backup,
 * recommendation and about screens, run an update check, exit the app, or toggle two stored
 * switches. onCreate inflates the layout, creates the preferences wrapper, wires the title bar and
 * rows, and adds the activity to the application's activity list so the exit path can finish it.
 * onResume redraws both switch icons from stored preferences. onClick sends each tap as an
 * analytics event. The update check is a Volley request tagged with the class name, which
 * onDestroy cancels before it may bring the home screen forward.
 */
package com.belvarex.plugin.ui.syssettings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.service.Download_service;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.SipHome;
import com.belvarex.plugin.ui.SursenApplication;
import com.belvarex.plugin.ui.gesture.Activity_gesture;
import com.belvarex.plugin.ui.syssettings.bean.Bean_NewApp;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Sys_settings extends Base_activity implements OnClickListener {

	/**
	 * Log tag for the exit path; it holds the same text as the Volley request tag used by
	 * getUpdates and onDestroy.
	 */
	private final String THIS_FILE = "Sys_settings";

	/**
	 * 检查更新
	 */
	private RelativeLayout layout_check_updates;
	/**
	 * 意见反馈
	 */
	private RelativeLayout layout_feedback;
	/**
	 * 推荐双币
	 */
	private RelativeLayout layout_recommend;
	/**
	 * 关于双币
	 */
	private RelativeLayout layout_about;
	/**
	 * 注销退出
	 */
	private RelativeLayout layout_exit;
	/**
	 * 联系人备份与恢复
	 */
	private RelativeLayout layout_save;
	/**
	 * 是否设置为默认拨号程序
	 */
	private RelativeLayout layout_setDefault;
	private RelativeLayout layout_setDefaultIncall;
	/**
	 * 是否启动双币拨号
	 */
	private ImageView defaultOpenSystemImg;
	private ImageView defaultIncallOpenSystemImg;

	/**
	 * Preference keys for the two switches; every read passes a false default, so an unset key
	 * shows as off.
	 */
	public static String SYSTEM_DEFAULT_BUTTON = "com.sursen.doubi.systembutton";
	public static String SYSTEM_DEFAULT_INCALL = "com.sursen.doubi.systemincall";

	/**
	 * Created in onCreate, which runs before onResume and before any click, so both of those can
	 * read it.
	 */
	private PreferencesProviderWrapper prefProviderWrapper;
	@Override
	protected void onResume() {
		super.onResume();
		boolean systemBtn = prefProviderWrapper.getPreferenceBooleanValue(   SYSTEM_DEFAULT_BUTTON, false);
		boolean systemIncall = prefProviderWrapper.getPreferenceBooleanValue(  SYSTEM_DEFAULT_INCALL, false);
		
		// The dial switch shows as on only when Common.getBooleanMonitor is true and the stored
		// flag is set; for example, a stored true with the monitor off draws the normal icon. The
		// in-call switch follows its stored flag alone.
		boolean isWork = (Common.getBooleanMonitor(Sys_settings.this));
		if(isWork && systemBtn){
			defaultOpenSystemImg.setImageResource(R.drawable.private_pressed);
			prefProviderWrapper.getPreferenceBooleanValue(   SYSTEM_DEFAULT_BUTTON, true);
		}else{
			defaultOpenSystemImg.setImageResource(R.drawable.private_normal);
			prefProviderWrapper.getPreferenceBooleanValue(   SYSTEM_DEFAULT_BUTTON, false);
		}
		if(systemIncall){
			defaultIncallOpenSystemImg.setImageResource(R.drawable.private_pressed);
		}else{
			defaultIncallOpenSystemImg.setImageResource(R.drawable.private_normal);
		}
	}
	/**
	 * 初始化Activity
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_settings);
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		initTitle();
		initWidget();

		((SursenApplication) getApplication()).getActivityList().add(this);
		umeng();
	}
	private void umeng(){
		// Sends one "Sys_Setting" analytics event marking entry to the page; onClick reuses the
		// same event id with a key per row.
		Map<String, String> m = new HashMap<String, String>();
		m.put("enter", "系统设置页");
		MobclickAgent.onEvent(this, "Sys_Setting", m);
	}
	/**
	 * 初始化组件
	 */
	private void initWidget() {

		// Each row uses this activity as its listener, so onClick dispatches on the row's view id.
		layout_feedback = (RelativeLayout) findViewById(R.id.layout_feedback);
		layout_feedback.setOnClickListener(this);

		layout_check_updates = (RelativeLayout) findViewById(R.id.layout_check_updates);
		layout_check_updates.setOnClickListener(this);
		
		layout_check_updates = (RelativeLayout) findViewById(R.id.layout_gesture_dial);
		layout_check_updates.setOnClickListener(this);
		
		layout_recommend = (RelativeLayout) findViewById(R.id.layout_recommend);
		layout_recommend.setOnClickListener(this);

		layout_about = (RelativeLayout) findViewById(R.id.layout_about);
		layout_about.setOnClickListener(this);
		
		layout_exit = (RelativeLayout) findViewById(R.id.layout_exit);
		layout_exit.setOnClickListener(this);

		layout_setDefault = (RelativeLayout) findViewById(R.id.layout_setDefaultLay);
		layout_setDefault.setOnClickListener(this);
		// Only the enclosing row gets a listener; this icon just shows the switch state.
		defaultOpenSystemImg = (ImageView) findViewById(R.id.sys_setDefaultBtn);
		
		layout_setDefaultIncall = (RelativeLayout) findViewById(R.id.layout_setDefaultIncallLay);
		layout_setDefaultIncall.setOnClickListener(this);
		defaultIncallOpenSystemImg = (ImageView) findViewById(R.id.sys_setDefaultincallBtn);
		

		layout_save = (RelativeLayout) findViewById(R.id.layout_contacts_save);
		layout_save.setOnClickListener(this);

	}

	/**
	 * 初始化标题栏
	 */
	private void initTitle() {
		// Clears the title text and shows the left button as a back arrow that finishes the
		// activity through its own listener, not through onClick.
		setTitle(null);
		titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
		titleLeftBtn.setVisibility(View.VISIBLE);
		titleLeftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Sys_settings.this.finish();
			}
		});
		titleLeftBtn.setImageResource(R.drawable.back);

	}

	@Override
	public void onClick(View v) {
		// Both flags are read before the switch, so the toggle cases can write the inverse and
		// pick the icon from the value held before the tap.
		boolean currentSystemBtn = prefProviderWrapper.getPreferenceBooleanValue(   SYSTEM_DEFAULT_BUTTON, false);
		boolean currentIncall = prefProviderWrapper.getPreferenceBooleanValue( SYSTEM_DEFAULT_INCALL, false);
		// Each tap builds one event map with count 1 plus a key naming the row. A view id with no
		// case still sends it with count only.
		Map<String, String> m = new HashMap<String, String>();
		m.put("count", "1");
		switch (v.getId()) {
		case R.id.layout_titlebar_leftBtn:
			m.put("goback", "后退");
			finish();
			break;
		case R.id.layout_feedback:
			m.put("gofeedback", "去意见反馈");
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.layout_gesture_dial:
			m.put("goges", "去手势管理");
			ClickLogManager.getInstance(this);
			ClickLogManager.editClickLog("Gesture_Settings");
			startActivity(new Intent(this, Activity_gesture.class));
			break;
		case R.id.layout_contacts_save:
			m.put("gosave", "去备份与恢复页");
			startActivity(new Intent(this, Activity_contacts_save.class));
			break;
		case R.id.layout_check_updates:
			m.put("goupdates", "检查更新");
			getUpdates();
			break;
		case R.id.layout_recommend:
			m.put("gorecommend", "去推荐页");
			startActivity(new Intent(this, RecommendActivity.class));
			break;

		case R.id.layout_about:
			m.put("goabout", "去关于页");
			Intent intent1 = new Intent(this,
					Activity_about_child.class);
			// If the package lookup fails, the version sent to the about page is "0". A version
			// name of 2.1 gives a URL ending in &ver=2.1.
			PackageInfo pi = null;
			try {
				pi = this.getPackageManager().getPackageInfo("com.belvarex.plugin", 0);
			} catch (NameNotFoundException e1) {
				e1.printStackTrace();
			}
			intent1.putExtra("url", GenerateApiUrl.DOUBIABOUT_URL
					+ "&ver="
					+ (pi == null ? "0" : pi.versionName));
			startActivity(intent1);
			break;
		case R.id.layout_exit:
			m.put("goexit", "注销退出");
			Log.d(THIS_FILE, "CLOSE");
			// Finishes everything at once only when no incoming connection is valid now and no
			// incoming network is configured. Otherwise a confirm dialog explains the effect, with
			// the wording chosen by whether an incoming connection is valid now.
			boolean currentlyActiveForIncoming = prefProviderWrapper
					.isValidConnectionForIncoming();
			boolean futureActiveForIncoming = (prefProviderWrapper
					.getAllIncomingNetworks().size() > 0);
			
				if (!currentlyActiveForIncoming && !futureActiveForIncoming) {
					disconnect(true);
				} else {
					showMyOKProgressDialog(
							getString(R.string.exit),
							currentlyActiveForIncoming ? getString(R.string.disconnect_and_incoming_explaination)
									: getString(R.string.disconnect_and_future_incoming_explaination),
							getString(R.string.exit_title),
							new OnClickListener() {

								@Override
								public void onClick(View view) {
									// Stores has_been_quit before finishing every registered
									// activity.
									prefProviderWrapper
											.setPreferenceBooleanValue(
													"has_been_quit",
													true);

									disconnect(true);
								}
							}, getString(R.string.cancel),
							new OnClickListener() {

								@Override
								public void onClick(View view) {
									dialog.cancel();
								}
							});
				}
			break;
		case R.id.layout_setDefaultLay:
			// With the monitor on, the tap flips the stored flag and its icon. With it off, the
			// flag is set to true and the accessibility settings screen opens. The icon still
			// follows the value held before the tap, so a stored false draws the pressed icon.
			if(Common.getBooleanMonitor(this)){
			// 设置或取消为默认拨号器
				ClickLogManager.getInstance(this);
				ClickLogManager.editClickLog("default_phone_off");
				prefProviderWrapper
						.setPreferenceBooleanValue(  SYSTEM_DEFAULT_BUTTON,
								!currentSystemBtn);
				defaultOpenSystemImg
						.setImageResource((currentSystemBtn ? R.drawable.private_normal
								: R.drawable.private_pressed));
			}else{
				ClickLogManager.getInstance(this);
				ClickLogManager.editClickLog("default_phone_on");
				prefProviderWrapper
						.setPreferenceBooleanValue(  SYSTEM_DEFAULT_BUTTON,
								true);
				defaultOpenSystemImg
					.setImageResource((currentSystemBtn ? R.drawable.private_normal
							: R.drawable.private_pressed));
				Intent accessIntent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
   		        startActivity(accessIntent);
			}
			break;
		case R.id.layout_setDefaultIncallLay:
			/**
			 * 通话中界面 为开启  关闭状态
			 */
			if(currentIncall){
				ClickLogManager.getInstance(this);
				ClickLogManager.editClickLog("default_incall_off");
			}else{
				ClickLogManager.getInstance(this);
				ClickLogManager.editClickLog("default_incall_on");
			}
			// Flips the in-call flag and draws the icon for the new state; a stored false becomes
			// true with the pressed icon. The click log above names the state being entered.
			prefProviderWrapper.setPreferenceBooleanValue(  SYSTEM_DEFAULT_INCALL, !currentIncall);
			defaultIncallOpenSystemImg.setImageResource((currentIncall ? R.drawable.private_normal: R.drawable.private_pressed));
			break;

		}
		MobclickAgent.onEvent(this, "Sys_Setting", m);
	}

	/**
	 * 注销退出
	 * 
	 * @param quit
	 */
	private void disconnect(boolean quit) {
		// With quit false nothing happens. With true, each activity in the application list is
		// finished, this one included.
		if (quit) {
			ArrayList<Activity> al = ((SursenApplication) getApplication())
					.getActivityList();
			for (Activity activity : al) { // 关闭所有的activity
				activity.finish();
			}
		}

	}

	/**
	 * 检查更新
	 */
	private void getUpdates() {
		// Shows a progress dialog, builds the version URL from the extension id read from the
		// database, and queues a GET on the shared Volley queue. The dialog is dismissed on a
		// network error, on either caught exception, and after a non-null record is handled.
		showMyProgressDialog();
		String extensionId = DBManager.getInstance(this).queryExtensionId();
		String updatesUrl = api.getAppVersion(extensionId);
		Log.e("updatesUrl", updatesUrl);
		JsonObjectRequest updatejor = new JsonObjectRequest(Method.GET,
				updatesUrl, (JSONObject) null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.e("Sys_settings", response.toString());
						try {
							// The appVersion field is read as text and mapped onto Bean_NewApp by
							// Gson.
							String json = response.getString("appVersion");
							Gson gson = new Gson();
							Bean_NewApp reBean_NewApps = gson.fromJson(json,
									Bean_NewApp.class);
							if (reBean_NewApps != null) {
								// A record whose system type is not "android" only dismisses the
								// dialog.
								if (reBean_NewApps.getSysType().equals(
										"android")) {

									// 获取当前的应用程序版本
									// 获取服务器的最新版本号并和应用程序的版本号比较
									// 如果获取的版本号大于当前的版本号需要升级应用程序
									PackageManager pmanager = Sys_settings.this
											.getPackageManager();
									PackageInfo info = pmanager.getPackageInfo(
											Sys_settings.this.getPackageName(),
											0);
									int currentVersionCode = info.versionCode;

									// An update is offered only when the server code is strictly
									// greater. Server 12 against installed 12 shows the no-update
									// toast. Server 13 starts the download service and opens the
									// upgrade dialog with the download URL, version name and
									// description.
									if (Integer.parseInt(reBean_NewApps
											.getVersionCode()) > currentVersionCode) {
										// 如果大于版本号则需要升级

										Intent intent = new Intent(
												Sys_settings.this,
												Download_service.class);
										Sys_settings.this.startService(intent);
										// 弹出Dialog
										Intent dialog = new Intent(
												Sys_settings.this,
												Activity_dialog_upapk.class);
										dialog.putExtra("downUrl",
												reBean_NewApps.getDownloadUrl());
										dialog.putExtra("apkVersion",
												reBean_NewApps.getVersion());
										dialog.putExtra("context",
												reBean_NewApps.getDescription());
										Sys_settings.this
												.startActivity(dialog);

									} else {
										showToast(R.string.none_update);
									}
								}
								dissmissMyProgressDialog();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							dissmissMyProgressDialog();
							Toast.makeText(Sys_settings.this,
									getString(R.string.noti_submitfail),
									Toast.LENGTH_SHORT).show();
						} catch (NameNotFoundException e) {
							e.printStackTrace();
							dissmissMyProgressDialog();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dissmissMyProgressDialog();
						Toast.makeText(Sys_settings.this,
								getString(R.string.noti_submitfail),
								Toast.LENGTH_SHORT).show();
					}
				});
		// This tag lets onDestroy cancel the request if the screen closes before the reply
		// arrives.
		updatejor.setTag("Sys_settings");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(
				updatejor);
	}

	@Override
	protected void onDestroy() {
		// Pending update requests are cancelled so that their callbacks do not run against a
		// destroyed activity.
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue()
				.cancelAll("Sys_settings");

		// When we exit, we want to have the last top activity to be return
		if(! getPackageName().equals(Common.getCurrentRunningPackage(this)) ) {

			// When another package is in front, SipHome is started with SINGLE_TOP, so an instance
			// already on top is reused instead of stacked.
			Intent siphome = new Intent(this, SipHome.class);
			siphome.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(siphome);
		}

		super.onDestroy();
	}

}
