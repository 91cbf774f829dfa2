// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): a request to WeChat.
package com.tencent.mm.sdk.openapi;

public class BaseReq {
	public String transaction;
}
