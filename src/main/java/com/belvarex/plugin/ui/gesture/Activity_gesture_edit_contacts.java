/*
 * Lets the user set or change the unlock gesture bound to one contact phone number. Contact
 * details come from the host activity's Intent extras at start, or from chooseOne when a contact
 * is picked; both paths then call initWidget to reset the screen and the input state. Each
 * completed pattern arrives in onComplete, which steps through the states held in whatDoing:
 * confirm the old gesture if one exists, enter a new one, then repeat it. A repeat that matches
 * and is not already in use is saved as an image in the app's image directory and written to the
 * gesture column of the row with the matching phone number.
 */
package com.belvarex.plugin.ui.gesture;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.Base_fragment;
import com.belvarex.plugin.ui.beans.Bean_extension;
import com.belvarex.plugin.ui.contacts.Fragment_contacts;
import com.belvarex.plugin.ui.gesture.widgets.LocusPassWordView;
import com.belvarex.plugin.ui.persettings.widgets.HeadView;
import com.belvarex.plugin.ui.persettings.widgets.ImageCacheManager;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.CompatibleUtils;

/**
 * 手势编辑Activity
 * 
 */
public class Activity_gesture_edit_contacts extends Base_fragment implements
		LocusPassWordView.OnCompleteListener, Fragment_contacts.OnChooseContact {
	private ImageView layout_titlebar_leftBtn;
	private TextView layout_titlebar_text;
	private TextView gesture_text;
	private LocusPassWordView mPassWordView;
	private String firstGesture;// 第一次输入的手势
	/**
	 * Always one of the three constants below; initWidget picks the starting state and onComplete
	 * moves between them.
	 */
	private int whatDoing;// 当前手势操作：0.输入原手势；1.输入新手势；2.再次输入新手势
	private static final int INPUT_OLD_GESTURE = 0;
	private static final int NEW_GESTURE_1 = 1;
	private static final int NEW_GESTURE_2 = 2;
	private String oldGesture;
	private static final String THIS_FILE = "Activity_gesture_edit_contacts";
	/**
	 * An empty oldPhone means no number is selected, which keeps the pattern pad disabled.
	 */
	private String oldPhone;
	private String oldName;
	private String oldHeadImage;
	private int id;
	private HeadView gesture_ba;
	private ImageLoader loader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.activity_gesture_edit_contacts, container, false);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initDate must run first, because initWidget at the end of this method reads the fields
		// it fills.
		initDate();
		mPassWordView = (LocusPassWordView) view
				.findViewById(R.id.mPassWordView_contacts);
		mPassWordView.setOnCompleteListener(this);
		gesture_text = (TextView) view
				.findViewById(R.id.gesture_text_contacts);
		layout_titlebar_text = (TextView) view
				.findViewById(R.id.layout_titlebar_title);
		layout_titlebar_leftBtn = (ImageView) view
				.findViewById(R.id.layout_titlebar_leftBtn);
		layout_titlebar_leftBtn.setImageResource(R.drawable.back);
		layout_titlebar_leftBtn.setVisibility(View.VISIBLE);
		gesture_ba = (HeadView) view.findViewById(R.id.gesture_ba);
		CompatibleUtils.setBackgroud(view.findViewById(R.id.head_view_rl), null);
		gesture_ba.setErrorImageResId(R.drawable.gesture_item_background);
		gesture_ba.setDefaultImageResId(R.drawable.login_head);
		loader = ImageCacheManager.getInstance().getImageLoader();
		gesture_ba.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		layout_titlebar_leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		initTitle();
		initWidget();
	}

	private void initDate() {
		// Any missing string extra stays null, which initWidget treats the same as an empty
		// string.
		Intent getDate = getActivity().getIntent();
		id = getDate.getIntExtra("oldGesture", -1);
		oldGesture = getDate.getStringExtra("oldGesture");
		oldName = getDate.getStringExtra("oldName");
		oldPhone = getDate.getStringExtra("oldPhone");
		oldHeadImage = getDate.getStringExtra("oldHeadImage");
	}

	private void initWidget() {
		Log.e(THIS_FILE, "1whatDoing:" + whatDoing);
		// A stored gesture must be confirmed before a new one is accepted; with none, input starts
		// directly at the first new entry.
		if (!TextUtils.isEmpty(oldGesture)) {
			showToast("请先输入原手势！");
			whatDoing = INPUT_OLD_GESTURE;
		} else {
			whatDoing = NEW_GESTURE_1;
		}
		// Touch on the pad is only enabled once a phone number is known, so no pattern can be
		// drawn before a number is selected.
		if (!TextUtils.isEmpty(oldPhone)) {
			mPassWordView.enableTouch();
			layout_titlebar_text.setText(oldName);
			gesture_text.setText(oldName + "  " + oldPhone);
		} else {
			layout_titlebar_text.setText(R.string.gesture_new);
			mPassWordView.disableTouch();
		}
		// The head image view is shown only when an image URL is known, otherwise it is hidden.
		if (!TextUtils.isEmpty(oldHeadImage)) {
			gesture_ba.setVisibility(View.VISIBLE);
			gesture_ba.setImageUrl(oldHeadImage, loader);
		} else {
			gesture_ba.setVisibility(View.GONE);
			gesture_ba.setImageUrl("2130838026", loader);
		}

		Log.e(THIS_FILE, "2whatDoing:" + whatDoing);
	}

	/** {标题栏} */
	private void initTitle() {

	}

	@Override
	public void onComplete(String password) {
		Log.e(THIS_FILE, "password:" + password);
		Log.e(THIS_FILE, "3whatDoing:" + whatDoing);
		// An empty pattern is ignored and leaves the state unchanged.
		if (!TextUtils.isEmpty(password)) {
			switch (whatDoing) {
			case INPUT_OLD_GESTURE:// 输入原手势
				// Example: with oldGesture "123", drawing "123" moves to NEW_GESTURE_1 and clears
				// the pad, while drawing "124" stays in this state and marks the pattern as wrong.
				if (password.equals(oldGesture)) {
					whatDoing = NEW_GESTURE_1;
					showToast("请输入新手势！");
					mPassWordView.reset();
				} else {
					whatDoing = INPUT_OLD_GESTURE;
					showToast("手势不正确，请重新输入！");
					mPassWordView.markError();
				}
				break;

			case NEW_GESTURE_1:// 第一次输入新手势
				// firstGesture is stored even when checkGesture rejects the pattern, but the state
				// then falls back to NEW_GESTURE_1, so the stored value is only compared after a
				// first entry is accepted.
				firstGesture = password;
				whatDoing = NEW_GESTURE_2;
				if (checkGesture(password)) {
					showToast("再次输入相同手势，以便确认。");
					mPassWordView.reset();
				} else {
					mPassWordView.reset();
					whatDoing = NEW_GESTURE_1;
				}
				break;

			case NEW_GESTURE_2:// 第二次输入新手势
				// The repeat must equal the first entry and pass checkGesture again. A mismatch
				// keeps this state, so only the repeat is redrawn. A failed check returns to the
				// first entry.
				if (password.equals(firstGesture)) {
					if (checkGesture(password)) {
						String fileDir = Common.getImagePath(getActivity());
						// Example: pattern "0123" is saved as gesture_0123.png; the update then
						// targets rows whose phone_number equals oldPhone, quoted by
						// sqlEscapeString.
						String file = fileDir + "/" + "gesture_" + firstGesture
								+ ".png";
						mPassWordView.saveToFile(file);
						ContentValues values = new ContentValues();
						values.put("gesture", firstGesture);
						DBManager.getInstance(getActivity())
								.updateCPTable(
										"phone_number="
												+ DatabaseUtils.sqlEscapeString(oldPhone), values);
						getActivity().finish();
						showToast("保存成功");
					} else {
						whatDoing = NEW_GESTURE_1;
						mPassWordView.reset();
					}
				} else {
					whatDoing = NEW_GESTURE_2;
					showToast("手势不正确，请重新输入！");
					mPassWordView.markError();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Returns true when the pattern equals the contact's current gesture, in which case no query
	 * runs, or when no table row already holds it. A null cursor or any matching row counts as
	 * taken and shows a message.
	 */
	private boolean checkGesture(String password) {
		if (!password.equals(oldGesture)) {
			Cursor cursor = DBManager
					.getInstance(getActivity())
					.queryCPCursor(
							new String[] { "gesture" },
							"gesture=?",
							new String[] { password }, null);
			if (cursor == null || cursor.getCount() != 0) {
				showToast("手势已被使用！请重新设计。");
				return false;
			}
		}
		return true;
	}

	/** {根据id获取一个联系人手机信息} */
	private Bean_extension getContactInfoByid(int id, String headString) {
		Cursor cursor_2 = DBManager.getInstance(getActivity()).queryCPCursor(
				new String[] { "_id",
						"phone_number",
						"extension_id", // 分机号
						"head_image",
						"phone_number",
						"gesture" },
				"contacts_id=" + id, null, null);
		Bean_extension user = null;
		if (cursor_2.moveToFirst()) {
			String name = DBManager.getInstance(getActivity()).queryContactNameFromSystemContactByContactId(Integer.toString(id));
			user = new Bean_extension();
			user.setId(cursor_2.getInt(cursor_2.getColumnIndex("_id")));
			user.setRealName(name);
			user.setExtensionCode(cursor_2.getString(cursor_2.getColumnIndex("phone_number")));
			user.setExtensionId(cursor_2.getString(cursor_2.getColumnIndex("extension_id")));
			user.setHeadImage(headString);
			user.setPhoneNumber(cursor_2.getString(cursor_2.getColumnIndex("phone_number")));
			user.setGesture(cursor_2.getString(cursor_2.getColumnIndex("gesture")));
		}
		cursor_2.close();
		return user;
	}

	@Override
	public void chooseOne(int id, String contactsId, String headString) {
		Bean_extension user = getContactInfoByid(id, headString);
		// id is updated even when no row was found, but the contact fields are replaced only when
		// one was. initWidget then restarts the gesture steps from the beginning.
		this.id = id;
		if (user != null) {
			oldPhone = user.getPhoneNumber();
			oldGesture = user.getGesture();
			oldName = user.getRealName();
			oldHeadImage = user.getHeadImage();
		}
		initTitle();
		initWidget();
	}
}
