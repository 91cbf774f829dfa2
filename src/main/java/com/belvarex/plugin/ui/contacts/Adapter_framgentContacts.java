/*
 * Binds contact rows from a cursor to list items, reading one of two column schemas: a cursor with
 * a "sort_key" column is read as system contacts (contact_id, data1, sort_key), any other as a
 * table with contacts_id, phone_number, head_image and first_word. newView inflates a row, hides
 * its optional parts, caches its child views in a holderContacts tag and wires click handlers.
 * bindView fills a ContactsRowInfos for the row and sets it as the tag of the delete button, head
 * image and name text, which those handlers read back. Handlers forward user actions to the
 * OnContactAction listener, and the edit flag decides delete-button visibility at bind time.
 */
package com.belvarex.plugin.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.imageutils.UILManager;
import com.belvarex.plugin.ui.persettings.Per_settings;
import com.belvarex.plugin.utils.Common;

import java.io.Serializable;

public class Adapter_framgentContacts extends SimpleCursorAdapter {

	private Context mContext;
	private int imageWidth;
	private int imageHeight;

	private OnContactAction contactActionListener = null;
	/**
	 * When true, bindView shows the delete button on rows whose isUser is false; it is read only
	 * at bind time.
	 */
	private boolean isEditStatus = false;
	private Boolean isSystemTable = true;

	/**
	 * Maps the display_name column to the name TextView; flags 0 gives no auto-requery or content
	 * observer. The login_head drawable's intrinsic size is stored so every head image gets that
	 * size.
	 */
	public Adapter_framgentContacts(Context context, Cursor c) {
		super(context, R.layout.fragment_contacts_item, c,
				new String[] { "display_name" },
				new int[] { R.id.fragment_contactsItem_name }, 0);

		mContext = context;

		Drawable head = mContext.getResources().getDrawable(
				R.drawable.login_head);
		imageWidth = head.getIntrinsicWidth();
		imageHeight = head.getIntrinsicHeight();

	}

	public boolean isEditStatus() {
		return isEditStatus;
	}

	public void setEditStatus(boolean isEditStatus) {
		this.isEditStatus = isEditStatus;
	}

	public void setOnContactActionListener(OnContactAction listener) {
		contactActionListener = listener;
	}

	public interface OnContactAction {
		void deleteContacts(String phone, int id,String contactsId);

		void viewDetails(View view, int id, String number, int position);

		void placeCall(String name, String phoneNumber);

		void placeGsmCall(String number);

		void longClick();
	}

	/**
	 * Unlike setEditStatus, also calls notifyDataSetChanged so visible rows rebind and drop their
	 * delete buttons.
	 */
	public void cancelEditStutus() {
		isEditStatus = false;
		notifyDataSetChanged();
	}

	public void setIsSystemTable(Boolean isSystemTable) {
		this.isSystemTable = isSystemTable;
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// super.newView inflates the constructor's layout; the fallback inflates the same layout
		// if it returns null.
		View view = super.newView(context, cursor, parent);
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.fragment_contacts_item, null);
		}

		// Stored as the view tag below; bindView casts getTag back to this type, so bound views
		// must come from newView.
		holderContacts holder = new holderContacts();

		holder.deleteBtn = (ImageView) view
				.findViewById(R.id.fragment_contactsItem_delete);
		holder.deleteBtn.setVisibility(View.GONE);

		holder.bottomDivider = (View) view
				.findViewById(R.id.fragment_contactsItem_bottomDivider);

		holder.freemark = (ImageView) view
				.findViewById(R.id.fragment_contactsItem_freemark);
		holder.freemark.setVisibility(View.GONE);

		holder.bottomDivider.setVisibility(View.INVISIBLE);

		holder.topDivider = view.findViewById(R.id.fragment_contactsItem_topDivider);
		holder.topDivider.setVisibility(View.INVISIBLE);

		holder.headImag = (ImageView) view
				.findViewById(R.id.fragment_contactsItem_headimg);
		holder.headImag.getLayoutParams().height = imageHeight;
		holder.headImag.getLayoutParams().width = imageWidth;
		holder.nameText = (TextView) view
				.findViewById(R.id.fragment_contactsItem_name);
		holder.separator = (TextView) view
				.findViewById(R.id.fragment_contactsItem_separator);
		holder.separator.setVisibility(View.INVISIBLE);

		final int position = cursor.getPosition();

		holder.headImag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag comes from bindView; if it is null the click does nothing. isUser rows
				// open Per_settings, others go to the listener.
				ContactsRowInfos info = (ContactsRowInfos) v.getTag();

				if (info != null) {
					if (info.isUser) {
						Intent intent = new Intent(mContext,
								Per_settings.class);

						mContext.startActivity(intent);

					} else {
						if (contactActionListener != null) {
							Log.e("po", "getPosition:" + position);

							// Last argument is 2 - position % 3: position 4 gives 4 % 3 = 1, so 1;
							// positions 0, 3, 6 give 2.
							contactActionListener.viewDetails(v, info.id,
									info.number, 2 - position % 3);
						}
					}

				}

			}
		});

		holder.headImag.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				if (contactActionListener != null) {
					contactActionListener.longClick();

				}

				// Returning true consumes the long press, so no click is delivered after it.
				return true;
			}
		});

		holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ContactsRowInfos info = (ContactsRowInfos) v.getTag();

				if (contactActionListener != null) {
					// info is the ContactsRowInfos set as this button's tag in bindView.
					contactActionListener.deleteContacts(info.phone, info.id, info.contactsId);

				}

			}
		});

		view.setTag(holder);

		return view;
	}

	public void setIsEditStatus(Boolean isEditStatus) {
		this.isEditStatus = isEditStatus;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final int position = cursor.getPosition();
		ContactsRowInfos conInfo = new ContactsRowInfos();

		// The schema is chosen from this cursor's columns on each bind.
		Boolean isSystemTable = isSystemTable(cursor);

		String seprartorStr = "";
		String preSeprartorStr = "";

		if (isSystemTable) {
			conInfo.contactsId = cursor.getString(cursor
					.getColumnIndex("contact_id"));
			conInfo.phone = cursor
					.getString(cursor
							.getColumnIndex("data1"));

			// System rows have no stored head image, so one is derived from the contact id;
			// parseInt throws NumberFormatException if contact_id is not numeric.
			conInfo.headUrl = Common.randomHeadImageByContactId(
					Integer.parseInt(conInfo.contactsId), context);

			conInfo.name = cursor
					.getString(cursor
							.getColumnIndex("display_name"));
		} else {
			conInfo.contactsId = cursor.getString(cursor
					.getColumnIndex("contacts_id"));
			conInfo.phone = cursor.getString(cursor
					.getColumnIndex("phone_number"));

			conInfo.headUrl = cursor.getString(cursor
					.getColumnIndex("head_image"));

			conInfo.name = cursor.getString(cursor
					.getColumnIndex("display_name"));
		}
		conInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
		conInfo.number = conInfo.phone;
		holderContacts holder = (holderContacts) view.getTag();

		holder.deleteBtn.setTag(conInfo);

		if (isEditStatus && !conInfo.isUser) {
			holder.deleteBtn.setVisibility(View.VISIBLE);
		} else {
			holder.deleteBtn.setVisibility(View.GONE);
		}

		holder.headImag.setTag(conInfo);

		UILManager.getInstance(context).loadHeadImage(conInfo.headUrl,
				holder.headImag);

		holder.nameText.setTag(conInfo);

		// TextUtils.isEmpty covers null and "", so a nameless contact shows its phone number.
		String rName = cursor.getString(cursor
				.getColumnIndex("display_name"));
		if (!TextUtils.isEmpty(rName)) {
			setViewText(holder.nameText, rName);
		} else {
			setViewText(holder.nameText, conInfo.phone);
		}

		// Only every third row can carry a section separator
		if (position % 3 == 0) {
			// Example: row 6 compares its initial with row 3, while rows 4 and 5 take the else
			// branch.
			String sortKey = "";

			if (isSystemTable) {
				sortKey = cursor.getString(cursor
						.getColumnIndex("sort_key"));
			} else {
				sortKey = cursor.getString(cursor
						.getColumnIndex("first_word"));
			}
			seprartorStr = PinyinUtils.converterToFirstSpell(
					sortKey.substring(0, 1).toUpperCase());

			// For rows 0 to 2 the check fails and preSeprartorStr stays "", so the row's initial
			// is always shown.
			int prePosition = position - 3;
			if (prePosition >= 0 && cursor.moveToPosition(prePosition)) {

				if (isSystemTable) {
					sortKey = cursor.getString(cursor
							.getColumnIndex("sort_key"));
					preSeprartorStr = sortKey.substring(0, 1);
					preSeprartorStr = PinyinUtils.converterToFirstSpell(
							preSeprartorStr.substring(0, 1).toUpperCase());
				} else {

					// The non-system branch uses first_word as stored, without the pinyin
					// conversion applied to sort_key.
					preSeprartorStr = cursor.getString(cursor
							.getColumnIndex("first_word"));

				}

			}

			// Puts the cursor back on the row being bound, since the comparison moved it three
			// rows back.
			cursor.moveToPosition(position);

			if (seprartorStr == preSeprartorStr
					|| seprartorStr.equalsIgnoreCase(preSeprartorStr)) {

				holder.separator.setVisibility(View.INVISIBLE);
			} else {
				char[] chrs = seprartorStr.toCharArray();

				// 100 stands in when there is no previous initial; it is above '9', so a leading
				// digit then shows "#".
				int preValue = 100;

				if (!TextUtils.isEmpty(preSeprartorStr)) {
					preValue = preSeprartorStr.toCharArray()[0];
				}

				// Example: current "3" after "B" shows "#", after "2" stays hidden, so digit rows
				// share one "#" header; current "C" shows "C".
				if (chrs[0] < '9') {
					if (preValue > '9') {
						seprartorStr = "#";

						holder.separator.setText(seprartorStr);
						holder.separator.setVisibility(View.VISIBLE);
					} else {
						holder.separator.setVisibility(View.INVISIBLE);
					}
				} else {
					holder.separator.setText(seprartorStr);
					holder.separator.setVisibility(View.VISIBLE);
				}

			}

		} else {
			holder.separator.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * getColumnIndex returns -1 when the column is absent, so only cursors with sort_key count as
	 * system contacts.
	 */
	public Boolean isSystemTable(Cursor cursor) {
		int sortKeyIndex = cursor
				.getColumnIndex("sort_key");
		if (sortKeyIndex != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Per-row snapshot shared as a tag by three views; bindView copies phone into number.
	 */
	class ContactsRowInfos implements Serializable {

		private static final long serialVersionUID = 1L;
		int id;
		String number;
		String phone;
		String phoneNumber;
		String name;
		String headUrl;
		String contactsId;
		boolean isUser;
		boolean freemark;
	}

	/**
	 * Caches a row's child views so bindView can skip findViewById.
	 */
	class holderContacts {
		public TextView nameText;
		public ImageView headImag;
		public ImageView freemark;
		public ImageView deleteBtn;
		public View bottomDivider;
		public View topDivider;
		public TextView separator;

	}

}
