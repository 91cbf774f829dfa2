/*
 * Feeds a list of feedback chat rows, where each Feedback item can show the user's own message, a
 * reply, or both. setData replaces the list from the "feedbacks" field of a server JSON object and
 * reverses it. addTextMessage and addPicMessage append local messages at the end. Each change
 * calls notifyDataSetChanged, so getView redraws from listFeedback.
 */
package com.belvarex.plugin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.TimeUtil;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.beans.Bean_extension;
import com.belvarex.plugin.ui.mysettings.MyChatItemView;
import com.belvarex.plugin.ui.mysettings.OthersChatItemView;
import com.belvarex.plugin.ui.syssettings.Feedback;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户跟意见反馈的聊天适配器
 */
public class FeedBackAdapter extends BaseAdapter {

	private List<Feedback> listFeedback;
	private LayoutInflater mInflater;
	private Context context;
	private Bean_extension mybe = null ;
	
	public FeedBackAdapter(List<Feedback> listFeedback, Context context) {
		this.listFeedback = listFeedback;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		mybe = new Bean_extension();
		mybe = DBManager.getInstance(context).getUserBean();
	}

	@Override
	public int getCount() {
		return this.listFeedback.size();
	}

	@Override
	public Object getItem(int position) {
		return this.listFeedback.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setData(JSONObject json){
		
		Gson gson = new Gson();
		try {
			// Gson builds a new list from the "feedbacks" string, and reversing it flips the
			// server's order before the rows are shown.
			this.listFeedback = gson.fromJson(json.getString("feedbacks"), new TypeToken<List<Feedback>>(){}.getType());
			Collections.reverse(this.listFeedback);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}
	
	public void addTextMessage(String content){
		Feedback feedback = new Feedback();
		feedback.setCreateDate(TimeUtil.getTimeofYMDHMS());
		// A new local message is flagged with setFail(true); content type "1" marks text here, and
		// addPicMessage uses "2" for a picture.
		feedback.setFail(true);
		feedback.setContent(content);
		feedback.setContentType("1");
		// The item is appended to whatever list the adapter holds, so that list must accept add; a
		// list made by Gson in setData is an ArrayList.
		this.listFeedback.add(feedback);
		notifyDataSetChanged();
	}
	public void addPicMessage(String content){
		Feedback feedback = new Feedback();
		feedback.setCreateDate(TimeUtil.getTimeofYMDHMS());
		feedback.setFail(true);
		feedback.setContent(content);
		feedback.setContentType("2");
		this.listFeedback.add(feedback);
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Feedback feedback = this.listFeedback.get(position);

		ViewHolder holder = null;
		// A recycled row reuses the views it found on first inflation, stored in its tag, so
		// findViewById runs only once per row view.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_user_feedback, null);
			holder = new ViewHolder();
			holder.myMsgBox = (MyChatItemView) convertView.findViewById(R.id.myMsgBox);
			holder.othersMsgBox = (OthersChatItemView) convertView.findViewById(R.id.othersMsgBox);
			holder.rl_datetime = (RelativeLayout) convertView.findViewById(R.id.rl_datetime);
			holder.rl_redatetime = (RelativeLayout) convertView.findViewById(R.id.rl_redatetime);
			holder.datetime = (TextView) convertView.findViewById(R.id.datetime);
			holder.re_datetime = (TextView) convertView.findViewById(R.id.re_datetime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A non-null reply shows the other side's box and reply time; otherwise both are hidden,
		// which also clears a recycled row that showed a reply before.
		if (feedback.getReContent() != null) {
			holder.othersMsgBox.initFeedback(feedback);
			holder.othersMsgBox.setVisibility(View.VISIBLE);
			holder.rl_redatetime.setVisibility(View.VISIBLE);
			holder.re_datetime.setText(feedback.getReDate());
		} else {
			holder.othersMsgBox.setVisibility(View.GONE);
			holder.rl_redatetime.setVisibility(View.GONE);
		}
		// The same rule applies to the user's own content and its creation time, and a single row
		// can show both boxes.
		if (feedback.getContent() != null) {
			holder.myMsgBox.initFeedback(feedback);
			holder.myMsgBox.setVisibility(View.VISIBLE);
			holder.rl_datetime.setVisibility(View.VISIBLE);
			holder.datetime.setText(feedback.getCreateDate());
		} else {
			holder.myMsgBox.setVisibility(View.GONE);
			holder.rl_datetime.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	static class ViewHolder {
		MyChatItemView myMsgBox;
		RelativeLayout rl_datetime;
		RelativeLayout rl_redatetime;
		TextView datetime;
		TextView re_datetime;
		OthersChatItemView othersMsgBox;
	}
}
