/*
 * Hosts one game page in a WebView built at runtime. onCreate reads the name, URL and id from the
 * launching intent, titles the screen with the name, and adds the WebView to a layout container.
 * It then configures and loads the WebView and posts a request that registers the user for that
 * game id. The page can call backResult on a JavaScript object exposed as "webfunction" to log its
 * result. Cache behaviour depends on whether a URL ends with "/". A progress dialog shows while a
 * page loads. onDestroy detaches and destroys the WebView and cancels the tagged request.
 */
package com.belvarex.plugin.ui.game;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.PostRequest;

import org.json.JSONObject;

public class GameWebViewActivity extends Base_activity {

	private String gameUrl;
	private WebView wvGame;
	private String gameId;
	private String gameName;
	private ProgressDialog pd;
	/**
	 * The field is static, so one GameFunction is shared across instances of this activity and is
	 * replaced each time setWvGame runs.
	 */
	private static GameFunction function;
	private LinearLayout llWebview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_web_view);

		// initDatas must come first: initTitle uses gameName, setWvGame uses gameUrl, and
		// addGameUser uses gameId.
		initDatas();
		initTitle();
		initViews();
		setWvGame();

		addGameUser();

	}

	private void initViews() {
		llWebview = (LinearLayout) findViewById(R.id.ll_webview);
		// The WebView is created with the application context and added in code; onDestroy removes
		// it from this container before destroying it.
		wvGame = new WebView(getApplicationContext());
		llWebview.addView(wvGame, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void initDatas() {

		gameName = getIntent().getStringExtra("game_name");
		gameUrl = getIntent().getStringExtra("game_url");
		gameId = getIntent().getStringExtra("game_id");
	}

	private String getGameName() {
		return gameName;
	}

	/**
	 * 增加参与用户
	 */
	private void addGameUser() {

		// The URL combines the extension id from the local database with gameId. The success and
		// error callbacks below only log, and nothing is shown on screen.
		String postUrl = api.addGameUserUrl("", "",
				DBManager.getInstance(GameWebViewActivity.this)
						.queryExtensionId(), gameId);

		PostRequest prm = new PostRequest(postUrl, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						Log.i("zoulilang", "成功" + response.toString());
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("zoulilang", "失败" + error.toString());
					}
				});
		// This tag matches the cancelAll call in onDestroy.
		prm.setTag("GameWebViewActivity");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(prm);

	}

	/**
	 * 标题部分初始化
	 */
	private void initTitle() {

		setTitle(gameName);
		titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
		titleLeftBtn.setVisibility(View.VISIBLE);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameWebViewActivity.this.finish();
			}
		});
		titleLeftBtn.setImageResource(R.drawable.back);
		((TextView) findViewById(R.id.layout_titlebar_title))
				.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
	}

	/**
	 * progressDialog的显示
	 */
	private void showProgressDialogM() {

		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setMessage("玩命工作中……");
		}
		pd.setCancelable(true);
		pd.show();
	}

	private void setWvGame() {

		// JavaScript has to be enabled for the page to reach the "webfunction" object.
		wvGame.getSettings().setJavaScriptEnabled(true);// 支持js
		wvGame.getSettings().setLoadsImagesAutomatically(true);

		function = new GameFunction(this);

		// Page scripts reach this object under the global name "webfunction". Only methods
		// annotated with @JavascriptInterface, here backResult, are callable from the page.
		wvGame.addJavascriptInterface(function, "webfunction");

		// 取消长按事件
		wvGame.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the WebView's default long-press
				// handling such as text selection does not start.
				return true;
			}
		});
		wvGame.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Log.e("TAG", "###########newProgress:" + newProgress);
				view.refreshDrawableState();
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {
				// When the page asks for a new window, the new WebView is handed back through the
				// WebViewTransport in resultMsg. sendToTarget completes that handoff, and
				// returning true reports that a window was created.
				WebView newWebView = new WebView(GameWebViewActivity.this);

				view.addView(newWebView);

				// 处理跳转到新页面
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();

				newWebView.setWebViewClient(new WebViewClient() {

					// Each URL the popup view would load fires a browsable VIEW intent with the
					// component and selector cleared, so the system chooses the handler. The popup
					// then also loads the URL itself, and returning true keeps the WebView from
					// loading it again on its own.
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// 跳转到浏览器中打开
						Intent browserIntent = new Intent(
								"android.intent.action.VIEW");
						browserIntent.setData(Uri.parse(url));
						browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						browserIntent.setComponent(null);
						browserIntent.setSelector(null);
						startActivity(browserIntent);
						// 跳转到App内部的浏览器打开
						view.loadUrl(url);
						return true;
					}
				});
				return true;
			}
		});

		wvGame.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// showProgressDialogM creates the dialog lazily, so pd stays null until the first
				// page starts.
				showProgressDialogM();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				pd.dismiss();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pd.dismiss();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// For example, a URL ending in "/index/" gets LOAD_NO_CACHE, while ".../game.html"
				// gets LOAD_CACHE_ELSE_NETWORK. Both choices turn storage on through setWebParams,
				// and returning super's result leaves the load to the WebView.
				if (url.endsWith("/")) {
					setWebParams(WebSettings.LOAD_NO_CACHE);
				} else {
					setWebParams(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				}

				return super.shouldOverrideUrlLoading(view, url);
			}

		});

		// 如果是以“/”结尾的HTML，则不进行缓存
		if (gameUrl.endsWith("/")) {
			Log.e("TAG", "这个不缓存");
			// Storage is disabled only for the first URL; any navigation that passes through
			// shouldOverrideUrlLoading re-enables it.
			wvGame.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			wvGame.getSettings().setDomStorageEnabled(false);
			wvGame.getSettings().setDatabaseEnabled(false);
			wvGame.getSettings().setAppCacheEnabled(false);
		}

		wvGame.loadUrl(gameUrl);

	}

	/**
	 * 设置正常缓存
	 * 
	 * @param mode
	 */
	private void setWebParams(int mode) {
		// Only shouldOverrideUrlLoading calls this, passing either LOAD_NO_CACHE or
		// LOAD_CACHE_ELSE_NETWORK.
		wvGame.getSettings().setCacheMode(mode);
		wvGame.getSettings().setDomStorageEnabled(true);
		wvGame.getSettings().setDatabaseEnabled(true);
		wvGame.getSettings().setAppCacheEnabled(true);
	}

	@Override
	protected void onDestroy() {

		// The WebView is detached from its container before it is stopped and destroyed;
		// removeAllViews also drops child views such as popup WebViews added in onCreateWindow.
		llWebview.removeAllViews();
		wvGame.stopLoading();
		wvGame.removeAllViews();
		wvGame.destroy();
		wvGame = null;
		llWebview = null;
		// Cancels the add-user request if it is still queued.
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue()
				.cancelAll("GameWebViewActivity");
		System.exit(0);
		super.onDestroy();
	}

	class GameFunction {

		private GameWebViewActivity gameWebViewActivity;

		public GameFunction(GameWebViewActivity gameWebViewActivity) {
			this.gameWebViewActivity = gameWebViewActivity;
		}

		/**
		 * 
		 * @param result
		 *            0为失败，1为成功
		 */
		@JavascriptInterface
		public void backResult(String result) {

			// "0" maps to "false" and "1" to "true"; any other value leaves null, which is logged
			// as "result:null". For example, name "Snake" with "1" logs "name:Snake;result:true".
			String boolResult = null;
			if (result.equals("0")) {
				boolResult = "false";
			} else if (result.equals("1")) {
				boolResult = "true";
			}
			// 埋点
			String info = parseInfo(boolResult);
			ClickLogManager.getInstance(gameWebViewActivity);
			ClickLogManager.editInfoLog(info, "Game_List_Result");
		}

		private String parseInfo(String gameResult) {

			return "name:" + gameWebViewActivity.getGameName() + ";" + "result:"
					+ gameResult;
		}
	}
}
