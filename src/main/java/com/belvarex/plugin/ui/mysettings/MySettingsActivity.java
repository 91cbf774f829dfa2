/*
 * Shows the user's settings screen: profile name, bound number and head image, bonus counts and
 * version, with rows that lead to other screens. onCreate registers the screen in the
 * application's activity list, starts ServiceOfMonitor, wires the views and may at once open the
 * red envelope screen. Each onResume reloads the user from DBManager and requests bonus data. A
 * good response is cached through TipJsonManager and drawn; a failed request draws the last cached
 * copy. The update row asks the server for its newest Android version and compares version codes
 * to decide whether to start a download.
 */
package com.belvarex.plugin.ui.mysettings;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvarex.plugin.R;
import com.belvarex.plugin.api.SipProfile;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.imageutils.UILManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.service.Download_service;
import com.belvarex.plugin.ui.Activity_firstLogin;
import com.belvarex.plugin.ui.Activity_protocol;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.PostRequest;
import com.belvarex.plugin.ui.Splash_Home;
import com.belvarex.plugin.ui.SursenApplication;
import com.belvarex.plugin.ui.beans.Bean_extension;
import com.belvarex.plugin.ui.newcall.agora.service.ServiceOfMonitor;
import com.belvarex.plugin.ui.newcall.redenevlope.Activity_redEnvelope;
import com.belvarex.plugin.ui.persettings.Per_settings;
import com.belvarex.plugin.ui.syssettings.Activity_dialog_upapk;
import com.belvarex.plugin.ui.syssettings.FeedbackActivity;
import com.belvarex.plugin.ui.syssettings.Sys_settings;
import com.belvarex.plugin.ui.syssettings.bean.Bean_NewApp;
import com.belvarex.plugin.utils.DataCleanManager;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves every clickable row, telling them apart by view id.
 */
public class MySettingsActivity extends Base_activity implements
		View.OnClickListener {
	/**
	 * Has the same value as the request code that onActivityResult handles.
	 */
	public static final int MYPURSEACTIVITY = 1;
	private RelativeLayout rlPerSettings, rlUpdate, rlFeedback, rl_splash_help;
    private Bean_extension userBean = null;
    private String name = null;
    private String phone = null;
	private TextView tvName, tvPhone;
	private RelativeLayout rlFace;
	private ImageView hvFace;
	private TextView tvFace;

	private RelativeLayout rlLuckyMoney;
	private TextView tvLuckyMoney;

	private RelativeLayout rlTicket;
	private TextView tvTicket;

	/**
	 * Filled by setBonusToView from the bonus response and read only by parseRecords, so it holds
	 * the most recent response that parsed.
	 */
	private List<Records> records = null;
	private TextView tvProvision;
	private TextView tvVersion;
	/**
	 * Extra key read by BonusListActivity, carrying MARK_FACE or MARK_TICKET from onClick; the
	 * lucky-money row opens MyPurseActivity without this extra.
	 */
	public static final String MARK = "mark";
	public static final int MARK_FACE = 0;
	public static final int MARK_LUCKYMONEY = 1;
	public static final int MARK_TICKET = 2;
	private PreferencesProviderWrapper prefProviderWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_settings);
		((SursenApplication) getApplication()).getActivityList().add(this);
		// The result is set up front, so a caller that started this screen for a result gets
		// RESULT_OK however it closes.
		this.setResult(RESULT_OK);
        Intent monitorService = new Intent(this, ServiceOfMonitor.class);
        startService(monitorService);

		// initViews must run before setListeners, because the listeners attach to the fields it
		// fills.
		initViews();
		setListeners();
		initTitle();
        // The red envelope screen opens only when the extra is present and true; a missing extra
        // or false leaves the settings screen as it is.
        if (getIntent().getExtras() != null
                && getIntent()
                .getExtras()
				.containsKey(Activity_redEnvelope.EXTRA_AUTO_OPEN)) {

            boolean result = getIntent().getExtras().getBoolean(Activity_redEnvelope.EXTRA_AUTO_OPEN);
            if (result) {
                goRE();
            }
        }
	}

    private void goRE() {


        // FINISH_BROAD goes out before the new Activity_redEnvelope starts. NEW_TASK is set on its
        // intent, and it is launched with auto-open true and isFromDoubi false.
        sendBroadcast(new Intent(Activity_redEnvelope.FINISH_BROAD));
        Intent redEnvelope = new Intent(this,Activity_redEnvelope.class);
        Log.i("devtag", "挂断电话弹红包");
        redEnvelope.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        redEnvelope.putExtra(Activity_redEnvelope.EXTRA_AUTO_OPEN,true);
        redEnvelope.putExtra("isFromDoubi",false);
        startActivity(redEnvelope);

    }

    /**
     * Posts the user's extension id to the bonus URL. The success path stores the raw JSON under
     * BONUS_TIP_JSON before drawing it. The error path draws whatever that key last held, so the
     * screen keeps the previous counts when the request fails.
     */
    public void getBonus(){
		String postUrl = api.getBonusUrl("", "", DBManager.getInstance(this).queryExtensionId());
		PostRequest prm = new PostRequest(postUrl, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				TipJsonManager.saveJsonToSp(response.toString(), TipJsonManager.BONUS_TIP_JSON, MySettingsActivity.this);
				if (response != null) {
					setBonusToView(response);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				setBonusToView(TipJsonManager.getJsonObjectFromSp(
						TipJsonManager.BONUS_TIP_JSON, MySettingsActivity.this));

			}
		}
		);
		// The tag lets onDestroy cancel this request, so no callback draws into a destroyed
		// screen.
		prm.setTag("MySettingsActivity");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(prm);
	}

	/**
	 * Expects an "amount" string and a "records" JSON array string. "amount" is read first but
	 * shown last, so a missing "records" field leaves the amount view unchanged too. An amount of
	 * "12.5" is shown as "￥12.5".
	 */
	private void setBonusToView(JSONObject response){
		// no cached bonus data yet
		if (response == null) {
			return;
		}
		try{
			String luckyMoney = response.getString("amount");
			records = new Gson().fromJson(response.getString("records"), new TypeToken<List<Records>>() {}.getType());
			parseRecords();

			tvLuckyMoney.setText("￥" + luckyMoney);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the records in order: type id 5 sets the face count and type id 8 sets the ticket
	 * count. Any other type is ignored. When a type appears twice, the later record's count is the
	 * one left on screen.
	 */
	public void parseRecords(){
		if(records != null){
			for(int i = 0;i < records.size();i++){
				Records record = records.get(i);
				// The long type id is turned into an int through its decimal text, so an id
				// outside int range throws NumberFormatException here.
				final int key = Integer.parseInt(Long.toString(record.getTypeId()));

				// record type 5: face, type 8: ticket
				switch(key){
				case 5:
					if(record != null){

						tvFace.setText(String.valueOf(record.getCount()));
					}
					break;
				case 8:
					if(record != null){

						tvTicket.setText(String.valueOf(record.getCount()));
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels only requests tagged "MySettingsActivity", which are the bonus requests.
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue().cancelAll("MySettingsActivity");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both run on every resume, so changes made on screens opened from here show when the user
		// comes back.
		initDatas();
		getBonus();
	}

	/**
	 * When the database has no user, name and phone keep their earlier values and the head image
	 * is not reloaded. The phone is formatted into the binding_number string resource.
	 */
	public void initDatas() {
		userBean = new Bean_extension();
		userBean = DBManager.getInstance(this).getUserBean();
		if (userBean != null) {
			name = userBean.getRealName();
			phone = userBean.getExtensionCode();
		}

		tvName.setText(name);
		tvPhone.setText(getString(R.string.binding_number, phone));

		if (userBean != null) {
			UILManager.getInstance(this).loadHeadImage(userBean.getHeadImage(), hvFace);
		}
	}

	public void initTitle() {
		setTitle(getString(R.string.mysettings_title));
	}

	public void initViews() {
		rlPerSettings = (RelativeLayout) findViewById(R.id.rl_per_settings);
		rlUpdate = (RelativeLayout) findViewById(R.id.rl_update);
		rlFeedback = (RelativeLayout) findViewById(R.id.rl_feedback);
		rl_splash_help = (RelativeLayout) findViewById(R.id.rl_splash_help);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvPhone = (TextView) findViewById(R.id.tv_phone);

		hvFace = (ImageView) findViewById(R.id.hv_face);
		tvFace = (TextView) findViewById(R.id.tv_face);
		tvLuckyMoney = (TextView) findViewById(R.id.tv_luckymoney);
		tvTicket = (TextView) findViewById(R.id.tv_ticket);


		rlFace = (RelativeLayout) findViewById(R.id.rl_face);
		rlLuckyMoney = (RelativeLayout) findViewById(R.id.rl_luckymoney);
		rlTicket = (RelativeLayout) findViewById(R.id.rl_ticket);

		tvProvision = (TextView)findViewById(R.id.tv_provision);
		// The HTML <u> tag underlines the terms text, marking it as a clickable link.
		tvProvision.setText(Html.fromHtml("<u>"+"《使用条款和隐私政策》"+"</u>"));
		tvVersion = (TextView)findViewById(R.id.tv_version);
		tvVersion.setText(getVersion());
	}

	/**
	 * Returns "v" plus the installed versionName, so "2.3.1" becomes "v2.3.1". Any failure looking
	 * up the package gives "v1.0".
	 */
	public String getVersion() {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;

			return "v"+version;
		} catch (Exception e) {
			e.printStackTrace();
			return "v1.0";
		}
	}

	public void setListeners() {
		rlPerSettings.setOnClickListener(this);
		rlUpdate.setOnClickListener(this);
		rlFeedback.setOnClickListener(this);
		rlFace.setOnClickListener(this);
		rlLuckyMoney.setOnClickListener(this);
		rlTicket.setOnClickListener(this);
		tvProvision.setOnClickListener(this);
		rl_splash_help.setOnClickListener(this);
		findViewById(R.id.ib_sys).setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(); 
		intent.setAction("android.intent.action.MAIN");   
		intent.addCategory("android.intent.category.HOME"); 
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Built before the switch but used only by the face and ticket cases, which add the MARK
		// extra to tell BonusListActivity which list to show.
		Intent intent = new Intent(MySettingsActivity.this, 
				BonusListActivity.class);
		switch (v.getId()) {
		case R.id.rl_per_settings:
			ClickLogManager.getInstance(this);
			ClickLogManager.editClickLog("PersonalProfile_Settings");
			startActivity(new Intent(MySettingsActivity.this, Per_settings.class));
			break;
		case R.id.rl_face:
			intent.putExtra(MARK, MARK_FACE);
			startActivity(intent);
			break;
		case R.id.rl_luckymoney:
			startActivity(new Intent(MySettingsActivity.this, MyPurseActivity.class));
			break;
		case R.id.rl_ticket:
			intent.putExtra(MARK, MARK_TICKET);
			startActivity(intent);
			break;
		case R.id.rl_splash_help:
			Intent Splash_Home = new Intent(MySettingsActivity.this, Splash_Home.class);
			// Splash_Home gets the boolean extra "isFromSet" set to true when it is reached from
			// this row.
			Splash_Home.putExtra("isFromSet",true);
			startActivity(Splash_Home);
			break;

			case R.id.rl_update:
				Map<String, String> map = new HashMap<String, String>();
				map.put("goupdates","检查更新");
				getUpdates();
				break;
		case R.id.rl_feedback:
			startActivity(new Intent(MySettingsActivity.this, FeedbackActivity.class));
			break;
		case R.id.tv_provision:
			Map<String, String> param = new HashMap<String,String>();
			param.put("goprotocol","去协议页");
			// Sends a Umeng analytics event "zhuce" with the goprotocol parameter before the
			// protocol screen opens.
			MobclickAgent.onEvent(this,"zhuce",param);
			Intent goProtocol = new Intent(this, Activity_protocol.class);
			startActivity(goProtocol);
			break;
		case R.id.ib_sys:
			startActivity(new Intent(MySettingsActivity.this, Sys_settings.class));
			break;
		}
	}

	/**
	 * @Title: unbindAccount
	 * @Description: 解绑
	 * @return void
	 */
	private void unbindAccount() {
		showMyOKProgressDialog(
				getResources().getString(R.string.is_unbind),
				getResources().getString(R.string.unbind_content),
				getResources().getString(R.string.unbind),
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
                                    Intent service = new Intent(getApplicationContext(), ServiceOfMonitor.class);
                                    stopService(service);
									getContentResolver().delete(
											ContentUris.withAppendedId(
													SipProfile.ACCOUNT_ID_URI_BASE, 1), null,
											null);
									
									DBManager.getInstance(MySettingsActivity.this).cleanContactsTable();
									DataCleanManager.cleanSharedPreference(MySettingsActivity.this);
									prefProviderWrapper = new PreferencesProviderWrapper(MySettingsActivity.this);
									prefProviderWrapper.resetAllDefaultValues();
									//重新设置默认值
									prefProviderWrapper.setPreferenceBooleanValue("has_already_setup",
											false);
									prefProviderWrapper.setPreferenceIntegerValue("postlocalcontactscopystate",
											-2);
									prefProviderWrapper.setPreferenceIntegerValue("postlocalcontactsstate",
											-1);

									
									String alias = String.valueOf(System.currentTimeMillis());
									JPushInterface.setAliasAndTags(getApplicationContext(),alias , null, mAliasCallback);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									mHandler.sendEmptyMessage(0);
								}
							}
						}).start();
					}
				}, getResources().getString(R.string.cancel),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:				
				dialog.dismiss();
				startActivity(new Intent(MySettingsActivity.this
						, Activity_firstLogin.class));
				ArrayList<Activity> list = ((SursenApplication) getApplication()).getActivityList();
				for (Activity activity : list) {
					activity.finish();
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1, equal to MYPURSEACTIVITY, reloads the profile fields; other codes are
		// ignored.
		switch (requestCode) {
		case 1:
			initDatas();
			break;
		}
	}
	//    极光设置别名回调
	public static final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			// Only logs the JPush alias result: code 0 is success, 6002 a timeout, and any other
			// code is logged as a number. Nothing is retried here.
			String logs ;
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


	/**
	 * Shows the progress dialog, then GETs the app version for this extension. The response's
	 * "appVersion" field is parsed into Bean_NewApp before the version codes are compared.
	 */
	private void getUpdates() {
		showMyProgressDialog();
		String extensionId = DBManager.getInstance(this).queryExtensionId();
		String updatesUrl = api.getAppVersion(extensionId);
		Log.e("updatesUrl", updatesUrl);
		final JsonObjectRequest updatejor = new JsonObjectRequest(Request.Method.GET, updatesUrl,
				(JSONObject) null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					String json = response.getString("appVersion");
					Gson gson = new Gson();
					Bean_NewApp reBean_NewApps = gson.fromJson(json,
							Bean_NewApp.class);
					if (reBean_NewApps != null) {
						// Only a record whose sysType is "android" is compared; any other type
						// just closes the progress dialog.
						if (reBean_NewApps.getSysType().equals("android")) {
							PackageManager pmanager = MySettingsActivity.this.getPackageManager();
							PackageInfo info = pmanager.getPackageInfo(
									MySettingsActivity.this.getPackageName(), 0);
							int currentVersionCode = info.versionCode;
							// The server's version code is text parsed to int. If it is "42" and
							// the installed versionCode is 41, Download_service starts and
							// Activity_dialog_upapk opens with the download URL, version and
							// description. If it is "41" or lower, the none_update toast shows
							// instead.
							if (Integer.parseInt(reBean_NewApps.getVersionCode()) > currentVersionCode) {
								Intent intent = new Intent(MySettingsActivity.this,
										Download_service.class);
								startService(intent);
								Intent dialog = new Intent();
								dialog.setClass(MySettingsActivity.this,
										Activity_dialog_upapk.class);
								dialog.putExtra("downUrl",
										reBean_NewApps.getDownloadUrl());
								dialog.putExtra("apkVersion",
										reBean_NewApps.getVersion());
								dialog.putExtra("context",
										reBean_NewApps.getDescription());
								startActivity(dialog);
							}else {
								showToast(R.string.none_update);
							}
						}
						dissmissMyProgressDialog();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dissmissMyProgressDialog();
					Toast.makeText(MySettingsActivity.this,
							getString(R.string.noti_submitfail), Toast.LENGTH_SHORT).show();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					dissmissMyProgressDialog();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dissmissMyProgressDialog();
				Toast.makeText(
						MySettingsActivity.this,
						getString(R.string.noti_submitfail),
						Toast.LENGTH_SHORT).show();
			}
		});
		// This tag differs from the one onDestroy cancels, so leaving the screen does not cancel
		// the update check.
		updatejor.setTag("Sys_settings");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(updatejor);
	}

}
