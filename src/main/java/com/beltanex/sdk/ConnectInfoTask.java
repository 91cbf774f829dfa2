/*
 * Reports the chosen SIP server and measured network quality to the server and passes the returned
 * phone credentials on to FYClient. The constructor takes the address and delay of one SipServer
 * plus the whole measured list. run builds a request from the common parameters, an optional Wi-Fi
 * IP and ISP, and a networkInfo string, then executes it through HttpClient2 and parses the data
 * object. A usable result goes to FYClient.instance().onConnectInfo, while every failure path goes
 * through reportFailure to onConnectInfoFailed with a pair of codes.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.beltanex.sdk.http.HttpClient2;
import com.beltanex.sdk.http.HttpRequest;
import com.beltanex.sdk.http.HttpResponse2;
import com.beltanex.sdk.util.IpIspResolver;
import com.beltanex.sdk.util.NetworkUtil;
import com.beltanex.sdk.model.CommonResult;
import com.beltanex.sdk.model.ConnectInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报connect info Runnable.<br/>
 */
final class ConnectInfoTask implements Runnable {
    private Context context;
    /**
     * Address of the server passed to the constructor, sent as the phoneIp parameter.
     */
    private String phoneIp;
    /** 网络质量值（单位：毫秒） */
    private int qualityNum;
    /**
     * Every measured server is written by run as address:delayInfo into the networkInfo parameter,
     * and the list is only read when run executes.
     */
    private ArrayList<SipServer> servers;

    /**
     * ss must be non-null because its address and delay are read here; servers is only stored.
     */
    ConnectInfoTask(Context context, SipServer ss, ArrayList<SipServer> servers) {
        this.context = context;
        this.phoneIp = ss.address;
        // The nanosecond delay is divided before the cast to int;
        // for example 45,000,000 ns gives 45 ms, and a delay above about 2.1 s does not overflow
        // the int.
        this.qualityNum = (int)(ss.getDelayNanos() / 1000000);
        this.servers = servers;
        String qualityLog = "qualityNum:" + this.qualityNum + "mm, " + ss.address;
        Logger.debug();
    }

    public void run() {
        try {
            HttpRequest request = new HttpRequest(ApiEndpoints.getConnectInfoUrl(context));
            request.addParams(ApiEndpoints.getCommonParams(this.context));
            request.addParam("phoneIp", this.phoneIp);
            request.addParam("networkType", NetworkUtil.getNetworkType(this.context));
            request.addParam("networkQualityNum", this.qualityNum);
            request.addParam("clientType", 1);

            // Kept in its own try so that a failing IP or ISP lookup only drops these two
            // parameters and the request is still sent.
            try {
                if (NetworkUtil.isWifi(this.context)) {
                    String wifiId = NetworkUtil.getWifiId(this.context);
                    String ip = IpIspResolver.getIp(this.context, wifiId);
                    String isp = IpIspResolver.getIsp(this.context, wifiId);
                    // The pair is added only when both values are non-empty, so the request never
                    // carries just one of them.
                    if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(isp)) {
                        request.addParam("ip", ip);
                        request.addParam("ipIsp", isp);
                    }
                }
            } catch(Exception e) {
                Logger.error("addParamIpIsp error", e);
            }

            // Separators go only between entries: two servers give "a:x,b:y" with no trailing
            // comma, and an empty list gives an empty string. A failure here is logged and the
            // request goes out without networkInfo.
            try {
                StringBuilder sb = new StringBuilder();
                Iterator<SipServer> iter = this.servers.iterator();
                while (iter.hasNext()) {
                    SipServer ss = iter.next();
                    sb.append(ss.address + ":" + ss.getDelayInfo());
                    if (iter.hasNext()) {
                        sb.append(",");
                    }
                }
                String networkInfoLog = "addParamNetworkInfo networkInfo:" + sb.toString();
                Logger.debug();
                request.addParam("networkInfo", sb.toString());
            } catch(Exception e) {
                Logger.error("addParamNetworkInfo error", e);
            }

            String requestLog = "request:" + request;
            Logger.debug();
            HttpResponse2 response = HttpClient2.execute(context, request);
            String responseLog = "TaskGetConnectInfo HttpResponse:" + response;
            Logger.debug();
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                CommonResult result = response.getResult();
                if (result.isSuccess()) {
                    String responseData = result.data;
                    // getString and getInt throw JSONException when a key is missing, which the
                    // outer catch reports as 300304 rather than 300305 or 300306.
                    JSONObject data = new JSONObject(responseData);
                    ConnectInfo ci = new ConnectInfo();
                    ci.phoneId = data.getString("phoneId");
                    ci.phonePwd = data.getString("phonePwd");
                    ci.networkQualityType = data.getInt("networkQualityType");
                    ci.clientIpIsp = data.getInt("clientIpIsp");

                    // phoneId is checked first, so when both values are empty only 300305 is
                    // reported.
                    if (TextUtils.isEmpty(ci.phoneId)) {
                        Logger.report(1, "getConnectInfo", "phoneId为空");
                        reportFailure(300000, 300305);
                    } else if (TextUtils.isEmpty(ci.phonePwd)) {
                        Logger.report(1, "getConnectInfo", "phonePwd为空");
                        reportFailure(300000, 300306);
                    } else {
                        FYClient.instance().onConnectInfo(ci.phoneId, ci.phonePwd, ci.networkQualityType, ci.clientIpIsp);
                    }
                } else {
                    Logger.report(1, "getConnectInfo", "TaskGetConnectInfo CommonResult失败:" + response);
                    reportFailure(300000, 300303);
                }
            } else {
                int httpCode = response.getStatusCode();
                Logger.report(1, "getConnectInfo", "http_response TaskGetConnectInfo HttpCode:" + httpCode);
                reportFailure(300000, 300302);
            }
        } catch (IOException ex) {
            Logger.error("getConnectInfo", "http_IOException TaskGetConnectInfo", ex);
            reportFailure(302001, 300301);
        } catch (JSONException ex) {
            Logger.error("getConnectInfo", "http_JSONException TaskGetConnectInfo", ex);
            reportFailure(300000, 300304);
        } catch (Exception ex) {
            Logger.error("getConnectInfo", "Exception TaskGetConnectInfo", ex);
            reportFailure(300000, 300300);
        }
    }

    /**
     * Forwards both codes unchanged; each failure branch in run logs and then calls this.
     */
    private static void reportFailure(int httpCode, int bizCode) {
        FYClient.instance().onConnectInfoFailed(httpCode, bizCode);
    }
}
