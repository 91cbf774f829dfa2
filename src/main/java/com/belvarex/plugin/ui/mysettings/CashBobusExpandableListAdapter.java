/*
 * Builds an expandable list from a list of Records, sorting each record's activity records by type
 * id into four lists: 5 for pictures, 6 for cash bonuses, 7 for didi bonuses and 8 for codes.
 * Group positions 0 to 3 map to cash, pictures, didi and codes in the count, child and view
 * methods, but only as many groups as generalsTypes holds are shown, which is one. The lists stay
 * empty until setRecordsList or parseRecords runs. Picture rows send a head-picture change
 * request, and didi and code rows open a web view.
 */
package com.belvarex.plugin.ui.mysettings;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belvarex.plugin.R;
import com.belvarex.plugin.api.SipProfile;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.PostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class CashBobusExpandableListAdapter extends BaseExpandableListAdapter{
	private Context context;
	private List<Records> records;
	private List<ActivityRecord> cashBonusList;
	private List<ActivityRecord> facesList;
	private List<ActivityRecord> didiBonusList;
	private List<ActivityRecord> codesList;
	private float cashBunusSum;
	private int facesCount;
	private int didiBonusCount;
	private int codesCount;
	private GenerateApiUrl api=null;
	
	/**
	 * Indexed by group position; both arrays follow the cash, picture, didi, code order used by
	 * the switches below.
	 */
	int [] logos ={R.drawable.activity_my_purse_bonus,R.drawable.activity_my_purse_face,R.drawable.activity_my_purse_didi,R.drawable.activity_my_purse_code};
	int [] items ={R.layout.item_my_purse_child_bonus,R.layout.item_my_purse_child_face,R.layout.item_my_purse_child_didi,R.layout.item_my_purse_child_code};
	//二级列表组元素
	private String[] generalsTypes ={"现金红包"};
	//构造函数
	public CashBobusExpandableListAdapter(List<Records> records, Context context) {
		// The constructor stores records without parsing them, so the adapter reports zero
		// children until setRecordsList or parseRecords is called.
		this.records=records;
		this.context=context;
		cashBonusList=new ArrayList<ActivityRecord>();
		facesList=new ArrayList<ActivityRecord>();
		didiBonusList=new ArrayList<ActivityRecord>();
		codesList=new ArrayList<ActivityRecord>();
		cashBunusSum=(float)0.0;
		facesCount=0;
		didiBonusCount=0;
		codesCount=0;
	}
	
	public void setSums(){}
	
	
	/**
	 * Later records of the same type replace earlier ones, and type ids other than 5 to 8 are
	 * ignored. A type that does not appear keeps whatever list it had, so a second call does not
	 * clear categories missing from the new data.
	 */
	public void parseRecords() {
		if(records!=null){
			for(int i=0;i<records.size();i++){
				Records record=records.get(i);
				// The long type id is converted through its decimal text, so a value outside the
				// int range throws NumberFormatException here.
				switch(Integer.parseInt(Long.toString(record.getTypeId()))){
				case 5:facesList=record.getActivityRecords();break;
				case 6:cashBonusList=record.getActivityRecords();break;
				case 7:didiBonusList=record.getActivityRecords();break;
				case 8:codesList=record.getActivityRecords();break;
				}
			}
		}
	}
	
	public void setRecordsList(List<Records> records){
		this.records=records;
		parseRecords();
		// Redraws the list after the category lists have been replaced.
		notifyDataSetChanged();
	}
	
	//获得二级列表组元素的数量达
	@Override
	public int getGroupCount() {
		// generalsTypes has one entry, so only the cash group at position 0 is displayed.
		return generalsTypes.length;
	}

	//获得二级列表组元素分类
	@Override
	public Object getGroup(int groupPosition) {
		return generalsTypes[groupPosition];
	}

	//获得组元素的Id
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	//获得每一子列表的元素数量
	@Override
	public int getChildrenCount(int groupPosition) {
		int childrenCount=0;
		// Any group position outside 0 to 3 reports zero children.
		switch(groupPosition){
		case 0:childrenCount=cashBonusList.size();break;
		case 1:childrenCount=facesList.size();break;
		case 2:childrenCount=didiBonusList.size();break;
		case 3:childrenCount=codesList.size();break;
		}
		return childrenCount;
	}

	//获得子列表项的元素
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ActivityRecord activityRecord=null;
		// Returns null for a group outside 0 to 3; an out-of-range child index throws from the
		// list's get.
		switch(groupPosition){
		case 0:activityRecord=cashBonusList.get(childPosition);break;
		case 1:activityRecord=facesList.get(childPosition);break;
		case 2:activityRecord=didiBonusList.get(childPosition);break;
		case 3:activityRecord=codesList.get(childPosition);break;
		}
		return activityRecord;
	}

	//获得子列表项的Id
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	//得到ItemId是否稳定
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		//获得父样式的View
		LinearLayout parentView=(LinearLayout)View.inflate(context, R.layout.item_my_purse_parent, null);
		//获取箭头，便于根据展开状态设置背景
		ImageView ivArrow=(ImageView) parentView.findViewById(R.id.iv_arrow);
		//将获得的父View中的组条目ImageView组件获得
		ImageView ivItem =(ImageView) parentView.findViewById(R.id.iv_item);
		//将获得的父View中的组条目TextView组件获得
		TextView tvItem=(TextView) parentView.findViewById(R.id.tv_item);
		//将获得的父View中的组条目Sum_TextView组件获得
		TextView tvSum=(TextView) parentView.findViewById(R.id.tv_sum);
		//将获得的父View中的组条目ImageView和TextView组件分别设置不同的背景图片和文字内容
		ivItem.setBackgroundResource(logos[groupPosition]);
		// Each call inflates a fresh view instead of reusing convertView. logos and generalsTypes
		// are read by the same group position, so the two must stay aligned.
		tvItem.setText(generalsTypes[groupPosition]);
		switch(groupPosition){
		// The count text is the number of items in the group followed by a unit character, so a
		// group of 3 items shows "3个".
		case 0:tvSum.setText(cashBonusList.size()+"个");break;
		case 1:tvSum.setText(facesList.size()+"个");break;
		case 2:tvSum.setText(didiBonusList.size()+"个");break;
		case 3:tvSum.setText(codesList.size()+"个");break;
		}
		//设置当前父项的展开状态，并根据当前展开状态设置对应的图片
        if(isExpanded){
        	ivArrow.setBackgroundResource(R.drawable.ahead_down);
        }else{
        	ivArrow.setBackgroundResource(R.drawable.ahead);
        }
       return parentView;
		}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The child layout comes from items by group position, and each case below looks up ids
		// that this layout must contain; cash rows show the update date and the content text.
		LinearLayout childView = (LinearLayout)View.inflate(context, items[groupPosition], null);
		switch(groupPosition){
		case 0:final ActivityRecord activityRecord = cashBonusList.get(childPosition);
			   final TextView tvDate = (TextView) childView.findViewById(R.id.tv_date);
			   final TextView tvBalance = (TextView) childView.findViewById(R.id.tv_balance);
			   tvDate.setText(activityRecord.getUpdateDate());
			   tvBalance.setText(activityRecord.getContent());
			   break;
		case 1:final ActivityRecord activityRecord2 = facesList.get(childPosition);
			   // The same URL is both the image displayed and the picture handed to useHeadNow,
			   // captured in a final local for the click handler.
			   final String url=activityRecord2.getUrl();
			   final ImageView hvFace=(ImageView) childView.findViewById(R.id.hv_face);
			   DisplayImageOptions options=new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.feedback_loading)
					   .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
			   ImageLoader.getInstance().displayImage(url, hvFace, options);
			   TextView tvUse=(TextView) childView.findViewById(R.id.tv_use);
			   tvUse.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						useHeadNow(url);
					}
			   });
			   break;
		case 2:final ActivityRecord activityRecord3 = didiBonusList.get(childPosition);
		       final TextView tvDiDiDate = (TextView) childView.findViewById(R.id.tv_date);
		       tvDiDiDate.setText(activityRecord3.getUpdateDate());
		       final String URL=activityRecord3.getUrl();
				// The whole row is clickable; a null or empty URL falls back to a fixed page.
				childView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,WebViewActivity.class);
						intent.putExtra("TITLE", "滴滴红包");
						if(URL!=null&&!URL.isEmpty()){
							intent.putExtra("URL",URL );
						}else{
							intent.putExtra("URL", "http://www.xiaojukeji.com/website/index.html");
						}
						context.startActivity(intent);
					}
				});
			   break;
			   
		case 3:final ActivityRecord activityRecord4 = codesList.get(childPosition);
		       final TextView tvYouHuiQuanDate = (TextView) childView.findViewById(R.id.tv_date);
		       final TextView tvYouHuiQuanName = (TextView) childView.findViewById(R.id.tv_name);
		       tvYouHuiQuanDate.setText(activityRecord4.getUpdateDate());
		       tvYouHuiQuanName.setText(activityRecord4.getLuckbagName());
		       final String URL2=activityRecord4.getUrl();
			   // As with didi rows, the whole row opens the web view, here under the coupon title
			   // with its own fallback page.
			   childView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,WebViewActivity.class);
						intent.putExtra("TITLE", "优惠券");
						if(URL2!=null&&!URL2.isEmpty()){
							intent.putExtra("URL",URL2 );
						}else{
							intent.putExtra("URL", "http://www.vendor-home.example");
						}
						context.startActivity(intent);
					}
				});
			   
			   // Logs each bound code record under the tag "test".
			   Log.i("test",activityRecord4.toString());
		}
        return childView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * The text after the first "id=" in the URL is the picture id, so "...?id=7" gives "7". The
	 * generated update URL's query becomes the POST parameters, and the request is queued without
	 * blocking.
	 */
	private void useHeadNow(final String url){
		if(api==null){
			api=new GenerateApiUrl(context);
		}
		GenerateApiUrl api=new GenerateApiUrl(context);
		// the head picture id is the part of the url after "id="
		Map<String,String> map=getParamsFromUrl(api.getHeadPicUpdateUrl(DBManager.getInstance(context).queryExtensionId(),
				url.substring(url.indexOf("id=")+3)));
		PostRequest postHead=new PostRequest(api.getServerUrl(), map, new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean result=response.getBoolean("result");
					// Only a true "result" writes to account row 1 and broadcasts
					// "self_info_update"; false, a missing key or any exception shows the retry
					// toast.
					if(result){
						ContentValues values=new ContentValues();
						values.put("headImage", url);
						context.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), values, null, null);
						Intent it=new Intent("self_info_update");
						context.sendBroadcast(it);
						Toast.makeText(context,
								"使用成功！", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(context,
								"使用失败，请重试！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context,
							"使用失败，请重试！", Toast.LENGTH_SHORT).show();
				}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	Toast.makeText(context,
            					"使用失败，请重试！",Toast.LENGTH_SHORT).show();
            }
        });
		VolleyRequestQueueSingleton.getInstance(context).addToRequestQueue(postHead);
	}
	
	private Map<String,String> getParamsFromUrl(String url){
		Map<String,String> map=null;
		// Everything after the first '?' is the query; a null URL or one without '?' gives an
		// empty map, never null.
		if(url!=null&&url.indexOf('?')!=-1){
			map=splitUrlQuery(url.substring(url.indexOf('?')+1));
		}
		if(map==null){
			map=new HashMap<String, String>();
		}
		return map;
	}
	
	public Map<String, String> splitUrlQuery(String query){
		Map<String, String> result = new HashMap<String, String>();
		String[] pairs = query.split("&");
		if (pairs != null && pairs.length > 0){
			for (String pair : pairs){
				// Splitting with limit 2 keeps any later '=' in the value, so "a=b=c" maps a to
				// "b=c". Pairs without '=' are dropped, repeated keys keep the last value, and
				// nothing is URL-decoded.
				String[] param = pair.split("=", 2);
				if (param != null && param.length == 2){
					result.put(param[0], param[1]);
				}
			}
			// Both branches return the map built so far, which is empty when no pair was usable.
			return result;
		}else{
			return result;
		}
	}
}
