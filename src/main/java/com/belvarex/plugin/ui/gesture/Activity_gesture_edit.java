/*
 * A fragment that records a drawn gesture for one phone entry and saves it into the contact phone
 * table. whatDoing moves through three states: INPUT_OLD_GESTURE when the entry already has a
 * gesture, NEW_GESTURE_1 for the first drawing, and NEW_GESTURE_2 for the confirming one.
 * onComplete advances the state after each finished drawing. The entry comes either from the
 * activity intent or from a contact picked in Fragment_contacts through chooseOne, and initWidget
 * recomputes the state and view setup from oldGesture, oldPhone and oldHeadImage each time. A new
 * gesture is rejected when another entry already stores it.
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
import android.widget.ImageButton;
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

public class Activity_gesture_edit extends Base_fragment implements LocusPassWordView.OnCompleteListener,Fragment_contacts.OnChooseContact{

	private static final int NEW_GESTURE_1 = 1;
	private static final int NEW_GESTURE_2 = 2;
	private static final String THIS_FILE = "Activity_gesture_edit";
	private LocusPassWordView mPassWordView;
	private TextView gesture_text;
	private ImageView layout_titlebar_leftBtn;
	private TextView layout_titlebar_text;
	private int id;
	private ImageButton gesture_add;
	private ImageLoader loader;
	private String oldName;
	private String oldPhone;
	private String oldHeadImage;
	private HeadView gesture_ba;
	private static final int INPUT_OLD_GESTURE = 0;
	/**
	 * Holds 0, 1 or 2, matching the three constants; onComplete switches on it.
	 */
	private int whatDoing;
	private String oldGesture;
	/**
	 * The first drawing of the new gesture, kept until the confirming drawing is compared against
	 * it.
	 */
	private String firstGesture;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_gesture_edit,container,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fills the old fields first, since initWidget at the end of this method reads them and
		// also needs mPassWordView to be found.
		initDate();
		mPassWordView = (LocusPassWordView) view.findViewById(R.id.mPassWordView);
		mPassWordView.setOnCompleteListener(this);
		mPassWordView.setCannotTouch_Str("请先添加联系人！");

		gesture_text = (TextView) view.findViewById(R.id.gesture_text);
		layout_titlebar_text = (TextView) view.findViewById(R.id.layout_titlebar_title);
		layout_titlebar_leftBtn = (ImageView) view.findViewById(R.id.layout_titlebar_leftBtn);
		layout_titlebar_leftBtn.setImageResource(R.drawable.back);
		layout_titlebar_leftBtn.setVisibility(View.VISIBLE);

		gesture_add = (ImageButton) view.findViewById(R.id.gesture_add);
		gesture_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment_contacts fc=new Fragment_contacts();
				fc.setOnChooseContactListener(Activity_gesture_edit.this);
				// The fragment added here is put on the back stack in the same transaction.
				getActivity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fc).addToBackStack(null).commit();
				
			}
		});
		gesture_ba = (HeadView) view.findViewById(R.id.gesture_ba);
		CompatibleUtils.setBackgroud(view.findViewById(R.id.head_view_rl),null);
		gesture_ba.setErrorImageResId(R.drawable.gesture_item_background);
		gesture_ba.setDefaultImageResId(R.drawable.login_head);
		loader = ImageCacheManager.getInstance().getImageLoader();
		gesture_ba.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment_contacts fc=new Fragment_contacts();
				fc.setOnChooseContactListener(Activity_gesture_edit.this);
				getActivity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fc).addToBackStack(null).commit();
				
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
		Intent getDate = getActivity().getIntent();
		id=getDate.getIntExtra("oldGesture", -1);
		oldGesture = getDate.getStringExtra("oldGesture");
		oldName = getDate.getStringExtra("oldName");
		oldPhone = getDate.getStringExtra("oldPhone");
		oldHeadImage = getDate.getStringExtra("oldHeadImage");
	}

	private void initWidget() {
		Log.e(THIS_FILE, "1whatDoing:"+whatDoing);
		// An entry with no stored gesture goes straight to drawing a new one; otherwise the old
		// gesture must be drawn first.
		if (TextUtils.isEmpty(oldGesture)){
			whatDoing = NEW_GESTURE_1;
		}else{
			showToast("请先输入原手势！");
			whatDoing = INPUT_OLD_GESTURE;
		}
		// Drawing is enabled only once a phone number is known; without one the view is disabled
		// and the title shows the new-gesture label.
		if (!TextUtils.isEmpty(oldPhone)){
			mPassWordView.enableTouch();
			layout_titlebar_text.setText(oldName);
			gesture_text.setText(oldName+"  "+oldPhone);
		}else{
			layout_titlebar_text.setText(R.string.gesture_new);		
			mPassWordView.disableTouch();
		}
		
		// Exactly one of the head image and the add button is visible, and both open the contact
		// picker.
		if (!TextUtils.isEmpty(oldHeadImage)){
			gesture_ba.setVisibility(View.VISIBLE);
			gesture_add.setVisibility(View.GONE);
			gesture_ba.setImageUrl(oldHeadImage, loader);
		}else{
			gesture_ba.setVisibility(View.GONE);
			gesture_add.setVisibility(View.VISIBLE);	
			// With no head image, the URL passed is the drawable resource id turned into text.
			gesture_ba.setImageUrl(R.drawable.gesture_card_i_image_n+"", loader);
		}
		Log.e(THIS_FILE, "2whatDoing:"+whatDoing);
	}

	private void initTitle() {}

	@Override
	public void onComplete(String password) {
		Log.e(THIS_FILE, "3whatDoing:"+whatDoing);
		// An empty result is ignored and leaves the state unchanged.
		if (!TextUtils.isEmpty(password)){
			switch (whatDoing) {
			case INPUT_OLD_GESTURE:
				//输入原手势
				if (password.equals(oldGesture)){//原手势正确
					//输入新手势
					whatDoing = NEW_GESTURE_1;
					showToast("请输入新手势！");
					mPassWordView.reset();
				}else{//原手势错误
					whatDoing = INPUT_OLD_GESTURE;
					showToast("手势不正确，请重新输入！");
					mPassWordView.markError();
				}					
				break;
			// The state is set to NEW_GESTURE_2 first and put back to NEW_GESTURE_1 if the gesture
			// is already taken, so a rejected drawing must be redrawn from the start.
			case NEW_GESTURE_1:
				//第一次输入新手势
				firstGesture = password;
				whatDoing= NEW_GESTURE_2;
				if(checkGesture(firstGesture)){
					showToast("再次输入相同手势，以便确认。");
					//重置手势
					mPassWordView.reset();
				}else{
					//重置手势
					mPassWordView.reset();
					//第一次新手势
					whatDoing= NEW_GESTURE_1;
				}
				break;					
			case NEW_GESTURE_2:					
				//第二次输入新手势，用于确认
				if (password.equals(firstGesture)){
					// Uniqueness is checked again at confirmation; if it fails the flow returns to
					// the first drawing.
					if(checkGesture(password)){
						//保存
						String path = Common.getImagePath(getActivity())+"/"+"gesture_"+firstGesture+".png";
						mPassWordView.saveToFile(path);
						ContentValues values = new ContentValues();
						values.put("gesture", firstGesture);
						// The row is matched by phone number, quoted by sqlEscapeString;
						// String.valueOf turns a null oldPhone into the text null, which is then
						// matched literally.
						DBManager.getInstance(getActivity()).updateCPTable("phone_number="+DatabaseUtils.sqlEscapeString(String.valueOf(oldPhone)), values);
						getActivity().finish();
						showToast("保存成功");
					}else{
						//第一次新手势
						whatDoing= NEW_GESTURE_1;
						//重置手势
						mPassWordView.reset();
					}	
				}else{//新手势不正确
					// A wrong confirmation keeps the state at NEW_GESTURE_2, so only the
					// confirming drawing is retried.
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
	 * Returns true without querying when the gesture equals the entry's own old gesture, so
	 * keeping the current one is allowed. Otherwise it returns true only when no row stores it,
	 * and a null cursor counts as taken.
	 */
	private boolean checkGesture(String password) {
		boolean flag = true;
		if (!password.equals(oldGesture)){
			//用手势查数据库，为空表示未使用，可以保存
			Cursor cpCursor = DBManager.getInstance(getActivity()).queryCPCursor(new String[]{"gesture"}, "gesture=?", new String[]{password}, null);
			if (cpCursor!=null&&cpCursor.getCount()==0){
				flag =true;				
			}else{
				//提示手势已被使用
				flag =false;
				showToast("手势已被使用！请重新设计。");				
			}
		}
		return flag;
	}

	/**
	 * 通过contactsId获得联系人信息
	 */
	private Bean_extension getContactInfoByid(String contactsId, String headString) {
		// Only the first matching row is used; with no rows the bean keeps its defaults. The
		// extension code and the phone number both come from phone_number.
		Cursor cpCursor = DBManager.getInstance(getActivity()).queryCPCursor(
				new String[] { 
				"_id",
				"phone_number",
				"extension_id",
				"head_image",
				"phone_number",
				"gesture" }, 
         "contacts_id"
				+ "=?", new String[] { contactsId },null);
		Bean_extension be = new Bean_extension();
		if (cpCursor.moveToFirst()) {
			be.setId(cpCursor.getInt(cpCursor.getColumnIndex("_id")));
			// The name is looked up in the system contacts, not in this table.
			be.setRealName(DBManager.getInstance(getActivity()).queryContactNameFromSystemContactByContactId(contactsId));
			be.setExtensionCode(cpCursor.getString(cpCursor.getColumnIndex("phone_number")));
			be.setExtensionId(cpCursor.getString(cpCursor.getColumnIndex("extension_id")));
			be.setHeadImage(headString);
			be.setPhoneNumber(cpCursor.getString(cpCursor.getColumnIndex("phone_number")));
			be.setGesture(cpCursor.getString(cpCursor.getColumnIndex("gesture")));
		}
		cpCursor.close();
		return be;
	}

	/**
	 * Called when a contact is picked, and the contact's first phone row fills the old fields. Its
	 * phones without a gesture then decide the next step. Exactly one such phone replaces those
	 * values, so oldGesture becomes empty and drawing starts at NEW_GESTURE_1. More than one opens
	 * Activity_gesture_phonelist and finishes this activity. None keeps the first row, which can
	 * lead to INPUT_OLD_GESTURE.
	 */
	@Override
	public void chooseOne(int id, String contactsId, String headString) {
		Bean_extension be = getContactInfoByid(contactsId, headString);
		this.id=id;
		oldPhone = be.getPhoneNumber();
		oldGesture = be.getGesture();
		oldName = be.getRealName();
		oldHeadImage = be.getHeadImage();
		initTitle();
		Cursor cpCursor = DBManager.getInstance(getActivity()).queryCPCursor(new String[]{"phone_number","gesture"}, "contacts_id=? and (gesture is null or gesture='')", new String[]{contactsId}, null);
		if (cpCursor.moveToFirst()){
			if (cpCursor.getCount()==1){
				oldPhone = cpCursor.getString(cpCursor.getColumnIndex("phone_number"));		
				oldGesture = cpCursor.getString(cpCursor.getColumnIndex("gesture"));		
			}
			if (cpCursor.getCount()>1){
				Intent intent =new Intent(getActivity(), Activity_gesture_phonelist.class);
				intent.putExtra("userBean", be);
				intent.putExtra("contactsId", contactsId);
				startActivity(intent);
				getActivity().finish();
			}
		}
		
		initWidget();
	}

}
