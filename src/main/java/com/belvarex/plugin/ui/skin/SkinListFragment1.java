/*
 * Fragment that shows the built-in skins in a grid. Each onCreateView rebuilds the six-entry list
 * and passes it, with the stored default_dialpad_skin value, to Skin_Adapter.
 */
package com.belvarex.plugin.ui.skin;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.skin.adapter.Skin_Adapter;
import com.belvarex.plugin.ui.skin.adapter.Skin_info;
import com.belvarex.plugin.utils.PreferencesWrapper;

import java.util.ArrayList;

public class SkinListFragment1 extends Fragment {
	ArrayList<Skin_info> list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the container argument is unused and the root's XML layout
		// params are not applied.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.skin_gridview, null);
		GridView grid = (GridView)view.findViewById(R.id.skin_gv);
		
		// Has to run before the adapter is built, since list is null until then.
		initData();
		PreferencesWrapper prefs = new PreferencesWrapper(getActivity());
		grid.setAdapter(new Skin_Adapter(getActivity(), list,  prefs.getPreferenceStringValue("default_dialpad_skin")));
        grid.setVisibility(View.VISIBLE);
		return view;
	}
	private void  initData() {
		// A fresh list each time, so creating the view again does not duplicate entries.
		list = new ArrayList<Skin_info>();
		Skin_info si1 = new Skin_info();
		si1.setTitle(getString(R.string.sys_skin));
		// The system entry's key is empty here, unlike the system key used in Activity_skin.
		si1.setKey("");
		si1.setIconID(R.drawable.thumbnail_default);
		Skin_info si2 = new Skin_info();
		si2.setTitle("红包");
		si2.setKey("_money");
		si2.setIconID(R.drawable.thumbnail_re);
		Skin_info si3 = new Skin_info();
		si3.setTitle("金属感");
		si3.setKey("_golden");
		si3.setIconID(R.drawable.thumbnail_golden);
		Skin_info si4 = new Skin_info();
		si4.setTitle("海洋之歌");
		si4.setKey("_ocean");
		si4.setIconID(R.drawable.thumbnail_ocean);
		Skin_info si5 = new Skin_info();
		si5.setTitle("谁动了我的奶酪");
		si5.setKey("_cheese");
		si5.setIconID(R.drawable.thumbnail_cheese);
		Skin_info si6 = new Skin_info();
		si6.setTitle("前方虐狗");
		si6.setKey("_cruel");
		si6.setIconID(R.drawable.thumbnail_cruel);
		
		// The order of insertion is the order shown in the grid.
		list.add(si1);
		list.add(si2);
		list.add(si3);
		list.add(si4);
		list.add(si5);
		list.add(si6);
	}

}
