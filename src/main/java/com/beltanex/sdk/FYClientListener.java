package com.beltanex.sdk;

public interface FYClientListener {
    void onConnectionSuccessful();

    void onConnectionFailed(FYError error);
}
