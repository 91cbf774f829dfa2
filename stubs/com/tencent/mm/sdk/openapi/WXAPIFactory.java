// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): WeChat on this device; shares are answered to <package>.wxapi.WXEntryActivity.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class WXAPIFactory {
	static final String EXTRA_ERR = "wx_resp_errcode", EXTRA_TRANSACTION = "wx_resp_transaction";
	/** The API level this WeChat serves (one that has moments sharing). */
	static final int SUPPORTED_API = 0x21020001;
	/** Thumbnails above this size are refused by WeChat. */
	static final int MAX_THUMB = 32 * 1024;

	public static IWXAPI createWXAPI(final Context ctx, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private boolean registered;

			@Override
			public boolean registerApp(String id) {
				registered = !TextUtils.isEmpty(id) && id.equals(appId);
				return registered;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR)) return false;
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR, BaseResp.ErrCode.ERR_OK);
				resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				handler.onResp(resp);
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				return SUPPORTED_API;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			/** Checks the message as WeChat does, then answers: ERR_OK, or ERR_AUTH_DENIED for an app not registered. */
			@Override
			public boolean sendReq(BaseReq req) {
				if (!(req instanceof SendMessageToWX.Req)) return false;
				WXMediaMessage msg = ((SendMessageToWX.Req) req).message;
				if (msg == null || msg.mediaObject == null || TextUtils.isEmpty(msg.mediaObject.webpageUrl)
						|| (msg.thumbData != null && msg.thumbData.length > MAX_THUMB)) return false;
				Intent answer = new Intent().setComponent(new ComponentName(ctx.getPackageName(), ctx.getPackageName() + ".wxapi.WXEntryActivity"))
						.putExtra(EXTRA_ERR, registered ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_AUTH_DENIED)
						.putExtra(EXTRA_TRANSACTION, req.transaction)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ctx.startActivity(answer);
				return true;
			}
		};
	}
}
