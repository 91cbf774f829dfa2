/*
 * Looks up the online state of a set of accounts and delivers the result as a map to a callback on
 * the main thread. run seeds every requested account as Offline, sends the ids as one comma-joined
 * parameter and overwrites entries from the returned array. On HTTP errors, unsuccessful results
 * or exceptions it still delivers the map with whatever has been filled in. notifyCallback posts
 * the map through a Handler on the main looper, created in the constructor.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.beltanex.sdk.http.HttpClient2;
import com.beltanex.sdk.http.HttpRequest;
import com.beltanex.sdk.http.HttpResponse2;
import com.beltanex.sdk.model.CommonResult;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取在线列表.<br/>
 */
final class OnlineStatusTask implements Runnable {
    private Context context;
    private String[] accounts;
    private FYAccountNetStateCallback callback;
    /**
     * Bound to the context's main looper, so the callback runs on the main thread whichever thread
     * executes run.
     */
    private Handler handler;

    OnlineStatusTask(Context context, String[] accounts, FYAccountNetStateCallback callback) {
        this.context = context;
        this.callback = callback;
        this.accounts = accounts;
        handler = new Handler(this.context.getMainLooper());
    }

    public void run() {
        // Prepares a looper on the worker thread if it has none yet; a looper prepared here is
        // quit at the end, so the thread is released after the work finishes.
        final boolean preparedLooper = Looper.myLooper() == null;
        if (preparedLooper) {
            Looper.prepare();
        }

        // TreeMap keeps the accounts sorted by id, and a duplicate id in accounts collapses to one
        // entry.
        final TreeMap<String, FYAccountNetState> resMap = new TreeMap<String, FYAccountNetState>();
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < accounts.length; i++) {
                sb.append(accounts[i]);
                // Every id is followed by a comma, so {"a","b"} gives "a,b,"; an empty array sends
                // an empty string and delivers an empty map.
                sb.append(",");
                resMap.put(accounts[i], FYAccountNetState.Offline);
            }
            String fyAccountIds = sb.toString();
            String accountsLog = "fyAccountIds:" + fyAccountIds;
            Logger.debug();

            HttpRequest request = new HttpRequest(ApiEndpoints.getOnlineStatusUrl(this.context));
            request.addParams(ApiEndpoints.getCommonParams(this.context));
            request.addParam("fyAccountIds", fyAccountIds);

            HttpResponse2 response = HttpClient2.execute(context, request);
            String responseLog = "HttpResponse:" + response;
            Logger.debug();
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                CommonResult result = response.getResult();
                if (result.isSuccess()) {
                    // getString and getInt throw on a missing field. The catch then delivers the
                    // map as filled so far, keeping the entries already overwritten and Offline
                    // for the rest.
                    JSONArray array = new JSONArray(result.data);
                    int size = array.length();
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String account = obj.getString("fyAccountId");
                            int nt = obj.getInt("networkQualityType");
                            // Any returned account is put into the map, including one that was not
                            // requested.
                            resMap.put(account, FYAccountNetState.fromInt(nt));
                        }
                        notifyCallback(resMap);
                    } else {
                        notifyCallback(resMap);
                    }
                } else {
                    notifyCallback(resMap);
                }
            } else {
                notifyCallback(resMap);
            }
        } catch (Exception ex) {
            Logger.error("TaskGetOnlineStatus", "TaskGetOnlineStatus error", ex);
            notifyCallback(resMap);
        }

        if (preparedLooper) {
            Looper.myLooper().quit();
        }
    }

    /**
     * The same map instance is posted and read later on the main thread; run changes it no further
     * after this call.
     */
    private void notifyCallback(final Map<String, FYAccountNetState> map) {
        if (this.callback != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    callback.onCallback(map);
                }
            });
        } else {
            Logger.warn("Get account online status, callback is null.");
        }
    }
}
