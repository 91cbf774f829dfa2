/*
 * Script bridge for the game WebView; methods marked @JavascriptInterface can be called from page
 * script. It gives the page values to read (view height, name, phone, state, first-play flag) and
 * collects game details (name, trigger, load time) that newBackResult writes to the click log. A
 * win is reported back to Brod, directly and by the game-result broadcast. When built with a
 * SystemPhoneStateListener, an answered question hides that listener's game window after two
 * seconds.
 */
package com.belvarex.plugin.ui.newcall.agora.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.ui.newcall.agora.service.SystemPhoneStateListener;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.Log;

public class Function_alterGame {
	private String name = "";
	private String phone = "";
	private String state = "";
	/**
	 * Kept as a string and returned as-is to the page.
	 */
	private String isFirstPlay = "true";
	private int viewHeight;
	private Boolean trigger = false;
	private String gameName;
	private long gameTime;
	private Boolean result = false;
	private Context mContext;
	private long webLoadingTime;
	private Brod brod;
	private SystemPhoneStateListener sps;
	private Boolean isFromGameList ;
	private int webHeight;
	public Function_alterGame(Context mcontext) {
		mContext = mcontext;
	}

	public Function_alterGame(Context mcontext, Brod brod) {
		mContext = mcontext;
		this.brod = brod;
	}
	
	public Function_alterGame(Context mcontext,SystemPhoneStateListener sps) {
		mContext = mcontext;
		this.sps = sps;
	}
	@JavascriptInterface
	public void backResult(){
		try {
			Intent gameresult = new Intent(Brod.ACTION_REDENVELPOE_GAMERESULT);
			gameresult.putExtra("gameresult", true);
			mContext.sendBroadcast(gameresult);
		} catch (Exception e) {}
	}
	
	@JavascriptInterface
	public void closeGame(){
		Intent cbroaGame = new Intent(Brod.ACTION_FROM_DOUBI_OUTCALL_CLOSEGAME);
		mContext.sendBroadcast(cbroaGame);
	}
	
	@JavascriptInterface
	public String isFirstPlay(){
		return isFirstPlay;
	}
	
	public void setFirstPlay(String isFirstPlay){
		this.isFirstPlay = isFirstPlay;
	}
	
	public void setIsFromGameList(Boolean isFromGameList){
		this.isFromGameList = isFromGameList;
	}
	
	@JavascriptInterface
	public int getViewHeight() {
		return viewHeight;
	}

	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}
	
	@JavascriptInterface
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	@JavascriptInterface
	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
	@JavascriptInterface
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
	@JavascriptInterface
	public void game(String name){
		this.gameName = name;
	}
	
	@JavascriptInterface
	public void trigger(){
		this.trigger = true;
	}
	
	@JavascriptInterface
	public boolean networkIsOk(){
		return Common.netWorkEnable(mContext);
	}
	
	@JavascriptInterface
	public int getVersionCode(){
		int versionCode = 0;
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);
			// 当前应用的版本号
			versionCode = info.versionCode;
		} catch (Exception e) {}
		return versionCode;
	}
	
	public Boolean getResult() {
		return result;
	}

	public void setResult(boolean res) {
		this.result = res;
	}
	
	public void setWebloadingTime(long webLoadingTime){
		this.webLoadingTime = webLoadingTime;
	}

	@JavascriptInterface
	public void newBackResult(String result){
		// Whole seconds since Brod's last page load; for example, a page loaded at 10,000 ms and a
		// result at 55,500 ms give 45.
		gameTime = (System.currentTimeMillis() - Brod.webLoadedTime)/1000;
		// "0" means a loss and any other string means a win.
		if(result.equals("0")){
			this.result = false;
		}else{
			this.result = true;
			// On a win the flag is set directly on the owning Brod and is also broadcast.
			if(brod != null){
				brod.setGameResult(true);
			}
			try {
				Intent gameresult = new Intent(Brod.ACTION_REDENVELPOE_GAMERESULT);
				gameresult.putExtra("gameresult", true);
				mContext.sendBroadcast(gameresult);
			} catch (Exception e) {}
			
		}
		// One semicolon-separated line with load time, trigger flag, seconds played, result and
		// game name.
		String info = "load:"+this.webLoadingTime+";trigger:"+this.trigger+";time:"+this.gameTime+";result:"+this.result+";name:"+this.gameName;
		ClickLogManager.getInstance(mContext);
		ClickLogManager.editInfoLog(info, "Game_Information");
	}
	
	@JavascriptInterface
	public void newBackResultOfAnswer(String typeId,String questionId,String result,String answer){
		if(sps != null){
			// Only the SystemPhoneStateListener constructor sets sps; the game window is hidden
			// 2000 ms after the answer.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					sps.hideGameWindow();
				}
			}, 2000);
		}
		// The answer fields are logged whether or not a listener is attached.
		String info = "typeId:"+typeId + ";questionId:"+questionId+";result:"+result+";answer:"+answer;
		ClickLogManager.getInstance(mContext);
		ClickLogManager.editInfoLog(info, "Question_result");
	}
	
	public int getWebHeight() {
		return webHeight;
	}

	@JavascriptInterface
	public void body_height(final String height){
		Log.i("webgame", "哈哈高度"+height);
		// The page sends the height as text; a non-integer string makes parseInt throw.
		this.webHeight = Integer.parseInt(height);
	}
}
