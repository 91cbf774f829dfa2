/*
 * Reacts to broadcasts only after the "has_already_setup" preference is true. It reconnects the
 * FYClient, restarts the monitor service, follows the phone call state and shows or removes a
 * floating web game window over other apps. Call and game state (alterView, targetPhone,
 * gameResult, isPlayedGame) live in static fields so that they carry over from one broadcast to
 * the next. The OPENGAME action shows the overlay and loads the game into a WebView whose script
 * bridge is Function_alterGame. A win comes back as ACTION_REDENVELPOE_GAMERESULT and sets
 * gameResult. When the call goes idle after a won game, Activity_redEnvelope is started, the
 * overlay is removed and the session fields are reset.
 */
package com.belvarex.plugin.ui.newcall.agora.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.beltanex.sdk.FYClient;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.Config;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.beans.Bean_fy;
import com.belvarex.plugin.ui.newcall.agora.service.ServiceOfMonitor;
import com.belvarex.plugin.ui.newcall.agora.service.SystemPhoneStateListener;
import com.belvarex.plugin.ui.newcall.incall.Activity_incall_system;
import com.belvarex.plugin.ui.newcall.redenevlope.Activity_redEnvelope;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class Brod extends BroadcastReceiver {
	/**
	 * Root view of the floating window; null means nothing is inflated, and clearTopWindow sets it
	 * back to null after removal so the next showTopWindow inflates a fresh one.
	 */
	public static View alterView;
	/**
	 * Built in showTopWindow and reused by minimizeWindow and maximizeWindow, which resize the
	 * same window by changing its height.
	 */
	private static WindowManager.LayoutParams params;
	/**
	 * Set false when the view is inflated and true once clearTopWindow starts removing it, so
	 * later close or hang-up broadcasts skip a second clear.
	 */
	private static boolean windowIsClear;
	private static boolean isMinimizeState = false;
	public static String ACTION_FROM_DOUBI_OUTCALL_OPENGAME = "com.belvarex.plugin.outcall.opengame";
	public static String ACTION_FROM_DOUBI_OUTCALL_CLOSEGAME = "com.belvarex.plugin.outcall.closegame";
	public static String ACTION_REDENVELPOE_GAMERESULT = "com.belvarex.plugin.outcall.gameresult";
	public static String PHONE_NUMBER = "com.belvarex.plugin.outcall.phonenumber";
	public static String PHONE_ANSWERED = "com.belvarex.plugin.outcall.callruning";
    public static boolean isPlayedGame=false;
	public static boolean gameResult = false;
	/**
	 * totLong is sent as the "calltime" extra; releaseParams resets totLong and targetPhone but
	 * leaves targetId untouched.
	 */
	public static String totLong = "0",targetPhone = "",targetId;
	/**
	 * Screen size from Common.getDevicePix; only index 1, the height, is used.
	 */
	private int[] wh;
	private WebView gameWeb;
	private String gameUrl;
	/**
	 * Half of screen height plus navigation bar, using integer division; for example (1794 + 126)
	 * / 2 = 960 pixels for the overlay.
	 */
	private int theHeight;
	private Context context;
	private Function_alterGame function;
	private PreferencesProviderWrapper ppw;
	public static String name;
	public static boolean isReceiveRing = false;
	public static Boolean isRing = false;
	public static long ringTime = 0;
	private long webStartTime;
	public static long webLoadingTime ;
	/**
	 * Starts at class-load time and is overwritten when a page finishes loading;
	 * Function_alterGame measures play time from this value.
	 */
	public static long webLoadedTime = System.currentTimeMillis();
	
	public static final String DIRECTORY_OF_GAME = "gameFloderDirectory";
	public static String MONITOR_CALL_TAG = "com.belvarex.plugin.monitorcall";

    /** 呼出会话中的相关参数信息 */
	
	private void releaseParams() {
        // Resets the per-call game session so that a result from an earlier call cannot launch a
        // red envelope on a later one.
        isPlayedGame = false;
		gameResult = false;
		totLong = "0";
		targetPhone = "";
    }
	@Override
	public void onReceive(final Context context, Intent intent) {
        // Context and screen metrics are stored again on each broadcast because the later helpers
        // read them from fields.
        this.context = context;
        wh = Common.getDevicePix(context);
        theHeight = (wh[1]+Common.getNavigationBarHeight(context))/2*1;
     ppw = new PreferencesProviderWrapper(context);
     // Unless setup has been completed, every action is ignored.
     boolean isSetUp = ppw.getPreferenceBooleanValue("has_already_setup",false);
		if(isSetUp){
			// Reconnects only when the network is up and the client is not already connected,
			// using the fy id and password of the stored account.
			if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")){
				if(Common.netWorkEnable(context)){
					if(!FYClient.instance().isConnected()){
						final Bean_fy account = DBManager.getInstance(context).getUserBean().getAccount();
						FYClient.instance().connect(Config.APP_ID,Config.APP_TOKEN,account.getFyId(),account.getFyPwd());
					}
				}
			}else if(intent.getAction().equals(PHONE_NUMBER)){
				// This action is also sent by this receiver itself while ringing, so the number
				// ends up stored in the static field.
				targetPhone = intent.getStringExtra(PHONE_NUMBER);
			}
			// This second chain runs after the first one for every action; connectivity and
			// PHONE_NUMBER intents match none of its branches.
			if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
				startMonitorService(context);
			} else if (intent.getAction().equals(
					"com.belvarex.plugin.ui.newcall.agora.service.monitorservicedea")) {
				// 说明别的地方消灭了service,重新启动
				startMonitorService(context);
			} else if (intent.getAction().equals(
					"android.intent.action.NEW_OUTGOING_CALL")) {
			}else if(intent.getAction().equals(ACTION_FROM_DOUBI_OUTCALL_OPENGAME)){
				// Opens the overlay at half-screen height and marks the game as played here and in
				// SystemPhoneStateListener.
				showTopWindow(context, theHeight);
                isPlayedGame = true;
                //标识已玩网页游戏
                SystemPhoneStateListener.isPlayedWebCallGame = true;
			}else if(intent.getAction().equals(ACTION_FROM_DOUBI_OUTCALL_CLOSEGAME)){
				// "endButton" true with no win is logged as Game_Fail_Hangup; clearTopWindow below
				// also logs Game_Fail in that case.
				Boolean endButton = intent.getBooleanExtra("endButton",false);
				if(endButton && !gameResult){
					ClickLogManager.getInstance(context);
					ClickLogManager.editClickLog("Game_Fail_Hangup");
				}
				if (!windowIsClear) {
					clearTopWindow(context);
				}
			}else if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
				TelephonyManager tManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// The state is read from TelephonyManager rather than from the intent's extras.
				switch (tManager.getCallState()) {
				case TelephonyManager.CALL_STATE_RINGING:// 来电中
					// The incoming number is broadcast again under PHONE_NUMBER so that other
					// receivers of that action get it as well.
					targetPhone = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					this.isReceiveRing = true;
					Intent inte = new Intent(PHONE_NUMBER);
					inte.putExtra(PHONE_NUMBER,targetPhone);
					inte.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER,targetPhone);
					context.sendBroadcast(inte);
					ringTime = System.currentTimeMillis();
					isRing = true;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK://电话状态改变
					Activity_incall_system.isCalling = true;
					break;
				case TelephonyManager.CALL_STATE_IDLE://电话状态改变 挂断
					// Copied first because releaseParams below clears targetPhone.
					String phoneNumber = targetPhone;
					this.isReceiveRing = false;
					Activity_incall_system.isCalling = false;
					// Only a played and won game starts the red envelope screen;
					// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
					// Activity. A played game is always closed here.
					if(isPlayedGame){
						if(this.gameResult){
							context.sendBroadcast(new Intent(Activity_redEnvelope.FINISH_BROAD));
							Intent redEnvelope = new Intent(context,Activity_redEnvelope.class);
							redEnvelope.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							redEnvelope.putExtra("result", this.gameResult);
							redEnvelope.putExtra("calltime", totLong);
							redEnvelope.putExtra("targetId", targetId);
                            redEnvelope.putExtra("targetPhone", phoneNumber);
                            redEnvelope.putExtra("isPlayedGame", isPlayedGame);
                            redEnvelope.putExtra("isFromDoubi",true);
							context.startActivity(redEnvelope);
						}
						isPlayedGame = false;
						if(!windowIsClear){
							clearTopWindow(context);
						}
					}
					// ACTION_FINISH goes out on every hang-up, whether or not a game was played.
					Intent action = new Intent(
							Activity_incall_system.ACTION_FINISH);

					context.sendBroadcast(action);
					//手机方结束电话，程序需要收到这个广播，释放资源
					this.releaseParams();
					Common.showMonitorNotify(context,MONITOR_CALL_TAG,R.string.notify_msg_2);
					break;
				default:
					if (!windowIsClear) {
						clearTopWindow(context);
					}
					break;
				}
			}else if(intent.getAction().equals(PHONE_ANSWERED)){
				// Only updates the banner when the overlay exists: the background colour changes,
				// the text changes to the answered string, and the fade animation restarts.
				if(alterView != null){
					View view = alterView.findViewById(R.id.callStateLay);
					view.setBackgroundColor(context.getResources().getColor(R.color.color_callstatelay_bg_called));
					TextView tv = (TextView) alterView.findViewById(R.id.callState);
					tv.setText(getName(context)+"  "+context.getString(R.string.call_ed));
					tv.clearAnimation();
					Animation ani = AnimationUtils.loadAnimation(context, R.anim.anim_alpha_callstate);
					tv.startAnimation(ani);
				}

			}else if(intent.getAction().equals(ACTION_REDENVELPOE_GAMERESULT)){
				// Sets the shared static flag that the idle branch and clearTopWindow read.
				this.gameResult = true;
			}
		}
	}

	/**
	 * Writes the static field, so the value is seen by every Brod instance; Function_alterGame
	 * calls this directly on a win.
	 */
	public void setGameResult(Boolean gameResult) {
		this.gameResult = gameResult;
	}

	/**
	 * Sends an "incall_system" analytics event with an "enter" parameter.
	 */
	private void umeng() {
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("enter", "进入接管系统来电页");
		MobclickAgent.onEvent(context, "incall_system", eventParams);
	}

	/**
	 * Resolves the label for the banner. A null number gives "". Otherwise the contact
	 * display_name for the number is used; if the lookup throws (no row, missing column), the
	 * number itself is kept. A static name that is non-null and not "未知" overrides both and is
	 * cleared after one use.
	 */
	private String getName(Context context) {
		String callee = this.targetPhone;
		if(callee == null){
			callee = "";
		}else{
			Cursor cpCursor = null;
			try {
				cpCursor = DBManager.getInstance(context).queryCPCursor(new String[]{"display_name"},
						"phone_number=?", new String[]{this.targetPhone}, null);
				if (cpCursor != null) {
					cpCursor.moveToFirst();
					callee = cpCursor.getString(cpCursor
									.getColumnIndex("display_name"));
				}
			} catch (Exception e) {
			} finally {
				try {
					// Closed in finally; the catch also swallows the failure when the cursor is
					// still null.
					cpCursor.close();
				} catch (Exception e2) {
				}
			}
			if (this.name != null && !this.name.equals("未知")) {
				callee = this.name;
				this.name = null;
			}
		}
		return callee;
	}

	private void startMonitorService(Context context) {
		Intent intent = new Intent(context, ServiceOfMonitor.class);
		context.startService(intent);
	}

	/**
	 * Does nothing if the overlay is already shown. Otherwise it fetches the game URL for the
	 * stored extension id, sets the banner text, adds the window and loads the page.
	 */
	public void showTopWindow(final Context context, int height) {
		try {
			if (alterView == null) {
				initAlterView(context);
			}
			if (!alterView.isShown()) {
				String extensionId = DBManager.getInstance(context).queryExtensionId();
				gameUrl = new GenerateApiUrl(context).getGameAddress(extensionId);
				TextView tv = (TextView) alterView.findViewById(R.id.callState);
				tv.setText(getName(context)+"   "+context.getString(R.string.call_ing));
                String phone = targetPhone;
                // Clears the result of any earlier game but keeps the current call's number.
                releaseParams();
                targetPhone = phone;
				WindowManager windowManager = (WindowManager) context
						.getApplicationContext().getSystemService(
								Context.WINDOW_SERVICE);
				params = new WindowManager.LayoutParams();
				// TYPE_TOAST is used from KitKat on and TYPE_PHONE before it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					params.type = WindowManager.LayoutParams.TYPE_TOAST;
				} else {
					params.type = WindowManager.LayoutParams.TYPE_PHONE;
				}
				params.gravity = Gravity.TOP;
				params.format = PixelFormat.RGBA_8888;
				// Not focusable, so key input stays with the app underneath.
				params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = theHeight;
				
				
				params.x = 0;
				params.y = 0;
				
				// The view must be attached before the page loads into its WebView.
				windowManager.addView(alterView, params);
				gameWeb.loadUrl(gameUrl);

			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the overlay once per show cycle. The close button calls clearTopWindow. The WebView
	 * gets a Function_alterGame that holds this receiver, exposed to page script as "webfunction",
	 * so the game can report results and read the view height.
	 */
	private void initAlterView(final Context context) {
		windowIsClear = false;



		Log.e("TAG","---------------initAlterView---------------------");
		alterView = LayoutInflater.from(context).inflate(
				R.layout.alter_call_lay, null);
		alterView.findViewById(R.id.alterCallLay_close).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						clearTopWindow(context);
					}
				});
		function = new Function_alterGame(context,this);
	    function.setViewHeight(theHeight);
		Log.e("TAG","传的高度："+theHeight);
		gameWeb = (WebView) alterView.findViewById(R.id.alterCalllay_web);
		//启用Javascript  
		gameWeb.getSettings().setJavaScriptEnabled(true);
        WebSettings settings = gameWeb.getSettings();
        settings.setLoadsImagesAutomatically(true);
		// 支持Javascript调用Android函数
		gameWeb.addJavascriptInterface(function, "webfunction");
		// Returning true consumes long presses, so the WebView shows no selection or context menu.
		gameWeb.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});

        gameWeb.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.e("TAG","###########newProgress:"+newProgress);
                view.refreshDrawableState();
                super.onProgressChanged(view, newProgress);
            }
        });
		// Load errors only log and show a toast. The start and finish timestamps give the load
		// duration that Function_alterGame includes in its result log.
		gameWeb.setWebViewClient(new WebViewClient() {  
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.e("TAG","加载网页游戏错误:"+errorCode);
				Toast.makeText(context, "游戏加载失败", Toast.LENGTH_LONG).show();
				
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){
				super.onPageStarted(view, url, favicon);
				webStartTime = System.currentTimeMillis();
				Log.i("webgame", "gameUrl:"+url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				webLoadedTime = System.currentTimeMillis();
				webLoadingTime = webLoadedTime - webStartTime;
				function.setWebloadingTime(webLoadingTime);
				Log.i("webgame", "webLoadingTime:"+webLoadingTime);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("TAG","url:"+url);
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		
	}
	/**
	 * Applies the given cache mode and turns on DOM storage, database and app cache for the game
	 * WebView.
	 */
	private void setWebParams(int mode){
		gameWeb.getSettings().setCacheMode(mode);
		gameWeb.getSettings().setDomStorageEnabled(true);
		gameWeb.getSettings().setDatabaseEnabled(true);
		gameWeb.getSettings().setAppCacheEnabled(true);
	}

	public void tip() {
		Log.i("webgame", "游戏失败");
		System.out.print("游戏失败");
	}
	
	/**
	 * 完全清空游戏窗口
	 */
	public void clearTopWindow(Context context) {
		// Acts only while the overlay is attached; a game closed without a win is logged as
		// Game_Fail.
		if (alterView != null && alterView.isShown()) {
			windowIsClear = true;
			if (!gameResult) {
				ClickLogManager.getInstance(context);
				ClickLogManager.editClickLog("Game_Fail");
			}
			try {
				WindowManager windowManager = (WindowManager) context
						.getApplicationContext().getSystemService(
								Context.WINDOW_SERVICE);
				// Both branches remove the view and null it; the minimised branch also resets
				// isMinimizeState so the next window starts at full height.
				if (alterView != null && alterView.isShown()
						&& !isMinimizeState) {
					windowManager.removeViewImmediate(alterView);
					alterView = null;
				} else if(isMinimizeState && alterView != null){
					windowManager.removeViewImmediate(alterView);
					isMinimizeState = false;
					alterView = null;
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 游戏窗口最小化
	 * @param context
	 */
	public void minimizeWindow(Context context){
		// Shrinks the window to a third of theHeight, for example 960 / 3 = 320 pixels; params and
		// alterView must already be set by showTopWindow.
		WindowManager windowManager = (WindowManager) context
				.getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE);
		Log.e("TAG","执行最小化窗口");
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = theHeight/3;
		windowManager.updateViewLayout(alterView, params);
		isMinimizeState = true;

	}
	
	/**
	 * 游戏窗口最大化
	 * @param context
	 */
	public void maximizeWindow(Context context){
		// Restores the full height from showTopWindow and clears the minimised flag.
		WindowManager windowManager = (WindowManager) context
				.getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE);
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = theHeight;
		windowManager.updateViewLayout(alterView, params);
		isMinimizeState = false;
	}
	

}
