/*
 * Binds a list of Bean_recommend entries to item_app_list rows. Each row shows a logo loaded
 * through UILManager, a title, a short description, a size label and a download button. getView
 * reuses recycled rows through a ViewHolder_recommend kept as the view tag. When a bean has a
 * download URL, the button passes that URL to Download_service.
 */
package com.belvarex.plugin.ui.syssettings.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.imageutils.UILManager;
import com.belvarex.plugin.service.Download_service;
import com.belvarex.plugin.ui.syssettings.bean.Bean_recommend;

import java.util.List;

/**
 * @Description 应用推荐的Adapter
 */
public class Adapter_App_unit extends BaseAdapter {
	// 上下文
	private Context context;
	// 列表
	private List<Bean_recommend> list;
	private LayoutInflater inflater;

	/**
	 * The list is kept by reference, so changes the caller makes to it show after
	 * notifyDataSetChanged.
	 */
	public Adapter_App_unit(List<Bean_recommend> list, Context context) {
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		final Bean_recommend bean = list.get(position);
		ViewHolder_recommend holder;
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.item_app_list, null);
			holder = new ViewHolder_recommend();
			holder.rl = (RelativeLayout) contentView
					.findViewById(R.id.item_app_layout);
			holder.cover = (ImageView) contentView
					.findViewById(R.id.item_app_newsitem_cover);
			holder.title = (TextView) contentView
					.findViewById(R.id.item_app_textview_1);
			holder.bt = (TextView) contentView
					.findViewById(R.id.item_app_button1);
			holder.size = (TextView) contentView
					.findViewById(R.id.item_app_textview_3);
			holder.descripting = (TextView) contentView
					.findViewById(R.id.item_app_descripting);
			contentView.setTag(holder);
		} else {
			holder = (ViewHolder_recommend) contentView.getTag();
		}

		String coverUrl = bean.getLogoUrl();
		// Tagging the cover with its URL ties the recycled ImageView to the URL this row last
		// bound.
		holder.cover.setTag(coverUrl);
		UILManager.getInstance(context).loadHeadImage(coverUrl,
				holder.cover);

		final String titleStr = bean.getTitle();
		// An empty title leaves whatever text the recycled row last showed.
		if (!TextUtils.isEmpty(titleStr)) {
			holder.title.setText(TextUtils.isEmpty(titleStr) ? ""
					: titleStr);
		}

		holder.descripting.setText(bean.getDescriptionShort());
		long size = bean.getApkLength();
		// Sizes below 1024 show with K. Larger sizes are divided as whole numbers before the cast,
		// so 2560 gives 2560/1024 = 2 and shows "2.0M".
		if (size < 1024) {
			holder.size.setText(size + "K");
		} else {
			if (size >= 1024) {
				holder.size.setText((double) (size / 1024) + "M");
			}
		}
		final String download = bean.getDownloadUrl();
		if (!TextUtils.isEmpty(download)) {
			holder.bt.setVisibility(View.VISIBLE);
			holder.bt.setClickable(true);

			holder.bt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Log.e("onClick", "position:" + position
							+ "1990");
					// The download id is the row position plus 1990, so row 3 passes 1993 along
					// with the URL and title.
					Download_service.downNewFile(download, position
							+ 1990, titleStr);
				}
			});
		} else {
			// Rows without a download URL hide the button and lose clickability, since a recycled
			// row may have shown it.
			holder.bt.setVisibility(View.GONE);
			holder.bt.setClickable(false);
		}
		return contentView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	class ViewHolder_recommend {
		public RelativeLayout rl;
		public ImageView cover;
		public TextView title, descripting, size;
		public TextView bt;
	}
}
