/*
 * An Android service that listens for incoming calls from the FY SDK and opens the in-call screen
 * with the caller's real phone number. onCreate registers the service as a listener with FYClient
 * and FYCall and starts a call-state listener on the system TelephonyManager. onIncomingCall looks
 * up the caller's FY number in preferences. On a hit it starts Activity_incall_web at once; on a
 * miss it first asks the server through Volley and caches the reply. onDestroy stops the telephony
 * listener, cancels pending lookups, and removes the FY listeners only when setup is marked done.
 */
package com.belvarex.plugin.ui.newcall.agora.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltanex.sdk.FYCall;
import com.beltanex.sdk.FYCallListener;
import com.beltanex.sdk.FYClient;
import com.beltanex.sdk.FYClientListener;
import com.beltanex.sdk.FYError;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.newcall.incall.Activity_incall_web;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

import org.apache.http.util.TextUtils;
import org.json.JSONObject;

/**
 *
 * 功能：监听来电,跳转来电界面
 *
 */
public class ServiceOfMonitor extends Service implements FYClientListener, FYCallListener {

    public static String HAS_CLEAN_SERVICE = "doubi_has_clean";
    /**
     * Holds only the most recent lookup request, because each incoming call that misses the cache
     * replaces it.
     */
    private JsonObjectRequest queryFYCountRequest = null;//通过FY号码查询真实手机号码

    private PreferencesProviderWrapper ppw;
    private TelephonyManager telephonyManager;
    private SystemPhoneStateListener phoneStateListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only as a started service.
        return null;
    }

    @Override
    public void onCreate() {

        ppw = new PreferencesProviderWrapper(this);
        FYClient.addListener(this);
        FYCall.addListener(this);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // 监听电话状态
        phoneStateListener = new SystemPhoneStateListener(this);
        // LISTEN_CALL_STATE limits the listener to call-state changes.
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE//电话通话的状态
        );

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // The broadcast, listener removal and disconnect happen only when the "has_already_setup"
        // preference is true; otherwise the FY listeners stay registered after destruction.
        boolean isSetup = ppw.getPreferenceBooleanValue("has_already_setup", false);
        if (isSetup) {
            // 通知服务已销毁
            Intent deadBd = new Intent("com.belvarex.plugin.ui.newcall.agora.service.monitorservicedea");
            sendBroadcast(deadBd);
            Log.e("ServiceOfMonitor","销毁");
            FYClient.removeListener(this);
            FYCall.removeListener(this);
            if (FYClient.instance().isConnected()) {
                FYClient.instance().disconnect();
            }
        }
        // Cancels any lookup still tagged "ServiceOfMonitor", so a late reply does not open the
        // in-call screen after the service is gone.
        VolleyRequestQueueSingleton.getInstance(this).getRequestQueue().cancelAll("ServiceOfMonitor");
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            // Updates are switched off with LISTEN_NONE before the listener's window is hidden.
            phoneStateListener.hideGameWindow();
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionFailed(FYError fyError) {
        Log.e("TAG", "onConnectionFailed error code:" + fyError.code + fyError.msg);
    }

    @Override
    public void onConnectionSuccessful() {
        Log.e("TAG", "onConnectionSuccessful");
    }

    @Override
    public void onCallbackSuccessful() {

    }

    @Override
    public void onCallbackFailed(FYError fyError) {

    }

    //来电
    @Override
    public void onIncomingCall(String s) {

        Log.e("TAG", "onIncomingCall:" + s);
        //本地有记录对方FY号码对应的电话号码 接入来电界面
        String phoneNum = ppw.getPreferenceStringValue(s);
        // A null or empty value counts as a cache miss and triggers a server query.
        if (TextUtils.isEmpty(phoneNum)) {
            queryPhoneNumByFYcount(s);
        } else {
            goIncallActivity(phoneNum);
        }

    }

    @Override
    public void onOutgoingCall(String s) {

    }

    @Override
    public void onCallAlerting(String s) {

    }

    @Override
    public void onCallRunning(String s) {

    }

    @Override
    public void onCallEnd() {

    }

    @Override
    public void onCallFailed(FYError fyError) {

    }


    //--------------触发来电 跳转来电界面依赖-------------------------
    private void queryPhoneNumByFYcount(final String s) {
        GenerateApiUrl gau = new GenerateApiUrl(this);
        queryFYCountRequest = new JsonObjectRequest(
                gau.queryFYCount("", s),
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // Expects a reply shaped like {"account":{"phoneNumber":...}}. A
                            // missing key throws, which is caught here, so nothing is cached and
                            // no screen opens.
                            String phnum = jsonObject.getJSONObject("account").getString("phoneNumber");
                            ppw.setPreferenceStringValue(s, phnum);
                            goIncallActivity(phnum);
                        } catch (Exception e) {

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                }
        );
        // This tag must match the one passed to cancelAll in onDestroy.
        queryFYCountRequest.setTag("ServiceOfMonitor");
        VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(queryFYCountRequest);
    }

    //跳转来电界面
    private void goIncallActivity(String phonenum) {
        Intent i = new Intent(getApplicationContext(), Activity_incall_web.class);
        i.putExtra("phone_number", phonenum);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP removes
        // activities above an existing in-call instance so that instance is reused.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

}
