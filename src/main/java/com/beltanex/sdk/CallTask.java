/*
 * Asks the server to set up a call to one callee and reports the outcome to the FYCall singleton.
 * run builds one request on the callback URL from the shared base parameters plus callee,
 * number-display type, optional extra data and a 0/1 recording flag. It executes the request
 * synchronously and ends in notifyCallId on success or notifyCallbackFailed otherwise.
 */
package com.beltanex.sdk;

import android.content.Context;

import com.beltanex.sdk.model.CommonResult;
import com.beltanex.sdk.http.HttpClient2;
import com.beltanex.sdk.http.HttpRequest;
import com.beltanex.sdk.http.HttpResponse2;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class CallTask implements Runnable {
    private Context context;
    private FYCall call;
    private String number;
    private int showNumberType;
    private String extraData;
    private boolean isRecord;

    CallTask(Context context, String callee, int showNumberType, boolean record, String extraData) {
        this.context = context;
        this.number = callee;
        this.showNumberType = showNumberType;
        this.extraData = extraData;
        this.isRecord = record;
        // The FYCall singleton is fetched once here, so every outcome of run goes to the instance
        // current at construction.
        this.call = FYCall.instance();
    }

    @Override
    public void run() {
        try {
            HttpRequest request = new HttpRequest(ApiEndpoints.getCallbackUrl(context));
            request.addParams(ApiEndpoints.getBaseParams(context));
            request.addParam("callee", number);
            request.addIntParam("showNumberType", showNumberType);
            // appExtraData is sent only when non-null; ifRecord is always sent, as 1 for a
            // recorded call and 0 otherwise.
            if (extraData != null) {
                request.addParam("appExtraData", extraData);
            }
            if (isRecord) {
                request.addIntParam("ifRecord", 1);
            } else {
                request.addIntParam("ifRecord", 0);
            }
            HttpResponse2 response = HttpClient2.execute(context, request);
            String msg = "HttpResponse:" + response;
            Logger.debug();

            // Success needs two levels: HTTP 200, then the body's own success flag. A 200 whose
            // result reports failure passes the server's code and message through; any other HTTP
            // status becomes 302000 with no message.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                CommonResult result = response.getResult();
                if (result.isSuccess()) {
                    JSONObject json = new JSONObject(result.data);
                    // optString yields an empty string instead of throwing when fyCallId is
                    // absent, so a success body without it still reaches notifyCallId.
                    String callId = json.optString("fyCallId");
                    call.notifyCallId(callId);
                } else {
                    Logger.record(1, "callback", "TaskCallCallback CommonResult失败:" + response);
                    call.notifyCallbackFailed(result.code, result.message);
                }
            } else {
                int code = response.getStatusCode();
                Logger.record(1, "callback", "http_response TaskCallback HttpCode:" + code);
                call.notifyCallbackFailed(302000, null);
            }
        } catch (IOException e) {
            Logger.exception("callback", "http_IOException TaskCallback", e);
            call.notifyCallbackFailed(302001, null);
        } catch (JSONException e) {
            Logger.exception("callback", "http_JSONException TaskCallback", e);
            call.notifyCallbackFailed(302000, null);
        } catch (Exception e){
            Logger.exception("callback", "Exception TaskCallback", e);
            call.notifyCallbackFailed(302101, null);
        }
    }
}
