/*
 * Turns rows of a call-log cursor into list items. newView builds a holderCalllog of child views
 * and stores it as the view's tag. bindView reads each row's id, number, name, type and date,
 * looks the digits-only number up in the local contact table for a head image and contact id, and
 * stores the result as a CallRowInfos tag on the item, head image and delete button. The two click
 * listeners read that tag back, either to pass a detail request to the OnCallLogAction listener or
 * to delete the call-log entry. A static map shared by all instances tracks each row's swipe state
 * by cursor position.
 */
package com.belvarex.plugin.ui.calllog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.api.SipManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.imageutils.UILManager;
import com.belvarex.plugin.ui.sildState;
import com.belvarex.plugin.utils.Common;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Adapter_calllog_list extends SimpleCursorAdapter{

    /**
     * Keyed by cursor position. bindView turns APPEAR into DISAPPEAR when a row is bound again,
     * and the delete handler acts only on a row whose state is present and not DISAPPEAR.
     */
    public static HashMap<Integer, sildState> stateList = new HashMap<Integer, sildState>();
    public static int last_delete = -1;
    
    
    private Context mContext;
    /**
     * Set in getView from the view's measured height before binding, so it is 0 for a freshly
     * created view that has not been measured yet.
     */
    private int itemHeight;
    private ContentResolver cr;
    private int showDeleteX;

    
    /**
     * While this is null, clicks on a row's head image do nothing.
     */
    private OnCallLogAction callLogActionListener = null;
    
	/**
	 * Called with the row's cursor position, the digits-only number and the name, which may be
	 * null when neither the call log nor the contact table has one.
	 */
	public interface OnCallLogAction {
		public void viewDetails(int position,String number,String name);
	}

    public int getItemHeight() {
		return itemHeight;
	}
    
    public void setOnCallLogActionListener(OnCallLogAction l) {
		callLogActionListener = l;
	}
    
    /**
     * Only CACHED_NAME is mapped to the name view for the base class; bindView fills in everything
     * else. The cursor may be null until a loader swaps one in, and flags 0 turns off automatic
     * requery.
     */
    public Adapter_calllog_list(Context context, Cursor c) {
        super(context, R.layout.call_log_list_item, c, new String[] {
                android.provider.CallLog.Calls.CACHED_NAME }, new int[] { R.id.name }, 0);
        
        mContext = context;
        initSomething(context);
        cr = context.getContentResolver();
    }
    
    private void initSomething(Context context) {
    	Drawable d = context.getResources().getDrawable(R.drawable.btn_calllog_delete);
    	// The delete image's own width plus a 20-pixel margin, so a 60-pixel image gives 80.
    	showDeleteX = d.getIntrinsicWidth() + 20;
	}

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	View view = super.newView(context, cursor, parent);
    	// Caching the child views in the tag lets bindView on a recycled view skip the
    	// findViewById lookups.
    	holderCalllog holder = new holderCalllog();
    	
    	holder.dateTv = (TextView) view.findViewById(R.id.call_count_and_date);
    	holder.delateV = (ImageView) view.findViewById(R.id.call_log_deleteBtn);
    	holder.headView = (ImageView) view.findViewById(R.id.quick_contact_photo);
    	holder.itemview = (LinearLayout) view.findViewById(R.id.call_log_itemview);
    	holder.nameTV = (TextView) view.findViewById(R.id.name);
    	holder.typeView = (ImageView) view.findViewById(R.id.call_type_icons);
    	holder.numTv = (TextView) view.findViewById(R.id.number);
    	holder.divider = view.findViewById(R.id.call_log_divider);
    	holder.divider.setVisibility(View.INVISIBLE);
    	
    	view.setTag(holder);
    	
    	return view;
	}
    
    

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Repeats the base class checks so that the measured height can be recorded before the row
		// is bound.
		if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v;
        if (convertView == null) {
            v = newView(mContext, mCursor, parent);
        } else {
            v = convertView;
        }
        itemHeight = v.getMeasuredHeight();
        bindView(v, mContext, mCursor);
        return v;
	}

	public class holderCalllog {
		public TextView nameTV;
		public ImageView headView;
		public TextView numTv;
		public TextView date_APM;
    	public TextView dateTv;
    	public ImageView delateV;
    	public ImageView typeView;
    	public View divider;
    	public TextView missedCall;
    	public LinearLayout itemview;
    }
	
	
	@Override
    public void bindView(View view, Context context, Cursor cursor) {
		holderCalllog holder = (holderCalllog)view.getTag();
		
    	CallRowInfos info = new CallRowInfos();
    	// The call-log _id kept here is what the delete listener later removes.
    	info.callId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
    	info.position = cursor.getPosition();
    	
        info.number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        
        Cursor cpCursor = null;
        
        // A null or empty number becomes "0", so the digit stripping and the click handlers never
        // see null.
        if(info.number == null){
        	info.number = "0";
        }
        if(info.number.isEmpty()){
        	info.number = "0";
        }
        // Drops "+86" first and then every non-digit, so "+86 138-0013-8000" becomes
        // "13800138000".
        String numbers = info.number.replace("+86", "");
        numbers = numbers.replaceAll("[^0-9]","");
        
        info.name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
        
		try { 
			// The lookup matches phone_number exactly against the digits-only string. The
			// contact's display_name is used only when the call log has no cached name.
			cpCursor = DBManager.getInstance(context).queryCPCursor(new String[]{"head_image","contacts_id","display_name"}, 
				"phone_number= '" + numbers + "'", null, null);
			if(cpCursor.moveToFirst()) //是否有此电话的info
			{					   	
				info.contactId = Integer.toString(cpCursor.getInt(cpCursor.getColumnIndex("contacts_id")));
				info.headurl = cpCursor.getString(cpCursor.getColumnIndex("head_image"));
				if(info.name == null){
					info.name = cpCursor.getString(cpCursor.getColumnIndex("display_name"));
				}
			}
			else{
				// With no stored contact, a random head image URL is used instead and contactId
				// stays null.
				info.headurl = Common.randomHeadImage(mContext, null);
			}
			cpCursor.close();
		} catch (SQLiteException e) {
			Log.e("头像",numbers + "数据库中无此人");
			if(cpCursor != null){
				cpCursor.close();
			}
		}
		
		sildState state = stateList.get(cursor.getPosition());
		if(state!=null){
			if (state == sildState.APPEAR) {
        		stateList.put(cursor.getPosition(), sildState.DISAPPEAR);
        	} 
		}
        // Resets the sideways offset so that a recycled view that was slid open shows at rest.
        holder.itemview.setTranslationX(0);
        holder.itemview.setTag(info);
        
        // Outgoing calls get the incoming_telegram icon, while incoming and missed calls get none
        // (resource 0 clears the image); missed calls differ only by their name color. Other call
        // types leave the icon cleared and keep whatever text color the recycled view had.
        int draw = 0;
        int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        Log.e("TAG", "callType:" + callType);
        switch (callType) {
		case CallLog.Calls.INCOMING_TYPE:
			draw = 0;
			holder.nameTV.setTextColor(context.getResources().getColor(R.color.calllog_list_name));
			break;
		case CallLog.Calls.OUTGOING_TYPE:
			draw = R.drawable.incoming_telegram;
			holder.nameTV.setTextColor(context.getResources().getColor(R.color.calllog_list_name));
			break;
		case CallLog.Calls.MISSED_TYPE:
			draw = 0;
			holder.nameTV.setTextColor(context.getResources().getColor(R.color.calllog_list_missedcall));
			break;
		}
        holder.typeView.setImageResource(draw);
        
        // The list shows the number as stored, but info.number is switched to digits only, so the
        // tags passed to click handlers carry the stripped form.
        String numberOld = info.number;
        info.number = numbers;
        
        holder.headView.setTag(info);
    	holder.headView.setOnClickListener(mDetailOnclick);
    	
        if(info.headurl != null && !info.headurl.equals("")){
    		UILManager.getInstance(context).loadHeadImage(info.headurl, holder.headView);
    	}else {
    		holder.headView.setImageResource(R.drawable.login_head);
    	}    	
        
        holder.numTv.setText(numberOld);
        
        holder.nameTV.setText(TextUtils.isEmpty(info.name) ? 
                        context.getString(R.string.unknown) : info.name);
        DateUtils.formatSameDayTime(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)),
        		System.currentTimeMillis(), DateFormat.SHORT, DateFormat.MEDIUM);
        // Shows a 24-hour time with an AM/PM marker taken from Calendar, so a call at 14:05 reads
        // "14:05 PM" and one at 09:30 reads "09:30 AM".
        Calendar mCalendar = Calendar.getInstance();
        long time = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
        mCalendar.setTimeInMillis(time);
        String date_APM = "AM";
        
        if (mCalendar.get(Calendar.AM_PM) > 0) {
        	date_APM = "PM";
       }
        Log.e("TAG", date_APM + "  " + time);
        SimpleDateFormat sdf= new SimpleDateFormat("HH:mm");
        Date dt = new Date(time);
        String date = sdf.format(dt) + " " + date_APM;
        
        holder.dateTv.setText(date);
        // The same CallRowInfos object sits on the item, the head image and the delete button, so
        // every listener sees the same row data.
        holder.delateV.setTag(info);
    	holder.delateV.setOnClickListener(mDeletOnclick);
    	holder.divider.setVisibility(View.INVISIBLE);
    }

    /**
     * Forwards the tagged row's position, digits-only number and name to the listener.
     */
    private final View.OnClickListener mDetailOnclick = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			CallRowInfos cri = (CallRowInfos) v.getTag();
			if (callLogActionListener != null) 
			{
				callLogActionListener.viewDetails(cri.position,cri.number,cri.name);
			}
		}
	}; 
	/**
	 * An analytics event is sent before any check, so it is logged even when the click is ignored.
	 * After removing the row's entry, every later position key moves down by one to follow the
	 * shortened list: deleting 2 when the keys are {1, 3, 5} gives {1, 2, 4}.
	 */
	private final View.OnClickListener mDeletOnclick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Map<String, String> m = new HashMap<String, String>();
        	m.put("DeleteContactlog", "删除通话记录");
        	MobclickAgent.onEvent(mContext, "Contactlog",m);
			CallRowInfos cri = (CallRowInfos) v.getTag();
			sildState state = stateList.get(cri.position);
			if(state == null || state == sildState.DISAPPEAR){
				return ;
			}
			stateList.remove(cri.position);
			HashMap<Integer, sildState> temp = new HashMap<Integer, sildState>();
        	for (Integer position : stateList.keySet()) {
        		if(position > cri.position){
        			temp.put(position - 1, stateList.get(position));
        		}else{
        			temp.put(position, stateList.get(position));
        		}
        	}
        	// temp holds as many keys as stateList after the removal, so when temp is empty
        	// stateList is already empty and keeping it changes nothing.
        	if(!temp.isEmpty()){
        		stateList.clear();
        		stateList = temp;
        	}
			long id = cri.callId;
			// Removes the single call-log row by its _id through SipManager.CALLLOG_URI; the
			// cursor loader then sees the change.
			mContext.getContentResolver().delete(SipManager.CALLLOG_URI, "_id in (" + id + ")", null);
		}
	};
	
	 private boolean isLastOfSection(Cursor c) {
	        return c==null || c.isLast();
	    }
	 
	 
	 /**
	  * The per-row data that bindView stores as a tag and that the click listeners and the
	  * fragment read back.
	  */
	 public class CallRowInfos 
	 {
		long callId;
		int position;
		String number;
		String name;
		String headurl;
		String contactId;
	 }
}
