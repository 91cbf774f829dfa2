package com.belvarex.plugin.ui.mysettings;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvarex.plugin.R;

/**
 * Phone-type picker for one number row of the contact editor: the anchor's tag is the row position; the chosen
 * type's label is handed to the listener and the row list redrawn.
 */
public class AddPopWindow extends PopupWindow implements View.OnClickListener {

	public interface onSetTypePhoneClick {
		void onSetTypePhone(int position, String phoneType);
	}

	private static final int[] TYPES = { R.id.rl_mobile, R.id.rl_home, R.id.rl_work, R.id.rl_fax, R.id.rl_other };
	private final BaseAdapter adapter;
	private onSetTypePhoneClick listener;
	private int position;

	public AddPopWindow(Activity context, BaseAdapter adapter) {
		super(LayoutInflater.from(context).inflate(R.layout.popwindow_add, null), android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.adapter = adapter;
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		for (int id : TYPES) getContentView().findViewById(id).setOnClickListener(this);
		getContentView().findViewById(R.id.cancel_bt).setOnClickListener(this);
	}

	public void setOnSetTypePhoneClick(onSetTypePhoneClick l) {
		listener = l;
	}

	public void showPopupWindow(View anchor) {
		position = (Integer) anchor.getTag();
		showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.cancel_bt && listener != null) {
			listener.onSetTypePhone(position, ((TextView) ((android.view.ViewGroup) v).getChildAt(0)).getText().toString());
			adapter.notifyDataSetChanged();
		}
		dismiss();
	}
}
