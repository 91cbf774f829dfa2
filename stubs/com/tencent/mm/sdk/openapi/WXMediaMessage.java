// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): a message with a title, text, thumbnail and shared object.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	final WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject object) {
		mediaObject = object;
	}
}
