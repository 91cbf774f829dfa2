/*
 * Gives JavaScript in a WebView an into method that sends a broadcast with the ACTION string, so
 * any receiver registered for that action is notified.
 */
package com.belvarex.plugin.ui;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class WebFunction_guid {

	public static String ACTION = "com.belvarex.plugin.ui.webfunctionGuid.into";
	private Context context = null;
	
	public WebFunction_guid(Context context) {
		this.context = context;
	}
	
	@JavascriptInterface
	public void into(){
		Intent i = new Intent(ACTION);
		this.context.sendBroadcast(i);
	}
}
