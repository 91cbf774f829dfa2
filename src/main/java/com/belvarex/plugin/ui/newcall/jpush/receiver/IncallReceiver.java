/*
 * Handles JPush broadcasts for received and opened notifications, reading a JSON extra whose
 * "action" must be "push". On receipt, a web-incall push adds a new animation row to Table_anima
 * and starts Thread_downloadWebIncall to fetch it. Unknown or unparsable pushes have their
 * notification removed. On open, the push title, type, content and description are saved in
 * preferences. Then Activity_Guide, ADialog_activity or Activity_web is started, depending on
 * whether this app is in front and on the push type. These preference keys are the state shared
 * with ADialog_activity, which reads and clears them.
 */
package com.belvarex.plugin.ui.newcall.jpush.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.belvarex.plugin.ui.Activity_Guide;
import com.belvarex.plugin.ui.Activity_web;
import com.belvarex.plugin.ui.newcall.agora.service.Thread_downloadWebIncall;
import com.belvarex.plugin.ui.syssettings.bean.Bean_anim;
import com.belvarex.plugin.ui.syssettings.db.Table_anima;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class IncallReceiver extends BroadcastReceiver {
	
	/**
	 * Preference keys under which an opened push is stored; ADialog_activity reads and clears the
	 * same keys.
	 */
	public static String TYPE_PUSH = "type_push";
	public static String PUSH_CONTENT = "push_content";
	public static String	PUSH_TITLE	= "push_title";
	public static String PUSH_CONTENT_DESCRIPT = "push_alert";
	
	public static final String PUSH_ACTIVITY_ID = "activityId";


	
	/**
	 * Values of the JSON "pushType" field; on receipt only TYPE_PUSH_WEB_INCALL does any work, and
	 * NONE or an unlisted value removes the notification.
	 */
	public final static int TYPE_PUSH_NONE = 0x0;
	public final static int TYPE_PUSH_WEB_INCALL = 0x1;
	public final static int TYPE_PUSH_ADVERTISEMENT	= 0x2;
	public final static int TYPE_PUSH_ACTIVITY = 0x3;
	public final static int TYPE_PUSH_HEADIMAGE = 0x4;
	public final static int TYPE_PUSH_REDENVELONPE = 0x5;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("IncallReceiver", "onReceive");
		if(JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())){
			Bundle bundle = intent.getExtras();
            Log.e("TAG", "通知："+bundle.toString()); 
            String json = bundle.getString(JPushInterface.EXTRA_EXTRA);
            int notifiId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
       
            try {
            	JSONObject jObject = new JSONObject(json);
            	// Non-push messages are dismissed at once; a missing "action" key throws and is
            	// dismissed by the catch below.
            	if(!jObject.getString("action").equals("push")){
            		JPushInterface.clearNotificationById(context, notifiId);
            		return ;
            	}
            	int type = jObject.getInt("pushType");
            	// This is read for every type, so a push lacking pushContent fails here and has
            	// its notification cleared, even when its type needs nothing.
            	String push_url = jObject.getString("pushContent");

            	switch (type) {
				case TYPE_PUSH_WEB_INCALL:
					// The notification is removed right away; the download then runs in the
					// background without waiting for a tap.
					JPushInterface.clearNotificationById(context, notifiId);
					int id = jObject.getInt("id");
					int animType = jObject.getInt("animationtype");
					// Looks up an existing row with this animid so the same animation is not
					// inserted or downloaded a second time.
					Cursor c = context.getContentResolver().query(Table_anima.CONTENT_URI, new String[]{"animid"}, "animid="+id, null, null);
					if(!c.moveToFirst()){
						String name = jObject.getString("name");
						// The folder name is the part of pushContent after its last '='. For
						// example, a value ending in "?f=abc" gives filesDir/incallanim/abc. With
						// no '=', lastIndexOf gives -1, so the whole URL is used.
						String dir = context.getFilesDir() + "/incallanim/" + push_url.substring(push_url.lastIndexOf("=")+1);
						// Skips the push when the resolved folder is not under
						// filesDir/incallanim, for example a name with ".." segments; the cursor
						// is closed here because break bypasses the close below.
						if(!isInsideDir(new File(context.getFilesDir(), "incallanim"), new File(dir))){
							c.close();
							break;
						}
						ContentValues v = new ContentValues();
						v.put("animid", id);
						v.put("downurl", push_url);
						v.put("logurl", dir+"/thumbnail.png");
						v.put("name", name);
						v.put("state", 0);
						// For animation type 1 the stored local path gets a .gif suffix, while the
						// bean keeps the bare folder path.
						v.put("localdir", animType == 1 ? dir + ".gif" : dir);
						v.put("animationtype", animType);
						Bean_anim a = new Bean_anim();
						a.setAnimationtype(animType);
						a.setId(id);
						a.setLocalDir(dir);
						a.setLogoUrl(dir+"/thumbnail.png");
						a.setName(name);
						a.setZipUrl(push_url);
						// The row is inserted with state 0 before the download thread starts, so a
						// repeat push finds it in the lookup above.
						context.getContentResolver().insert(Table_anima.CONTENT_URI, v);
						new Thread_downloadWebIncall(context, false, a).start();
					}
					c.close();
					break;
				case TYPE_PUSH_ADVERTISEMENT:
					break;
				
				case TYPE_PUSH_REDENVELONPE:
					break;
				case TYPE_PUSH_HEADIMAGE:
					break;
				case TYPE_PUSH_ACTIVITY:
					
					break;
				case TYPE_PUSH_NONE:
				default:
					JPushInterface.clearNotificationById(context, notifiId);
					break;
				}
            } catch (Exception e) {
            	// Any exception while parsing or handling, such as a missing key, bad JSON or a
            	// failed query, just removes the notification.
            	JPushInterface.clearNotificationById(context, notifiId);
			}
            
     
		}else if(JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())){
			Bundle bundle = intent.getExtras();
            String json = null;
            if(bundle != null)
            	json = bundle.getString(JPushInterface.EXTRA_EXTRA);
            int type;
            try {
            	JSONObject jObject = new JSONObject(json);
            	if(!jObject.getString("action").equals("push")){
            		return ;
            	}
            	type = jObject.getInt("pushType");
            	String title = jObject.getString("title");
            	String push_url = jObject.getString("pushContent");
            	PreferencesProviderWrapper pp = new PreferencesProviderWrapper(context);
            	pp.setPreferenceStringValue(PUSH_TITLE, title);
            	// These values are stored before any screen is started, since ADialog_activity and
            	// the web screen read them on launch.
            	pp.setPreferenceIntegerValue(TYPE_PUSH, type);
            	pp.setPreferenceStringValue(PUSH_CONTENT, push_url);
            	pp.setPreferenceStringValue(PUSH_CONTENT_DESCRIPT, jObject.getString("content"));
            	try {
					// activityId is optional; when it is absent the exception is ignored and any
					// earlier stored id remains.
					pp.setPreferenceStringValue(PUSH_ACTIVITY_ID, jObject.getString("activityId"));
				} catch (Exception e) {
				}
            	
            	try {
            		String pkg = Common.getCurrentRunningPackage(context);
            		// When another app is in front, the guide screen opens whatever the type;
            		// routing by type happens only when this app is current.
            		if(!pkg.equals(context.getPackageName())){
            			Intent incoming = new Intent(context, Activity_Guide.class);
            			incoming.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            			context.startActivity(incoming);
            		}else{
            			if(type==TYPE_PUSH_REDENVELONPE){
            				// red envelope pushes open nothing here
            			} else if(type==TYPE_PUSH_ACTIVITY){
            				Intent adi = new Intent(context, ADialog_activity.class);
                			adi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                			context.startActivity(adi);
            			} else if(type==TYPE_PUSH_HEADIMAGE){
            				// Head-image pushes open nothing and wipe the stored push at once, as
            				// ADialog_activity's clear does.
            				pp.setPreferenceIntegerValue(TYPE_PUSH, TYPE_PUSH_NONE);
        	            	pp.setPreferenceStringValue(PUSH_CONTENT, null);
        	            	pp.setPreferenceStringValue(PUSH_CONTENT_DESCRIPT, null);
        	            	pp.setPreferenceStringValue(PUSH_TITLE, null);
            			} else {
            				// Every other type, including web incall and advertisement, opens the
            				// web screen.
            				Intent web = new Intent(context, Activity_web.class);
                			web.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                			context.startActivity(web);
            			}
            			
            		}
            		
				} catch (Exception e) {
				}
            	
            	
            } catch (Exception e) {
				
            } 
        
		}
	}

	/**
	 * Compares canonical paths so that ".." and symbolic links are resolved first. The trailing
	 * separator stops a sibling such as incallanim2 from matching. The base folder itself does not
	 * match either.
	 */
	private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

}
