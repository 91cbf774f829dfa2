package com.beltanex.sdk.model;

/** SIP credentials and quality the server returns from connect info. */
public class ConnectInfo {
    public String phoneId;
    public String phonePwd;
    public int networkQualityType;
    public int clientIpIsp;
}
