package com.belvarex.plugin.ui.newcall.agora.service;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.newcall.agora.receiver.Brod;
import com.belvarex.plugin.ui.newcall.incall.Activity_incall_system;
import com.belvarex.plugin.ui.syssettings.Sys_settings;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

/**
 * Phone (GSM) call states: a ringing call opens the app's call show when the system-incall switch
 * is on; a phone call that replaced a network call offers the in-call game in a small top window,
 * whose tap asks Brod to open the game; the end of the call takes the window away.
 */
public class SystemPhoneStateListener extends PhoneStateListener {
	public static boolean isPlayedWebCallGame = false;
	public static boolean isWebToGSM = false;
	private final Context context;
	private View gameWindow;

	public SystemPhoneStateListener(Context ctx) {
		context = ctx.getApplicationContext();
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			boolean systemIncall = new PreferencesProviderWrapper(context).getPreferenceBooleanValue(
					Sys_settings.SYSTEM_DEFAULT_INCALL, false);
			if (systemIncall && !Activity_incall_system.isFront) {
				Intent show = new Intent(context, Activity_incall_system.class);
				show.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				show.putExtra("incomingNumber", incomingNumber);
				context.startActivity(show);
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			if (isWebToGSM) {
				showGameWindow();
			}
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			hideGameWindow();
			isWebToGSM = false;
			break;
		}
	}

	private void showGameWindow() {
		if (gameWindow != null) {
			return;
		}
		gameWindow = LayoutInflater.from(context).inflate(R.layout.topwindow_outsystemcall_playgame, null);
		gameWindow.findViewById(R.id.playGame_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideGameWindow();
				context.sendBroadcast(new Intent(Brod.ACTION_FROM_DOUBI_OUTCALL_OPENGAME));
			}
		});
		gameWindow.findViewById(R.id.inCall_palyGameBtn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideGameWindow();
			}
		});
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 1);
		params.gravity = Gravity.TOP;
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(gameWindow, params);
	}

	public void hideGameWindow() {
		if (gameWindow != null) {
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(gameWindow);
			gameWindow = null;
		}
	}
}
