/*
 * Runs a shake screen: the GameView reports shakes through its listener, and a finished shake
 * posts a request whose reply type picks one of two result cards. One card offers a head image the
 * user can apply, and the other shows a stranger profile whose button opens a web page. Applying a
 * head image posts an update, writes the new URL to the account row, broadcasts a change and plays
 * a flip from the old image to the new one. The fields url and type hold the last reply and are
 * read by the click handlers and the show and hide helpers, so those depend on a reply having
 * arrived. Four bottom buttons slide in on create, and back or a tap slides them out before the
 * activity finishes.
 */
package com.belvarex.plugin.ui.newcall.redenevlope;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.belvarex.plugin.R;
import com.belvarex.plugin.api.SipProfile;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.imageutils.UILManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.PostRequest;
import com.belvarex.plugin.ui.beans.Shark_resoult;
import com.belvarex.plugin.ui.game.GameListActivity;
import com.belvarex.plugin.ui.mysettings.MySettingsActivity;
import com.belvarex.plugin.ui.mysettings.WebViewActivity;
import com.belvarex.plugin.ui.newcall.redenevlope.widget.GameView;
import com.belvarex.plugin.ui.skin.Activity_skin;
import com.belvarex.plugin.ui.syssettings.Activity_incallAnimSet;
import com.belvarex.plugin.utils.Common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Activity_RE_sharkItOff extends Base_activity implements View.OnClickListener,GameView.onSharkedListener{
	private GameView sharkView;
	/**
	 * Image or page address from the last shake reply; it is shown in the result card, sent when
	 * applying a head and passed to the web page.
	 */
	private String url;
	/**
	 * Head image URL read once in onCreate, before any change, so the use animation can start from
	 * the image the user had.
	 */
	private String oldHeadUrl;
	private ProgressDialog pd;
	private PostRequest request, postHead;
	private View sharkResultLay, shark_shejiaoLay, ib_persetLay,
			ib_setting_animLay, ib_gameLay, ib_skinLay, usingLay;
	private ImageView headView, uHeadView, shark_shejiaotHead;
	private ImageView useNowBtn, shark_chuoBtn, homeIcon, usIcon,
			shark_SEX;
	private RelativeLayout shark_resultLay_top, shark_shejiaoLay_top;
	/**
	 * Reply type of the last shake; 5 selects the head-image card and any other value the stranger
	 * card in the show and hide helpers.
	 */
	private int type;
	private TextView headDescriptView, shejiaoDescriptView, shark_resultNotify,
			shark_shejiao_name;
	private ImageButton ib_perset, ib_setting_anim, ib_game, ib_skin;
	LinearLayout headimage_progress;
	/**
	 * Message codes for mHandler: 1 starts hiding the result card, 2 tears down the use animation
	 * and re-arms the shake and the use button.
	 */
	private final int CLEAN_RESULT_VIEW = 1, CLEAN_RESULT_USE_VIEW = 2;
	private Rotate3dAnimation anim3;
	/**
	 * Runs on the thread that created the activity, so the delayed message from the use animation
	 * can touch views directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CLEAN_RESULT_VIEW:
				disappResult();
				break;
			case CLEAN_RESULT_USE_VIEW:
				usingLay.clearAnimation();
				usingLay.setVisibility(View.GONE);
				// The same reset of sharkView that disappResult does, so a new shake can be
				// reported after the use animation ends.
				sharkView.setSharkFinished(false);
				useNowBtn.setClickable(true);
				useNowBtn.setEnabled(true);
				// Clearing this lets onSharked hide result cards again.
				usingIsShowing = false;
				break;
			}
		}
	};
	/**
	 * dised keeps disAnim from running twice; usingIsShowing is true from the start of the use
	 * animation until message 2 is handled.
	 */
	private boolean dised = false, usingIsShowing = false;
	private GenerateApiUrl api;

	{
		// Runs before the constructor body, so api is ready before onCreate and every request
		// helper.
		api = new GenerateApiUrl(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_shark);
		oldHeadUrl = DBManager.getInstance(Activity_RE_sharkItOff.this)
				.getUserBean().getHeadImage();
		initWidget();
	}

	private void initWidget() {
		sharkView = (GameView) findViewById(R.id.pop_gameView);
		sharkView.setMonSharkedListener(this);
		headimage_progress = (LinearLayout) findViewById(R.id.headimage_progress);
		sharkResultLay = findViewById(R.id.shark_resultLay);
		headView = (ImageView) findViewById(R.id.shark_resultHead);
		shark_resultNotify = (TextView) findViewById(R.id.shark_resultNotify);
		shark_resultLay_top = (RelativeLayout) findViewById(R.id.shark_resultLay_top);
		useNowBtn = (ImageView) findViewById(R.id.shark_useBtn);
		useNowBtn.setBackgroundResource(R.drawable.shark_usebtn);
		headDescriptView = (TextView) findViewById(R.id.headDescriptView);
		// 摇到一个人的布局
		shark_shejiaoLay = findViewById(R.id.shark_shejiaoLay);
		shark_shejiaotHead = (ImageView) findViewById(R.id.shark_shejiaotHead);
		shark_shejiao_name = (TextView) findViewById(R.id.shark_shejiao_name);
		shark_shejiaoLay_top = (RelativeLayout) findViewById(R.id.shark_shejiaoLay_top);
		shejiaoDescriptView = (TextView) findViewById(R.id.shejiaoDescriptView);
		shark_chuoBtn = (ImageView) findViewById(R.id.shark_chuoBtn);
		shark_SEX = (ImageView) findViewById(R.id.shark_SEX);
		useNowBtn.setOnClickListener(this);
		shark_chuoBtn.setOnClickListener(this);

		// button
		ib_persetLay = findViewById(R.id.ib_persetLay);
		ib_setting_animLay = findViewById(R.id.ib_setting_animLay);
		ib_gameLay = findViewById(R.id.ib_gameLay);
		ib_skinLay = findViewById(R.id.ib_skinLay);
		ib_perset = (ImageButton) findViewById(R.id.ib_perset);
		ib_perset.setOnClickListener(this);
		ib_setting_anim = (ImageButton) findViewById(R.id.ib_setting_anim);
		ib_setting_anim.setOnClickListener(this);
		ib_game = (ImageButton) findViewById(R.id.ib_game);
		ib_game.setOnClickListener(this);
		ib_skin = (ImageButton) findViewById(R.id.ib_skin);
		ib_skin.setOnClickListener(this);
		homeIcon = (ImageView) findViewById(R.id.ib_doubi);
		// 使用中的layout
		usingLay = findViewById(R.id.pop_usingLay);
		uHeadView = (ImageView) findViewById(R.id.pop_usHead);
		usIcon = (ImageView) findViewById(R.id.pop_useIcon);
		// The widgets must all be looked up before appAnim, which animates the four button layouts
		// and the home icon.
		appAnim();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// Only a release away from both edges closes the screen: with a sharkView width of
			// 720, x must lie between 50 and 670. Every touch is reported as handled.
			if (x > 50 && x < sharkView.getWidth() - 50)
				disAnim();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		disAnim();
	}

	/**
	 * Slides the four buttons out one after another, 50 ms apart. Only the last one, at 200 ms,
	 * carries the listener that finishes the activity, so the screen closes after the last slide
	 * ends. The dised flag makes repeated back presses or taps start this only once.
	 */
	private void disAnim() {
		if (!dised) {
			dised = true;
			ib_persetLay.clearAnimation();
			ib_setting_animLay.clearAnimation();
			ib_gameLay.clearAnimation();
			ib_skinLay.clearAnimation();
			Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.animation_pop_persetting_hidden);
			anim.setStartOffset(50);
			ib_persetLay.startAnimation(anim);

			Animation anim2 = AnimationUtils.loadAnimation(this,
					R.anim.animation_pop_persetting_hidden);
			anim2.setStartOffset(100);
			ib_setting_animLay.startAnimation(anim2);

			Animation anim3 = AnimationUtils.loadAnimation(this,
					R.anim.animation_pop_persetting_hidden);
			anim3.setStartOffset(150);
			ib_skinLay.startAnimation(anim3);

			Animation anim4 = AnimationUtils.loadAnimation(this,
					R.anim.animation_pop_persetting_hidden);
			anim4.setStartOffset(200);
			anim4.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					finish();
				}
			});
			ib_gameLay.startAnimation(anim4);
		}
	}

	/**
	 * Plays the slide-in in the reverse order of disAnim, game layout first at 100 ms and perset
	 * layout last at 400 ms, while the home icon rotates.
	 */
	private void appAnim() {
		ib_persetLay.clearAnimation();
		ib_setting_animLay.clearAnimation();
		ib_gameLay.clearAnimation();
		ib_skinLay.clearAnimation();
		Animation animH = AnimationUtils.loadAnimation(this,
				R.anim.rotate_0_180);
		homeIcon.startAnimation(animH);

		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.animation_pop_persetting_show);
		anim.setStartOffset(100);
		ib_gameLay.startAnimation(anim);

		Animation anim2 = AnimationUtils.loadAnimation(this,
				R.anim.animation_pop_persetting_show);
		anim2.setStartOffset(200);
		ib_skinLay.startAnimation(anim2);

		Animation anim3 = AnimationUtils.loadAnimation(this,
				R.anim.animation_pop_persetting_show);
		anim3.setStartOffset(300);
		ib_setting_animLay.startAnimation(anim3);

		Animation anim4 = AnimationUtils.loadAnimation(this,
				R.anim.animation_pop_persetting_show);
		anim4.setStartOffset(400);
		ib_persetLay.startAnimation(anim4);
	}

	@Override
	public void onClick(View v) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("count", "1");
		switch (v.getId()) {
		// 底部按钮
		case R.id.ib_perset:
			ClickLogManager.getInstance(Activity_RE_sharkItOff.this);
			ClickLogManager.editClickLog("Per_settings");
			m.put("goperset", "去我的设置");
			startActivity(MySettingsActivity.class);
			// Each bottom button opens its screen and finishes this one at once, without the
			// slide-out of disAnim.
			finish();
			break;
		case R.id.ib_setting_anim:
			ClickLogManager.getInstance(Activity_RE_sharkItOff.this);
			ClickLogManager.editClickLog("Incall_Animation");
			m.put("goges", "去来电动画选择");
			startActivity(Activity_incallAnimSet.class);
			finish();
			break;
		case R.id.ib_skin:
			ClickLogManager.getInstance(Activity_RE_sharkItOff.this);
			ClickLogManager.editClickLog("Keyboard_Skin");
			m.put("goskin", "去皮肤页");
			startActivity(Activity_skin.class);
			finish();
			break;
		case R.id.shark_useBtn:
			// Disabled so the apply request cannot be sent twice; the failure paths enable it
			// again, and on success it stays off until message 2 restores it.
			useNowBtn.setEnabled(false);
			ClickLogManager.getInstance(Activity_RE_sharkItOff.this);
			ClickLogManager.editClickLog("Shake_head_click");
			useHeadNow();
			break;
		case R.id.shark_chuoBtn:
			ClickLogManager.getInstance(Activity_RE_sharkItOff.this);
			ClickLogManager.editClickLog("Shake_stranger_click");
			Intent intent = new Intent(this, WebViewActivity.class);
			// url is the address from the last type 19 reply, so this button works only after such
			// a reply.
			intent.putExtra("URL", url);
			startActivity(intent);
			// Only this card is hidden; the shake view is not reset here.
			shark_shejiaoLay.setVisibility(View.INVISIBLE);
			break;
		case R.id.ib_game:// 去游戏列表
			startActivity(GameListActivity.class);
			ClickLogManager.getInstance(Activity_RE_sharkItOff.this);
			ClickLogManager.editClickLog("Doubi_game_list");
			finish();
			break;
		}
	}

	/**
	 * Overload taking a class, used by the bottom buttons to open a screen with no extras.
	 */
	private void startActivity(Class<?> c) {
		Intent intent = new Intent(this, c);
		startActivity(intent);
	}

	/**
	 * Sends the head change to the server using the image id taken from url. For a url ending in
	 * "?id=42", indexOf finds "id=" and the +3 skips it, leaving "42". If "id=" is absent, indexOf
	 * gives -1 and the substring starts at index 2.
	 */
	private void useHeadNow() {
		String extensionId = DBManager.getInstance(Activity_RE_sharkItOff.this)
				.queryExtensionId();
		Map<String, String> map = getParamsFromUrl(api.getHeadPicUpdateUrl(
				extensionId, url.substring(url.indexOf("id=") + 3)));
		postHead = new PostRequest(api.getServerUrl(), map,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							boolean result = response.getBoolean("result");
							if (result) {
								// On a true result the new head URL is stored in the account row
								// with id 1, and a "self_info_update" broadcast goes out after the
								// use animation has been queued.
								ContentValues values = new ContentValues();
								values.put("headImage", url);
								getContentResolver()
										.update(ContentUris.withAppendedId(
												SipProfile.ACCOUNT_ID_URI_BASE,
												1), values, null, null);
								useHeadResult();
								Intent it = new Intent("self_info_update");
								sendBroadcast(it);
							} else {
								useNowBtn.setEnabled(true);
								showToast(R.string.open_redenvelope_fail);
							}
						} catch (Exception e) {
							useNowBtn.setEnabled(true);
							showToast(R.string.open_redenvelope_fail);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						useNowBtn.setEnabled(true);
						showToast(R.string.open_redenvelope_fail);
					}
				});
		// This tag is shared with requestContent so onDestroy can cancel both kinds of request
		// with one call.
		postHead.setTag("Activity_RE_sharkItOff");
		VolleyRequestQueueSingleton.getInstance(Activity_RE_sharkItOff.this)
				.addToRequestQueue(postHead);
	}

	/**
	 * Swaps the result card for the use card. It starts with the old head image and then flips the
	 * card in 3D. usingIsShowing is set first so a shake during the flip does not post message 1.
	 */
	private void useHeadResult() {
		usingIsShowing = true;
		sharkResultLay.setVisibility(View.GONE);
		UILManager.getInstance(Activity_RE_sharkItOff.this).loadHeadImage(
				oldHeadUrl, uHeadView);

		usingLay.setVisibility(View.VISIBLE);
		// The rotation centre needs the measured size of usingLay, which is known only at the
		// first pre-draw after it is made visible. The listener removes itself so the animation is
		// built once.
		usingLay.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						usingLay.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						// Rotates 360 degrees around the centre of the card; with a 400 by 300
						// card the pivot is at 200, 150.
						anim3 = new Rotate3dAnimation(0, 360,
								usingLay.getWidth() / 2,
								usingLay.getHeight() / 2);
						anim3.setDuration(2000);
						anim3.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// At the end of the 2000 ms flip, the icon and image switch to the
								// new head. Message 2 then clears the card 3000 ms later unless a
								// touch clears it sooner.
								usIcon.setImageResource(R.drawable.pop_used_head_icon);
								UILManager.getInstance(
										Activity_RE_sharkItOff.this)
										.loadHeadImage(url, uHeadView);
								mHandler.sendEmptyMessageDelayed(
										CLEAN_RESULT_USE_VIEW, 3000);
							}
						});
						// Keeps the card in its end state until message 2 clears the animation.
						anim3.setFillAfter(true);
						usingLay.clearAnimation();
						usingLay.startAnimation(anim3);
						usingLay.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Touches during the flip are consumed and ignored; after it ends,
								// any touch clears the card at once. The delayed message 2 may
								// still arrive and run the same reset again.
								if (anim3.hasEnded()) {
									mHandler.sendEmptyMessage(CLEAN_RESULT_USE_VIEW);
								}
								return true;
							}
						});
						return true;
					}
				});
	}

	/**
	 * Asks the server for a shake result and fills one of the two cards from the reply fields
	 * type, content and url. The progress view is hidden first on both success and error. A type
	 * other than 5 or 19, or a parse error, shows no card and only logs.
	 */
	private void requestContent() {
		String extensionId = DBManager.getInstance(Activity_RE_sharkItOff.this)
				.queryExtensionId();
		Map<String, String> params = getParamsFromUrl(api
				.postRedEnvelopeSharkItOff(extensionId));
		request = new PostRequest(api.getServerUrl(), params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						disNotify();
						try {
							type = response.getInt("type");
							String content = response.getString("content");
							url = response.getString("url");
							Log.e("TAG", "url:" + url);
							switch (type) {
							case 5:
								ClickLogManager.getInstance(Activity_RE_sharkItOff.this);
								ClickLogManager.editClickLog("Shake_result_head");
								UILManager.getInstance(
										Activity_RE_sharkItOff.this)
										.loadHeadImage(url, headView);
								shark_chuoBtn.setVisibility(View.GONE);
								useNowBtn.setVisibility(View.VISIBLE);
								shark_resultLay_top.setVisibility(View.VISIBLE);
								shark_shejiaoLay_top.setVisibility(View.GONE);
								headView.setBackgroundResource(R.drawable.shark_head_back);
								shark_resultNotify.setText("恭喜您!获得限量版头像一枚");
								// For type 5, content is put into the usage count text.
								headDescriptView.setText("(目前已有" + content
										+ "人使用)");
								headDescriptView.setTypeface(
										Typeface.MONOSPACE, Typeface.ITALIC);
								requestResult();
								break;
							case 19:
								ClickLogManager.getInstance(Activity_RE_sharkItOff.this);
								ClickLogManager.editClickLog("Shake_Result_stranger");
								Gson gson = new Gson();
								// For type 19, content is itself a JSON string that Gson maps to
								// the stranger's name and sex.
								Shark_resoult fromJson = gson.fromJson(content,
										Shark_resoult.class);
								useNowBtn.setVisibility(View.GONE);
								shark_chuoBtn.setVisibility(View.VISIBLE);
								shark_shejiaoLay_top.setVisibility(View.VISIBLE);
								shark_resultLay_top.setVisibility(View.GONE);
								shejiaoDescriptView.setText("戳了你一下");
								shejiaoDescriptView.setTypeface(
										Typeface.MONOSPACE, Typeface.ITALIC);
								shark_shejiao_name.setText(fromJson.getName());
								// Only the exact value "female" picks the female images; any other
								// sex shows the male ones.
								if (fromJson.getSex().equals("female")) {
									shark_shejiaotHead
											.setImageResource(R.drawable.head_women);
									shark_SEX.setImageResource(R.drawable.shark_women);
								} else {
									shark_shejiaotHead
											.setImageResource(R.drawable.head_man);
									shark_SEX.setImageResource(R.drawable.shark_man);
								}
								requestResult();
								break;
							}

						} catch (Exception e) {
							Log.e("TAG", e.toString());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						disNotify();
						Toast.makeText(Activity_RE_sharkItOff.this, "网络不可用，请稍后重试",
								Toast.LENGTH_SHORT).show();
					}
				});
		request.setTag("Activity_RE_sharkItOff");
		VolleyRequestQueueSingleton.getInstance(Activity_RE_sharkItOff.this)
				.addToRequestQueue(request);
	}

	/**
	 * Makes the card chosen by type visible and then slides it in through appResult.
	 */
	private void requestResult() {
		if (type == 5) {
			sharkResultLay.setVisibility(View.VISIBLE);
		} else {
			shark_shejiaoLay.setVisibility(View.VISIBLE);
		}
		appResult();
	}

	private void appResult() {
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.animation_pop_persetting_show);
		if (type == 5) {
			sharkResultLay.clearAnimation();
			sharkResultLay.startAnimation(anim);
		} else {
			shark_shejiaoLay.clearAnimation();
			shark_shejiaoLay.startAnimation(anim);
		}
	}

	/**
	 * Shows the progress view only while the network is available. requestContent is still sent,
	 * and its error listener hides the view and shows a toast.
	 */
	public void showNotify() {
		if (Common
				.netWorkEnable(Activity_RE_sharkItOff.this.getApplicationContext()))
			headimage_progress.setVisibility(LinearLayout.VISIBLE);
	}

	public void disNotify() {
		headimage_progress.setVisibility(LinearLayout.GONE);
	}

	/**
	 * Plays the hide animation on the card chosen by the current type, then resets sharkView so
	 * the next shake is reported.
	 */
	private void disappResult() {
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.animation_pop_persetting_hidden);
		if (type == 5) {
			sharkResultLay.clearAnimation();
			sharkResultLay.startAnimation(anim);
		} else {
			shark_shejiaoLay.clearAnimation();
			shark_shejiaoLay.startAnimation(anim);
		}
		sharkView.setSharkFinished(false);
	}

	@Override
	protected void onDestroy() {
		// Cancels every pending request tagged by this activity, so no reply callback touches the
		// views of a destroyed screen.
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue()
				.cancelAll("Activity_RE_sharkItOff");
		super.onDestroy();
	}

	@Override
	public void onSharkedFinish() {
		showNotify();
		requestContent();
	}

	@Override
	public void onSharked() {
		// While the use animation is showing, a new shake leaves the cards alone; otherwise the
		// current result card is hidden through message 1.
		if(!usingIsShowing)
		mHandler.sendEmptyMessage(CLEAN_RESULT_VIEW);
	}

}
