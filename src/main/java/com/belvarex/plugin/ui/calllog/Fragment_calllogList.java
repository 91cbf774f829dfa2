/*
 * Shows the device call log in an OptionsScrollListView, fed by cursor loader 1 through
 * Adapter_calllog_list, and slides the whole view up or down with a 500 ms translation animation.
 * A tap on a row's head image comes back as viewDetails, which opens either the stored contact's
 * detail screen or a create-contact screen for the number. A single tap on a row comes back as
 * itemSingleClickUp, which checks the number and asks SipHome to place a call. sipHome is used by
 * the animators, the touch listener and viewDetails, so it has to be set before any of them run.
 */
package com.belvarex.plugin.ui.calllog;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.Base_fragment;
import com.belvarex.plugin.ui.SipHome;
import com.belvarex.plugin.ui.contacts.Activity_contactsDetail;
import com.belvarex.plugin.ui.contacts.Activity_createContacts;
import com.belvarex.plugin.widgets.OptionsScrollListView;

import java.util.regex.Pattern;

public class Fragment_calllogList extends Base_fragment
                                implements LoaderManager.LoaderCallbacks<Cursor>, Adapter_calllog_list.OnCallLogAction, OptionsScrollListView.onItemSingleClickUp{

    /**
     * Stops a second call from starting while itemSingleClickUp is handling one; every exit path
     * sets it back to true.
     */
    private boolean isCanClick = true;
	private View view;
    private OptionsScrollListView listview;
    private Adapter_calllog_list adapter;
    private TextView emptyTv;
    private FrameLayout continerLay;
    private int h;
    private LinearLayout progressContiner;
    private static float keyDownX;
    private static float keyUpX;
    private SipHome sipHome;
    private int viewHeight;
    private int dailerViewHeight;

    public Fragment_calllogList() {
    	
    }
    
    /**
     * sipHome is set by this constructor; the no-argument form leaves it null until onCreateView
     * takes it from the hosting activity.
     */
    public Fragment_calllogList(SipHome sipHome,int dailerViewHeight) {
		this.sipHome = sipHome;
		this.dailerViewHeight = dailerViewHeight;
	}
    
    /**
     * Slides the view from an offset up to its resting place. The offset is view height minus
     * viewHeight minus one row's natural height, e.g. 1200 - 400 - 100 = 700 pixels; before layout
     * the view height is 0, which gives a negative offset.
     */
    public void showAnimator(int viewHeight){
    	this.viewHeight = viewHeight;
		// A row is inflated only to measure it; measure(0, 0) passes UNSPECIFIED, which yields its
		// natural height.
		View listItem = LayoutInflater.from(sipHome).inflate(R.layout.call_log_list_item, null);
		int itemHeight = 0;
		
		if(adapter != null && adapter.getCount() != 0){
			listview.setIsHide(false);
		}
		
		if(listItem != null){
			listItem.measure(0, 0);
			itemHeight = listItem.getMeasuredHeight();
		}
		int h = 0;
		if(view != null){
			h = view.getHeight() - viewHeight - itemHeight;
		}
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", new float[]{h,0});
		animator.setDuration(500);
		animator.start();
	}
    
	public void placeCallItem1() {
    	// getChildAt(0) is the first visible row, not necessarily cursor row 0, and nothing is
    	// dialed when the list has no visible rows.
    	View item1 = listview.getChildAt(0);
    	if(item1 != null){
    		Log.e("TAG","popopopopopop");
			itemSingleClickUp(0);
		}
	}
    
	/**
	 * The reverse of showAnimator: it first scrolls to the top and marks the list hidden when it
	 * has rows, then slides from 0 down to the same computed offset.
	 */
	public void hideAnimator(int viewHeight){
    	listview.setScrollbarFadingEnabled(true);
    	this.viewHeight = viewHeight;
    	if(adapter != null && adapter.getCount() != 0){
    		listview.setSelection(0);
    		listview.setIsHide(true);
    	}
    	
		View listItem = LayoutInflater.from(sipHome).inflate(R.layout.call_log_list_item, null);
		int itemHeight = 0;
		if(listItem != null){
			listItem.measure(0, 0);
			itemHeight = listItem.getMeasuredHeight();
		}
		int h = 0;
		if(view != null){
			h = view.getHeight() - viewHeight - itemHeight;
		}
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", new float[]{0,h});
		animator.setDuration(500);
		animator.start();
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.call_log_fragment, null);
        if (sipHome == null) {
            // With the no-argument constructor the hosting activity must be a SipHome, or this
            // cast throws.
            sipHome = (SipHome) getActivity();
        }

        listview = (OptionsScrollListView) view.findViewById(android.R.id.list);
        listview.setOnItemSingleClickUp(this);
        emptyTv = (TextView) view.findViewById(android.R.id.empty);
        continerLay = (FrameLayout) view.findViewById(R.id.listContainer);
        progressContiner = (LinearLayout) view.findViewById(R.id.progressContainer);
        // The adapter starts without a cursor; rows appear once onLoadFinished swaps one in.
        adapter = new Adapter_calllog_list(getActivity(), null);
        adapter.setOnCallLogActionListener(this);
        listview.setAdapter(adapter);
        // On touch-down while SipHome's current position is 0, it switches to the call-log
        // fragment. Returning false lets the list still handle scrolling and taps.
        listview.setOnTouchListener(new View.OnTouchListener() {
        	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(sipHome.getMCurrentPosition() == 0){
						sipHome.toCallLogFragment();
					}
				}
				
				return false;
			}
        	
        });
        
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getLoaderManager().initLoader(1, null, this);
        super.onViewCreated(view, savedInstanceState);
    }


	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads the listed columns, which the adapter reads by name, in the platform's default
        // call-log order, newest first.
        return new CursorLoader(getActivity(),
                                CallLog.Calls.CONTENT_URI,
                                new String[] { CallLog.Calls._ID, CallLog.Calls.CACHED_NAME,
                                		CallLog.Calls.CACHED_NUMBER_LABEL,
                                		CallLog.Calls.CACHED_NUMBER_TYPE,
                                		CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.NEW,
                                		CallLog.Calls.NUMBER, CallLog.Calls.TYPE},
                                null, 
                                null,
                                CallLog.Calls.DEFAULT_SORT_ORDER);
    }

    
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// getCount() is never negative, so any non-null cursor takes this branch, even one with no
		// rows, and the empty text stays hidden.
		if (data!=null && data.getCount() >= 0) {//通话记录已加载
    		continerLay.setVisibility(View.VISIBLE);
    		adapter.swapCursor(data);
    		
    		listview.setVisibility(View.VISIBLE);
    		emptyTv.setVisibility(View.GONE);
    		progressContiner.setVisibility(View.GONE);
    	}else {
    		continerLay.setVisibility(View.VISIBLE);
    		progressContiner.setVisibility(View.VISIBLE);
    		listview.setVisibility(View.GONE);
    	}
    }


	@Override
    public void onLoaderReset(Loader<Cursor> loader) {
    	// Drops the adapter's cursor before the loader closes it and shows the progress view in
    	// place of the list.
    	adapter.swapCursor(null);
    	progressContiner.setVisibility(View.VISIBLE);
    	continerLay.setVisibility(View.GONE);
    	emptyTv.setVisibility(View.GONE);
    }


	@Override
	public void viewDetails(int position, String number, String name) {
		// Removes spaces and +86 before matching; the number and the name both go into the SQL
		// quoted, with single quotes doubled.
		String s = number.replace(" ", "");
		String contacts_num = s.replace("+86", "");
		// A null name becomes the literal text "null", so it matches only a contact whose display
		// name is exactly that.
		String safeName = name == null ? "null" : name.replace("'", "''");
		Cursor cpCursor = DBManager.getInstance(sipHome).queryCPCursor(new String[]{"contacts_id"}, 
				"phone_number='" + contacts_num.replace("'", "''") + "' and display_name='" + safeName +"'", null, null); //判断是否是联系人
	    // When no contact matches, a name that is non-empty, not "未知" and not all digits gets a
	    // wait message. An empty, unknown or number-only name (e.g. "13800138000") opens the
	    // create-contact screen with the stripped number.
	    if (cpCursor.getCount() == 0) //不是联系人界面
	    {
	    	if(name != null && !name.equals("") && !name.equals("未知") && !isNumeric(name)){
	    		showToast("该联系人详细信息未载入完全，请稍后！");
	    	}else{
	    		Intent intent = new Intent();			
				intent.setClass(getActivity(), Activity_createContacts.class);
				intent.putExtra(Activity_createContacts.VALUE_CONTACTS_NUMBER, contacts_num);
				startActivity(intent);
	    	}
		}else //是联系人界面
		{
			// With several matches, only the first row's contact id is passed on.
			cpCursor.moveToFirst();
			Intent intent = new Intent();
			intent.setClass(getActivity(), Activity_contactsDetail.class);
			String contactId = cpCursor.getString(cpCursor.getColumnIndex("contacts_id"));
			intent.putExtra("contacts_id", contactId);
			startActivity(intent);
		}
	    cpCursor.close();
	}
	
	
	public boolean isNumeric(String str){
	   // "*" lets an empty string match, so isNumeric("") is true.
	   Pattern pattern = Pattern.compile("[0-9]*");
	   return pattern.matcher(str).matches();   
	}	

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void itemSingleClickUp(int position) {
		if(!isCanClick){
			return;
		}
		isCanClick = false;
		// position is treated as an index among the visible children, which are the rows currently
		// on screen, and the tags read here are the ones bindView stored.
		View childView = listview.getChildAt(position);
		if(childView != null){
			Adapter_calllog_list.holderCalllog holder = (Adapter_calllog_list.holderCalllog) childView.getTag();
			Adapter_calllog_list.CallRowInfos info = (Adapter_calllog_list.CallRowInfos) holder.itemview.getTag();
			if(TextUtils.isEmpty(info.number)){
				showToast("请输入正确的号码！");
				isCanClick = true;
				return;
			}
			String phoneNumber = info.number.replace("+86", "");
			if(!phoneNumber.matches("[0-9]+")){
				showToast("请输入正确的号码！");
				isCanClick = true;
				return;
			}
			((SipHome)getActivity()).placeCallAgora(phoneNumber,info.contactId);
		}
		// Cleared only after placeCallAgora returns, which guards against re-entry during the call
		// rather than across separate taps.
		isCanClick = true;
	}
    
}
