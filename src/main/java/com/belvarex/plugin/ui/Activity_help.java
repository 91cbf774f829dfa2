/*
 * Shows a guided help page from the app's assets in a WebView, with a top image laid over it, and
 * marks the help as shown in preferences. Script calls on the page reach a helpFunction bridge,
 * which sends broadcasts. The registered functionReceiver maps each broadcast to one of seven
 * audio clips, to stopping playback, or to closing the page. One MediaPlayer is held in mp. Each
 * play first releases the previous one. Clip 1 calls back into the page when it ends, and clip 7
 * arranges an automatic close 6 s after it ends.
 */
package com.belvarex.plugin.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

import java.io.IOException;

public class Activity_help  extends Activity{
	//当首次显示后设置,以后再不显示了
	public static String HELP_SHOWED = "help_page_showed";
	/**
	 * 添加的背景
	 */
	private ImageView img;
	/**
	 * 注册一个 浏览器播放的声音的动作
	 */
	private functionReceiver mReceiver;
	/**
	 * mediaPlayer 用来播放音频文件
	 */
	private MediaPlayer mp;
	/**
	 * Also used to call back into the page's script when clip 1 ends, so it must be set before any
	 * clip can finish.
	 */
	private WebView mWeb;
	/**
	 * Decoded top image, owned by this activity; handler message 1 recycles it and sets it to
	 * null.
	 */
	private Bitmap bmp;
	private PreferencesProviderWrapper prefProviderWrapper ;
	/**
	 * Runs delayed steps on the main thread: message 0 closes the page by broadcasting
	 * ACTION_GORE, and message 1 hides the top image and frees its bitmap.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The close goes through the receiver, which maps ACTION_GORE to goRedPage, the
				// same path the page's exit buttons take.
				Intent broad = new Intent(functionReceiver.ACTION_GORE);
				sendBroadcast(broad);
				break;
			case 1:
				if (img != null) {
					img.setVisibility(View.GONE);
				}
				// Nulling both references makes any later message 1 do nothing, since each step
				// checks for null first.
				img = null;
				if (bmp != null) {
					bmp.recycle();
				}
				bmp = null;
				break;

			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_only);
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		// The flag is written before anything loads, so the help counts as shown even if the user
		// backs out at once.
		prefProviderWrapper.setPreferenceBooleanValue(HELP_SHOWED, true);
		// The receiver is registered before the page loads, so the broadcasts from the page's
		// first script calls have a listener.
		initReceiver();
		img = (ImageView) findViewById(R.id.web_topImg);
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4; e.g. a 720x400 image takes 576,000
			// bytes instead of 1,152,000.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;

			bmp = BitmapFactory.decodeStream(getAssets().open(
					"help/help_c.png"), null, opt);
			img.setImageBitmap(bmp);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mWeb = (WebView) findViewById(R.id.myweb);
		mWeb.getSettings().setJavaScriptEnabled(true);
		// Page scripts can reach the helpFunction object as webfunction; only its methods marked
		// @JavascriptInterface are callable from the page.
		mWeb.addJavascriptInterface(new helpFunction(this), "webfunction");
		// Setting a WebViewClient keeps link navigation inside this view instead of handing it to
		// a browser.
		mWeb.setWebViewClient(new WebViewClient() {
		});
		mWeb.setWebChromeClient(new WebChromeClient() {

		});
		// 加载 assets 中的帮助页面
		mWeb.loadUrl("file:///android_asset/help/index.html");
		// The result is set here and again in onDestroy, so the caller gets RESULT_OK however the
		// page closes.
		setResult(RESULT_OK);
	}

	/**
	 * 注册广播
	 */
	private void initReceiver() {
		// The filter lists the same action strings that helpFunction sends, so each page call
		// reaches the matching media or exit method.
		mReceiver = new functionReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(functionReceiver.ACTION_GOOUT);
		filter.addAction(functionReceiver.ACTION_PLAYMEDIA_1);
		filter.addAction(functionReceiver.ACTION_PLAYMEDIA_2);
		filter.addAction(functionReceiver.ACTION_PLAYMEDIA_3);
		filter.addAction(functionReceiver.ACTION_PLAYMEDIA_4);
		filter.addAction(functionReceiver.ACTION_PLAYMEDIA_5);
		filter.addAction(functionReceiver.ACTION_PLAYMEDIA_6);
		filter.addAction(functionReceiver.ACTION_PLAYMEDIA_7);
		filter.addAction(functionReceiver.ACTION_STOPMEDIA);
		filter.addAction(functionReceiver.ACTION_GORE);
		registerReceiver(mReceiver, filter);
	}

	/**
	 * 供页面中的 js 调用的方法, 每个方法发送对应的广播
	 */
	class helpFunction {
		private Context mCOntext;

		public helpFunction(Context mCOntext) {
			super();
			this.mCOntext = mCOntext;
		}

		/**
		 * 发送一个广播
		 * 
		 * @param action
		 */
		private void sendBroad(String action) {
			// Each call builds an implicit broadcast with no extras, and any receiver registered
			// for that action gets it, including this activity's own.
			Intent broad = new Intent(action);
			mCOntext.sendBroadcast(broad);
		}

		/**
		 * 播放声音
		 */
		@JavascriptInterface
		public void playMedia1() {
			// Bridge methods run on a WebView thread, not the UI thread; the broadcast passes the
			// work to the receiver, which runs on the main thread.
			sendBroad(functionReceiver.ACTION_PLAYMEDIA_1);
		}

		/**
		 * 播放声音
		 */
		@JavascriptInterface
		public void playMedia2() {
			sendBroad(functionReceiver.ACTION_PLAYMEDIA_2);
		}

		/**
		 * 播放声音
		 */
		@JavascriptInterface
		public void playMedia3() {
			sendBroad(functionReceiver.ACTION_PLAYMEDIA_3);
		}

		/**
		 * 播放声音
		 */
		@JavascriptInterface
		public void playMedia4() {
			sendBroad(functionReceiver.ACTION_PLAYMEDIA_4);
		}

		/**
		 * 播放声音
		 */
		@JavascriptInterface
		public void playMedia5() {
			sendBroad(functionReceiver.ACTION_PLAYMEDIA_5);
		}

		/**
		 * 播放声音
		 */
		@JavascriptInterface
		public void playMedia6() {
			sendBroad(functionReceiver.ACTION_PLAYMEDIA_6);
		}

		/**
		 * 播放声音
		 */
		@JavascriptInterface
		public void playMedia7() {
			sendBroad(functionReceiver.ACTION_PLAYMEDIA_7);
		}

		/**
		 * 停止声音
		 */
		@JavascriptInterface
		public void stopMedia() {
			sendBroad(functionReceiver.ACTION_STOPMEDIA);
		}

		/**
		 * 不显示指导页面了.
		 */
		@JavascriptInterface
		public void goOut() {
			// The exit broadcast is sent first, and then the skip is recorded under the key
			// Guide_Skip.
			sendBroad(functionReceiver.ACTION_GOOUT);
			ClickLogManager.getInstance(Activity_help.this);
			ClickLogManager.editClickLog("Guide_Skip");
		}

		/**
		 * For the activity this does the same as goOut, since both actions lead to goRedPage, but
		 * it records no click log.
		 */
		@JavascriptInterface
		public void goRE() {
			sendBroad(functionReceiver.ACTION_GORE);
		}
	}

	/**
	 * 接收页面中 js 发出的广播, 执行对应的播放或退出操作
	 */
	class functionReceiver extends BroadcastReceiver {

		public static final String ACTION_PLAYMEDIA_1 = "activity_help.playmedia1";
		public static final String ACTION_PLAYMEDIA_2 = "activity_help.playmedia2";
		public static final String ACTION_PLAYMEDIA_3 = "activity_help.playmedia3";
		public static final String ACTION_PLAYMEDIA_4 = "activity_help.playmedia4";
		public static final String ACTION_PLAYMEDIA_5 = "activity_help.playmedia5";
		public static final String ACTION_PLAYMEDIA_6 = "activity_help.playmedia6";
		public static final String ACTION_PLAYMEDIA_7 = "activity_help.playmedia7";
		public static final String ACTION_STOPMEDIA = "activity_help.stopmedia";
		public static final String ACTION_GOOUT = "activity_help.goout";
		public static final String ACTION_GORE = "activity_help.gore";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("webfunction", "Activity_help \n" + action);
			// Both exit actions end in goRedPage; any action not listed falls through and is
			// ignored.
			if (action.equals(ACTION_GOOUT)||action.equals(ACTION_GORE)) {
				goRedPage();
			} else if (action.equals(ACTION_STOPMEDIA)) {
				stopMedia();
			} else if (action.equals(ACTION_PLAYMEDIA_1)) {
				playMedia1();
			} else if (action.equals(ACTION_PLAYMEDIA_2)) {
				playMedia2();
			} else if (action.equals(ACTION_PLAYMEDIA_3)) {
				playMedia3();
			} else if (action.equals(ACTION_PLAYMEDIA_4)) {
				playMedia4();
			} else if (action.equals(ACTION_PLAYMEDIA_5)) {
				playMedia5();
			} else if (action.equals(ACTION_PLAYMEDIA_6)) {
				playMedia6();
			} else if (action.equals(ACTION_PLAYMEDIA_7)) {
				playMedia7();
			}
		}

	}

	/**
	 * Clip 1 starts the guide: when it ends, the page's f_step2 script runs, and 1 s after it
	 * starts the top image is removed whether playback goes on or not.
	 */
	private void playMedia1() {
		try {
			// Releasing any earlier player first means only one clip plays at a time and mp always
			// refers to the newest one.
			stopMedia();
			// If MediaPlayer.create returns null, the next call throws, and the catch below only
			// logs it.
			mp = MediaPlayer.create(Activity_help.this, R.raw.v1);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mWeb.loadUrl("javascript:f_step2()");
					// Clearing the listener limits the script call to once for this player.
					mp.setOnCompletionListener(null);
				}
			});
			mp.start();
			// 1秒后隐藏顶部图片
			mHandler.sendEmptyMessageDelayed(1, 1000);
		} catch (Exception e) {
			Log.e("Activity_help", "播放错误");
		}
	}

	private void playMedia2() {
		try {
			stopMedia();
			mp = MediaPlayer.create(Activity_help.this, R.raw.v2);
			mp.start();
		} catch (Exception e) {
			Log.e("Activity_help", "播放错误");
		}
	}

	private void playMedia3() {
		try {
			stopMedia();
			mp = MediaPlayer.create(Activity_help.this, R.raw.v3);
			mp.start();
		} catch (Exception e) {
			Log.e("Activity_help", "播放错误");
		}
	}

	private void playMedia4() {
		try {
			stopMedia();
			mp = MediaPlayer.create(Activity_help.this, R.raw.v4);
			mp.start();
		} catch (Exception e) {
			Log.e("Activity_help", "播放错误");
		}
	}

	private void playMedia5() {
		try {
			stopMedia();
			mp = MediaPlayer.create(Activity_help.this, R.raw.v5);
			mp.start();
		} catch (Exception e) {
			Log.e("Activity_help", "播放错误");
		}
	}

	private void playMedia6() {
		try {
			stopMedia();
			mp = MediaPlayer.create(Activity_help.this, R.raw.v6);
			mp.start();
		} catch (Exception e) {
			Log.e("Activity_help", "播放错误");
		}
	}

	/**
	 * The last clip closes the guide: on completion it releases its player and sends message 0
	 * after 6 s; e.g. a clip ending at 20 s closes the page at 26 s, unless the user leaves
	 * earlier.
	 */
	private void playMedia7() {
		try {
			stopMedia();
			mp = MediaPlayer.create(Activity_help.this, R.raw.v7);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// 6秒后 自动关闭本页面
					mHandler.sendEmptyMessageDelayed(0, 6000);
					stopMedia();
					mp.setOnCompletionListener(null);
				}
			});
			mp.start();
		} catch (Exception e) {
			Log.e("Activity_help", "播放错误");
		}
	}

	/**
	 * With mp null it does nothing; after stop and release mp is set to null, so a later call or
	 * the next play never touches a released player.
	 */
	private void stopMedia() {
		try {
			if (mp != null) {
				mp.stop();
				mp.release();
				mp = null;
			}
		} catch (Exception e) {
			Log.e("Activity_help", "停止错误");
		}
	}

	@Override
	protected void onDestroy() {
		setResult(RESULT_OK);
		// Pairs with the single registerReceiver call in onCreate; stopping the media next
		// releases any player still held.
		unregisterReceiver(mReceiver);
		stopMedia();
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onBackPressed() {
		// Back does the same as the page's exit buttons: it stops the sound and finishes.
		goRedPage();
	}

	private void goRedPage() {
		stopMedia();
		finish();
	}
}
