/*
 * Shows Bean_anim entries as grid cells sized from Common.getDevicePix, in one of two modes picked
 * by the constructor flag stored as isNews. With isNews false, each cell offers a use button and
 * marks the entry whose id matches the default id read through PreferencesProviderWrapper. With it
 * true, each cell offers a download button and looks up the entry's state in Table_anima through
 * the ContentResolver, dropping entries whose state is 1 from the shared list. Clicks go to the
 * onClickDown listener set with setOnClickDown, and each clickable view carries its bean as its
 * tag.
 */
package com.belvarex.plugin.ui.syssettings.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.newcall.agora.service.Thread_downloadWebIncall;
import com.belvarex.plugin.ui.persettings.widgets.ImageCacheManager;
import com.belvarex.plugin.ui.syssettings.bean.Bean_anim;
import com.belvarex.plugin.ui.syssettings.db.Table_anima;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

import java.util.List;

public class Adapter_animlist extends BaseAdapter {
	private int defaultId;
	private ContentResolver cr;
	private List<Bean_anim> data;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Optional. When it is null, taps do nothing, except that the download button still hides
	 * itself.
	 */
	private onClickDown clickInterface;
	private int[] wh;
	private boolean isNews;
	private PreferencesProviderWrapper pp;
	/**
	 * onClick serves the download button, showPreview the image and randomChecked views, and
	 * onSetAnim the use button. The last two also receive the list mode.
	 */
	public interface onClickDown {
		public void onClick(Bean_anim bean);

		public void showPreview(Bean_anim bean, boolean isNews);

		public void onSetAnim(Bean_anim bean, boolean isNews);
	}

	public Adapter_animlist(Context context, List<Bean_anim> data,
			boolean isDowning) {
		wh = Common.getDevicePix(context);
		pp = new PreferencesProviderWrapper(context);
		// Reads the stored default id, passing INCALL_ANIM_PACKAGE_DEFAULT_ID as the default
		// argument. The value decides which cell is labelled as in use.
		this.defaultId = pp.getPreferenceIntegerValueHaveDefault(Thread_downloadWebIncall.INCALL_ANIM_DEFAULT_ID, Thread_downloadWebIncall.INCALL_ANIM_PACKAGE_DEFAULT_ID);
		this.isNews = isDowning;
		this.data = data;
		this.inflater = LayoutInflater.from(context);
		this.cr = context.getContentResolver();
		this.context = context;
	}
	public void notifyDefaultId(){
		this.defaultId = pp.getPreferenceIntegerValueHaveDefault(Thread_downloadWebIncall.INCALL_ANIM_DEFAULT_ID, Thread_downloadWebIncall.INCALL_ANIM_PACKAGE_DEFAULT_ID);
	}
	@Override
	public void notifyDataSetChanged() {
		// Re-reading the default id before redrawing makes the labels and check icons follow a
		// preference saved since the last draw.
		notifyDefaultId();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setOnClickDown(onClickDown click) {
		this.clickInterface = click;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		final Bean_anim bean = data.get(position);
		// Stores the row index in the bean, so callbacks that get the bean through a view tag also
		// know its row.
		bean.setPosition(position);
		Holder_animlist holder = null;
		if (contentView == null) {
			contentView = inflater
					.inflate(R.layout.layout_animlist_item, null);
			// Each cell is a third of wh[0] wide and half of wh[0] plus 70 tall, so wh[0] = 1080
			// gives 360 by 610.
			contentView.setLayoutParams(new AbsListView.LayoutParams(wh[0] / 3,
					wh[0] / 2 + 70));
			holder = new Holder_animlist();
			holder.downBtn = (Button) contentView
					.findViewById(R.id.animlistItem_download);
			holder.imageView = (NetworkImageView) contentView
					.findViewById(R.id.animlistItem_netImg);
			holder.mask = contentView.findViewById(R.id.animlistItem_FG);
			holder.nameView = (TextView) contentView
					.findViewById(R.id.animlistItem_name);
			holder.downPB = (ProgressBar) contentView
					.findViewById(R.id.anilistItem_downPB);
			holder.setView = contentView
					.findViewById(R.id.animlistItem_lay);
			holder.checkedIcon = (ImageView) contentView
					.findViewById(R.id.animlistItem_checkIcon);
			holder.randomChecked = (ImageView) contentView
					.findViewById(R.id.animlistItem_randomChecked);
			holder.bottomLay = contentView
					.findViewById(R.id.animlistItem_bottom);
			holder.usingBtn = (Button) contentView
					.findViewById(R.id.animlistItem_using);
		} else {
			holder = (Holder_animlist) contentView.getTag();
		}
		// Binding the current bean to each clickable view lets the listeners read it from
		// v.getTag(), so a recycled cell never acts on the bean it showed before.
		holder.randomChecked.setTag(bean);
		holder.setView.setTag(bean);
		holder.downBtn.setTag(bean);
		holder.imageView.setTag(bean);
		holder.usingBtn.setTag(bean);

		// The holder is tagged only here, for new and recycled cells alike, so getTag in the
		// recycled branch finds it.
		contentView.setTag(holder);
		
		// Every toggled view is reset to its default state before the mode checks, because a
		// recycled cell keeps whatever its last bean set.
		holder.bottomLay.setVisibility(View.VISIBLE);
		holder.imageView.setVisibility(View.VISIBLE);
		holder.nameView.setVisibility(View.VISIBLE);
		holder.randomChecked.setVisibility(View.GONE);
		holder.randomChecked.setImageDrawable(null);
		holder.downPB.setVisibility(View.GONE);
		holder.checkedIcon.setVisibility(View.GONE);
		holder.downBtn.setVisibility(View.VISIBLE);
		if(defaultId==bean.getId()){
			holder.usingBtn.setText(R.string.using);
			holder.usingBtn.setTextColor(context.getResources().getColor(R.color.skin_using));
		}else{
			holder.usingBtn.setText("使用");
			holder.usingBtn.setTextColor(context.getResources().getColor(R.color.skin_use));
		}
		holder.imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Adapter_animlist.this.clickInterface != null) {
					Adapter_animlist.this.clickInterface.showPreview(
							(Bean_anim) v.getTag(), isNews);
				}
			}
		});
		
		holder.usingBtn.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("ResourceAsColor")
			@Override
			public void onClick(View v) {
				if (Adapter_animlist.this.clickInterface != null) {
					Adapter_animlist.this.clickInterface.onSetAnim(
							(Bean_anim) v.getTag(), isNews);
				}
			}
		});
		
		holder.randomChecked.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Adapter_animlist.this.clickInterface != null) {
					Adapter_animlist.this.clickInterface.showPreview(
							(Bean_anim) v.getTag(), isNews);
				}
			}
		});
		final Holder_animlist holder_animlist = holder;
		holder.downBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the tapped button at once. Only when a listener is set does the cell
				// switch to the progress bar and hand the bean on.
				v.setVisibility(View.GONE);
				if (Adapter_animlist.this.clickInterface != null) {
					holder_animlist.downBtn.setVisibility(View.GONE);
					holder_animlist.downPB.setVisibility(View.VISIBLE);
					Adapter_animlist.this.clickInterface.onClick((Bean_anim) v
							.getTag());
				}
			}
		});

		holder.imageView.setImageUrl(bean.getLogoUrl(),
				ImageCacheManager.getInstance().getImageLoader());
		holder.nameView.setText(bean.getName());

		if (!isNews) {
			holder.setView.requestFocusFromTouch();
			holder.setView.setClickable(true);
			holder.downBtn.setVisibility(View.GONE);
			holder.mask.setVisibility(View.GONE);
			holder.usingBtn.setVisibility(View.VISIBLE);
			// The entry with id 0 shows the randomChecked view in place of its network image.
			if(bean.getId()==0){
				holder.imageView.setVisibility(View.GONE);
				holder.randomChecked.setVisibility(View.VISIBLE);
				holder.randomChecked.requestFocusFromTouch();
				holder.randomChecked.setClickable(true);
			}
			// When the saved default is 0, that view gets its check drawable. Otherwise it stays
			// empty from the reset above.
			if (defaultId == 0) {
				if (bean.getId() == 0) {
					holder.randomChecked
							.setImageResource(R.drawable.animlist_random_checkicon);
					holder.randomChecked.setVisibility(View.VISIBLE);
				}
			}
			if (bean.getId() == defaultId) {
				holder.checkedIcon.setVisibility(View.VISIBLE);
			}
		} else {
			// The selection is built by concatenating the bean's id, so id 12 gives animid=12,
			// with no selection arguments.
			Cursor c = cr.query(Table_anima.CONTENT_URI,
					new String[] { Table_anima.state }, Table_anima.animId
							+ "=" + bean.getId(), null, null);
			// In the downloading list, state 1 removes the bean from the shared list and refreshes
			// once the row is drawn; any other stored state shows the progress bar instead of the
			// button. No row in the table leaves the defaults.
			if (c.moveToFirst()) {
				int state = c.getInt(c.getColumnIndex(Table_anima.state));
				if (state == 1) {
					// The removal is posted to the parent, so the shared list changes after this
					// getView returns rather than while rows are being laid out.
					parent.post(new Runnable() {
						@Override
						public void run() {
							data.remove(bean);
							notifyDataSetChanged();
						}
					});
				} else {
					holder.downBtn.setVisibility(View.GONE);
					holder.downPB.setVisibility(View.VISIBLE);
				}
			}
			// The cursor is closed whether or not a row was found.
			c.close();
		}

		return contentView;
	}

	public static class Holder_animlist {
		public View setView;
		public Button downBtn;
		public NetworkImageView imageView;
		public TextView nameView;
		public View mask;
		public ProgressBar downPB;
		public ImageView checkedIcon;
		public ImageView randomChecked;
		public View bottomLay;
		public Button usingBtn;
	}
}
