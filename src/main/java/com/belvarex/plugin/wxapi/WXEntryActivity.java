/*
 * Runs a share screen that sends one link, with a title, text and image, to WeChat chats, WeChat
 * Moments, QQ or Weibo. The activity is also the WeChat SDK callback target, so WeChat's share
 * results come back through handleIntent into onResp, which logs the outcome and then finishes the
 * screen. onCreate fills shareUrl, shareTitle, shareText and headImagLocationOrUrl from defaults,
 * intent extras and the database. Each share path then reads those shared fields. A successful
 * WeChat or QQ share opens the red-envelope screen through onShareComplete.
 */
package com.belvarex.plugin.wxapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.newcall.redenevlope.Activity_redEnvelope;
import com.belvarex.plugin.ui.shares.qq.Util;
import com.belvarex.plugin.ui.shares.weibo.Activity_shareweibo;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.util.TextUtils;

/**
 * 微信回调展示界面
 */
public class WXEntryActivity extends Base_activity implements View.OnClickListener,
		IWXAPIEventHandler {
	private ImageView backImg;
	private TextView friendsTv, weixinTv, weiboTv, qqTv;
	private View sharesFriendsV, sharesWeixinV;
	private IWXAPI api;
	private String shareUrl;
	/**
	 * Holds either an http URL or a resource name; the share methods pick their image handling by
	 * testing URLUtil.isHttpUrl on this value.
	 */
	private String headImagLocationOrUrl = null;
	private String shareTitle = "逗比电话";
	private String shareText;
	/**
	 * Set on every ACTION_DOWN in dispatchTouchEvent. The click fires on the later ACTION_UP, so
	 * onClick reads the value for the current tap.
	 */
	private Boolean isFastDoubleClick = false;
	/**
	 * Thumbnail bytes for WeChat. Once a downloaded image is stored here, later shares reuse it
	 * instead of starting another download.
	 */
	private byte[] thumbData = null;
	/**
	 * shareWeixinOrFriends compares this with getWXAppSupportAPI and refuses Moments shares from
	 * any lower value.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	private String selection;
	private Tencent mTencent;
	private View mainView;
	private PopupWindow helpShareItemWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//默认提供分享地址
		shareUrl = GenerateApiUrl.getShareUrl(
				DBManager.getInstance(this).queryExtensionId(), "现金红包");

		Random random = new Random();
		// nextInt(6) yields 0 to 5 and the % 6 leaves it unchanged, so the index is 1 to 6; for
		// example, 3 becomes "share_4".
		int randomIndex = (random.nextInt(6) % 6) + 1;
		String textName = "share_" + randomIndex;
		shareText = getString(getResources().getIdentifier(textName, "string",
				getPackageName()));

		// 向下兼容滑动切换Activity效果
		smoothSwitchScreen();
		setContentView(R.layout.activity_shares);
		mainView = findViewById(R.id.ll_main);
		// The help popup needs mainView laid out and attached to a window. Waiting for the first
		// pre-draw gives that, and removing the listener first keeps the popup from being rebuilt
		// on every frame.
		mainView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						mainView.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						showHelpOfShareItem();
						return true;
					}
				});

		// Intent extras replace the defaults only when they are not blank, so an empty extra keeps
		// the default URL, title and text.
		String url = getIntent().getStringExtra("shareUrl");
		if (!TextUtils.isBlank(url)) {
			shareUrl = url;
		}
		String title = getIntent().getStringExtra("shareTitle");
		if (!TextUtils.isBlank(title)) {
			this.shareTitle = title;
		}
		
		String headI = getIntent().getStringExtra("headImg");
		if (!TextUtils.isBlank(headI)) {
			//reset headImage
			this.headImagLocationOrUrl = headI;
		}

		String sText = getIntent().getStringExtra("shareText");
		if (!TextUtils.isBlank(sText)) {
			shareText = sText;
		}

		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		api.registerApp("YOUR_WX_APP_ID");
		// If this activity was launched by WeChat with a share result, this delivers it to onResp,
		// which finishes the activity.
		api.handleIntent(getIntent(), this);

		iniWidget();

		// A contact id picks a generated head image for that contact; without one, the logged-in
		// user's head image is used.
		String contactId = getIntent().getStringExtra("contacts_id");
		if (contactId != null && !contactId.equals("")) {
			headImagLocationOrUrl = Common.pseudoRandomHeadImageByContactId(
					Integer.parseInt(contactId), this);
		} else {
			headImagLocationOrUrl = DBManager.getInstance(this).getUserBean()
					.getHeadImage();
		}
		Log.e("TAG", "headImagLocationOrUrl:" + headImagLocationOrUrl);
		//设置不同的的分享图片
		newYearPackageShare();
	}
	
	private void newYearPackageShare() {
		shareTitle = "逗比电话," + "猴年春节千万红包来袭";
		headImagLocationOrUrl = System.getProperty("belvarex.share.image", "http://share.example/act/3.png");
	}

	/**
	 * The two window flags let content draw under the status bar, so the root is padded by the
	 * status bar height to keep the layout below it.
	 */
	private void smoothSwitchScreen() {
		ViewGroup rootView = (ViewGroup) this
				.findViewById(android.R.id.content);
		// 获取系统状态栏高度
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		rootView.setPadding(0, statusBarHeight, 0, 0);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

	}

	/**
	 * Shows the share-option popup only once per install. The flag is saved before the popup is
	 * built, so it stays set even if showing fails.
	 */
	private void showHelpOfShareItem() {
		final String tag = "help_share_item";
		PreferencesProviderWrapper prefProviderWrapper = new PreferencesProviderWrapper(
				this);
		boolean showed = prefProviderWrapper.getPreferenceBooleanValue(tag,
				false);
		if (!showed) {
			prefProviderWrapper.setPreferenceBooleanValue(tag, true);
			if (helpShareItemWindow == null
					|| (!helpShareItemWindow.isShowing())) {
				View contentView = LayoutInflater.from(this).inflate(
						R.layout.help_share_item, null);
				View llWeixin = contentView.findViewById(R.id.ll_weixin);
				View llQQ = contentView.findViewById(R.id.ll_qq);
				View llWeibo = contentView.findViewById(R.id.ll_weibo);
				View llPengyouquan = contentView
						.findViewById(R.id.ll_pengyouquan);
				// The popup buttons call the share handlers directly, without the
				// isFastDoubleClick check used in onClick, and then close the popup.
				llWeixin.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickShareWeixin();
						helpShareItemWindow.dismiss();
					}
				});

				llQQ.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickShareQQ();
						helpShareItemWindow.dismiss();
					}
				});

				llWeibo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickShareWeibo();
						helpShareItemWindow.dismiss();
					}
				});

				llPengyouquan.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickSharePengyouquan();
						helpShareItemWindow.dismiss();
					}
				});

				// A tap anywhere on the popup outside the four options only dismisses it.
				contentView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						helpShareItemWindow.dismiss();
					}
				});

				helpShareItemWindow = new PopupWindow(contentView,
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
						true);
				// PopupWindow needs a background drawable to react to outside touches and the back
				// key.
				helpShareItemWindow.setBackgroundDrawable(new BitmapDrawable());

				int[] location = new int[2];
				mainView.getLocationInWindow(location);
				helpShareItemWindow.showAtLocation(mainView, Gravity.CENTER, 0,
						location[1]);
			}
		}
	}

	private void iniWidget() {
		backImg = (ImageView) findViewById(R.id.activity_sharesBack);
		backImg.setOnClickListener(this);
		friendsTv = (TextView) findViewById(R.id.activity_sharesFriends_t);
		friendsTv.setOnClickListener(this);
		weixinTv = (TextView) findViewById(R.id.activity_sharesWeixin_t);
		weixinTv.setOnClickListener(this);
		weiboTv = (TextView) findViewById(R.id.activity_sharesWeibo_t);
		weiboTv.setOnClickListener(this);
		qqTv = (TextView) findViewById(R.id.activity_sharesQQ_t);
		qqTv.setOnClickListener(this);

		sharesFriendsV = findViewById(R.id.ll_sharesFriends);
		sharesFriendsV.setOnClickListener(this);
		sharesWeixinV = findViewById(R.id.ll_sharesWeixin);
		sharesWeixinV.setOnClickListener(this);
		findViewById(R.id.ll_sharesWeibo).setOnClickListener(this);
		findViewById(R.id.ll_shraresQQ).setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Makes the Moments row unclickable after the first use. Nothing in this class makes it
	 * clickable again, though the text label and the help popup still reach this method.
	 */
	private void onClickSharePengyouquan() {
		Map<String, String> m = new HashMap<String, String>();
		sharesFriendsV.setClickable(false);
		m.put("shares_Friends", "微信朋友圈");

		ClickLogManager.getInstance(WXEntryActivity.this).editClickLog(
				"Share_FriendsCenter");
		shareWeixinOrFriends(true, api);
		MobclickAgent.onEvent(WXEntryActivity.this, "shares", m);
	}

	private void onClickShareWeixin() {
		Map<String, String> m = new HashMap<String, String>();
		sharesWeixinV.setClickable(false);
		m.put("shares_Weixin", "微信");
		
		ClickLogManager.getInstance(WXEntryActivity.this).editClickLog(
				"Share_WeChat_Friends");
		shareWeixinOrFriends(false, api);
		MobclickAgent.onEvent(WXEntryActivity.this, "shares", m);
	}

	private void onClickShareQQ() {
		Map<String, String> m = new HashMap<String, String>();
		m.put("shares_QQ", "QQ");
		ClickLogManager.getInstance(WXEntryActivity.this).editClickLog(
				"Share_QQ");
		shareQQ();
		MobclickAgent.onEvent(WXEntryActivity.this, "shares", m);
	}

	private void onClickShareWeibo() {
		Map<String, String> m = new HashMap<String, String>();
		m.put("shares_sharesWeibo", "微博");
		ClickLogManager.getInstance(WXEntryActivity.this).editClickLog(
				"Share_Weibo");
		Intent wei = new Intent(WXEntryActivity.this,
				Activity_shareweibo.class);
		Bundle b = new Bundle();
		b.putString("shareUrl", shareUrl);
		b.putString("headImg", headImagLocationOrUrl);
		// Weibo gets the title and the text joined on two lines. The next putExtras copies all of
		// this activity's extras, so a shareUrl, headImg or shareText extra from the launching
		// intent replaces the value set here.
		b.putString("shareText", shareTitle + "\n" + shareText);
		wei.putExtras(b);
		wei.putExtras(getIntent());
		startActivity(wei);
		MobclickAgent.onEvent(WXEntryActivity.this, "shares", m);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_sharesBack:
			finish();
			break;
		case R.id.ll_sharesWeixin:
		case R.id.activity_sharesWeixin_t:
			if (!isFastDoubleClick) {
				onClickShareWeixin();
			}
			break;
		case R.id.activity_sharesWeibo_t:
		case R.id.ll_sharesWeibo:
			if (!isFastDoubleClick) {
				onClickShareWeibo();
			}
			break;
		case R.id.ll_shraresQQ:
		case R.id.activity_sharesQQ_t:
			if (!isFastDoubleClick) {
				onClickShareQQ();
			}
			break;
		case R.id.ll_sharesFriends:
		case R.id.activity_sharesFriends_t:
			if (!isFastDoubleClick) {
				onClickSharePengyouquan();
			}
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// 判断是否是快速双击 true快速双击，false正常单击
			if (Common.isFastDoubleClick()) {
				isFastDoubleClick = true;
			} else {
				isFastDoubleClick = false;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 分享到微信好友或朋友圈
	 * 
	 * @param friends
	 *            是否是朋友圈
	 * @param wxapi
	 */
	private void shareWeixinOrFriends(boolean friends, IWXAPI wxapi) {

		// Moments needs a high enough supported API version; plain chat shares skip that test and
		// only need WeChat installed.
		int wxSdkVersion = wxapi.getWXAppSupportAPI();
		if (friends && wxSdkVersion < TIMELINE_SUPPORTED_VERSION) {
			Toast.makeText(WXEntryActivity.this, "您的朋友圈暂时不支持这个功能",
					Toast.LENGTH_LONG).show();
			return;
		} else if (!wxapi.isWXAppInstalled()) {
			Toast.makeText(WXEntryActivity.this, "您还未安装微信", Toast.LENGTH_LONG)
					.show();
			return;
		}
		// A resource name is decoded at half size, then re-encoded by compressImage to keep the
		// thumbnail small.
		if (!URLUtil.isHttpUrl(headImagLocationOrUrl)) {// 如果传入的是资源名
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = 2;
			Bitmap thumb = BitmapFactory.decodeResource(getResources(),
					getResources().getIdentifier(headImagLocationOrUrl,
									"drawable", WXEntryActivity.this.getPackageName()),
					option);
			thumb = compressImage(thumb);
			if (thumb == null) {// 图片解码失败时不分享
				return;
			}
			thumbData = Util.bmpToByteArray(thumb, true);
		} else {// 当缩略图是一个url路径，可以从网上直接加载
			// A URL image is fetched on ThumbThread and this call returns. The thread stores the
			// bytes and calls this method again, which then falls through to sending.
			if (thumbData == null) {// 如果第二次分享没有重复获取网络图片
				ThumbThread tt = new ThumbThread(friends);
				tt.start();
				return;
			}
		}

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = shareTitle;
		msg.description = shareText;
		Log.e("TAG", "wx:" + shareUrl + "\n" + shareTitle + "\n" + shareText);
		msg.thumbData = thumbData;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction is "webpage" followed by the current time in milliseconds, which keeps
		// each request id distinct.
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		if (!friends) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		wxapi.sendReq(req);

	}

	// 压缩图像
	private Bitmap compressImage(Bitmap image) {

		// Re-encodes as JPEG at quality 10 and decodes the result, trading image quality for a
		// much smaller byte array.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 10, baos);
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		return BitmapFactory.decodeStream(isBm);
	}

	private String buildTransaction(final String type) {
		// A null type yields the bare millisecond count.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private class ThumbThread extends Thread {
		private boolean isFriend;

		public ThumbThread(boolean isFriend) {
			this.isFriend = isFriend;
		}

		@Override
		public void run() {
			// Runs the network fetch off the UI thread. An empty or null result ends the share
			// silently, and thumbData stays null, so the next attempt downloads again.
			byte[] data = com.belvarex.plugin.ui.shares.weixin.Util
					.getHtmlByteArray(headImagLocationOrUrl);
			if (data == null || data.length == 0) {
				return;
			}
			thumbData = data;
			shareWeixinOrFriends(isFriend, api);
		}
	}

	/**
	 * 自定义Listener继承IUiListener
	 */
	private final IUiListener qqShareListener = new IUiListener() {

		@Override
		public void onCancel() {
			ClickLogManager.getInstance(WXEntryActivity.this).editClickLog(
					"Share_QQ_Cancel");
			Toast.makeText(WXEntryActivity.this, "QQ分享取消", Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onComplete(Object response) {
			ClickLogManager.getInstance(WXEntryActivity.this).editClickLog(
					"Share_QQ_Success");
			Toast.makeText(WXEntryActivity.this, "QQ分享成功", Toast.LENGTH_LONG)
					.show();
			onShareComplete();
		}

		@Override
		public void onError(UiError e) {
			ClickLogManager.getInstance(WXEntryActivity.this).editClickLog(
					"Share_QQ_Fail");
			Toast.makeText(WXEntryActivity.this, "QQ分享错误", Toast.LENGTH_LONG)
					.show();
		}
	};

	private void shareQQ() {

		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", shareTitle);
		params.putString("summary", shareText);
		params.putString("targetUrl", shareUrl);
		// When the image is not a URL, the name is looked up as a string resource whose value is a
		// file id on the share server. An unknown name (id 0) falls back to a fixed file id, and
		// an empty name ends the QQ share without sending.
		if (URLUtil.isHttpUrl(headImagLocationOrUrl)) {
			params.putString("imageUrl",
					headImagLocationOrUrl);
		} else {
			if (headImagLocationOrUrl.isEmpty()) {
				return;
			}
			int headImage = getResources()
					.getIdentifier(headImagLocationOrUrl, "string",
							getPackageName());
			getString(headImage);
			// 分享动态内容，图片，采用富媒体形式,取自联系人默认的头像
			if (headImage > 0) {
				params.putString("imageUrl",
						"http://app.share.example/call-server/file?id="
								+ getString(headImage));
			} else {
				params.putString("imageUrl",
						"http://app.share.example/call-server/file?id=347d3cda-1409-4367-8a6f-cf43e2d71870");
			}
		}
		params.putInt("req_type", 1);
		params.putString("appName", shareTitle);
		params.putInt("cflag", 0);
		mTencent.shareToQQ(this, params, qqShareListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10103: QQ 分享请求码
		if (requestCode == 10103
				&& resultCode == RESULT_OK) {
			Tencent.handleResultData(data, qqShareListener);
		}
		mTencent.onActivityResult(requestCode, resultCode, data);
	}

	private void onShareComplete() {
		Intent intent = new Intent(this, Activity_redEnvelope.class);
		intent.putExtra("isFromShareComplete", true);
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new intent. handleIntent then lets a
		// WeChat result that arrives while the activity already exists still reach onResp.
		setIntent(intent);
		api.handleIntent(intent, this);
		Toast.makeText(this, "onNewIntent", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp baseResp) {
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Toast.makeText(this, "成功", Toast.LENGTH_SHORT).show();
			ClickLogManager.getInstance(WXEntryActivity.this).editClickLog(
					"Share_Wechat_Success");
			onShareComplete();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Toast.makeText(this, "取消", Toast.LENGTH_SHORT).show();
			ClickLogManager.getInstance(WXEntryActivity.this).editClickLog(
					"Share_Wechat_Cancel");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			ClickLogManager.getInstance(WXEntryActivity.this).editClickLog(
					"Share_Wechat_Fail");
			Toast.makeText(this, "被拒绝", Toast.LENGTH_SHORT).show();
			break;
		default:
			ClickLogManager.getInstance(WXEntryActivity.this).editClickLog(
					"Share_Wechat_Cancel");
			Toast.makeText(this, "返回", Toast.LENGTH_SHORT).show();
			break;
		}
		this.finish();
	}
}
