package com.beltanex.sdk;

import java.util.Map;

public interface FYAccountNetStateCallback {
    void onCallback(Map<String, FYAccountNetState> states);
}
