/*
 * Hosts the incoming-call animation list as two tabs, each a Fragment_animList placed in the same
 * container. The local tab opens first. The news tab is built with the argument isNews=true on
 * first use, and after that the tabs are shown and hidden rather than replaced. Alongside this,
 * the remote list is fetched, and TipJsonManager.compareJson decides whether a "new" tip icon is
 * shown. isSave records whether instance state has been saved, and switchToLocal checks it before
 * committing.
 */
package com.belvarex.plugin.ui.syssettings;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Base_fragmentactivity;
import com.belvarex.plugin.ui.mysettings.TipJsonManager;

import org.json.JSONObject;

public class Activity_incallAnimSet extends Base_fragmentactivity implements View.OnClickListener {

	/**
	 * True from onSaveInstanceState until the next onResume.
	 */
	Boolean isSave = false;
	private TextView newsBtn, localBtn;
	private View bottomLineLeft, bottomLineRight;
	private ImageView ivTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_animlist_father);
		setTitle(this.getString(R.string.label_incall_animlist));
		useTitlebarLeftBtn(true);
		titleLeftBtn.setImageResource(R.drawable.back);

		initWidget();
		// Builds the local tab before the network request starts, so the screen has content while
		// the list loads.
		switchToLocal(); //默认打开本地
		loadDataFromNet();
	}

	private void initWidget() {
		newsBtn = (TextView) findViewById(R.id.animlist_newAnimBtn);
		newsBtn.setOnClickListener(this);
		ImageView banner = (ImageView) findViewById(R.id.iv_anim_banner);
		banner.setBackgroundResource(R.drawable.anim_banner);

		localBtn = (TextView) findViewById(R.id.animlist_localAnimBtn);
		localBtn.setOnClickListener(this);
		bottomLineLeft = findViewById(R.id.animlist_bottomLineL);
		bottomLineRight = findViewById(R.id.animlist_bottomLineR);

		ivTip = (ImageView) findViewById(R.id.iv_tip);
	}

	/** 标题栏返回按钮监听 */
	public void onClickLeft(View view) {
		this.finish();
	}

	private Fragment_animList newsList = null;
	private Fragment_animList localList = null;

	@Override
	public void onClick(View v) {
		// Both tab buttons are disabled first. Each switch method then re-enables only the other
		// tab's button, so the tab being shown cannot be clicked again.
		newsBtn.setClickable(false);
		localBtn.setClickable(false);
		switch (v.getId()) {
		case R.id.animlist_newAnimBtn:
			switchToNews();
			break;
		case R.id.animlist_localAnimBtn:
			switchToLocal();
			break;

		default:
			break;
		}
	}

	private void loadDataFromNet() {
		//开始加载网络数据
		String extensionId = DBManager.getInstance(this).queryExtensionId();
		String url = api.getIncallAnimList(extensionId);
		JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				compare(response);
			}
		}, new Response.ErrorListener() {

			// Errors are ignored, so the tip icon stays as the layout set it.
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
		request.setTag("Activity_incallAnimSet");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}

	@Override
	protected void onDestroy() {
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue().cancelAll("Activity_incallAnimSet");
		super.onDestroy();
	}

	/**
	 * 判断是否有新动画
	 * @param response
	 */
	public void compare(JSONObject response) {
		// A true result hides the tip icon and a false result shows it.
		boolean result = TipJsonManager.compareJson(response.toString(), TipJsonManager.ANIM_TIP_JSON, this);
		if (result) {
			ivTip.setVisibility(View.GONE);
		} else {
			ivTip.setVisibility(View.VISIBLE);
		}
	}

	/** 
	 * 切换至远程动画显示fragment
	 */
	private void switchToNews() {
		// Opening the news tab always hides the tip icon.
		ivTip.setVisibility(View.GONE);
		bottomLineLeft.setVisibility(View.VISIBLE);
		bottomLineRight.setVisibility(View.GONE);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (newsList == null) {
			newsList = new Fragment_animList();
			Bundle args = new Bundle();
			args.putBoolean("isNews", true);
			newsList.setArguments(args);
			if (localList != null) {
				ft.hide(localList);
			}
			// The news fragment is added only on the first switch. Later switches reuse it with
			// show and hide, which keeps its loaded list.
			ft.add(R.id.animlist_fram, newsList);
		} else {
			if (localList != null) {
				ft.hide(localList);
			}
			ft.show(newsList);
		}
		ft.commit();
		localBtn.setClickable(true);
	}

	/**
	 * 切换至本地动画显示fragment
	 */
	public void switchToLocal() {
		bottomLineLeft.setVisibility(View.GONE);
		bottomLineRight.setVisibility(View.VISIBLE);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// On the first call from onCreate, newsList is still null, so there is nothing to hide and
		// the local fragment is simply added.
		if (localList == null) {
			localList = new Fragment_animList();
			ft.add(R.id.animlist_fram, localList);
		} else {
			if (newsList != null) {
				ft.hide(newsList);
			}
			ft.show(localList);
		}
		// When state has already been saved, the transaction is not committed at all. switchToNews
		// uses a plain commit instead.
		if (!isSave) {
			ft.commitAllowingStateLoss();
		}
		newsBtn.setClickable(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isSave = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The flag is set before super so a switch during the save sees it.
		isSave = true;
		super.onSaveInstanceState(outState);
	}
}
