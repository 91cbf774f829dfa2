/*
 * Shows one category of wallet items in a list, chosen by the integer "mark" extra. The values 0,
 * 1 and 2 select the record whose type id is 5, 6 or 8, a matching window title and a row layout.
 * The data is the "records" array of the JSON object TipJsonManager returns for BONUS_TIP_JSON,
 * turned into Records objects by Gson, and the chosen record backs a BonusAdapter. Picture rows
 * can post a head-picture change to the server and, on success, write it into the local account
 * row and broadcast an update.
 */
package com.belvarex.plugin.ui.mysettings;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belvarex.plugin.R;
import com.belvarex.plugin.api.SipProfile;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.PostRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusListActivity extends Base_activity {

	private ListView lvBonus;
	private BonusAdapter adapter;
	/**
	 * Category selector from the launching intent, and -1 when the extra is absent, in which case
	 * no adapter and no title are set. The adapter's getView also reads it to pick the row layout.
	 */
	private int mark;
	int[] items = { R.layout.item_my_purse_child_bonus,
			R.layout.item_my_purse_child_face,
			R.layout.item_my_purse_child_didi, R.layout.item_my_purse_child_code };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bonus_list);
		// Order matters: initDatas calls setAdapter on lvBonus, so the list view must be looked up
		// first, and initTitle switches on mark, which initDatas assigns.
		initViews();
		initDatas();
		initTitle();
	}

	private void initDatas() {
		mark = getIntent().getIntExtra("mark", -1);

		JSONObject jsonObject = TipJsonManager.getJsonObjectFromSp(
				TipJsonManager.BONUS_TIP_JSON, this);

		ArrayList<Records> arrRecords = null;

		// A malformed or missing "records" entry is only logged; arrRecords then stays null and
		// the list is left without an adapter.
		try {
			Gson gson = new Gson();
			arrRecords = gson.fromJson(jsonObject.getString("records"),
					new TypeToken<List<Records>>() {
					}.getType());

		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (arrRecords != null) {
			// Each case scans every record and keeps the last one with the wanted type id, so
			// duplicates resolve to the later entry. For example, mark 1 with records of type ids
			// 5, 6, 6 binds the third record; if none matches, adapter stays null.
			switch (mark) {
			case 0:
				for (int i = 0; i < arrRecords.size(); i++) {
					if (arrRecords.get(i).getTypeId() == 5) {
						adapter = new BonusAdapter(arrRecords.get(i), this);
					}
				}
				break;

			case 1:
				for (int i = 0; i < arrRecords.size(); i++) {
					if (arrRecords.get(i).getTypeId() == 6) {
						adapter = new BonusAdapter(arrRecords.get(i), this);
					}
				}
				break;

			case 2:
				for (int i = 0; i < arrRecords.size(); i++) {
					if (arrRecords.get(i).getTypeId() == 8) {
						adapter = new BonusAdapter(arrRecords.get(i), this);
					}
				}
				break;
			}
			// When no record matched, or mark was not 0 to 2, this passes null and the list shows
			// nothing.
			lvBonus.setAdapter(adapter);
		}
	}

	private void initViews() {
		lvBonus = (ListView) findViewById(R.id.lv_bonus);
	}

	public void initTitle() {
		switch (mark) {
		case 0:
			this.setTitle("头像卡");
			break;

		case 1:
			this.setTitle("现金红包");
			break;

		case 2:
			this.setTitle("优惠券");
			break;
		}
		// Runs for every mark, including values that set no title.
		setBackBtn();
	}

	private void setBackBtn() {
		// titleLeftBtn is inherited from Base_activity; the back arrow in the title bar simply
		// closes this activity.
		titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
		titleLeftBtn.setVisibility(View.VISIBLE);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleLeftBtn.setImageResource(R.drawable.back);
	}

	/**
	 * Binds the activity records of one Records entry. Every row uses the layout for the
	 * activity's current mark, so a recycled convertView always carries the holder type that its
	 * tag cast expects.
	 */
	class BonusAdapter extends BaseAdapter {

		private Records records;
		private Context context;
		private LayoutInflater mInflater;
		private GenerateApiUrl api=null;

		public BonusAdapter(Records records, Context context) {
			super();
			this.records = records;
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count comes from the record's own count rather than the list size, while
			// getItem and getView index getActivityRecords(), so the two must agree or a row
			// lookup goes out of range.
			return records.getCount();
		}

		@Override
		public Object getItem(int position) {
			return records.getActivityRecords().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ActivityRecord activityRecord = records.getActivityRecords()
					.get(position);
			switch (mark) {
			case 0:
				final FaceViewHolder faceViewHolder;
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.item_my_purse_child_face, null);
					faceViewHolder = new FaceViewHolder();
					faceViewHolder.ivFace = (ImageView) convertView
							.findViewById(R.id.hv_face);
					faceViewHolder.tvUse = (TextView) convertView
							.findViewById(R.id.tv_use);
					convertView.setTag(faceViewHolder);
				} else {
					faceViewHolder = (FaceViewHolder) convertView.getTag();
				}
				// Captured in a final local so the click listener uses this row's picture; each
				// bind replaces the previous listener on a recycled view.
				final String url = activityRecord.getUrl();
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.feedback_loading)
						.cacheInMemory(true).cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.RGB_565).build();
				ImageLoader.getInstance().displayImage(url,
						faceViewHolder.ivFace, options);
				faceViewHolder.tvUse.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						useHeadNow(url);

					}

				});
				break;

			case 1:
				final LuckyMoneyViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.item_my_purse_child_bonus, null);
					holder = new LuckyMoneyViewHolder();
					holder.tvDate = (TextView) convertView
							.findViewById(R.id.tv_date);
					holder.tvBalance = (TextView) convertView
							.findViewById(R.id.tv_balance);
					convertView.setTag(holder);
				} else {
					holder = (LuckyMoneyViewHolder) convertView.getTag();
				}
				holder.tvDate.setText(activityRecord.getCreateDate());
				holder.tvBalance.setText(activityRecord.getContent());
				break;

			case 2:
				TicketViewHolder ticketViewHolder;
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.item_my_purse_child_code, null);
					ticketViewHolder = new TicketViewHolder();
					ticketViewHolder.tvDate = (TextView) convertView
							.findViewById(R.id.tv_date);
					ticketViewHolder.tvName = (TextView) convertView
							.findViewById(R.id.tv_name);
					ticketViewHolder.tvOperate = (TextView) convertView
							.findViewById(R.id.tv_operate);
					convertView.setTag(ticketViewHolder);
				} else {
					ticketViewHolder = (TicketViewHolder) convertView.getTag();
				}
				ticketViewHolder.tvDate.setText(activityRecord.getUpdateDate());
				ticketViewHolder.tvName.setText(activityRecord.getLuckbagName());
				// Coupon rows open the web view under the coupon title; a null or empty record URL
				// falls back to a fixed home page.
				String URL2 = activityRecord.getUrl();
				ticketViewHolder.tvOperate
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context,
										WebViewActivity.class);
								intent.putExtra("TITLE", "优惠券");
								if (URL2 != null && !URL2.isEmpty()) {
									intent.putExtra("URL", URL2);
								} else {
									intent.putExtra("URL",
											"http://www.vendor-home.example");
								}
								context.startActivity(intent);
							}

						});
				break;
			}
			return convertView;
		}

		class FaceViewHolder {
			ImageView ivFace;
			TextView tvUse;
		}

		class LuckyMoneyViewHolder {
			TextView tvDate;
			TextView tvBalance;
		}

		class TicketViewHolder {
			TextView tvDate;
			TextView tvName;
			TextView tvOperate;
		}

		/**
		 * Asks the server to make the given picture the user's head picture. The picture id is the
		 * text after the first "id=", so a URL ending "?id=42" yields "42", and with no "id=" the
		 * index is -1 and the substring starts at offset 2. The query parameters of the generated
		 * update URL become the POST body sent to the server URL.
		 */
		private void useHeadNow(String url) {
			if(api==null){
				api=new GenerateApiUrl(context);
			}
			GenerateApiUrl api=new GenerateApiUrl(context);
			// the head picture id is the part of the url after "id="
			Map<String, String> map = getParamsFromUrl(api.getHeadPicUpdateUrl(
					DBManager.getInstance(context).queryExtensionId(),
					url.substring(url.indexOf("id=") + 3)));
			PostRequest postHead = new PostRequest(api.getServerUrl(), map,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							try {
								boolean result = response.getBoolean("result");
								// On success the headImage column of account row 1 is set to the
								// picture URL, and a "self_info_update" broadcast lets other
								// screens refresh. A false result, a missing "result" key or any
								// exception while handling all show the same retry toast.
								if (result) {
									ContentValues values = new ContentValues();
									values.put("headImage", url);
									context.getContentResolver()
											.update(ContentUris
													.withAppendedId(
															SipProfile.ACCOUNT_ID_URI_BASE,
															1), values, null,
													null);
									Intent it = new Intent("self_info_update");
									context.sendBroadcast(it);
									Toast.makeText(context,
											"使用成功！", Toast.LENGTH_SHORT).show();
								} else {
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
							// Network or server errors reported by Volley show the same retry
							// message as a false result.
							Toast.makeText(context,
									"使用失败，请重试！",Toast.LENGTH_SHORT).show();
						}
					});
			// The request runs asynchronously, and the listeners above are called later, on the
			// main thread under Volley's default delivery.
			VolleyRequestQueueSingleton.getInstance(context).addToRequestQueue(
					postHead);
		}
	}
}
