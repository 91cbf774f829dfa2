/*
 * Shows a list of games fetched from the server. onCreate sets up the title bar and the list view,
 * then getGameList posts a request through the shared Volley queue while a progress dialog is
 * showing. On success the response's "games" field is parsed with Gson into GameDetail objects and
 * handed to a new GameListAdapter. On failure a toast is shown instead. onDestroy cancels every
 * queued request carrying this screen's tag, so no reply is delivered to a finished activity.
 */
package com.belvarex.plugin.ui.game;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.PostRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏列表页面
 */
public class GameListActivity extends Base_activity {

	private ListView lvGames;
	private GameListAdapter adapter;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_list);
		initTitle();
		initViews();
		// getGameList must run after initViews, because its success path calls setAdapter on
		// lvGames, which is only assigned in initViews.
		getGameList();
	}

	/**
	 * 标题部分初始化
	 */
	private void initTitle() {

		setTitle("逗比游戏");
		// titleLeftBtn is inherited from Base_activity; tapping it finishes this activity and
		// returns to whichever screen started it.
		titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
		titleLeftBtn.setVisibility(View.VISIBLE);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameListActivity.this.finish();
			}
		});
		titleLeftBtn.setImageResource(R.drawable.back);
		((TextView) findViewById(R.id.layout_titlebar_title))
				.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		lvGames = (ListView) findViewById(R.id.lv_games);
	}

	/**
	 * 设置适配器
	 */
	private void setAdapter(List<GameDetail> list) {
		adapter = new GameListAdapter(list, GameListActivity.this);
		lvGames.setAdapter(adapter);
	}

	/**
	 * progressDialog的显示
	 */
	private void showProgressDialogM() {

		// The dialog is built once and reused on later calls; setCancelable(true) lets the user
		// dismiss it with back while the request is still pending.
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setMessage("玩命工作中……");
		}
		pd.setCancelable(true);
		pd.show();
	}

	/**
	 * 获取游戏列表
	 */
	private void getGameList() {

		// The first two arguments are empty strings; the third is the extension id read from the
		// local database.
		String postUrl = api.getGameListUrl("", "",
				DBManager.getInstance(GameListActivity.this)
						.queryExtensionId());
		showProgressDialogM();
		PostRequest prm = new PostRequest(postUrl, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The dialog is cancelled first on both the success and the error path, so
						// it never stays up after the request completes.
						pd.cancel();
						paserGameList(response);
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pd.cancel();
						Toast.makeText(GameListActivity.this, "网络不可用，请稍后重试",
								Toast.LENGTH_SHORT).show();
					}
				});
		// This tag must match the string passed to cancelAll in onDestroy, or the request would
		// outlive the screen.
		prm.setTag("GameListActivity");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(prm);
	}

	/**
	 * 解析list
	 */
	private void paserGameList(JSONObject response) {

		Log.i("test", response.toString());
		Gson gson = new Gson();
		// On a JSON or parse failure the empty list is kept, so the screen shows no games rather
		// than crashing; a parsed null is also replaced by an empty list.
		List<GameDetail> list = new ArrayList<GameDetail>();
		try {
			// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
			// GameDetail objects instead of generic maps.
			list = gson.fromJson(response.getString("games"),
					new TypeToken<List<GameDetail>>() {
					}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (list == null) {
			list = new ArrayList<GameDetail>();
		}
		// Each response replaces the adapter with a new one rather than updating the previous
		// list.
		setAdapter(list);
	}

	@Override
	protected void onDestroy() {
		// Cancelling by tag before super.onDestroy stops Volley from delivering a late response to
		// the callbacks above, which touch pd and lvGames.
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue()
				.cancelAll("GameListActivity");
		super.onDestroy();
	}
}
