/*
 * Binds a list of GameDetail records to rows of the game list, one row per element, and recycles
 * row views through a ViewHolder stored in each view's tag. Each row shows an icon, the name, the
 * size in megabytes, the description and a count. The icon URL is the game's first picture base
 * followed by its picture code. Tapping the start image opens GameWebViewActivity with the game's
 * name, URL and id as extras, and records a click log entry.
 */
package com.belvarex.plugin.ui.game;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.imageutils.UILManager;

import java.util.List;

public class GameListAdapter extends BaseAdapter {

	/**
	 * The list is kept by reference; getCount uses its size, and positions index into it directly.
	 */
	private List<GameDetail> list;
	private Context context;

	public GameListAdapter(List<GameDetail> list, Context context) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int positon) {
		return list.get(positon);
	}

	@Override
	public long getItemId(int positon) {
		// Row ids are just positions; for example, the third row has id 2.
		return positon;
	}

	@Override
	public View getView(int positon, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// child lookups are cached in a holder. Otherwise the holder comes back from the tag and
		// findViewById is skipped.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_games, null);
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.ivStart = (ImageView) convertView
					.findViewById(R.id.iv_start);
			holder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final GameDetail gameDetail = list.get(positon);
		// 加载头像
		List<String> gamePicUrlsList = gameDetail.getPicUrls();
		// With no picture bases a fixed default base is used; otherwise only the first base
		// counts. For example, bases [a, b] with code c give the icon URL "ac".
		String gamePicUrls = "";
		if (gamePicUrlsList.size() == 0) {
			gamePicUrls = "http://files.example/call-server/file?id=";
		} else {
			gamePicUrls = gamePicUrlsList.get(0);
		}
		String iconUrl = gamePicUrls + gameDetail.getPicCode();
		UILManager.getInstance(context).loadHeadImage(iconUrl, holder.ivIcon);
		holder.tvName.setText(gameDetail.getName());
		// Double.toString formats the size, so 12.5 shows as "12.5M" and 3.0 shows as "3.0M".
		holder.tvSize.setText(Double.toString(gameDetail.getSize()) + "M");
		if (gameDetail.getContent() != null) {
			holder.tvContent.setText(gameDetail.getContent());
		}
		holder.tvCount.setText(Integer.toString(gameDetail.getCount()));

		// A new listener is attached on every bind, so a recycled row launches the game now bound
		// to it, captured through the final gameDetail.
		holder.ivStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, GameWebViewActivity.class);
				intent.putExtra("game_name", gameDetail.getName());
				intent.putExtra("game_url", gameDetail.getUrl());
				// The id is sent as a decimal string (42 becomes "42") because GameWebViewActivity
				// reads it back with getStringExtra.
				intent.putExtra("game_id", Long.toString(gameDetail.getId()));
				context.startActivity(intent);

				// 埋点
				ClickLogManager.editInfoLog(
						paserInfo(gameDetail.getName()), "Game_List_start");
			}

		});

		return convertView;
	}

	class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvSize;
		TextView tvContent;
		ImageView ivStart;
		TextView tvCount;
	}

	private String paserInfo(String name) {

		return "name:" + name;
	}
}
