/*
 * Bridges an in-call web page to the native call screen: methods marked @JavascriptInterface are
 * callable from page script, and call actions become empty Handler messages (0 refuse, 1 answer, 2
 * hangup, 3 mute, 4 speaker). The Java side fills in number, caller, time, photo and location
 * through setters for the page to read.
 */
package com.belvarex.plugin.ui.newcall.incall;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

public class WebFunction_incall {
	private Handler mHandler = null;
	private String phoneNum = "-1";
	private String times;
	private String callerName = "-1";
	private boolean isMute = false, isSpaker = false;
	private String srcDir;
	private String netphoto;

	public WebFunction_incall(Context context, Handler handler, int animationType) {
		mHandler = handler;
		srcDir = Activity_incall_web.getIncallAnimLocalDir(context, animationType);
	}

	public void onCreate() {

	}

	public void onDestroy() {

	}

	public void cancelUnLineMessager() {

	}

	public void setPhoneNum(String num) {
		phoneNum = num;
	}

	@JavascriptInterface
	public String getPhoneNum() {
		return phoneNum;
	}

	@JavascriptInterface
	public void refuse() {
		mHandler.sendEmptyMessage(0);
	}

	@JavascriptInterface
	public void hangup() {
		mHandler.sendEmptyMessage(2);
	}

	@JavascriptInterface
	public void answer() {
		mHandler.sendEmptyMessage(1);
	}

	public void setTimes(String values) {
		times = values;
	}

	@JavascriptInterface
	public String getTimes() {
		return times;
	}

	public void setCallerName(String name) {
		callerName = name;
	}

	@JavascriptInterface
	public String getCaller() {
		return callerName;
	}

	/**
	 * Flips the flag before posting message 3 and returns the new state, 1 for muted and 0 for
	 * not; doSpaker does the same with message 4.
	 */
	@JavascriptInterface
	public int doMute() {
		isMute = !isMute;
		mHandler.sendEmptyMessage(3);
		return (!isMute) ? 0 : 1;
	}

	public boolean getMuteState() {
		return isMute;
	}

	@JavascriptInterface
	public int doSpaker() {
		isSpaker = !isSpaker;
		mHandler.sendEmptyMessage(4);
		return (!isSpaker) ? 0 : 1;
	}

	public boolean getSpakerState() {
		return isSpaker;
	}

	@JavascriptInterface
	public String getDir() {
		return srcDir;
	}

	public void setNetphoto(String photo) {
		netphoto = photo;
	}

	@JavascriptInterface
	public String getPhoto() {
		// A null or empty network photo falls back to "<dir>/photo.png" inside the animation
		// directory.
		return TextUtils.isEmpty(netphoto) ? getDir() + "/photo.png"
				: netphoto;
	}

	private String local = "为知归属地";

	@JavascriptInterface
	public void setLocal(String value) {
		local = value;
	}

	@JavascriptInterface
	public String getLocal() {
		return local;
	}

}
