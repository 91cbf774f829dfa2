/*
 * Shows a red envelope screen after a call game or a share, fetches what the envelope holds from
 * the server, and then asks the server to open it. onCreate builds the views, then
 * loadRedEnvelopeDate posts a request whose response fills type, content, billNo and url. Tapping
 * the open button plays a frame animation, and 900 ms later mHandler either fetches again or calls
 * openRedEnvelope. A successful open reaches animationOpenRE, which shows the right layout and
 * closes the screen after three seconds. A FINISH_BROAD broadcast resets the screen to its
 * unopened state.
 */
package com.belvarex.plugin.ui.newcall.redenevlope;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.imageutils.UILManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Activity_firstLogin;
import com.belvarex.plugin.ui.Activity_protocol;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.PostRequest;
import com.belvarex.plugin.ui.SursenApplication;
import com.belvarex.plugin.ui.beans.Bean_extension;
import com.belvarex.plugin.ui.mysettings.MyPurseActivity;
import com.belvarex.plugin.ui.newcall.agora.receiver.Brod;
import com.belvarex.plugin.ui.newcall.agora.service.SystemPhoneStateListener;
import com.belvarex.plugin.ui.newcall.incall.Custom_GifImageView;
import com.belvarex.plugin.ui.newcall.jpush.receiver.IncallReceiver;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.belvarex.plugin.utils.image.DecodeStreamUtil;
import com.belvarex.plugin.utils.image.animation.SceneAnimation;
import com.belvarex.plugin.wxapi.WXEntryActivity;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

public class Activity_redEnvelope extends Base_activity implements
		View.OnClickListener {
	/**
	 * Intent extra; when true, the data response goes straight on to openRedEnvelope without
	 * waiting for a tap on the open button.
	 */
	public static String EXTRA_AUTO_OPEN = "extra_auto_open";
	/**
	 * Broadcast action handled by myReceiver, which clears billNo and puts the screen back into
	 * its unopened state.
	 */
	public static String FINISH_BROAD = "com.sursen.doubi.finishRE";

	private View closeView;

	private View unopenLay;
	private View openedLay;

	private View endBtnLay;
	private ImageView openBtn;

	private View headLay;
	private ImageView headView;

	private View moneyLay;
	private TextView moneyText;

	private TextView chouchouText;

	private View emptyLay;

	private ImageView redEnvelopeAnimation;

	/**
	 * Filled from the data response and sent in the open request; it keeps its old value when the
	 * response has no billNo. While it is empty, mHandler fetches the data again instead of
	 * opening.
	 */
	private String billNo = null;
	private String content = null;
	private String url = null;
	private Bitmap bitmap;
	private GifDrawable gifFromAssets;

	/**
	 * Envelope kind from the server: 2 shows money, 5 a head image, 4 a web page and 3 the empty
	 * layout. A 0 is rewritten to 3. The value is also sent, as text, in the open request.
	 */
	private int type;
	private Bean_extension bean;
	private boolean isFromDoubi = false;
	private boolean isFromHelp = false;
	private boolean isFromShareComplete = false;
	private PreferencesProviderWrapper prefProviderWrapper;
	private String calltime;

	private ImageView shareBtn;
	private myReceiver mReceiver;
	private String targetId, targetPhone;

	private PostRequest getRedEnvelopePost, openREPost;
	/**
	 * Nine frames handed to SceneAnimation, with 100, to play on redEnvelopeAnimation while the
	 * envelope is being opened.
	 */
	int[] pFrameRess = new int[] { R.drawable.rotate_0, R.drawable.rotate_1,
			R.drawable.rotate_2, R.drawable.rotate_3, R.drawable.rotate_4,
			R.drawable.rotate_5, R.drawable.rotate_6, R.drawable.rotate_7,
			R.drawable.rotate_8 };


	public static final String LABEL_CALLITEM = "calltime";
	private boolean isAutoOpen = false;
	/**
	 * Head image passed to the share screen; the data response replaces it with the server url
	 * when the type is 5.
	 */
	private String headImageUrl = "re_share_icon";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_red_envelope);
		sendBroadcast(new Intent(Activity_protocol.FINISH_ACTION));
		// Resets static game flags held by the call listener and receiver classes before this
		// screen sets itself up.
		SystemPhoneStateListener.isPlayedWebCallGame = false;
		Brod.gameResult = false;
		Brod.isPlayedGame = false;

		mReceiver = new myReceiver();
		IntentFilter filter = new IntentFilter(FINISH_BROAD);
		// Registered here and unregistered in onDestroy.
		registerReceiver(mReceiver, filter);
		prefProviderWrapper = new PreferencesProviderWrapper(this);

		isAutoOpen = getIntent().getBooleanExtra(EXTRA_AUTO_OPEN, false);
		// Without this extra, the call time is sent as "0" in the data request.
		if (getIntent().hasExtra(LABEL_CALLITEM)) {
			calltime = getIntent().getStringExtra(LABEL_CALLITEM);
		} else {
			calltime = "0";
		}
		isFromDoubi = getIntent().getBooleanExtra("isFromDoubi", false);
		isFromShareComplete = getIntent().getBooleanExtra(
				"isFromShareComplete", false);
		bean = DBManager.getInstance(this).getUserBean();
		initwidget();
		targetId = getIntent().getStringExtra("targetId");
		targetPhone = getIntent().getStringExtra(
				"targetPhone");
		// Shares ask for the share variant. Calls ask for the call variant, and they show the tap
		// hint and log Game_Complete only when isFromHelp is false.
		if (isFromShareComplete) {
			loadRedEnvelopeDate("share");
		} else {
			loadRedEnvelopeDate("call");
			isFromHelp = getIntent().getBooleanExtra(
					"isFromHelp", false);
			if (!isFromHelp) {
				ClickLogManager.getInstance(this).editClickLog(
						"Game_Complete");
				showHelpClick();
			}
		}
		SursenApplication.getInstance().finishAllActivity(this);
	}

	/**
	 * Posts finish on a Handler of the calling thread after delayedTime milliseconds;
	 * animationOpenRE uses 3000.
	 */
	private void autoFinish(int delayedTime) {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, delayedTime);
	}

	/**
	 * Shows the animated tap hint only once. The help_go_purse preference is set to true before
	 * the GIF loads, so later visits hide the hint even if this load fails.
	 */
	private void showHelpClick() {
		String tag = "help_go_purse";
		boolean showed = prefProviderWrapper.getPreferenceBooleanValue(tag,
				false);
		Custom_GifImageView helpClick = (Custom_GifImageView) findViewById(R.id.help_click);
		if (!showed) {
			prefProviderWrapper.setPreferenceBooleanValue(tag, true);
			helpClick.setVisibility(View.VISIBLE);
			try {
				InputStream is = getResources().getAssets()
						.open("help_click.gif");
				byte[] b = new byte[is.available()];
				is.read(b);
				is.close();
				gifFromAssets = new GifDrawable(b);
				helpClick.setResource(gifFromAssets);
			} catch (Exception e) {
				Log.i("devtrace", e.toString());
				e.printStackTrace();
			}
		} else {
			helpClick.setVisibility(View.GONE);
		}
	}

	/**
	 * Logged in means a stored user bean exists and its extension id is not blank.
	 */
	private boolean isLogined() {
		Bean_extension bean = DBManager.getInstance(this).getUserBean();
		return bean == null || TextUtils.isBlank(bean.getExtensionId()) ? false
				: true;
	}

	/**
	 * Builds the parameters for action "share" or "call" from a generated URL and posts them. It
	 * does nothing when the user is not logged in. An empty targetId or targetPhone is sent as an
	 * empty string.
	 */
	private void loadRedEnvelopeDate(String action) {
		if (!isLogined())
			return;

		GenerateApiUrl api = new GenerateApiUrl(this);
		Map<String, String> params;
		if (action.equals("share")) {
			params = getParamsFromUrl(api.getRedEnvelopeUrlFromShare("", "",
					bean.getExtensionId(), TextUtils.isEmpty(targetId) ? ""
							: targetId, TextUtils.isEmpty(targetPhone) ? ""
							: targetPhone, action, "true", calltime));
			Log.i("devtrace", params.toString());
		} else {
			// A stored push type of 5 together with a stored activityId switches to the activity
			// envelope request. The push type is reset to 0 after the response is handled.
			int pushType = prefProviderWrapper.getPreferenceIntegerValueHaveDefault(IncallReceiver.TYPE_PUSH, 0);
			String activityId = prefProviderWrapper.getPreferenceStringValue("activityId", null);
			if(pushType == 5 && activityId != null) {
				params = getParamsFromUrl(api.getActivityRedEnvelopeUrl(bean.getExtensionId(), activityId));
			} else {
				params = getParamsFromUrl(api.getRedEnvelopeUrl("", "",
						bean.getExtensionId(), TextUtils.isEmpty(targetId) ? ""
								: targetId, TextUtils.isEmpty(targetPhone) ? ""
								: targetPhone, action, "true", calltime));
			}
		}

		getRedEnvelopePost = new PostRequest(api.getServerUrl(), params,
				new Response.Listener<JSONObject>() {

					@SuppressLint("NewApi")
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.e("TAG", "获得红包response结果："
									+ response.toString());
							Log.i("devtrace", response.toString());
							// type and content are required; if either is missing, the catch below
							// shows the error state. billNo and url are optional and keep their
							// previous values when absent.
							type = response.getInt("type");
							content = response.getString("content");
							try {
								billNo = response.getString("billNo");
							} catch (Exception e1) {
							}
							try {
								url = response.getString("url");
							} catch (Exception e1) {
							}
							switch (type) {
							case 0:
								// Type 0 is treated as an empty envelope: the server text is
								// toasted and the empty layout is shown at once.
								type = 3;
								showToast(content);
								animationOpenRE();
								break;
							case 2:
								useImageloader(
										R.drawable.redenvelope_opened_envelope_body_money,
										openedLay);
								moneyText.setText(content);
								break;
							case 5:
								headImageUrl = url;
								UILManager.getInstance(Activity_redEnvelope.this)
										.loadHeadImage(url, headView);
								break;
							}
							// The open button is unclickable only after a tap, so a response that
							// arrives after the tap goes straight on to the open request;
							// isAutoOpen does the same without a tap. Example: the user taps,
							// billNo is still null 900 ms later, mHandler fetches again, and this
							// check then sends the open request.
							if (!openBtn.isClickable() || isAutoOpen)
							{
								openRedEnvelope();
							}

						} catch (Exception e) {
							Log.e("TAG", "获得红包Exception：" + e.toString());
							openErroryIssue(content);
						}
						// Runs after success and after a caught exception, but not in the error
						// listener, so the activity envelope choice lasts for one response.
						prefProviderWrapper.setPreferenceIntegerValue(
								IncallReceiver.TYPE_PUSH, 0);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						openErroryIssue(null);
						Log.e("TAG", "获得红包error结果：" + error.toString());
					}
				});
		// The shared tag lets onDestroy cancel this request together with the open request.
		getRedEnvelopePost.setTag("Activity_redEnvelope");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(
				getRedEnvelopePost);
	}

	/**
	 * Wraps the resource id as a drawable URI and loads it through the image loader, cached in
	 * memory and on disk. When loading completes, the bitmap becomes the background of viewLay.
	 * The same resource is set for loading, for an empty URI and for failure.
	 */
	public void useImageloader(int drawableId, final View viewLay) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.showImageOnLoading(drawableId)
				.showImageForEmptyUri(drawableId).showImageOnFail(drawableId)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.ALPHA_8).build();
		String imageUrl = ImageDownloader.Scheme.DRAWABLE.wrap(drawableId + "");
		ImageLoader.getInstance().loadImage(imageUrl, options,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						Drawable drawable = new BitmapDrawable(loadedImage);
						viewLay.setBackgroundDrawable(drawable);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
	}

	/**
	 * Puts back a clickable open button and hides the frame animation after a failed fetch or
	 * open. It toasts msg, or the generic failure text when msg is null or empty.
	 */
	private void openErroryIssue(String msg) {
		openBtn.setVisibility(View.VISIBLE);
		openBtn.setImageBitmap(DecodeStreamUtil.getBitmap(
				R.drawable.redenvelope_btn, getResources()));
		redEnvelopeAnimation.setVisibility(View.GONE);
		openBtn.setImageResource(R.drawable.redenvelope_btn);
		openBtn.setClickable(true);
		if (TextUtils.isEmpty(msg)) {
			showToast(R.string.open_redenvelope_fail);
		} else {
			showToast(msg);
		}
	}

	@SuppressLint("NewApi")
	private void initwidget() {
		closeView = findViewById(R.id.redEnvelope_close);
		closeView.setOnClickListener(this);

		unopenLay = findViewById(R.id.redEnvelope_unopenContentLay);
		openBtn = (ImageView) findViewById(R.id.redEnvelope_openBtn);
		openBtn.setOnClickListener(this);

		openedLay = findViewById(R.id.redEnvelope_openedContentLay);

		headLay = findViewById(R.id.redEnvelope_openedHeadLay);
		headView = (ImageView) findViewById(R.id.redEnvelope_openedHead);

		moneyLay = findViewById(R.id.redEnvelope_openedMoneyLay);
		moneyText = (TextView) findViewById(R.id.redEnvelope_openedMoneyText);
		// Underlined link text; visiableHead replaces it with different wording for head-image
		// envelopes.
		Spanned t = Html
				.fromHtml("<font color='#e0e0e0'>已存入个人--钱包，  </font><u><font color='#f4ab2b'>去提现，去瞅瞅</font></u>");
		chouchouText = (TextView) findViewById(R.id.redEnvelope_openedChouchou);
		chouchouText.setText(t);
		chouchouText.setOnClickListener(this);

		emptyLay = findViewById(R.id.redEnvelope_openedEmptyLay);

		shareBtn = (ImageView) findViewById(R.id.redEnvelope_openedShared);
		shareBtn.setOnClickListener(this);
		endBtnLay = findViewById(R.id.endbtnLay);

		redEnvelopeAnimation = (ImageView) findViewById(R.id.redEnvelope_animation);

		unopenLay.setBackgroundDrawable(DecodeStreamUtil.getDrawable(
				R.drawable.redenvelope_envelope, getResources()));
		openBtn.setImageBitmap(DecodeStreamUtil.getBitmap(
				R.drawable.redenvelope_btn, getResources()));
		useImageloader(R.drawable.redenvelope_opened_envelope_body_head,
				openedLay);
		emptyLay.setBackgroundDrawable(DecodeStreamUtil.getDrawable(
				R.drawable.redenvelope_envelope_empty, getResources()));
		shareBtn.setImageBitmap(DecodeStreamUtil.getBitmap(
				R.drawable.redenvelope_opened_share_btn, getResources()));
		headView.setImageBitmap(DecodeStreamUtil.getBitmap(R.drawable.login_head,
				getResources()));

		if (isFromDoubi) {
			endBtnLay.setVisibility(View.VISIBLE);
			final Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.anim_translate_up_scale_little);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					// Only when the end-button animation finishes do the unopened envelope and
					// close button become visible.
					endBtnLay.setVisibility(View.GONE);
					unopenLay.setVisibility(View.VISIBLE);
					closeView.setVisibility(View.VISIBLE);
				}
			});

			final View v = findViewById(R.id.endButton);

			// Starts the animation on the first pre-draw, once the view is laid out, then removes
			// the listener. Returning false skips that single drawing pass.
			v.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							v.clearAnimation();
							v.startAnimation(anim);
							v.getViewTreeObserver().removeOnPreDrawListener(
									this);
							return false;
						}
					});
		} else {
			unopenLay.setVisibility(View.VISIBLE);
			closeView.setVisibility(View.VISIBLE);
		}
	}

	private void visiableRE() {
		// Money envelope: swaps the unopened layout for the opened one, showing the amount set
		// from the data response.
		unopenLay.setVisibility(View.GONE);
		openedLay.setVisibility(View.VISIBLE);
		moneyLay.setVisibility(View.VISIBLE);
	}

	private void visiableHead() {
		// Head-image envelope: changes the link wording and shows the head loaded from the type 5
		// url.
		Spanned t = Html
				.fromHtml("<font color='#e0e0e0'>已存入个人--钱包，  </font><u><font color='#f4ab2b'>去使用，去瞅瞅</font></u>");
		chouchouText.setText(t);
		unopenLay.setVisibility(View.GONE);
		openedLay.setVisibility(View.VISIBLE);
		headLay.setVisibility(View.VISIBLE);
	}

	private void visiableNullRE() {
		// Empty envelope: hides the unopened layout and shows the empty one.
		unopenLay.setVisibility(View.GONE);
		emptyLay.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered, so the call is wrapped.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
		if (gifFromAssets != null) {
			gifFromAssets.recycle();
		}
		// Cancelling by tag stops either pending request from calling back after the screen is
		// gone.
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue()
				.cancelAll("Activity_redEnvelope");
		super.onDestroy();
		releaseImg();
		System.gc();
	}

	@SuppressLint("NewApi")
	private void releaseImg() {
		openedLay.setBackgroundDrawable(null);
		unopenLay.setBackgroundDrawable(null);
		emptyLay.setBackgroundDrawable(null);
		openBtn.setImageBitmap(null);
		shareBtn.setImageBitmap(null);
		headView.setImageBitmap(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.redEnvelope_openBtn:
			// When not logged in, opens the login screen with the envelope flag and finishes this
			// screen.
			if (!isLogined()) {
				openBtn.setClickable(false);
				openBtn.setVisibility(View.GONE);
				openBtn.setImageResource(0);
				Intent goPurse = new Intent(this, Activity_firstLogin.class);
				goPurse.putExtra(
						Activity_firstLogin.EXTRA_HAVE_REDENVELOPE, true);
				goPurse.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(goPurse);
				finish();
			}

			// Hiding and disabling the button is the signal the data response checks before going
			// on to open. The open step waits 900 ms while the frames play.
			openBtn.setClickable(false);
			openBtn.setVisibility(View.GONE);
			openBtn.setImageResource(0);
			ClickLogManager.getInstance(this).editClickLog(
					"Open_Red_Envelop");
			redEnvelopeAnimation.setVisibility(View.VISIBLE);

			// Created on the first tap and reused after a reset broadcast.
			if (sceneAnimation == null) {
				sceneAnimation = new SceneAnimation(redEnvelopeAnimation,
						pFrameRess, 100);
			}
			mHandler.sendEmptyMessageDelayed(0, 900);
			break;
		case R.id.redEnvelope_openedChouchou:
			Intent in = new Intent(this, MyPurseActivity.class);
			// isFirstLogin is the inverse of isFromDoubi, both here and for the share screen.
			in.putExtra("isFirstLogin", !isFromDoubi);
			in.putExtra("isFromRevelope", true);
			startActivity(in);
			ClickLogManager.getInstance(this).editClickLog(
					"Go_To_Profile_RedEnvelop");
			finish();
			break;
		case R.id.redEnvelope_openedShared:
			ClickLogManager.getInstance(this).editClickLog(
					"Share_RedEnvelop");
			String extensionId = DBManager.getInstance(this)
					.queryExtensionId();
			Intent goWeibo = new Intent(this, WXEntryActivity.class);
			// The share link is built from the stored extension id and the envelope content text.
			String url = GenerateApiUrl.getShareUrl(extensionId, content);
			goWeibo.putExtra("headImg", headImageUrl);
			goWeibo.putExtra("shareUrl", url);
			goWeibo.putExtra("shareTitle",
					getString(R.string.red_envelope_comeon));
			goWeibo.putExtra("shareText", "www.redpacket.example");
			goWeibo.putExtra("isFirstLogin", !isFromDoubi);
			startActivity(goWeibo);
			finish();
			break;
		case R.id.redEnvelope_close:
			ClickLogManager.getInstance(this).editClickLog(
					"Close_RedEnvelop");
			// Clears the share and head images before finishing.
			shareBtn.setImageResource(0);
			headView.setImageResource(0);
			if (isFromHelp) {
				finish();
			} else {
				finish();
			}

			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Null until the first tap on the open button; myReceiver stops it when set.
	 */
	private SceneAnimation sceneAnimation = null;
	// Loads the envelope data while no bill number is known, otherwise opens it
	private Handler mHandler = new Handler() {
		// Only message 0 is sent, 900 ms after a tap, and msg is not read. The choice depends on
		// whether billNo has arrived yet.
		public void handleMessage(android.os.Message msg) {
			if (TextUtils.isEmpty(billNo)) {
				if (isFromShareComplete) {
					loadRedEnvelopeDate("share");
				} else {
					loadRedEnvelopeDate("call");
				}
			} else {
				openRedEnvelope();
			}
		};
	};

	/**
	 * Asks the server to open billNo, sending the extension id and the type. A true result leads
	 * to animationOpenRE. A false result or a parse failure shows the server message, and a
	 * network error shows the generic failure.
	 */
	private void openRedEnvelope() {
		GenerateApiUrl api = new GenerateApiUrl(this);
		Map<String, String> params = getParamsFromUrl(api
				.openRedEnvelopeUrl("", "", bean.getExtensionId(), billNo, ""
						+ type));
		openREPost = new PostRequest(api.getServerUrl(), params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.e("TAG", "打开红包response结果：" + response.toString());
							boolean result = response.getBoolean("result");
							if (result) {
								animationOpenRE();
							} else {
								openErroryIssue(response
										.getString("message"));
							}
						} catch (Exception e) {
							// If message is missing as well, the failure is only printed and the
							// screen stays as it is.
							try {
								openErroryIssue(response
										.getString("message"));
								Log.e("TAG", "打开红包Exception：" + e.toString());
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", "打开红包error结果：" + error.toString());
						openErroryIssue(null);
					}
				});
		openREPost.setTag("Activity_redEnvelope");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(
				openREPost);
	}

	private void animationOpenRE() {
		// The three-second close is scheduled before the switch, so it runs for every type. Type 4
		// finishes at once after starting the web page.
		autoFinish(3000);
		switch (type) {
		case 2:
			visiableRE();
			break;
		case 5:
			visiableHead();
			break;
		case 4:
			// The protocol screen receives the content as title and url as the page address, plus
			// the isFromHelp flag.
			Bundle b = new Bundle();
			b.putString("title", content);
			b.putString("url", url);
			b.putBoolean("IsyouHuiQuan", true);
			b.putBoolean("isFromHelp", isFromHelp);
			Intent goWeb = new Intent(this, Activity_protocol.class);
			goWeb.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			goWeb.putExtras(b);
			startActivity(goWeb);
			finish();
			break;
		case 3:
			visiableNullRE();
			break;
		}
	}

	/**
	 * Handles FINISH_BROAD by clearing billNo, stopping the frames and restoring the unopened
	 * view, so the next tap fetches the envelope again before opening it.
	 */
	private class myReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			billNo = null;
			if (unopenLay != null) {
				unopenLay.setVisibility(View.VISIBLE);
			}
			if (closeView != null) {
				closeView.setVisibility(View.VISIBLE);
			}
			if (openedLay != null) {
				openedLay.setVisibility(View.GONE);
			}
			if (sceneAnimation != null) {
				sceneAnimation.stopPlay();
			}
			redEnvelopeAnimation.setVisibility(View.GONE);
			openBtn.setClickable(true);
			openBtn.setVisibility(View.VISIBLE);
			openBtn.setImageBitmap(DecodeStreamUtil.getBitmap(R.drawable.redenvelope_btn, getResources()));
			headLay.setVisibility(View.GONE);
			emptyLay.setVisibility(View.GONE);
		}

	}

}
