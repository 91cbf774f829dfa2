package com.beltanex.sdk;

import android.content.Context;

import com.beltanex.sdk.http.HttpClient2;
import com.beltanex.sdk.http.HttpRequest;
import com.beltanex.sdk.http.HttpResponse2;
import com.beltanex.sdk.model.CommonResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the SDK's tasks off the caller's thread. Tasks that run their own Looper get a thread each.
 */
final class CallDispatcher {
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fy-sdk");
        t.setDaemon(true);
        return t;
    });

    private CallDispatcher() {
    }

    private static void thread(Runnable task) {
        Thread t = new Thread(task, "fy-sdk-looper");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Dispatch step of connect: asks the server for the client IP and the SIP servers ("ip:port"),
     * then starts the prober. Failures: 300101 IO, 300102 HTTP, 300103 refused, 300104 JSON,
     * 300105 no server.
     */
    static void prepare(final Context ctx) {
        executor.execute(() -> {
            int sub;
            try {
                HttpRequest request = new HttpRequest(ApiEndpoints.getDispatchUrl(ctx));
                request.addParams(ApiEndpoints.getCommonParams(ctx));
                HttpResponse2 response = HttpClient2.execute(ctx, request);
                CommonResult result = response.getResult();
                if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                    sub = 300102;
                } else if (!result.isSuccess()) {
                    sub = 300103;
                } else {
                    JSONObject data = new JSONObject(result.data);
                    JSONArray list = data.getJSONArray("sipServers");
                    String[] domains = new String[list.length()];
                    for (int i = 0; i < domains.length; i++) {
                        domains[i] = list.getString(i);
                    }
                    if (domains.length > 0) {
                        FYClient.instance().startProber(data.getString("clientIp"), domains);
                        return;
                    }
                    sub = 300105;
                }
            } catch (IOException e) {
                sub = 300101;
            } catch (JSONException e) {
                sub = 300104;
            }
            Logger.record(1, "dispatch", "dispatch failed:" + sub);
            FYClient.instance().notifyConnectionFailed(300000, sub);
        });
    }

    static void request(Context ctx, boolean uploadAll, FYUploadLogListener listener) {
        if (listener == null && UploadLogTask.isUploading) {
            return;
        }
        thread(new UploadLogTask(ctx, uploadAll, listener));
    }

    static void reportProberResult(Context ctx, SipServer best, ArrayList<SipServer> all) {
        executor.execute(new ConnectInfoTask(ctx, best, all));
    }

    static void networkCall(Context ctx, String fyAccountId, int showNumberType, boolean isRecord, String extra) {
        executor.execute(new NetworkCallTask(ctx, fyAccountId, 1, showNumberType, isRecord, extra));
    }

    static void directCall(Context ctx, String number, int showNumberType, boolean isRecord, String extra) {
        executor.execute(new NetworkCallTask(ctx, number, 2, showNumberType, isRecord, extra));
    }

    static void callback(Context ctx, String number, int showNumberType, boolean isRecord, String extra) {
        executor.execute(new CallTask(ctx, number, showNumberType, isRecord, extra));
    }

    static void queryNetState(Context ctx, String[] ids, FYAccountNetStateCallback callback) {
        thread(new OnlineStatusTask(ctx, ids, callback));
    }

    /** Fire-and-forget: the server drops the SIP session of the account. */
    static void logout(final Context ctx, final String accountId, final String phoneId) {
        final HttpRequest request = new HttpRequest(ApiEndpoints.getLogoutUrl(ctx));
        request.addParams(ApiEndpoints.getCommonParams(ctx));
        request.addParam("fyAccountId", accountId);
        request.addParam("phoneId", phoneId);
        executor.execute(() -> {
            try {
                HttpClient2.execute(ctx, request);
            } catch (IOException e) {
                Logger.exception("client", "logout error", e);
            }
        });
    }
}
