/*
 * Turns connectivity broadcasts into a delayed SIP reconnect. onReceive compares the reported
 * network type with the last one seen. For a real change while not in a call or connecting, it
 * schedules a reconnect five seconds out. The handler then sets the static reconnecting flag,
 * stops SIP and re-prepares the client, and FYClient reads and clears that flag as registration
 * events arrive.
 */
package com.beltanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.beltanex.sdk.util.NetworkUtil;

final class NetworkChangeReceiver extends BroadcastReceiver {
    private int networkType = -1;
    private static boolean reconnecting = false;

    private static Handler reconnectHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            // A failed checkConfig here reports a connection failure instead of reconnecting.
            if (FYClient.instance().checkConfig()) {
                reconnecting = true;
                FYClient.instance().stopSip();
                FYClient.instance().reset();
                Logger.print("Network type change, register sip.");
            }
        }
    };

    NetworkChangeReceiver(int netType) {
        this.networkType = netType;
    }

    static boolean isReconnecting() {
        return reconnecting;
    }

    static void clearReconnecting() {
        reconnecting = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String msg = "mNetworkReceiver receive action:" + action;
        Logger.debug();
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            int type = NetworkUtil.getNetworkType(context);
            if(type == networkType){
                String s1 = "network is same:" + type + " , don't reconnect";
                Logger.debug();
                return;
            }
            // The new type is stored before the skip checks, so a change seen during a call or
            // while connecting is not replayed later.
            networkType = type;
            if (networkType == -1) {
                Logger.debug();
            } else if (FYCall.instance().isInCall()) {
                Logger.debug();
            } else if(FYClient.getState() == 11){
                Logger.debug();
            }else{
                Logger.debug();
                // Pending reconnects are dropped before scheduling, so a burst of changes
                // collapses into one attempt 5000 ms after the last one. For example, Wi-Fi to
                // mobile and back within two seconds triggers a single reconnect.
                if(reconnectHandler.hasMessages(0)){
                    reconnectHandler.removeMessages(0);
                }
                reconnectHandler.sendEmptyMessageDelayed(0, 5000);
            }
        }
    }
}
