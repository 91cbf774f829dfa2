/*
 * Shares text with an image to Weibo from a dialog-style screen. The caller's extras supply a
 * link, an image reference and text, and the edit field starts with the text and the link on two
 * lines. An access token saved by AccessTokenKeeper is read at start and read again on each
 * submit. If no valid token exists, web authorization runs and AuthListener stores a valid result,
 * so the next submit finds it. Posts go through StatusesAPI, whose replies reach mListener; it
 * closes the screen on success and shows everything else as toasts.
 */
package com.belvarex.plugin.ui.shares.weibo;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.utils.LogUtil;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.ui.Base_activity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Activity_shareweibo extends Base_activity implements OnClickListener{
	private EditText edit;
	private String shareUrl,headImagLocationOrUrl,shareText,selection;
	private TextView btnCancle,btnOk;
	/** 授权与请求过程中使用的对象 */
	private AuthInfo mAuthInfo;
	/**
	 * Last token read from storage or received from authorization. It may be null or expired, and
	 * either case leads to authorization.
	 */
	private Oauth2AccessToken readToken;
	/**
	 * Created only when authorization is needed; the submit path reuses the one made in onCreate
	 * if it exists.
	 */
	private SsoHandler mSsoHandler;
	/**
	 * Rebuilt on each submit with the freshly read token, because the instance made in onCreate
	 * holds whatever token existed at that moment.
	 */
	private StatusesAPI mStatusesAPI;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_dialog_shareweibo);
		Bundle b = getIntent().getExtras();
		shareUrl = b.getString("shareUrl");
		headImagLocationOrUrl = b.getString("headImg");
		shareText = b.getString("shareText") ;
		/** 微博 Web 授权类，提供登陆等功能  */
		/** 应用的APP_KEY、应用的回调页以及申请的权限 */
		mAuthInfo=new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write," +
				"friendships_groups_read,friendships_groups_write," +
				"statuses_to_me_read,follow_app_official_microblog,invitation_write");
		/** 上次登录信息 */
		readToken = AccessTokenKeeper.readAccessToken(this);
		/** 获取微博的API对象	 */
		mStatusesAPI = new StatusesAPI(this, "YOUR_WEIBO_APP_KEY", readToken);
		// Authorization starts at once only when there is no saved token or it has expired;
		// otherwise the screen opens ready to post.
		if (readToken == null || !readToken.isSessionValid()) {
			mSsoHandler = new SsoHandler(this, mAuthInfo);
			mSsoHandler.authorizeWeb(new AuthListener());
		}
		initWidget();
	}
	private void initWidget() {
		edit = (EditText) findViewById(R.id.layout_dialog_shareEdit);
		// Text and link go on separate lines, and the user may edit both before posting.
		edit.setText(shareText+"\n"+shareUrl);
		btnCancle = (TextView) findViewById(R.id.shareweibo_btnCancle);
		btnCancle.setOnClickListener(this);
		btnOk = (TextView) findViewById(R.id.shareweibo_btnSubmit);
		btnOk.setOnClickListener(this);
	}
	private void updateTokenView(boolean hasExisted,Oauth2AccessToken mAccessToken) {
		// getExpiresTime is in milliseconds since the epoch, so new Date gives the expiry moment
		// directly, formatted in the device's default time zone.
		String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(mAccessToken.getExpiresTime()));
		String format = getString(R.string.weibosdk_demo_token_to_string_format_1);
		// 不在日志中输出 Token 本身
		String message = String.format(format, "******", date);
		// hasExisted adds a notice line in front; the only caller here passes false.
		if (hasExisted) {
			message = getString(R.string.weibosdk_demo_token_has_existed) + "\n" + message;
		}
		Log.e("TAG", message);
	}
	/** 定义RequestListener */
	private RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			// A null or empty reply is ignored: no toast, and the screen stays open.
			if (!TextUtils.isEmpty(response)) {
				LogUtil.i("TAG", response);
				// Success is judged from the reply text alone, a JSON object whose first key is
				// created_at. Any other non-empty reply is shown to the user as it is.
				if (response.startsWith("{\"created_at\"")) {
					Toast.makeText(Activity_shareweibo.this, "发送一条微博成功", Toast.LENGTH_LONG).show();
					// getInstance runs with this activity as context before the static
					// editClickLog call records the Share_Success event.
					ClickLogManager.getInstance(Activity_shareweibo.this);
					ClickLogManager.editClickLog("Share_Success");
					// The screen closes only after a confirmed post, so after a failure it stays
					// open for another try.
					finish();
				} else {
					Toast.makeText(Activity_shareweibo.this, response, Toast.LENGTH_LONG).show();
				}
			}
		}
		@Override
		public void onWeiboException(WeiboException e) {
			LogUtil.e("TAG", e.getMessage());
			// The exception message is parsed as an error payload, and the string form of that
			// result is what the user sees.
			ErrorInfo info = ErrorInfo.parse(e.getMessage());
			Toast.makeText(Activity_shareweibo.this, info.toString(), Toast.LENGTH_LONG).show();
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.shareweibo_btnSubmit:// 分享
				// Read from storage again so that a token saved by AuthListener after onCreate is
				// used.
				readToken = AccessTokenKeeper.readAccessToken(this);
				if (readToken != null && readToken.isSessionValid()) {
					// Empty text is skipped without notice: nothing is sent and no message
					// appears.
					if(!TextUtils.isEmpty(edit.getText().toString())){
						mStatusesAPI = new StatusesAPI(this, "YOUR_WEIBO_APP_KEY", readToken);
						// An http or https URL for the image is passed to Weibo as a link; anything else is
						// taken as a drawable resource name in this package.
						if(URLUtil.isHttpUrl(headImagLocationOrUrl) || URLUtil.isHttpsUrl(headImagLocationOrUrl)){
							mStatusesAPI.uploadUrlText(edit.getText().toString(), headImagLocationOrUrl, null, null, null, mListener);
						}else{
							// The name must match an existing bitmap drawable resource.
							// getIdentifier returns 0 for an unknown name, and the cast below
							// needs a BitmapDrawable.
							Drawable db = (Drawable) getResources().getDrawable(getResources().getIdentifier(headImagLocationOrUrl, "drawable", getPackageName()));
							Bitmap bitmap = ((BitmapDrawable) db).getBitmap();			
							mStatusesAPI.upload(edit.getText().toString(), bitmap, null, null, mListener);
						}
					}
				}else {
					// Reuses the handler when onCreate already made one.
					if (mSsoHandler == null) {
						mSsoHandler = new SsoHandler(this, mAuthInfo);
					}
					mSsoHandler.authorizeWeb(new AuthListener());
				}
				break;
			case R.id.shareweibo_btnCancle:// 取消
				finish();
				break;
		}
	}
	/**
	 * 微博认证授权回调类。授权结束后执行，授权成功时将 Token 保存到 SharedPreferences 中。
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// Kept in the field even when invalid. The submit path reads storage instead, and
			// storage only ever receives valid tokens.
			readToken = mAccessToken;
			if (mAccessToken.isSessionValid()) {
				// 显示 Token
				updateTokenView(false,mAccessToken);
				// 保存 Token 到 SharedPreferences
				AccessTokenKeeper.writeAccessToken(Activity_shareweibo.this, mAccessToken);
				Toast.makeText(Activity_shareweibo.this, R.string.weibosdk_demo_toast_auth_success, Toast.LENGTH_SHORT)
						.show();
			} else {
				// 授权失败时，附带返回的 Code 提示
				String code = values.getString("code");
				String message = getString(R.string.weibosdk_demo_toast_auth_failed);
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(Activity_shareweibo.this, message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			// Cancelling saves no token, so the next submit starts authorization again.
			Toast.makeText(Activity_shareweibo.this, R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(Activity_shareweibo.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
