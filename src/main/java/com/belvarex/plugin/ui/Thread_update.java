/*
 * Checks a server for a newer app version on a background thread, downloads the APK and opens an
 * install dialog when the app is in front. run reads version JSON from the URL that GenerateApiUrl
 * builds and compares its version code with the installed one. It reuses a saved "doubi.apk" if
 * that file is long enough and signed like the installed app; otherwise it downloads the APK
 * again. Progress goes to the integer preference "com.belvarex.plugin.newversionstate": 1 while
 * checking, 2 once the dialog is started, and 0 whenever the run ends without showing it.
 */
package com.belvarex.plugin.ui;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.gson.Gson;
import com.belvarex.plugin.ui.syssettings.bean.Bean_NewApp;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * 版本更新监测线程模块
 * 执行步骤如下：
 * 1、按照服务器端返回的API信息在线下载json信息。
 * 2、根据服务器端的版本信息判断是否更新版本
 * 3、如果版本号大于当前版本号，继续开始检测本地文件，否则结束该线程
 *    在这里，如果本地文件存在且大小不小于服务器端的长度，直接进入安装环节，
 *    否则删除文件并重新下载
 * 4、下载完成后，如果应用处于前台则弹出安装提示
 */
public class Thread_update extends Thread {
	
	private Context mContext = null;
	private PreferencesProviderWrapper prefProviderWrapper = null;
	private String extensionId = null;
	private GenerateApiUrl api = null;
	private static final String VERSIONS_APPNAME = "doubi.apk";
	
	
	/** 构造器*/
	public Thread_update(String extensionId,Context c){
		api = new GenerateApiUrl(c);
		this.extensionId = extensionId;
		this.mContext = c;
		this.prefProviderWrapper = new PreferencesProviderWrapper(c);
	}
	
	@SuppressWarnings("resource")
	@Override
	public void run() {
		// The state is set to running before any network work starts.
		this.prefProviderWrapper.setPreferenceIntegerValue(
				"com.belvarex.plugin.newversionstate", 1);
		//获取服务器版本信息API地址
		String updatesUrl = this.api.getAppVersion(this.extensionId);
		InputStream ins = null;
		FileInputStream fins = null;
		OutputStream os = null;
		InputStreamReader insReader = null;
		BufferedReader br = null;
		HttpURLConnection huc = null;
		try{
			URL url = new URL(updatesUrl);
			huc = (HttpURLConnection) url.openConnection();
			int code = huc.getResponseCode();
			// Any status other than 200 goes to the else branch, which resets the state to 0.
			if (code == HttpURLConnection.HTTP_OK) {//如果下载正常
				StringBuilder sb = new StringBuilder();
				ins = huc.getInputStream();
				insReader = new InputStreamReader(ins, "UTF-8");
				br = new BufferedReader(insReader);
				String line = "";
				// Lines are joined with no separator, which is harmless for JSON because a line
				// break there can only be whitespace between tokens.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				insReader.close();
				ins.close();
				String jsonStr = sb.toString();
				
				//解析服务器返回的信息
				JSONObject jObject = new JSONObject(jsonStr);
				// The "appVersion" field is itself a JSON string, which Gson then parses into
				// Bean_NewApp.
				String appVersion = jObject.getString("appVersion");
				Gson gson = new Gson();
				
				Bean_NewApp bean_NewApp = gson.fromJson(appVersion, Bean_NewApp.class);
				//将字符串数据变为int型
				int serverSVersion = Integer.parseInt(bean_NewApp.getVersionCode());
				// Only a strictly greater version code goes on. For example, server 12 against
				// installed 12 stops here with state 0, while 13 goes on. getLocalVersion returns
				// -1 on failure, so any non-negative server code then counts as newer.
				if(serverSVersion <= this.getLocalVersion()){
					this.prefProviderWrapper.setPreferenceIntegerValue(
							"com.belvarex.plugin.newversionstate", 0);
					return;
				}
				//判断本地文件夹是否已存在apk文件
				int fileLenth = (int) bean_NewApp.getApkLength();
				File file = null;
				// The APK always has the same name in the folder from Common.getDownfilePath, so
				// each run either reuses or overwrites the same file.
				String fileDir =Common.getDownfilePath(mContext)+"/"+Thread_update.VERSIONS_APPNAME;
				file = new File(fileDir);
				if(file.isFile()){//如果是文件
					fins = new FileInputStream(fileDir);
						// available() on a FileInputStream gives the bytes left in the file. A
						// file at least getApkLength bytes long that is also signed like the
						// installed app goes straight to the install step without a new download.
						if(fins.available() >= fileLenth && this.isSignedLikeSelf(fileDir)){
							fins.close();
							this.popup();
							return ;
						}
						fins.close();
				}
				// A file that failed the check above is deleted, and when no file exists an empty
				// one is created first.
				if(file.isFile()){
					file.delete();
				}else{
					file.createNewFile();
				}
				url = new URL(bean_NewApp.getDownloadUrl());
				huc = (HttpURLConnection) url.openConnection();
				code = huc.getResponseCode();
				// A non-200 response for the APK itself ends the run with state 0 before anything
				// is written to the file.
				if(code != HttpURLConnection.HTTP_OK){
					this.prefProviderWrapper.setPreferenceIntegerValue(
							"com.belvarex.plugin.newversionstate", 0);
					huc.disconnect();
					return;
				}
				os = new FileOutputStream(file);
				ins = huc.getInputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				// Copies the response in 1 KiB chunks until read returns -1 at the end of the
				// stream.
				while((len =  ins.read(buffer)) != -1){
					os.write(buffer, 0, len);
				}
				os.flush();
				os.close();
				ins.close();
				// The fresh download gets the same package and signature check, and it is deleted
				// if that check fails.
				if(!this.isSignedLikeSelf(fileDir)){
					file.delete();
					this.prefProviderWrapper.setPreferenceIntegerValue(
							"com.belvarex.plugin.newversionstate", 0);
					huc.disconnect();
					return;
				}
				this.popup();
			}else{
				this.prefProviderWrapper.setPreferenceIntegerValue(
						"com.belvarex.plugin.newversionstate", 0);
				huc.disconnect();
			}
		}catch(Exception e){
			// Any exception, including a JSON or version-number parse failure, resets the state to
			// 0. The closes below run in order inside one try, so the first one that throws skips
			// the rest.
			this.prefProviderWrapper.setPreferenceIntegerValue(
					"com.belvarex.plugin.newversionstate", 0);
			try{
				br.close();
				insReader.close();
				os.close();
				fins.close();
				ins.close();
				huc.disconnect();
			}catch(Exception e1){
				
			}
		}
	}
	
	/**
	 * Outside the foreground the state goes back to 0 and the APK stays on disk, so a later run
	 * can pass the length and signature check and skip the download.
	 */
	private void popup(){
		Intent installDialog = new Intent(this.mContext,Activity_newVersionsInstallDialog.class);
		if(this.isFront()){
			this.mContext.startActivity(installDialog);
			this.prefProviderWrapper.setPreferenceIntegerValue(
					"com.belvarex.plugin.newversionstate", 2);
		}else{
			this.prefProviderWrapper.setPreferenceIntegerValue(
					"com.belvarex.plugin.newversionstate", 0);
		}
	}
	
	/**
	 * 判断下载的安装包是否与当前应用包名一致且签名相同
	 */
	private boolean isSignedLikeSelf(String apkPath){
		// The archive must parse, carry at least one signature and declare this app's package name
		// before any signatures are compared.
		PackageManager pm = this.mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if(archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !this.mContext.getPackageName().equals(archive.packageName)){
			return false;
		}
		try {
			PackageInfo self = pm.getPackageInfo(this.mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if(self.signatures == null || self.signatures.length == 0){
				return false;
			}
			// The two signature lists are compared as HashSets, so their order and any duplicates
			// don't matter, but each signer must appear on both sides.
			return new HashSet<Signature>(Arrays.asList(self.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 返回本地的版本信息 如果异常 则返回-1
	 * @return 返回的版本信息
	 */
	private int getLocalVersion(){
		PackageManager pm = this.mContext.getPackageManager();
		PackageInfo pi;
		int versionCode = -1;
		try {
			// 获取自己包，注意是自己包哦~ 不是手机
			pi = pm.getPackageInfo(this.mContext.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	private boolean isFront(){
		boolean isFront = false;
		ActivityManager am = (ActivityManager) this.mContext.getSystemService(Context.ACTIVITY_SERVICE);  
		// getRunningTasks(1) returns at most the top task, and the package of that task's top
		// activity is compared with this app's package name.
		List<ActivityManager.RunningTaskInfo> runs = am.getRunningTasks(1);  
		if(runs!=null&&runs.size()>0){  
		    ActivityManager.RunningTaskInfo runInfo= runs.get(0);  
		    ComponentName cn =runInfo.topActivity ;  
		    String packagname = cn.getPackageName();  
		    if(packagname.equals(this.mContext.getApplicationInfo().packageName)){  
		    	isFront = true;
		    }  
		}
		return isFront;
	}
}
