/*
 * Runs a screen that creates a new contact or edits an existing one, picked by an intent extra,
 * and writes the contact to the system contacts provider through ContactsUtils and to a local
 * table through DBManager. onCreate fills the phone list, the name, the email and a four-row
 * remarks, company, address and birthday list, either from intent extras or from stored rows. On
 * save, submit checks the form with canSave, writes it with createActionDB or editActionDB, then
 * opens the contact detail screen. The phones list is shared with the phone adapter, which also
 * collects deleted numbers, and with the type popup, which sets a number's type by position. A
 * help popup is shown once, guarded by a stored preference flag, and tapping its hint also saves.
 */
package com.belvarex.plugin.ui.contacts;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.imageutils.UILManager;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.mysettings.AddPopWindow;
import com.belvarex.plugin.ui.newcall.incall.Custom_GifImageView;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.belvarex.plugin.utils.contacts.ContactsUtils;
import com.belvarex.plugin.utils.image.DecodeStreamUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

/**
 * 添加联系人界面
 *
 */
public class Activity_createContacts extends Base_activity implements View.OnClickListener ,
        Adapter_contacts_createOrEidt.onClickPopupWind, AddPopWindow.onSetTypePhoneClick {

    /**
     * Intent extra key whose int value picks create or edit mode; onCreate uses
     * TAG_CONTACTS_CREATE when it is absent.
     */
    public static String VALUE_CONTACTS_TAG = "contactstag";//添加或修改联系人标示符
    /**
     * Intent extra key for a number that fills the first phone row in create mode; the row gets
     * null when the extra is absent.
     */
    public static String VALUE_CONTACTS_NUMBER = "phone_number";//添加联系人电话号码名

    /**
     * The two values of the mode extra, compared against witchAction in onCreate and submit.
     */
    public static final int TAG_CONTACTS_CREATE = 1;
    public static final int TAG_CONTACTS_EDIT = 2;

//-----------day  manth year ——————
	private int mYear;
    private int mMonth;
    private int mDay;
	/**
	 * Id matched in onCreateDialog; pickDate builds its own dialog instead of going through this
	 * id.
	 */
	static final int DATE_DIALOG_ID = 314159265;
	/**
	 * Last dialog opened by pickDate; the date listener clears its title.
	 */
	DatePickerDialog mDialog;
	private MyListview listview;

	private TextView title;
	private TextView left;//标题栏左侧文件
	private TextView right;//标题栏右侧文件

	AddPopWindow addPopWindow;
	TextView brithDay;
	private ListView myListView;
	/**
	 * Content field of the most recently clicked info row; the date listener writes the picked
	 * date into it, so it must be set by a click first.
	 */
	EditText et;

	// 内容区域
	private Button addContactsBtn;//添加电话
	private ImageView headIv;//头像
	private ImageView headImageBottom; //头像底圖
	private EditText nameET;//姓名
	private EditText mailET;//邮箱
	/**
	 * Made visible only in edit mode.
	 */
	private View editView;//用于标示是否为修改联系人 （若是则传View出来，传隐藏View出去）
	private ImageView deatilIV;
	private ToggleButton filterToggle;// 接收骚扰电话
	/**
	 * Set from the intent in onCreate; createActionDB switches it to edit, so a second save from
	 * this screen takes the edit path.
	 */
	private int witchAction;//标识为修改数据还是添加数据（修改或创建联系人）

	/**
	 * Phone rows shared with the adapter. onCreate seeds it, the add button appends blank beans,
	 * canSave drops blank entries, and the save methods write the provider phone id back into each
	 * bean.
	 */
	private ArrayList<Bean_contactsPhones> phones = new ArrayList<Bean_contactsPhones>();

	private Adapter_contacts_createOrEidt adapter;

	private boolean isEdit=false;
	/**
	 * Assigned from contactId in editActionDB, where it keys every write.
	 */
	private String contactsId;
	/**
	 * Finishes the screen when it gets a message; see onClickLeft.
	 */
	private HintkbHandler hintkbHandler;

	/**
	 * Provider row id of the contact's email. When it is empty, editActionDB inserts a new email
	 * instead of updating one.
	 */
	private String emailId;
	private PreferencesProviderWrapper wapper;

	private ContactsUtils contactsUtils = new ContactsUtils();

	/**
	 * Contact id taken from the intent in edit mode; it keys the local queries and the provider
	 * updates.
	 */
	String contactId = "";
	String headImage = "";

	private View mainView;

    /**
     * Help popup, built lazily the first time the help is due.
     */
    private PopupWindow helpCreateContactWindow = null;
	/**
	 * Animation for the help popup, released in onDestroy.
	 */
	private GifDrawable gifFromAssets = null;

	/**
	 * Sets the layout and wires the widgets, then fills the form by mode. Create mode adds one
	 * phone row with the passed number, a random head image and empty info rows. Edit mode reads
	 * the local rows for contacts_id: it takes the name, with the first row's number as fallback,
	 * plus the email and the info from the first row, and builds one phone bean per row. The
	 * adapter and the type popup are built last, over the filled phones list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_contacts);
		mainView=findViewById(R.id.ll_root);

	    // Defers the help popup to the first pre-draw, when mainView has a position in its window;
	    // the listener removes itself, so it runs once.
	    mainView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
	                // 调用此方法时，layout已经绘制完，但未显示在界面上，因此可以获取组件的各种数据
	                @Override
	                public boolean onPreDraw() {
	                	mainView.getViewTreeObserver().removeOnPreDrawListener(this);
	                	showHelpOfCreateContact();
	                    return true; // 必须返回true
	                }
	            });
	    
		hintkbHandler=new HintkbHandler();
		wapper = new PreferencesProviderWrapper(this);
		initWidget();
		initData();
		initTitle();
		witchAction = getIntent().getIntExtra(VALUE_CONTACTS_TAG, TAG_CONTACTS_CREATE);
		switch (witchAction) {
		case TAG_CONTACTS_CREATE://创建联系人
			title.setText(R.string.label_createConatcts);
			String num=getIntent().getStringExtra(VALUE_CONTACTS_NUMBER);
			Bean_contactsPhones bean = new Bean_contactsPhones();
			bean.setContactPhone(num);
			phones.add(bean);
			
	        // A random head image is shown for the new contact before anything is saved.
	        String headUrl = Common.randomHeadImage(this, null);
			UILManager.getInstance(this).loadHeadImage(headUrl, headIv);

			// Empty values for all four keys, so createListView finds every key and each row
			// starts blank.
			String def = "{\"remarks\" : \"" + "" + "\",\"company\" : \"" + ""
					+ "\",\"address\" : \"" + "" + "\",\"brithday\" : \""
					+ "" + "\"}";
			createListView(def);
			break;
		case TAG_CONTACTS_EDIT:// 修改联系人
			isEdit=true;
			title.setText(R.string.label_editConatcts);
			editView.setVisibility(View.VISIBLE);// 显示编辑区域
			// The contacts_id and head_image extras are read only in this mode; the id keys every
			// query below.
			contactId = getIntent().getStringExtra("contacts_id");
			headImage = getIntent().getStringExtra("head_image");

			// 获取数据显示到EditText中
			Cursor cpCursor = DBManager.getInstance(this).queryCPCursor(
					new String[] { "phone_number", "other", "head_image", "contacts_id", "_id",
							"phone_number", "extension_id", "phone_type", "display_name" },
					"contacts_id=" + sqlValue(contactId),
					null, null);
			String display_name = null;// 名字
			String mail = null;// 邮箱
			String extensionId = null;
			String other = null;
			String phone_number = null;// 电话号码

			// The first matching row supplies the name, the first number and the info JSON. The
			// save methods write these contact-level fields to every row of a contact.
			if (cpCursor != null && cpCursor.getCount() != 0) {
				cpCursor.moveToFirst();
				display_name = cpCursor.getString(cpCursor
						.getColumnIndex("display_name"));
				phone_number = cpCursor.getString(cpCursor
						.getColumnIndex("phone_number"));
				mail = DBManager
						.getInstance(this)
						.queryContactEmailFromSystemContactByContactId(
								contactId);
				// The id of that email (the contact's last), which a save updates or deletes.
				Cursor emailCursor = getContentResolver().query(Email.CONTENT_URI, new String[] { Email._ID },
						Email.CONTACT_ID + "=?", new String[] { contactId }, null);
				// moveToLast picks the last email row when the contact has several; with none,
				// emailId stays null.
				if (emailCursor != null) {
					if (emailCursor.moveToLast())
						emailId = emailCursor.getString(0);
					emailCursor.close();
				}
				other = cpCursor.getString(cpCursor
						.getColumnIndex("other"));
				// A row with no info JSON gets empty values for the four keys.
				if (other == null) {
					other = "{\"remarks\" : \"" + "" + "\",\"company\" : \""
							+ "" + "\",\"address\" : \"" + "" + "\",\"brithday\" : \""
							+ "" + "\"}";
				}
				createListView(other);
			} else {
				// When no row matches the id, the screen closes and onCreate returns here before
				// the phone adapter and popup are created.
				finish();
				return;
			}

			// A contact without a stored name shows its first number in the name field.
			if (!TextUtils.isEmpty(display_name)) {
				nameET.setText(display_name);
			} else {
				nameET.setText(phone_number);
			}

			// 从DB查询所有同一联系人的号码
			Cursor cpCursorTwo = DBManager.getInstance(this).queryCPCursor(
					new String[] { "_id", "phone_number", "phone_type", "extension_id" },
					"contacts_id=" + sqlValue(contactId),
					null, null);
			String pid = null;
			String phone = null;
			String phoneType = "电话";
			// The do-while reads the first row without a check; the query just before found rows
			// for this same id.
			cpCursorTwo.moveToFirst();
			do {
				Bean_contactsPhones bean2 = new Bean_contactsPhones();
				bean2.setContactsId(contactsId);
				pid = cpCursorTwo.getString(cpCursorTwo
						.getColumnIndex("_id"));

				bean2.setId(pid);

				phone = cpCursorTwo.getString(cpCursorTwo
						.getColumnIndex("phone_number"));
				
				bean2.setContactPhone(phone);
				extensionId = cpCursorTwo.getString(cpCursorTwo
						.getColumnIndex("extension_id"));
				bean2.setExtensionId(extensionId);

				phoneType = cpCursorTwo.getString(cpCursorTwo
						.getColumnIndex("phone_type"));
				if (phoneType == null) {
					phoneType = "电话";
				}
				bean2.setPhoneType(phoneType);
				// Every bean carries the head image from the intent; editActionDB reuses the first
				// bean's image for all rows.
				bean2.setHeadImage(headImage);
				phones.add(bean2);

			} while (cpCursorTwo.moveToNext());

			// A missing email, or one stored as the text null, shows as an empty field.
			mailET.setText(formatNull(mail));

			UILManager.getInstance(this).loadHeadImage(headImage, headIv);

			cpCursor.close();
			break;
		default:
			break;
		}
		
		// The adapter edits these same beans, so changes made in the rows are seen by canSave and
		// the save methods.
		adapter = new Adapter_contacts_createOrEidt(phones, this, isEdit,listview);
		listview.setAdapter(adapter);
		adapter.setOnClickPopup(this);
		// The type popup gets the adapter so it can refresh the rows after a type is chosen.
		addPopWindow = new AddPopWindow(this,adapter);
	}


    /**
     * 弹窗显示创建联系人的inghelp
     */
    private void showHelpOfCreateContact() {
    	
    	// The flag is set before the popup is built, so the help shows at most once, and the
    	// isShowing check stops a second copy while one is visible.
    	String tag = "help_create_contact";
		PreferencesProviderWrapper prefProviderWrapper = new PreferencesProviderWrapper(
				this);
		
		boolean showed = prefProviderWrapper.getPreferenceBooleanValue(tag, false);
		if(!showed){
			 prefProviderWrapper.setPreferenceBooleanValue(tag, true);
			  
			    if(helpCreateContactWindow == null || !helpCreateContactWindow.isShowing()){
			    	View contentView = LayoutInflater.from(this).inflate(R.layout.help_create_contact, null);
			    	  // Both lookups use the same id, so the click target and the animated view
			    	  // are one view.
			    	  View rlClick = contentView.findViewById(R.id.help_click);
			    	  
			    	  Custom_GifImageView helpClick = (Custom_GifImageView)contentView.findViewById(R.id.help_click);
			    	  
			    	  try { 
                          // Reads the whole asset into a byte array sized by available(). Any
                          // failure is only logged, and the popup still shows without the
                          // animation.
                          InputStream inputStream = getResources().getAssets().open("help_click.gif"); 
                          byte[] gitfbyte = new byte[inputStream.available()];
                          inputStream.read(gitfbyte);
                          inputStream.close();
                          gifFromAssets = new GifDrawable(gitfbyte); 
                          helpClick.setResource(gifFromAssets);
                         } catch (Exception e) {
                         	 Log.i("zoulilang", e.toString());
                             e.printStackTrace();
                         } 	  	  
			    	  
			    	  // Tapping the animated hint saves the form, as the title-bar save button
			    	  // does, then closes the help.
			    	  rlClick.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
                             submit();
							helpCreateContactWindow.dismiss();
						}
					});
			    	  
			    	  // A tap anywhere else on the overlay only closes it.
			    	  contentView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							helpCreateContactWindow.dismiss();
						}
					});
			    	  
			    	  helpCreateContactWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			    	  helpCreateContactWindow.setBackgroundDrawable(new BitmapDrawable());
						
						int[] location = new int[2];					
						mainView.getLocationInWindow(location);
						
			    	 
			    	  // Centered on mainView, with a y offset equal to mainView's top in its
			    	  // window.
			    	  helpCreateContactWindow.showAtLocation(mainView, Gravity.CENTER, 0,location[1]);
			    }
		}
	}
    
    
    @Override
    protected void onDestroy() {
    	// Frees the decoded GIF frames when the screen goes away; the drawable is null when the
    	// help was never shown or failed to load.
    	if(gifFromAssets != null){
    		
    		   gifFromAssets.recycle();
    	}
    	super.onDestroy();
    }


	/**
	 * Turns null and the literal text null into an empty string, so neither one appears in a
	 * field.
	 */
	private String formatNull(String str){
		if(str == null || str.equals("null")){
			return "";
		}
		return str;
	}

	/**
	 * Quotes a value as an SQL string literal for the selections built here; for example it's
	 * becomes 'it''s'. A null gives the bare keyword NULL, which matches no row under =.
	 */
	private static String sqlValue(String value) {
		return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
	}

	//备注 公司 地址 生日
	private void createListView(String jsonStr) {

		JSONObject jsonObj=null;
		ArrayList<HashMap<String, String>> myArrayList = null;
		try {
			jsonObj = new JSONObject(jsonStr);
			myListView = (ListView) findViewById(R.id.create_contacts_myListView);
			myArrayList = new ArrayList<HashMap<String, String>>();
		for(int i = 0; i < 4; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			if(i==0){
				map.put("itemTitle", "备注");
				map.put("itemContent", formatNull(jsonObj.getString("remarks")));
			}

			else if(i==1){
				map.put("itemTitle", "公司");
				map.put("itemContent", formatNull(jsonObj.getString("company")));
			}

			else if(i==2){
				map.put("itemTitle", "地址");
				map.put("itemContent", formatNull(jsonObj.getString("address")));
			}

			else if(i==3){
				map.put("itemTitle", "生日");
				map.put("itemContent", formatNull(jsonObj.getString("brithday")));
			}

			myArrayList.add(map);
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SimpleAdapter mySimpleAdapter = new SimpleAdapter(this, myArrayList,
				R.layout.create_contacts_list_view, new String[] { "itemTitle",
				"itemContent" }, new int[] {
				R.id.create_contacts_title, R.id.create_contacts_context });

		myListView.setAdapter(mySimpleAdapter);

			myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
										long id) {
					et = (EditText) view.findViewById(R.id.create_contacts_context);

					// Position 3 is the birthday row, which opens a date picker instead of the
					// keyboard.
					if (position==3){
						pickDate();
					}else {

						// Focuses the row's field and forces the keyboard open, so the user can
						// type straight into the clicked row.
						et.setFocusable(true);
						et.requestFocus();
						et.requestFocusFromTouch();
						InputMethodManager input = (InputMethodManager)
								getSystemService(Context.INPUT_METHOD_SERVICE);

						input.showSoftInput(et, InputMethodManager.SHOW_FORCED);//显示输入法
						et.setFocusable(true);
						et.setFocusableInTouchMode(true);
					}
				}

			});
		// Created here so that pickDate and onCreateDialog can both pass it. The picker's month is
		// zero-based, so July 4 arrives as 6 and is shown as 7 月 4 日; the year is kept in mYear
		// but not displayed.
		mDateSetListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year,
								  int monthOfYear, int dayOfMonth) {
				mYear = year;
				mMonth =monthOfYear;
				mDay = dayOfMonth;
				mDialog.setTitle("");
				et.setText((mMonth + 1)+" 月 "+mDay+" 日");
			}
		};
	}

	DatePickerDialog.OnDateSetListener mDateSetListener;
	//日期选择
	public void pickDate(){
		// Opens a picker on today's date. Once it is shown, the code walks the dialog's view tree
		// to the picker and hides the view three getChildAt(0) steps below it, which depends on
		// the picker's internal layout.
		Calendar calendar = Calendar.getInstance();
		mDialog = new DatePickerDialog(this,mDateSetListener,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE));
		mDialog.show();


		// 得到对话框
		android.app.DatePickerDialog dialog = mDialog;
		// 获得日期选择器DatePicker
		DatePicker dp = findDatePicker((ViewGroup) dialog.getWindow().getDecorView());
		// 隐藏日期选择器中的第一个子控件
		if (dp != null) {
			mDialog.setTitle("");
			((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(
					0).setVisibility(View.GONE);
		}
	}
	/**
	 * Depth-first search that returns the first DatePicker under group, or null when there is none
	 * or group is null.
	 */
	private DatePicker findDatePicker(ViewGroup group) {
		if (group != null) {
			for (int i = 0, j = group.getChildCount(); i < j; i++) {
				View child = group.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				} else if (child instanceof ViewGroup) {
					DatePicker result = findDatePicker((ViewGroup) child);
					if (result != null)
						return result;
				}
			}
		}
		return null;
	}
	private void initTitle() {
		// The title-bar buttons go through onClick: left closes the screen, right saves.
		title = (TextView) findViewById(R.id.layout_titlebar_title);
		left = (TextView) findViewById(R.id.layout_titlebar_leftBtn);
		right = (TextView) findViewById(R.id.layout_titlebar_rightBtn);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
	}

	private void initWidget() {
		// The add button appends a blank phone row; see onClick.
		addContactsBtn = (Button) findViewById(R.id.create_contacts_phoneAdd);
		addContactsBtn.setOnClickListener(this);

		// 获取Drawable对象
		getResources().getDrawable(R.drawable.login_head);

		headIv = (ImageView) findViewById(R.id.create_contacts_head);
		headIv.setOnClickListener(this);

		nameET = (EditText) findViewById(R.id.create_contacts_name);

		mailET = (EditText) findViewById(R.id.create_contacts_mail);

		editView = findViewById(R.id.create_contacts_editLay);

		deatilIV = (ImageView) findViewById(R.id.create_contacts_detail);
		deatilIV.setOnClickListener(this);

		listview = (MyListview) findViewById(R.id.create_contacts_phoneList);

		filterToggle = (ToggleButton) findViewById(R.id.contactsDetail_persionTog);

		headImageBottom = (ImageView) findViewById(R.id.imageView1);

		// 获取Bitmap对象，这样就能对Bitmap进行相关操作了
		headImageBottom.setImageBitmap(DecodeStreamUtil.getBitmap(
				R.drawable.edit_contact_head_background_image, getResources()));

		headIv.setImageBitmap(DecodeStreamUtil.getBitmap(
				R.drawable.login_head_big, getResources()));

	}


	private void initData() {
		// 获取是否为骚扰电话
		String contactId = getIntent()
				.getStringExtra("contacts_id");

		if (contactId != null) {
			Cursor cpCursor = DBManager
					.getInstance(this)
					.queryCPCursor(
							new String[] { "phone_number" },
							"contacts_id="
									+ sqlValue(contactId), null, null);

			String extensionCode = null;

			if (cpCursor.getCount() != 0 && cpCursor != null) {

				cpCursor.moveToFirst();
				extensionCode = cpCursor.getString(cpCursor
						.getColumnIndex("phone_number"));
				Boolean filterToggleChecked = wapper
						.getPreferenceBooleanValue(extensionCode, false);
				filterToggle.setChecked(filterToggleChecked);
				filterToggle.setOnCheckedChangeListener(new Myoncheck(extensionCode));
				cpCursor.close();
			}
		}
	}

	/***      按特定事件选择日期 ok    按钮按下后的弹框 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// Builds a date dialog for DATE_DIALOG_ID, starting from the last picked date; any other
		// id returns null.
		Dialog dialog = null;
		switch (id) {
			case DATE_DIALOG_ID:
				dialog = new DatePickerDialog(this,mDateSetListener,
						mYear, mMonth, mDay);
				break;

		}
		return dialog;
	}



	/**
	 * 左侧按钮点击
	 */
	public void onClickLeft(View v) {

		// Hides the keyboard, then closes the screen through the handler 100 ms later instead of
		// right away.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(deatilIV, InputMethodManager.SHOW_FORCED);
		imm.hideSoftInputFromWindow(deatilIV.getWindowToken(), 0);
		hintkbHandler.sendEmptyMessageDelayed(0, 100);
	}

	/**
	 * <p>
	 * Description:右侧按钮点击
	 * <p>
	 */
	public void onClickRight(View v) {
		submit();
	}

	/**
	 * Disables the save button while it runs and turns it back on only when the form fails
	 * validation. After a write it opens the detail screen if the contact still has a local row,
	 * and it closes this screen in every path after a write.
	 */
	private void submit() {
		right.setClickable(false);
		if (canSave()) {
			right.setClickable(false);
			String contactsId;

			if (witchAction == TAG_CONTACTS_EDIT) {
				contactsId = editActionDB();
			} else {
				contactsId = createActionDB();
			}

            // The upload to the server runs only when the network check passes; the local write
            // above happens either way.
            if (Common.netWorkEnable(this)) {
                PostDoubiContacts();
            }

			// An id of -1 from the write counts as failure, and the screen only closes.
			if (!contactsId.equals("-1")) {
				Cursor cpCursor = DBManager.getInstance(this).queryCPCursor(
						new String[] { "phone_number" },
						"contacts_id=" + sqlValue(contactsId), null,
						null);
				if (cpCursor.moveToFirst()) {

					Intent detail = new Intent(this,
							Activity_contactsDetail.class);
					detail.putExtra("contacts_id", contactsId);
					startActivity(detail);
					finish();
				} else {
					finish();
				}
				cpCursor.close();
			} else {

				finish();
			}
		} else {

			right.setClickable(true);
		}
	}

	@Override
	public void onCancel_(DialogInterface dialog) {
		// Turns the save button back on when the dialog is cancelled.
		right.setClickable(true);
	}

	// 样式验证
	private boolean canSave() {
		// Needs a name that is not blank once spaces are removed, an email that is empty or passes
		// Common.isEmail, and at least one non-blank number. Blank numbers are removed in place;
		// for example [blank, 123, blank] ends as [123]. If the list shrinks to a single blank
		// row, as [blank, blank] does, validation fails.
		boolean valid = false;
		if (TextUtils.isEmpty(nameET.getText().toString().replace(" ", ""))) {

			showToast(R.string.sure_insert);

		} else {
			String mail = mailET.getText().toString();

			if (TextUtils.isEmpty(mail) || Common.isEmail(mail)) {
				if (phones.size() > 0) {
					valid = true;

					Bean_contactsPhones temp;
					for (int i = 0; i < phones.size(); i++) {
						temp = phones.get(i);
						// 在创建联系人
						if (TextUtils.isEmpty(temp.getContactPhone().replace(
								" ", ""))) {
							if (phones.size() == 1) {
								valid = false;
								showToast(R.string.least_one_phone);
								break;
							} else {
								phones.remove(i);
								i--;
							}
						}
					}

				} else {

					showToast(R.string.least_one_phone);
				}
			} else {

				showToast(R.string.wrong_email_format);
			}
		}
		return valid;
	}

	/**
	 * <p>
	 * Description:将备注 公司 地址 生日信息封装为一个JsonObject
	 * <p>
	 * @return
	 */
	private String getJson(){

		// Reads the four info fields from list children 0 to 3, so all four rows must be laid out.
		// JSONObject.quote escapes each value; for example a"b is stored as "a\"b".
		View view1 = myListView.getChildAt(0);
		View view2 = myListView.getChildAt(1);
		View view3 = myListView.getChildAt(2);
		View view4 = myListView.getChildAt(3);

		EditText tag1 = (EditText) view1
				.findViewById(R.id.create_contacts_context);
		String remarks = tag1.getText().toString();

		EditText tag2 = (EditText) view2
				.findViewById(R.id.create_contacts_context);
		String company = tag2.getText().toString();

		EditText tag3 = (EditText) view3
				.findViewById(R.id.create_contacts_context);
		String address = tag3.getText().toString();

		EditText tag4 = (EditText) view4
				.findViewById(R.id.create_contacts_context);
		String brithDay = tag4.getText().toString();

		String fields = "{\"remarks\" : " + JSONObject.quote(remarks) + ",\"company\" : "
				+ JSONObject.quote(company) + ",\"address\" : " + JSONObject.quote(address)
				+ ",\"brithday\" : " + JSONObject.quote(brithDay) + "}";

		return fields;

	}

	/**
	 * Saves edits for the contact contactId. The email is inserted, updated or deleted against
	 * emailId, and the name is updated. Each phone bean is updated by its id, or inserted when it
	 * has none. Numbers the adapter marked as deleted are removed from both stores. Returns the
	 * contact id.
	 */
	private String editActionDB() {

		contactsId = contactId;

		String name = nameET.getText().toString().replace(" ", "");

		String firstWord;

		String mail = mailET.getText().toString();

		if (mail == null) {
			mail = "";
		}
		//取出首字母（拼音）
		firstWord = PinyinUtils.getPingYin(name).substring(0, 1).toLowerCase();

		if(!TextUtils.isEmpty(mail)){
			// With no email id yet, a new email row is inserted and its id kept, so a later save
			// on this screen updates it instead.
			if(TextUtils.isEmpty(emailId)){
				emailId = contactsUtils.insertOrUpOneEmail(true, null, contactsId, mail, getContentResolver());
			}else{
				contactsUtils.insertOrUpOneEmail(false, emailId, null, mail, getContentResolver());
			}
		} else if(!TextUtils.isEmpty(emailId)) {
			contactsUtils.deleteLocalEmail(emailId, getContentResolver());
		}

		// 更新名字
		contactsUtils.insertOrUpOneNameToLocal(false, contactsId, name, getContentResolver());

		// An existing bean is matched to its stored row by its id.
		{

			Bean_contactsPhones bean;
			ContentValues cv;
			String hi = "";

			for (int i = 0; i < phones.size(); i++) {

				bean = phones.get(i);

				cv = new ContentValues();

				cv.put("contacts_id", contactsId);

				cv.put("phone_number", bean.getContactPhone());

				cv.put("phone_type", bean.getPhoneType());

				cv.put("other", getJson());

				cv.put("first_word", firstWord);

				// 为了支持模糊查询，存入联系人名字
				cv.put("display_name", name);
				// 存入邮箱
				cv.put("email", mail);

				// The first bean's head image, or a random one when it has none, is used for every
				// row of this contact.
				if (i == 0) {
					hi = bean.getHeadImage();
					if (hi == null) {
						hi = Common.randomHeadImage(this, null);
					}
				}

				cv.put("head_image", hi);

				// 无id则插入
				if (TextUtils.isEmpty(bean.getId())) {

					String id = contactsUtils.insertOrUpOnePhoneToLocal(true, null, contactsId,
							bean.getContactPhone(), getContentResolver());

					phones.get(i).setId(id);
					cv.put("_id", id);
					DBManager.getInstance(this).insertCPValues(cv);

				} else {

					contactsUtils.insertOrUpOnePhoneToLocal(false, bean.getId(), null,
							bean.getContactPhone(), getContentResolver());
					DBManager
							.getInstance(this)
							.updateCPTable(
									"contacts_id="
											+ sqlValue(contactsId)
											+ " and "
											+ "_id"
											+ " = " + sqlValue(bean.getId()), cv);

				}
				// Puts the new name on call-log entries for this number.
				updateCallLogName(bean.getContactPhone(), name);
			}
		}

		// Rows removed in the adapter are deleted from the local table and from the provider by
		// their stored id.
		for (int i = 0; i < adapter.getDeleteData().size(); i++) {
		 Bean_contactsPhones b = (Bean_contactsPhones) adapter.getDeleteData().get(i);
		 DBManager
		 .getInstance(this)
		 .deleteCPSelection(
		 "_id=" +b.getId());
		 contactsUtils.deleteLocalPhone(b.getId(), getContentResolver());
		}

		return contactsId;
	}


	/**
	 * Creates a raw contact in the provider, then adds the name, the email if given, and every
	 * phone there. It then writes one local row per phone, sharing the name, head image, first
	 * letter and info JSON. The head image comes from the numeric contact id, so that id must
	 * parse as an int.
	 */
	private String createActionDB(){

		String firstWord;
		// Provider id of the new raw contact; it keys every insert below and is returned.
		String contactsId = contactsUtils.insertOneToLocalRawTable(getContentResolver());

		String name = nameET.getText().toString().replace(" ", "");

		String mail = mailET.getText().toString();

		ContentValues cv = new ContentValues();

		Bean_contactsPhones bean;
		// 存入名字
		cv.put("display_name", name);
		// 存入号码
		cv.put("phone_number", phones.get(0).getContactPhone());
		// 存入头像
		cv.put("head_image", Common.pseudoRandomHeadImageByContactId(Integer.parseInt(contactsId), this));
		// 存入拼音
		firstWord=PinyinUtils.getPingYin(name).substring(0, 1).toLowerCase();
		cv.put("first_word", firstWord);

		// 存入备注 公司 地址 生日
		cv.put("other", getJson());

		contactsUtils.insertOrUpOneNameToLocal(true, contactsId, name, getContentResolver());

		if(!TextUtils.isEmpty(mail)){
			emailId = contactsUtils.insertOrUpOneEmail(true, null, contactsId, mail, getContentResolver());
		}

		cv.put("contacts_id", contactsId);

		// 如果存在号码
		String phoneId;
		// The provider phone inserts run first, so each bean has its phone id before the local
		// rows are written.
		for (int i = 0; i < phones.size(); i++) {
			bean = phones.get(i);
			phoneId = contactsUtils.insertOrUpOnePhoneToLocal(true, null, contactsId, bean.getContactPhone(), getContentResolver());
			phones.get(i).setId(phoneId);
		}
		for (int i = 0; i < phones.size(); i++) {
			bean = phones.get(i);
			// The local table stores the number through filterUnNumber, while the provider got the
			// number as typed. One ContentValues is reused, and only the number, type and _id (the
			// number's phone data id, which the edit mode updates) change per row.
			cv.put("phone_number",
					Common.filterUnNumber(bean.getContactPhone()));
			cv.put("phone_type",
					bean.getPhoneType());
			cv.put("_id", bean.getId());

			DBManager.getInstance(this).insertCPValues(cv);
			updateCallLogName(bean.getContactPhone(), name);
		}

		// The block flag is stored per number, keyed by the number as stored locally.
		if (filterToggle.isChecked()) {

			for (int i = 0; i < phones.size(); i++) {

				wapper.setPreferenceBooleanValue(Common.filterUnNumber(phones.get(i).getContactPhone()), true);
			}
		}
		// From here on, this screen treats the contact as existing.
		witchAction =TAG_CONTACTS_EDIT;
		return contactsId;
	}

	/**
	 * Sets name on call-log rows whose number equals the filtered form of phone. Any exception is
	 * swallowed, and the result stays 0.
	 */
	private int updateCallLogName(String phone, String name){

		ContentValues cv = new ContentValues();
		cv.put("name", name);
		int result = 0;

		String phoneNumber = Common.filterUnNumber(phone);

		try{
			result = DBManager
					.getInstance(this)
					.updateCallLogTable(
							"number=" + sqlValue(phoneNumber),
							cv);

		}catch(Exception e){}

		return result;
	}

	@Override
	public void onResponse_post(JSONObject response) {
		// On a true result it shows a toast and closes the screen; in edit mode it first reopens
		// the detail screen when a value extra was passed. A false result or unreadable JSON shows
		// an error toast. In every case the save button is turned back on.
		super.onResponse_(response);
		dissmissMyProgressDialog();
		Log.e("添加或修改后上传服务器的返回值", response.toString());
		right.setClickable(true);
		try {
			if (response.getBoolean("result")) {

				Looper.prepare();
				showToast(R.string.submit_ok);

				if (witchAction == TAG_CONTACTS_EDIT) {
					clearTopContactsDetail();
				}
				finish();
			} else {

				showToast(R.string.submit_error);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showToast(R.string.submit_error);
		}
	}



	@Override
	public void onErrorResponse_post(String tag) {
		// A failed upload turns the save button back on and shows an error, leaving the form open.
		right.setClickable(true);
		dissmissMyProgressDialog();
		showToast(R.string.submit_error);
	}



	/**
	 * Block-flag listener for one number. It writes the preference only when the user pressed the
	 * toggle, so programmatic setChecked calls leave it alone. The click log is recorded on every
	 * change.
	 */
	private class Myoncheck implements android.widget.CompoundButton.OnCheckedChangeListener {

		private String extension;

		public Myoncheck(String exstension) {
			this.extension = exstension;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 boolean isChecked) {
			ClickLogManager.getInstance(Activity_createContacts.this);
			ClickLogManager.editClickLog("Privacy_Person");
			if (buttonView.isPressed()) {
				wapper.setPreferenceBooleanValue(extension,
						isChecked);
			}
		}
	}

	// 延时关闭界面
	class HintkbHandler extends Handler {
		/**
		 * Any message closes the screen; onClickLeft sends one with a 100 ms delay.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			finish();
		}
	};

	@Override
	public void onClick(View v) {
		// The add button appends an empty phone bean and refreshes the adapter, so a new input row
		// appears.
		switch (v.getId()) {
		case R.id.layout_titlebar_leftBtn:
			onClickLeft(v);
			break;
		case R.id.layout_titlebar_rightBtn:
			onClickRight(v);
			break;
		case R.id.create_contacts_phoneAdd:
			phones.add(new Bean_contactsPhones());
			adapter.notifyDataSetChanged();
		default:
			break;
		}

	}

	/**
	 * 以清除栈顶的方式重新打开联系人详情界面
	 */
	private void clearTopContactsDetail() {
		// Acts only when the launching intent carried a nonzero value extra. It then starts the
		// detail screen with CLEAR_TOP, passes that value on, and finishes.
		int flag = getIntent().getIntExtra("value", 0);
		if (flag != 0) {

			Intent i = new Intent(this, Activity_contactsDetail.class);
			i.putExtra("value", getIntent().getIntExtra("value", 0));
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
		return;
	}

	@Override
	public void onClickShowPop(View v) {
		 // Called by the phone adapter for a row's type control; the popup sends the chosen type
		 // back through onSetTypePhone.
		 addPopWindow.showPopupWindow(v);
	     addPopWindow.setOnSetTypePhoneClick(this);
	          
	}


	@Override
	public void onSetTypePhone(int position, String phoneType) {
		Log.e("TAG", position+"-----------------"+phoneType);
		// position indexes phones directly, so it must equal the adapter's row index.
		phones.get(position).setPhoneType(phoneType);
		
	}

}
