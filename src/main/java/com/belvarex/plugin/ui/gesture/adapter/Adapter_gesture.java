/*
 * Binds a list of Bean_extension_phones to grid cells. A non-null entry shows a saved gesture
 * image with a name and phone number, and a null entry becomes an "add" cell. For each entry,
 * getView reads the head image and extension number from the database by contacts id, takes the
 * display name from the system contacts, and loads the gesture PNG from the app's image directory.
 * A tap opens Activity_gesture_edit_Activity with the old values as extras. While delete mode is
 * on, a tap instead asks for confirmation and then clears the gesture column for that phone
 * number. The delete-mode flag is shared by every cell and is changed through setShowDelete, which
 * forces a full redraw.
 */
package com.belvarex.plugin.ui.gesture.adapter;

import android.content.ContentValues;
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
import com.belvarex.plugin.ui.beans.Bean_extension_phones;
import com.belvarex.plugin.ui.gesture.Activity_gesture;
import com.belvarex.plugin.ui.gesture.Activity_gesture_edit_Activity;
import com.belvarex.plugin.utils.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;

public class Adapter_gesture extends BaseAdapter {
	private Activity_gesture mContext;
	private ArrayList<Bean_extension_phones> mContactslist;
	/**
	 * When true, every gesture cell shows its delete button, and tapping a gesture cell asks to
	 * delete it instead of opening the editor.
	 */
	private boolean isShowDelete = false;
	/**
	 * Screen size from Common.getDevicePix; only index 0 is read, and a third of it sizes the
	 * cells and the scaled bitmap.
	 */
	private int[] devicePix;

	public Adapter_gesture(Activity_gesture context,
			ArrayList<Bean_extension_phones> contactslist) {
		mContext = context;
		mContactslist = contactslist;
		devicePix = Common.getDevicePix(mContext);
	}

	@Override
	public int getCount() {
		return mContactslist.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the bean, so getItem(3) yields Integer 3.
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
					R.layout.item_gesture, null);
			holder = new holderGesture();
			holder.delete = (ImageButton) convertView
					.findViewById(R.id.imageButton_delete);
			holder.addButton = (ImageButton) convertView
					.findViewById(R.id.gesture_add_list);
			// The minimum side is a third of devicePix[0]; for example, 1080 gives 360 pixels.
			holder.addButton.setMinimumHeight(devicePix[0] / 3);
			holder.addButton.setMinimumWidth(devicePix[0] / 3);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.textView_name);
			holder.phone = (TextView) convertView
					.findViewById(R.id.textView_phone);
			// 将Holder存储到convertView中
			convertView.setTag(holder);
		} else {
			// 从convertView中获取Holder
			holder = (holderGesture) convertView.getTag();
		}
		// A null entry stands for the add cell, which the else branch below draws.
		final Bean_extension_phones phoneBean = mContactslist.get(position);
		final String realName;
		if (null != phoneBean) {
			final String contactsID = phoneBean.getContactsId();
			// Selects rows whose contacts_id equals the bean's contacts id; the id is concatenated
			// into the selection string.
			Cursor cursor = DBManager.getInstance(mContext)
					.queryCPCursor(new String[] {},
							"contacts_id" + "=" + contactsID,
							null, null);
			String headImage = null;
			String extPhone= null;
			
			if (null != cursor && cursor.moveToFirst()) {
				// Only the first matching row is read; if no row matches, the column reads
				// below are skipped.
				// 头像路径
				headImage = cursor.getString(cursor
						.getColumnIndex("head_image"));
				//extension 号码
				extPhone = cursor.getString(cursor
						.getColumnIndex("phone_number"));
			}
			// Copied into a final local so the click listener below can capture the value, because
			// headImage is reassigned above.
			final String headImageCopy = headImage;
			
			// Closed before the remaining lookups, so the cursor does not outlive this call even
			// when no row matched.
			if (null != cursor) {
				cursor.close();
			}
			// 姓名
			realName = DBManager.getInstance(mContext)
					.queryContactNameFromSystemContactByContactId(contactsID);
			// 手势图片
			String imagePath = Common.getImagePath(mContext) + "/"
					+ "gesture_" + phoneBean.getGesture() + ".png";
			File file = new File(imagePath);
			// Reset on every bind because convertView may be a recycled add cell whose background
			// was changed in the else branch.
			holder.addButton.setBackgroundColor(0xFFECEFF1); // item_gesture.xml's background
			// Without an existing file and a non-blank gesture name, the image is cleared so a
			// recycled row does not keep showing another contact's gesture.
			if (file.exists()&&!TextUtils.isEmpty(phoneBean.getGesture().trim())) {
				Bitmap bm;
				try {
					bm = Common.getDiskBitmap(imagePath);
					// Scaled with the sizes devicePix[0]/3+20 and devicePix[0]/3-20; for example,
					// 380 and 340 when devicePix[0] is 1080.
					bm = Common.zoomImg(bm, devicePix[0] / 3+20, devicePix[0] / 3-20);
					holder.addButton.setImageBitmap(bm);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				holder.addButton.setImageDrawable(null);
			}
			// Falls back to the extension number when the system contact has no name; extPhone
			// stays null when no database row matched.
			if (!TextUtils.isEmpty(realName)) {
				holder.nameText.setText(realName);
			} else {
				holder.nameText.setText(extPhone);
			}
			holder.phone.setText(phoneBean.getPhoneNumber());
			holder.phone.setVisibility(View.VISIBLE);
			holder.delete.setVisibility(isShowDelete() ? View.VISIBLE
					: View.GONE);
			holder.addButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is read at click time, not bind time, so a delete-mode change after
					// binding still changes what this tap does.
					if (!isShowDelete()) {
						// 跳转到手势编辑界面
						Intent intent = new Intent(mContext,
								Activity_gesture_edit_Activity.class);
						intent.putExtra("oldGesture", phoneBean.getGesture());
						intent.putExtra("oldName", realName);
						intent.putExtra("oldPhone", phoneBean.getPhoneNumber());
						intent.putExtra("oldHeadImage", headImageCopy);
						mContext.startActivity(intent);
					} else {

						// The confirmation dialog is owned by the activity; both buttons cancel
						// mContext.dialog, and only the "删除" button clears the gesture first.
						mContext.showMyOKProgressDialog("删除手势", "确认删除手势？",
								"删除", new OnClickListener() {
									@Override
									public void onClick(View v) {
										ContentValues values = new ContentValues();
										// Writes an empty gesture instead of removing the row, so
										// the phone entry stays in the table without a gesture.
										values.put(
												"gesture",
												"");
										// sqlEscapeString quotes the phone number, so it forms a
										// single string literal in the WHERE clause.
										DBManager
												.getInstance(mContext)
												.updateCPTable(
														"phone_number"
																+ "="
																+ DatabaseUtils.sqlEscapeString(String.valueOf(phoneBean.getPhoneNumber())),
																values);
										mContext.dialog.cancel();
									}
								}, null, new OnClickListener() {
									@Override
									public void onClick(View v) {
										mContext.dialog.cancel();
									}
								});
					}
				}
			});
		} else {
			// Add cell: shows the add drawable, and hides the delete button and phone text
			// whatever the delete flag is.
			holder.addButton.setBackgroundColor(8);
			holder.addButton.setImageResource(R.drawable.gesture_add_contact);
			holder.addButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.delete.setVisibility(View.GONE);
			holder.phone.setVisibility(View.GONE);
			holder.addButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Leaves delete mode and sets the activity's first flag, then opens the editor
					// with id -1 and empty old values.
					setShowDelete(false);
					mContext.setFirstFlag(true);
					Intent intent = new Intent(mContext,
							Activity_gesture_edit_Activity.class);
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
		public TextView phone, nameText;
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
		// notifyDataSetInvalidated makes the list rebuild its views, so each delete button picks
		// up the new flag.
		this.isShowDelete = isShowDelete;
		this.notifyDataSetInvalidated();
	}

}
