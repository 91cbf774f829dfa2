/*
 * Binds one contact's Bean_extension_phones entries to grid cells that show the gesture image, the
 * phone number and the phone type; a null entry renders an add cell. The contact id comes from the
 * first row of the cursor given to the constructor, and the head image URL is the constructor's
 * headGesUrl, so both are the same for every row. A tap opens
 * Activity_gesture_edit_Activity_contacts with the row's old values. In delete mode, a tap instead
 * shows a confirmation on the hosting Base_activity that clears the gesture column for that phone
 * number. setShowDelete changes the shared flag and invalidates the adapter so every cell redraws.
 */
package com.belvarex.plugin.ui.gesture.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.beans.Bean_extension_phones;
import com.belvarex.plugin.ui.gesture.Activity_gesture_edit_Activity_contacts;
import com.belvarex.plugin.utils.Common;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class Adapter_gesture_contacts extends BaseAdapter {
	/**
	 * Must be a Base_activity at runtime, because the delete path casts it to reach
	 * showMyOKProgressDialog and its dialog.
	 */
	private Context mContext;
	private ArrayList<Bean_extension_phones> mContactslist;
	private boolean isShowDelete = false;
	private int[] devicePix;
	/**
	 * Cursor supplied by the caller; this adapter reads only the contacts_id of its first row and
	 * never closes it.
	 */
	Cursor mcursor;
	/**
	 * Passed unchanged to the editor as the oldHeadImage extra for every row.
	 */
	private String headGesUrl;

	public Adapter_gesture_contacts(Context context,
			ArrayList<Bean_extension_phones> contactslist, Cursor cursor,
			String headGesUrl) {
		mContext = context;
		mContactslist = contactslist;
		devicePix = Common.getDevicePix(mContext);
		this.mcursor = cursor;
		this.headGesUrl = headGesUrl;
	}

	@Override
	public int getCount() {
		return mContactslist.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the bean, so getItem(2) yields Integer 2.
		return position;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holderGesture holder = null;
		// 如果缓存convertView为空，则需要创建View
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_gesture_contacts, null);
			holder = new holderGesture();
			holder.delete = (ImageButton) convertView
					.findViewById(R.id.imageButton_delete_contacts);
			holder.addButton = (ImageButton) convertView
					.findViewById(R.id.gesture_add_list_contacts);
			// The minimum side is a third of devicePix[0]; for example, 720 gives 240 pixels.
			holder.addButton.setMinimumHeight(devicePix[0] / 3);
			holder.addButton.setMinimumWidth(devicePix[0] / 3);
			holder.phone = (TextView) convertView
					.findViewById(R.id.textView_phone_contacts);
			holder.phoneType = (TextView) convertView
					.findViewById(R.id.textView_type_contacts);
			// 将Holder存储到convertView中
			convertView.setTag(holder);
		} else {
			// 从convertView中获取Holder
			holder = (holderGesture) convertView.getTag();
		}
		final Bean_extension_phones phoneBean = mContactslist.get(position);
		if (null != phoneBean) {
			// 手势图片
			String imagePath = Common.getImagePath(mContext) + "/"
					+ "gesture_" + phoneBean.getGesture() + ".png";
			// The loaded and scaled bitmap is set on the button, replacing whatever image a
			// recycled row showed before.
			if (!TextUtils.isEmpty(phoneBean.getGesture())) {
				Bitmap bm;
				try {
					bm = Common.getDiskBitmap(imagePath);
					// The two sizes are devicePix[0]/3+20 and devicePix[0]/3-20; for example, 260
					// and 220 when devicePix[0] is 720.
					bm = Common.zoomImg(bm, devicePix[0] / 3 + 20,
							devicePix[0] / 3 - 20);
					holder.addButton.setImageBitmap(bm);
					// The background is set only after the bitmap loaded, so a failed load keeps
					// the recycled cell's previous image and background.
					holder.addButton.setBackgroundColor(0xFFECEFF1); // item_gesture_contacts.xml's background
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// An entry with an empty gesture draws the same add drawable as the null add cell,
				// but keeps this row's phone text and click behaviour.
				holder.addButton.setBackgroundColor(8);
				holder.addButton
						.setImageResource(R.drawable.gesture_add_contact);
				holder.addButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			String phoneType = "";
			// Removes every "+86" occurrence for display; for example, "+861234" becomes "1234".
			String phone = phoneBean.getPhoneNumber().replace("+86", "");

			// Rewinds to the first row on every bind, and the result of moveToFirst is not
			// checked, so the cursor has to hold at least one row.
			mcursor.moveToFirst();
			mcursor.getCount();
			String contactsID = mcursor.getString(mcursor
					.getColumnIndex("contacts_id"));

			final String realName = DBManager.getInstance(mContext)
					.queryContactNameFromSystemContactByContactId(contactsID);
			final String headImageUrl = headGesUrl;

			// "[0-9]*" matches the whole string only when it is all digits or empty; for example,
			// "1234" gets a type, while "12-34" leaves phoneType empty.
			Pattern pattern = Pattern.compile("[0-9]*");
			Boolean isNumer = pattern.matcher(phone).matches();
			if (isNumer) {
				// A null type falls back to the label "电话".
				if (phoneBean.getPhoneType() == null) {
					phoneType = "电话";
				} else {
					phoneType = phoneBean.getPhoneType();
				}
			}

			holder.phoneType.setText(phoneType);
			holder.phone.setText(phone);
			holder.delete.setVisibility(isShowDelete() ? View.VISIBLE
					: View.GONE);
			holder.addButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is read when the tap happens, so turning on delete mode after
					// binding switches this cell to the delete path.
					if (!isShowDelete()) {
						// 跳转到手势编辑界面
						Intent intent = new Intent(mContext,
								Activity_gesture_edit_Activity_contacts.class);
						intent.putExtra("oldGesture", phoneBean.getGesture());
						intent.putExtra("oldName", realName);
						intent.putExtra("oldPhone", phoneBean.getPhoneNumber());
						intent.putExtra("oldHeadImage", headImageUrl);
						mContext.startActivity(intent);
					} else {

						((Base_activity) mContext).showMyOKProgressDialog(
								"删除手势", "确认删除手势？", "删除", new OnClickListener() {
									@Override
									public void onClick(View v) {
										ContentValues values = new ContentValues();
										// Stores an empty gesture rather than deleting the row, so
										// the phone entry stays without a gesture.
										values.put(
												"gesture",
												"");
										DBManager
												.getInstance(mContext)
												.updateCPTable(
														"phone_number"
																+ "="
																+ DatabaseUtils.sqlEscapeString(String.valueOf(phoneBean.getPhoneNumber())),
																values);
										((Base_activity) mContext).dialog
												.cancel();
									}
								}, null, new OnClickListener() {
									@Override
									public void onClick(View v) {
										((Base_activity) mContext).dialog
												.cancel();
									}
								});
					}
				}
			});
		} else {
			// Add cell: shows the add drawable and hides the delete button, whatever the delete
			// flag is.
			holder.addButton.setBackgroundColor(8);
			holder.addButton.setImageResource(R.drawable.gesture_add_contact);
			holder.addButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.delete.setVisibility(View.GONE);
			// This branch is only taken when phoneBean is null, so the add cell shows no number.
			String phoneType = "";
			holder.phoneType.setText(phoneType);
			holder.phone.setText("");

			holder.addButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Leaves delete mode, then opens the editor with id -1 and empty old values.
					setShowDelete(false);
					Intent intent = new Intent(mContext,
							Activity_gesture_edit_Activity_contacts.class);
					intent.putExtra("id", -1);
					intent.putExtra("oldGesture", "");
					intent.putExtra("oldName", "");
					intent.putExtra("oldPhone", "");
					intent.putExtra("oldHeadImage", "");
					mContext.startActivity(intent);
				}
			});
		}
		return convertView;
	}

	class holderGesture {
		public ImageButton gestureAddImage, addButton, delete;
		public TextView phone, phoneType;
	}

	class ContactsRowInfos implements Serializable {
		private static final long serialVersionUID = 1L;
		int id;
		String extionCode;
		String phone;
		String number;
		boolean freemark;
		String gesture;
		boolean isAdd;
		boolean isUser;
	}

	public boolean isShowDelete() {
		return isShowDelete;
	}

	public void setShowDelete(boolean isShowDelete) {
		this.isShowDelete = isShowDelete;
		// Invalidation makes the list rebuild every view, so each delete button's visibility
		// follows the new flag.
		this.notifyDataSetInvalidated();
	}

}
