package com.belvarex.plugin.ui.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvarex.plugin.R;

import java.util.ArrayList;

/** The second level of the A-Z index: the initials under one letter, the chosen one marked. */
public class Adapter_secondQuickSelect extends BaseAdapter {
	private final Context context;
	private final ArrayList<Bean_firstwordPosition> data;
	private int checkedItem = -1;

	public Adapter_secondQuickSelect(Context context, ArrayList<Bean_firstwordPosition> data) {
		this.context = context;
		this.data = data;
	}

	public void setCurrentChcekedItem(int position) {
		checkedItem = position;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.layout_firstword_list, parent, false));
		row.setText(data.get(position).getFirstWord());
		row.setBackgroundResource(position == checkedItem ? R.drawable.firstword_check_back : 0);
		return row;
	}
}
