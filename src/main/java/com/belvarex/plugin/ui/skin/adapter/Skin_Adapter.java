/*
 * Binds a list of Skin_info entries to grid cells, each showing a radio button, a skin name and an
 * icon loaded into a square cell sized from the device width. The checked cell is the entry whose
 * key equals mCheckedKey, or the first entry when no key is set. Tapping a cell stores that
 * entry's key under "default_dialpad_skin" in the preferences, updates mCheckedKey and calls
 * notifyDataSetChanged, so every visible cell redraws its check state from the new key.
 */
package com.belvarex.plugin.ui.skin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesWrapper;

import java.util.ArrayList;

public class Skin_Adapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Skin_info> mList;
	/**
	 * Device pixel size from Common.getDevicePix; only wh[0] is read, halved for the cell's
	 * minimum width and height, so a value of 1080 gives cells at least 540 by 540.
	 */
	private int[] wh;
	/**
	 * Static, so it is shared by every adapter instance; the click handler clears it before the
	 * preference write and sets it again afterwards.
	 */
	private static boolean isCanClick = true;
	/**
	 * Key of the selected skin; it stays null with the two-argument constructor, which makes
	 * position 0 show as checked.
	 */
	private String mCheckedKey;
	private PreferencesWrapper prefs;
	private LruCache<Integer, Bitmap> mMemoryCache;

	public Skin_Adapter(Context context, ArrayList<Skin_info> list) {
		mList = list;
		mContext = context;
		prefs = new PreferencesWrapper(context);
		wh = Common.getDevicePix(mContext);

	}

	/**
	 * Seeds the selection with checkTitle, which getView compares against each entry's getKey.
	 */
	public Skin_Adapter(Context context, ArrayList<Skin_info> list,
			String checkTitle) {
		mList = list;
		mContext = context;
		mCheckedKey = checkTitle;
		prefs = new PreferencesWrapper(context);
		wh = Common.getDevicePix(mContext);

	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHOlder {
		public ImageView cover;
		public TextView skin_name;
		public ImageButton skin_down;
	}

	/**
	 * 已下载的皮肤的布局
	 * 
	 */
	class ViewHOlder1 {
		public RelativeLayout cover;
		public RadioButton skin_check;
		public TextView skin_name;
		/**
		 * Reset on every bind, so the click listener, which reads the holder from the view's tag,
		 * acts on the entry now shown rather than the one the recycled view was first built for.
		 */
		public int position;
	}

	// 本地
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHOlder1 holder = null;
		if (convertView == null) {
			holder = new ViewHOlder1();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.skin_gridview_item_local, null);
			holder.cover = (RelativeLayout) convertView
					.findViewById(R.id.skin_item_rl);
			holder.cover.setMinimumWidth(wh[0] / 2);
			holder.cover.setMinimumHeight(wh[0] / 2);

			holder.skin_check = (RadioButton) convertView
					.findViewById(R.id.skin_check);
			// Keeps the radio button drawn above the cover layout.
			holder.skin_check.bringToFront();
			holder.skin_name = (TextView) convertView
					.findViewById(R.id.skin_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHOlder1) convertView.getTag();
		}
		holder.position = position;

		// setChecked runs on every bind in both branches, because a recycled view would otherwise
		// keep the check state of the entry it showed before.
		if (TextUtils.isEmpty(mCheckedKey) && position == 0) {
			holder.skin_check.setChecked(true);
		} else {
			holder.skin_check.setChecked(TextUtils.equals(mCheckedKey, mList.get(position)
					.getKey()));
		}
		holder.skin_name.setText(mList.get(position).getTitle());
		Common.useImageloader(mList.get(position).getIconID(), holder.cover);

		// A fresh listener is set on each bind and replaces the previous one on a recycled view.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewHOlder1 holder = (ViewHOlder1) v.getTag();
				if (isCanClick) {
					isCanClick = false;
					// The write is bracketed by startEditing and endEditing on the wrapper.
					prefs.startEditing();
					mCheckedKey = mList.get(holder.position).getKey();
					prefs.setPreferenceStringValue(
							"default_dialpad_skin", mList.get(
									holder.position).getKey());
					prefs.endEditing();
					// Rebinds the visible cells, so the old selection unchecks and the new one
					// checks.
					notifyDataSetChanged();
					isCanClick = true;
				}
			}
		});

		return convertView;
	}

}
