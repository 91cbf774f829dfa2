/*
 * Asks the server to set up a call to a callee and reports the outcome to the FYCall instance
 * captured at construction. run sends the callee, call type, number display type, optional extra
 * data and a 0/1 record flag. With HTTP 200 and a successful result it reads callee and fyCallId
 * from the data JSON and calls onCallReady; all other outcomes call onCallFailed.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.beltanex.sdk.http.HttpClient2;
import com.beltanex.sdk.http.HttpRequest;
import com.beltanex.sdk.http.HttpResponse2;
import com.beltanex.sdk.model.CommonResult;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用发起网络请求 NetworkCallTask.<br/>
 */
final class NetworkCallTask implements Runnable {

    private Context context;
    /** 被叫 */
    private String callee;
    /** 呼叫类型 */
    private int callType;
    /** 显示号码类型 */
    private int showNumberType;
    /** 应用附加参数 */
    private String extraData;
    private boolean isRecord;
    private FYCall fyCall;

    NetworkCallTask(Context context, String callee, int callType, int numType,
                    boolean ifRecord, String param) {
        this.context = context;
        this.callee = callee;
        this.callType = callType;
        this.showNumberType = numType;
        this.extraData = param;
        this.isRecord = ifRecord;
        // Fetched once here, so the results of this task go to the instance that was current at
        // construction.
        fyCall = FYCall.instance();
    }

    public final void run() {
        try {
            HttpRequest request = new HttpRequest(ApiEndpoints.getNetworkCallUrl(context));
            request.addParams(ApiEndpoints.getCommonParams(context));
            request.addParam("callee", this.callee);
            request.addParam("callType", this.callType);
            request.addParam("showNumberType", this.showNumberType);
            // A null value leaves appExtraData out entirely, while an empty string is still sent.
            if (this.extraData != null) {
                request.addParam("appExtraData", this.extraData);
            }
            if (isRecord) {
                request.addParam("ifRecord", 1);
            } else {
                request.addParam("ifRecord", 0);
            }
            HttpResponse2 response = HttpClient2.execute(context, request);
            String responseLog = "HttpResponse:" + response;
            Logger.debug();
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                CommonResult result = response.getResult();
                if (result.isSuccess()) {
                    JSONObject data = new JSONObject(result.data);
                    // optString yields an empty string for a missing key instead of throwing, so a
                    // missing callee lands in the 300414 branch and a missing fyCallId passes an
                    // empty callId to onCallReady.
                    String callee = data.optString("callee");
                    String callId = data.optString("fyCallId");
                    if (TextUtils.isEmpty(callee)) {
                        Logger.report(1, "networkcall", "callee为空");
                        fyCall.onCallFailed(300000, 300414);
                    } else {
                        // The local callee from the response shadows the field, so this.callee
                        // passes the originally requested number as the third argument.
                        fyCall.onCallReady(callee, callId, this.callee);
                    }
                } else {
                    Logger.report(1, "networkcall",
                            "TaskNetwork CommonResult失败:" + response);
                    // Here the server's own code and message are forwarded with 0 as the second
                    // code, unlike the fixed code pairs on the other failure paths.
                    fyCall.onCallFailed(result.code, 0, result.message);
                }
            } else {
                int httpCode = response.getStatusCode();
                Logger.report(1, "networkcall", "http_response TaskNetwork HttpCode:" + httpCode);
                fyCall.onCallFailed(302000, 300412);
            }
        } catch (IOException ex) {
            Logger.error("networkcall", "http_IOException TaskNetwork", ex);
            fyCall.onCallFailed(302001, 300411);
        } catch (JSONException ex) {
            Logger.error("networkcall", "http_JSONException TaskNetwork ", ex);
            fyCall.onCallFailed(302000, 300413);
        } catch (Exception ex) {
            Logger.error("networkcall", "Exception TaskNetwork TaskNetwork ", ex);
            fyCall.onCallFailed(302101, 300410);
        }
    }
}
