/*
 * Shows the skin chooser: a title bar with a back button, and a radio group above a frame that
 * hosts SkinListFragment1. onCreate sets the layout first, then fills the title, the data and the
 * widgets, because the views must exist before they are looked up. Each radio change replaces the
 * frame's content with the same fragment instance. The class also holds an expandable-list adapter
 * with two fixed groups, whose second child shows the skins in a grid. It also holds a Volley
 * request tagged with the class name, which onDestroy cancels by that tag.
 */
package com.belvarex.plugin.ui.skin;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.skin.adapter.Skin_Adapter;
import com.belvarex.plugin.ui.skin.adapter.Skin_info;
import com.belvarex.plugin.ui.skin.widgets.NoScrollGridView;
import com.belvarex.plugin.utils.PreferencesWrapper;

import java.util.ArrayList;

import org.json.JSONObject;

public class Activity_skin extends Base_activity implements OnClickListener{
	
	private ImageView ivTip;
	/**
	 * Read by elAdapter for the saved default_dialpad_skin value passed to each grid adapter.
	 */
	private PreferencesWrapper prefs;
	private FrameLayout frameLayout;
	private RadioGroup radioGroup;
	/**
	 * A single instance created in initWidget and reused for every replace.
	 */
	private SkinListFragment1 skinListFragment;
	private ArrayList<String> list2;
	private ArrayList<Skin_info> skins;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_skin_list);
		initTitle();
		initData();
		initWidget();
	}

	private void initWidget() {
		skinListFragment = new SkinListFragment1();
		
		frameLayout = (FrameLayout) findViewById(R.id.FrameLayout01);
		radioGroup = (RadioGroup) findViewById(R.id.skin_list_radiogroup);
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
					// checkedId is not used, so every button leads to the same fragment.
					fragmentCommit();
			}
		});
		// The first commit gives the frame content before any radio button changes.
		fragmentCommit();
	}
	private void fragmentCommit() {
		FragmentManager fragmentManager =  getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// replace removes whatever fragment is in FrameLayout01 before adding this one.
		ft.replace(R.id.FrameLayout01, skinListFragment);									
		// commit schedules the transaction instead of applying it at once.
		ft.commit();
	}
	private void initData(){
		prefs = new PreferencesWrapper(this);
		
		// skins feeds the grid in elAdapter; list2 is filled but not read by the code here.
		skins = new ArrayList<Skin_info>();
		// Two entries, the system skin keyed system and one keyed _money. Their order is their
		// order in the grid that elAdapter builds.
		Skin_info si1 = new Skin_info();
		si1.setTitle(getString(R.string.sys_skin));
		si1.setKey("system");
		si1.setIconID(R.drawable.btn_0_normal);
		Skin_info si2 = new Skin_info();
		si2.setTitle("红包");
		si2.setKey("_money");
		si2.setIconID(R.drawable.keyboard0);
		skins.add(si1);
		skins.add(si2);
		
		list2 = new ArrayList<String>();
		list2.add("1");
		list2.add("2");
		list2.add("3");
		list2.add("4");
		list2.add("5");
	}
	private void getPicType() {
		String extensionId = DBManager.getInstance(this).queryExtensionId();// 获取该设备的插件ID
		DBManager.getInstance(this).getUserBean();
		String url = api.getPictureUrl(extensionId, "", "skin", "male");
		Log.e("url", url);
		showMyProgressDialog();
		
		JsonObjectRequest jor= new  JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.e("json", response.toString());
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showMyProgressDialog();
				Toast.makeText(Activity_skin.this, getString(R.string.noti_submitfail), Toast.LENGTH_SHORT).show();
			}
		});
		jor.setTag("Activity_skin");
		VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(jor);
		
	}
	@Override
	protected void onDestroy() {
		// Cancels any pending request tagged Activity_skin, the tag set in getPicType, so its
		// listeners do not run after the activity is gone.
		VolleyRequestQueueSingleton.getInstance(this).getRequestQueue().cancelAll("Activity_skin");
		super.onDestroy();
	}
	
	private void initTitle() {
		setTitle(null);
		titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
		titleLeftBtn.setVisibility(View.VISIBLE);
		// The back arrow closes the screen.
		titleLeftBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleLeftBtn.setImageResource(R.drawable.back);
		
		TextView tvTitle = (TextView) findViewById(R.id.layout_titlebar_title);
		tvTitle.setGravity(Gravity.CENTER);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_titlebar_leftBtn:
			finish();
			break;
		}
	}
	/* =======================新皮肤显示ExpandableListView===================================*/
	private ExpandableListAdapter elAdapter =	new ExpandableListAdapter() {  	
	    @Override  
	    public void unregisterDataSetObserver(DataSetObserver observer) {  
	    }  
	    @Override  
	    public void registerDataSetObserver(DataSetObserver observer) {  
	    }  
	    @Override  
	    public void onGroupExpanded(int groupPosition) {  
	    }  
	    @Override  
	    public void onGroupCollapsed(int groupPosition) {  
	    }  
	    @Override  
	    public boolean isEmpty() {  
	          return false;  
	    }  
	    @Override  
	    public boolean isChildSelectable(int groupPosition, int childPosition) { 
	          return false;  
	    }  
	    @Override  
	    public boolean hasStableIds() {  
	          return false;  
	    }  
	    @Override  
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {  
	          ViewHolder1 holder = null;  
	          // Standard recycling: a new row is inflated and its views are cached in its tag,
	          // while a recycled row returns its cached holder.
	          if(convertView == null){  
	                holder = new ViewHolder1();  
	                convertView = LayoutInflater.from(Activity_skin.this).inflate(R.layout.skin_group_item, null);  
	                holder.skin_group_iv = (ImageView) convertView.findViewById(R.id.skin_group_iv);  
	                holder.skin_group_tv = (TextView) convertView.findViewById(R.id.skin_group_tv);  
	                convertView.setTag(holder);  
	          }else{  
	                holder = (ViewHolder1) convertView.getTag();  
	          }
	          // Group 0 gets the new-skins heading and group 1 the downloaded-skins heading; the
	          // text is set again on every bind because rows are recycled.
	          if(groupPosition == 0){
	        	  holder.skin_group_tv.setText(R.string.new_skin_list);
	          }else if(groupPosition == 1){
	        	  holder.skin_group_tv.setText(R.string.download_skin_list);
	          }
	          return  convertView;  
	    }  
	    @Override  
	    public long getGroupId(int groupPosition) {  
	          return groupPosition;  
	    }  
	    @Override  
	    public int getGroupCount() { 
	          return 2;  
	    }  
	    @Override  
	    public Object getGroup(int groupPosition) {  
	          return groupPosition;  
	    }  
	    @Override  
	    public long getCombinedGroupId(long groupId) {  
	          return 0;  
	    }  
	    @Override  
	    public long getCombinedChildId(long groupId, long childId) {  
	          return childId;  
	    }  
	    @Override  
	    public int getChildrenCount(int groupPosition) {  
	          // Every group has exactly one child, the row that holds the grid.
	          return 1;  
	    }  
	    @Override  
	    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {  
	    	ViewHOlder2 holder2;
	        if(convertView==null){
	        	holder2 = new ViewHOlder2();
	        	// Uses the same grid layout that SkinListFragment1 inflates.
	        	convertView = LayoutInflater.from(Activity_skin.this).inflate(R.layout.skin_gridview, null);
	            holder2.grid = (NoScrollGridView)convertView.findViewById(R.id.skin_gv);
	            convertView.setTag(holder2);
	        }else{
	        	holder2 = (ViewHOlder2) convertView.getTag();
	        }
	        // Only group 1 shows skins. Its grid gets a new Skin_Adapter on every bind, built with
	        // skins and the saved default_dialpad_skin value. In group 0 the child row remains but
	        // its grid is hidden.
	        if(groupPosition==1){
	        	holder2.grid.setAdapter(new Skin_Adapter(Activity_skin.this, skins, prefs.getPreferenceStringValue("default_dialpad_skin")));
	        	holder2.grid.setVisibility(View.VISIBLE);
	        }else{
	        	holder2.grid.setVisibility(View.GONE);
	        }
	        return convertView;  
	  }  
	    @Override  
	    public long getChildId(int groupPosition, int childPosition) {  
	          return childPosition;  
	    }  
	    @Override  
	    public Object getChild(int groupPosition, int childPosition) {  
	          // childPosition is used without groupPosition; with one child per group this is
	          // always the first entry of skins.
	          return skins.get(childPosition);
	    }  
	    @Override  
	    public boolean areAllItemsEnabled() {  
	          return false;  
	    }  
	}; 
	/**
	 * Holds the group row's views, stored in the row's tag for reuse.
	 */
	class ViewHolder1{
	    public TextView skin_group_tv;  
	    public ImageView skin_group_iv;  
	}
	/**
	 * Holds the child row's grid, stored in the row's tag for reuse.
	 */
	class ViewHOlder2{
		public NoScrollGridView grid;
	}
}
