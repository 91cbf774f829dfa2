package com.beltanex.sdk;

public interface FYCallListener {
    /** The server accepted a callback call. */
    void onCallbackSuccessful();

    void onCallbackFailed(FYError error);

    void onIncomingCall(String peer);

    void onOutgoingCall(String peer);

    void onCallAlerting(String peer);

    void onCallRunning(String peer);

    void onCallEnd();

    void onCallFailed(FYError error);
}
