/*
 * Script bridge for the system in-call web page; unlike WebFunction_incall it signals actions by
 * broadcasting Activity_incall_system intent actions instead of posting to a Handler. The
 * animation directory is resolved once, from the type returned by
 * Activity_incall_web.queryAnimType.
 */
package com.belvarex.plugin.ui.newcall.incall;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

public class WebFunction_incall_system {
	private Context context;
	private String phoneNum = "-1";
	private String callerName = "-1";
	private String srcDir;
	private String netphoto;

	public WebFunction_incall_system(Context context) {
		this.context = context;
		srcDir = Activity_incall_web.getIncallAnimLocalDir(context,
				Activity_incall_web.queryAnimType(context));
	}

	public void setCallerName(String name) {
		callerName = name;
	}

	@JavascriptInterface
	public void refuse() {
		// Refusing broadcasts ACTION_HNAGUP; answer and playMedia likewise each send one action
		// with no extras.
		Intent hangupInt = new Intent(Activity_incall_system.ACTION_HNAGUP);
		context.sendBroadcast(hangupInt);
	}

	@JavascriptInterface
	public String getTimes() {
		// This screen keeps no timer value, so the page always receives an empty string.
		return "";
	}

	@JavascriptInterface
	public void answer() {
		Intent hangupInt = new Intent(Activity_incall_system.ACTION_ANWSER);
		context.sendBroadcast(hangupInt);
	}

	@JavascriptInterface
	public String getCaller() {
		return callerName;
	}

	@JavascriptInterface
	public String getDir() {
		return srcDir;
	}

	public void setPhoneNum(String num) {
		phoneNum = num;
	}

	@JavascriptInterface
	public String getPhoneNum() {
		return phoneNum;
	}


	public void setNetphoto(String photo) {
		netphoto = photo;
	}

	@JavascriptInterface
	public String getPhoto() {
		return TextUtils.isEmpty(netphoto) ? getDir() + "/photo.png"
				: netphoto;
	}

	private String local = "未知归属地";

	@JavascriptInterface
	public void setLocal(String value) {
		local = value;
	}

	@JavascriptInterface
	public String getLocal() {
		return local;
	}
	@JavascriptInterface
	public void playMedia(){
		Intent pmIntent = new Intent(Activity_incall_system.ACTION_PLAYMEDIA);
		context.sendBroadcast(pmIntent);
	}

}
