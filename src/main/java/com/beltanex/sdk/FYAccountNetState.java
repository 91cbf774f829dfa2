package com.beltanex.sdk;

/**
 * Online state of an account; the int is the server's networkQualityType (0 offline, 1 weak, 2 good).
 */
public enum FYAccountNetState {
    Offline, Weak, Good;

    public static FYAccountNetState fromInt(int type) {
        return type > 0 && type < values().length ? values()[type] : Offline;
    }
}
