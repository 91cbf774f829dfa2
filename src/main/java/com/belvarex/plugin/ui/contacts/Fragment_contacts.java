/*
 * Shows the contact list in a pull-to-refresh grid, with a header row for the signed-in user. Rows
 * are loaded through the LoaderManager, either from the system phone table (loader 0) or from the
 * app's contacts_phone table (loader 1). The search box's text watcher writes a SQL LIKE clause
 * into the shared selection field and restarts the current loader; onCreateLoader reads that
 * field. onLoadFinished rebuilds the letter positions and the per-letter first-character lists
 * that drive the side index and its floating second menu. The operating_now flag switches between
 * normal mode, where a tap opens a radial popup, and picker or delete mode, where a tap chooses a
 * contact or leaves edit mode.
 */
package com.belvarex.plugin.ui.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.onPullPostionChangeListener;
import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView.onTouchC;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.imageutils.UILManager;
import com.belvarex.plugin.ui.Base_fragment;
import com.belvarex.plugin.ui.Base_fragmentactivity;
import com.belvarex.plugin.ui.SipHome;
import com.belvarex.plugin.ui.beans.Bean_extension;
import com.belvarex.plugin.ui.contacts.Adapter_framgentContacts.ContactsRowInfos;
import com.belvarex.plugin.ui.contacts.Adapter_framgentContacts.OnContactAction;
import com.belvarex.plugin.ui.persettings.Per_settings;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.belvarex.plugin.utils.contacts.Contacts_phone;
import com.belvarex.plugin.widgets.AToZSlideView;
import com.belvarex.plugin.widgets.AToZSlideView.OnTouchingLetterChangedListener;
import com.belvarex.plugin.wxapi.WXEntryActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Fragment_contacts extends Base_fragment implements LoaderManager.LoaderCallbacks<Cursor>, OnTouchingLetterChangedListener, OnClickListener, OnRefreshListener<GridView> {
	// false为自建表，true为系统表
	private static Boolean isFirstLogin = false;

	// 是否在操作中
	private boolean	operating_now			= true;

	private Adapter_framgentContacts adapter	= null;
	private Adapter_secondQuickSelect secondAdapter;
	private PullToRefreshHeadGridView lv;

	/**
	 * Row count of the last non-null cursor delivered to onLoadFinished. It is public and static,
	 * so all instances share it; a null load leaves it unchanged.
	 */
	public static int			dataSize			= 0;

	// contactsCount-------------------
	private TextView			contactsCountView;
	// contactsSearch------------------
	private View			contactsSearchLay;
	private EditText			contactsSerchEdi;
	private ImageView			clearIcon;

	// contacts------------------------
	private View				listContiner;
	private LinearLayout		progressContiner;
	private View				contentLay;

	// titlebar
	private View				iv_titleBar;
	private TextView			tv_titlebar;

	// add_contacts--------------------
	private ImageView			addContactBtn;

	// atoz----------------------------
	private View				atozLay;
	/**
	 * viewDetails calls this in picker mode, so it has to be set before picker taps arrive.
	 */
	private OnChooseContact		chooseContactListener	= null;
	/**
	 * Maps an index letter, or "#", to its first row position stored as a string. Each load
	 * overwrites entries rather than clearing the map. onTouchingLetterChanged parses the value to
	 * jump the grid.
	 */
	private HashMap<String, String>	charPosition	= new HashMap<String, String>();
	private AToZSlideView		atozView;
	// 显示二级字母
	private View				secondMenuView;

	private ListView			seclv;
	private TextView			tv;

	/**
	 * For each index letter, holds the distinct first characters of display names in that group,
	 * each with the row where it first appears. It is cleared and rebuilt on every load, and read
	 * by showCustomToast and by the second menu's item clicks.
	 */
	private HashMap<String, ArrayList<Bean_firstwordPosition>>	secondeFirstWordList	= new HashMap<String, ArrayList<Bean_firstwordPosition>>();

	/**
	 * The popup currently shown; its button handlers dismiss it through this field.
	 */
	private PopupWindow	pw;

	// 条件查询
	private String				selection				= null;

	private ImageView headImag_self;
	private TextView nameText_self;
	private TextView phoneNumber_self;
	
	private RelativeLayout selfContactsLay;
	
	public void setOnChooseContactListener(OnChooseContact l) {
		this.chooseContactListener = l;
	}

	public boolean isOperating_now() {
		return operating_now;
	}

	public void setOperating_now(boolean operating_now) {
		this.operating_now = operating_now;
	}

	/**
	 * 获取当前联系人的编辑状态
	 * @return
	 */
	public boolean getAdapterEditStatus() {
		// The adapter is created in onCreateView, so this is only usable after the view exists.
		return adapter.isEditStatus();
	}
	
	/**
	 * 获取adapter
	 * 
	 * @return
	 */
	public Adapter_framgentContacts getAdapter_framgentContacts() {
		return adapter;
	}

	/**
	 * 记录是否第一次登陆
	 * 
	 * @param isFirstLogin
	 */
	public void setIsFirstLogin(Boolean isFirstLogin) {
		Fragment_contacts.isFirstLogin = isFirstLogin;
	}

	/**
	 * 改变联系人状态 删除策略
	 * 
	 * @param status
	 */
	public void setAdapterEditStatus(boolean status) {
		// Edit status and operating_now are kept opposite. Entering delete mode turns off normal
		// tap handling, and leaving it turns that handling back on.
		adapter.setEditStatus(status);
		adapter.notifyDataSetChanged();
		setOperating_now(!status);
	}

	/**
	 * 加载数据库
	 * 
	 * @param isFirstLogin
	 */
	public void initLoaderTable(Boolean isFirstLogin) {
		// true selects loader 0 over the system phone table and false selects loader 1 over the
		// app table. initLoader reuses an existing loader with the same id instead of creating a
		// new one.
		if (isFirstLogin) {
			getLoaderManager().initLoader(0, null, this);
		} else {
			getLoaderManager().initLoader(1, null, this);
		}
	}

	private PreferencesProviderWrapper	prefProviderWrapper;
	private int[]				wh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefProviderWrapper = new PreferencesProviderWrapper(getActivity());
		// 判断当前activity
		if (((Base_fragmentactivity) getActivity()).activityName == "SipHome") {
			operating_now = true;
		} else {
			operating_now = false;
		}
		// Screen size in pixels; the layout math below reads wh[0] as width and wh[1] as height.
		wh = Common.getDevicePix(getActivity());
		
		// Registered here and unregistered in onDestroy. The two calls must stay paired, because
		// unregistering a receiver that was never registered throws.
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("self_info_update");
		getActivity().registerReceiver(receiver,filter);
	}

	
	
	
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	MyReceiver receiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v_fmg_contacts = inflater.inflate(R.layout.fragment_contacts, null);
		iv_titleBar = v_fmg_contacts.findViewById(R.id.titleBar);
		contactsSearchLay = v_fmg_contacts.findViewById(R.id.contactsSearchTopView);

		lv = (PullToRefreshHeadGridView) v_fmg_contacts.findViewById(R.id.contacts_gridview);
		
		// Consumes every touch that reaches the root unhandled, so it does not fall through to
		// views beneath this fragment.
		v_fmg_contacts.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Picker mode: pull-to-refresh is off, the title bar shows a back icon and the select
		// title, and the search bar ignores clicks.
		if(!operating_now){
			lv.setMode(Mode.DISABLED);
			iv_titleBar.setVisibility(View.VISIBLE);
			tv_titlebar = (TextView) v_fmg_contacts.findViewById(R.id.layout_titlebar_title);
			tv_titlebar.setText(R.string.select_contract);
			ImageView leftBtn = (ImageView) v_fmg_contacts.findViewById(R.id.layout_titlebar_leftBtn);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setImageResource(R.drawable.back);
			contactsSearchLay.setClickable(false);
		}
		/**头布局可以点击进入详情页面有*/
		View headView = LayoutInflater.from(getActivity()).inflate(R.layout.contacts_header, null);
		headImag_self = (ImageView) headView.findViewById(R.id.self_contacts_headimg);
		nameText_self = (TextView) headView.findViewById(R.id.self_contacts_name);
		phoneNumber_self = (TextView) headView.findViewById(R.id.self_contacts_phonenumber);
		selfContactsLay = (RelativeLayout) headView.findViewById(R.id.self_contacts_lay);
		// The header is filled from the stored user bean; MyReceiver repeats the same fill when
		// the profile changes.
		DBManager instance = DBManager.getInstance(getActivity());
		Bean_extension bean = instance.getUserBean();
		if(bean != null){
			String headImage = bean.getHeadImage();
			UILManager.getInstance(getActivity()).loadHeadImage(headImage, headImag_self);
			nameText_self.setText(bean.getRealName());
			phoneNumber_self.setText(bean.getPhoneNumber());
			headImag_self.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ClickLogManager.getInstance(getActivity());
					ClickLogManager.editClickLog("Personal_Profile_ContactPage");
					//跳到详情页
					Intent intent = new Intent(getActivity(), Per_settings.class);
					getActivity().startActivity(intent);
				}
			});
			
		}
		
		
		
		
		
		secondMenuView = v_fmg_contacts.findViewById(R.id.layout_firstword);
		// The floating second menu is one eighth of the screen wide and one third of it tall.
		// showCustomToast positions it so that this height is centred vertically.
		secondMenuView.getLayoutParams().width = wh[0] / 8;
		secondMenuView.getLayoutParams().height = wh[1] / 3;
		initSecondMenuView(v_fmg_contacts);

		contactsSearchLay.setOnClickListener(this);

		contactsCountView = (TextView) v_fmg_contacts.findViewById(R.id.contactsCount);
		contactsSerchEdi = (EditText) v_fmg_contacts.findViewById(R.id.contactsSearchEditView);
		// The cursor stays hidden until the search bar is activated in onClick.
		contactsSerchEdi.setCursorVisible(false);
		contactsSerchEdi.setOnClickListener(this);

		contactsSerchEdi.addTextChangedListener(new myTextWatcher());

		clearIcon = (ImageView) v_fmg_contacts.findViewById(R.id.contactsClearIcon);
		clearIcon.setOnClickListener(this);

		listContiner = v_fmg_contacts.findViewById(R.id.listContainer);
		contentLay = v_fmg_contacts.findViewById(R.id.contentContainer);

		atozLay = v_fmg_contacts.findViewById(R.id.atozSlidLay);
		atozView = (AToZSlideView) v_fmg_contacts.findViewById(R.id.atozSlid);

		atozView.setOnTouchingLetterChangedListener(this);

		Drawable atozD = getResources().getDrawable(R.drawable.atozbar);
		int withd = atozD.getIntrinsicWidth();

		// The index bar is sized to the drawable's natural width plus 5 px.
		atozView.getLayoutParams().width = withd + 5;

		adapter = new Adapter_framgentContacts(getActivity(), null);
		adapter.setOnContactActionListener(new OnContactAction() {

			// Ignored while the letter index is being dragged. A tap in edit mode first restores
			// the normal title and turns edit mode off, then continues: operating_now is now true,
			// so the same tap also opens the popup.
			@Override
			public void viewDetails(View view, int id, String contactsId, int position) {
				// 字母索引拖动时不响应点击
				if(canFouce){
					//如果当前是删除的状态，那么点击联系人取消删除状态
					if(adapter.isEditStatus()){
						((SipHome) getActivity()).setTitle(getActivity().getString(R.string.menu_bottom_contacts));
						((SipHome) getActivity()).titleLeftBtn.setImageResource(R.drawable.add_normal);
						((SipHome) getActivity()).titleLeftBtn.setPadding(0, 0, 0, 0);
						//设置全局删除状态
						operating_now = true;
						adapter.setEditStatus(false);
						adapter.notifyDataSetChanged();
					}
					
					if(operating_now){
						// 弹出操作菜单
						showPop(view, id, contactsId, position);
					}else{
						ContactsRowInfos info = (ContactsRowInfos) view.getTag();
						// In picker mode a contact can be chosen only when it has no gesture
						// stored; after choosing, this fragment pops itself off the back stack.
						Cursor cpCursor = DBManager.getInstance(getActivity()).queryCPCursor(new String[] { "contacts_id" }, 
								"contacts_id=" + info.contactsId + " and "+ "(gesture is null or gesture='')", null, null);
						if(cpCursor!=null && cpCursor.moveToFirst()){
							chooseContactListener.chooseOne(info.id, info.contactsId, info.headUrl);
							getFragmentManager().popBackStack();
						}else{
							Toast.makeText(getActivity(), R.string.gesture_exist ,Toast.LENGTH_SHORT).show();
						}
						cpCursor.close();
					}
				}
			}

			@Override
			public void placeCall(String number, String accId) {
				// Only all-digit numbers are dialled; a number with "+" or spaces, or an empty
				// one, shows the toast instead.
				if(operating_now){
					boolean result = number.matches("[0-9]+");
					if (!result) {
						showToast("请输入正确的号码！");
					} else {
						((SipHome) getActivity()).placeCallAgora(number, null);
					}
				}
			}

			@Override
			public void placeGsmCall(String number) {
				if(operating_now){
					((SipHome) getActivity()).placeCallGsm(number, false);
				}
			}

			@Override
			public void deleteContacts(String phoneNum, int id, String contactsId) {
				// Clears the preference flag keyed by this phone number, then removes the app rows
				// by row _id and by contacts_id. Finally it removes the system raw contacts with
				// the same contact id, so the contact leaves both tables.
				prefProviderWrapper.setPreferenceBooleanValue(phoneNum, false);
				
				DBManager.getInstance(getActivity()).deleteCPSelection("_id=" + id);
				DBManager.getInstance(getActivity()).deleteCPSelection("contacts_id=" + contactsId);
				getActivity().getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + " = " + contactsId, null);
				adapter.notifyDataSetChanged();
				
			}
			
			/**
			 * 长按
			 */
			@Override
			public void longClick() {
				showDeleteModel();
			}

		});

		progressContiner = (LinearLayout) v_fmg_contacts.findViewById(R.id.progressContainer);
		lv.setOnRefreshListener(this);
		lv.setOnPullPostionChangeListener(new onPullPostionChangeListener() {
			
			@Override
			public void onPullPostionChange(int changeY) {
				// Moves the letter index down by the pull distance, so it travels with the list
				// while the header is pulled.
				atozLay.setTranslationY(Math.abs(changeY));
			}
		});
		
		lv.getHeadView().setPadding(wh[0]/15, 0, 0, 0);
		lv.addHeadView(headView);
		lv.setAdapter(adapter);
		addContactBtn = (ImageView) v_fmg_contacts.findViewById(R.id.add_contacts);
		addContactBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addOneContacts();
			}
		});
		lv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// Runs on every touch of the grid. In normal mode, pulling is enabled only while the host
		// title bar is visible. An up event within 15 px vertically of its down event counts as a
		// tap: for example, down at y 300 and up at y 310 gives 10 < 15. Such a tap restores a
		// hidden title bar and recentres the search box. Every touch also hides the second letter
		// menu.
		lv.setTouch(new onTouchC() {

			@Override
			public void onTouch(MotionEvent event) {
				if (operating_now) {
					if (((Base_fragmentactivity) getActivity()).getTitleViewVisible() == View.VISIBLE) {
						lv.setMode(Mode.PULL_FROM_START);
					} else {
						lv.setMode(Mode.DISABLED);
					}
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					oldPY = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (operating_now) {
						if (Math.abs(oldPY - event.getY()) < 15) {
							if (((SipHome) getActivity()).getTitleViewVisible() == View.GONE) {
								((SipHome) getActivity()).setTitleBarVisible(View.VISIBLE);
								lv.setMode(Mode.PULL_FROM_START);
								setContactsSearchEdiGravity(RelativeLayout.CENTER_IN_PARENT);
								contactsSerchEdi.setCursorVisible(false);
							}
						}
					}
				}
				cancelCustomToast();
			}
		});
		return v_fmg_contacts;
	}
	public int getTitleViewVisible() {
		// titleBarHight is read from the bar until it reports a non-zero height. Visibility is
		// judged from the layout height rather than the view's visibility flag: a height of 0
		// counts as GONE.
		if (titleBarHight == 0) {
			titleBarHight = iv_titleBar.getHeight();
		}
		return iv_titleBar.getLayoutParams().height == 0 ? View.GONE : View.VISIBLE;
	}

	/**
	 * Does nothing while the index is being dragged. Otherwise it enters edit mode and turns
	 * operating_now off, so taps no longer open the popup. It also switches the host title and
	 * left button to the delete look, padded by one twenty-second of the screen width.
	 */
	public void showDeleteModel() {
		if(canFouce){
			adapter.setIsEditStatus(true);
			adapter.notifyDataSetChanged();
			setOperating_now(false);
			((SipHome) getActivity()).setTitle(getActivity().getString(R.string.edit_contacts));
			((SipHome) getActivity()).titleLeftBtn.setImageResource(R.drawable.titlebar_delete_pressed);
			int[] devicePix = Common.getDevicePix(getActivity());
			((SipHome) getActivity()).titleLeftBtn.setPadding(devicePix[0] / 22, 0, 0, 0);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The loader starts here, after the views exist, because onLoadFinished writes to them.
		initLoaderTable(isFirstLogin);
	}


	public Adapter_framgentContacts getAdapter() {
		return adapter;
	}

	public PullToRefreshHeadGridView getLv() {
		return lv;
	}

	/**
	 * 初始化浮动的二级字母菜单
	 */
	private void initSecondMenuView(View v ) {
		tv = (TextView) v.findViewById(R.id.firstwordTV);
		seclv = (ListView) v.findViewById(R.id.firstwordListView);

		seclv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops, the second menu is hidden after 2000 ms. Any other scroll
				// state cancels the pending hide, so the menu stays up while the user scrolls it.
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:// 停止滚动
					toastHandler.sendEmptyMessageDelayed(MY_CONTACT_TOAST_DISMISS, 2000);
					break;
				default:
					toastHandler.removeMessages(MY_CONTACT_TOAST_DISMISS);
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		seclv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The menu's list is the one keyed by the letter shown in tv, so the clicked
				// position indexes straight into it. The row position stored there is then
				// selected in the grid, and the 2 s hide timer restarts.
				Bean_firstwordPosition b = secondeFirstWordList.get(tv.getText().toString()).get(position);
				int position_ = b.getPosition();
				lv.getHeadView().setSelection(position_);
				secondAdapter.setCurrentChcekedItem(position);
				secondAdapter.notifyDataSetChanged();
				// 再次执行清楚消息
				toastHandler.removeMessages(MY_CONTACT_TOAST_DISMISS);
				toastHandler.sendEmptyMessageDelayed(MY_CONTACT_TOAST_DISMISS, 2000);
			}
		});
	}
/**
 * 防止连续点击
 */
	private long firstTime = 0;
	/**
	 * 弹出弹窗
	 * 
	 * @param view
	 * @param id
	 * @param contactsId
	 * @param position
	 */
	private void showPop(View view, int id, String contactsId, int position) {
		// A call less than 500 ms after the last accepted one returns at once. For example, taps
		// at 1000 and 1300 ms open one popup, and a third tap at 1600 ms opens another, since 1600
		// - 1000 = 600.
		long secondTime = System.currentTimeMillis();
		if (secondTime - firstTime < 500) {
			return;
		} else {
			firstTime= secondTime;
		hideSoftInput();
		Log.e("TAG", "==============" + position);

		final ContactsRowInfos info = (ContactsRowInfos) view.getTag();

		View contentView = null;

		try {
			contentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_zhezhao, null);
			TextView other = (TextView) contentView.findViewById(R.id.layout_zhezhaoOther);
			other.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (pw.isShowing()) {
						pw.dismiss();
					}
				}
			});
		} catch (Exception e) {
		}

		Drawable d = getResources().getDrawable(R.drawable.login_head);

		AbsoluteLayout layout = (AbsoluteLayout) contentView.findViewById(R.id.layout_zhezhaoAbsLay);
		ImageView headIV = (ImageView) contentView.findViewById(R.id.layout_zhezhaoHead);
		// The head image is sized as a square using the login_head drawable's natural width.
		headIV.getLayoutParams().width = d.getIntrinsicWidth();
		headIV.getLayoutParams().height = d.getIntrinsicWidth();

		UILManager.getInstance(getActivity()).loadHeadImage(info.headUrl, headIV);

		// 按钮所在的角度
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int side = Common.checkPostionView(location[0], getActivity());
		int[] angles = new int[3];
		// The side value chooses three angles, as the case comments say: left 90/150/210, middle
		// 30/90/150, right 0/60/120. Any other value leaves all three angles at 0.
		switch (side) {
			case 1:// 在左面
				angles[0] = 90;
				angles[1] = 150;
				angles[2] = 210;
				break;
			case 2:// 在中间
				angles[0] = 30;
				angles[1] = 90;
				angles[2] = 150;
				break;
			case 3:// 在右面
				angles[0] = 0;
				angles[1] = 60;
				angles[2] = 120;
				break;
		}

		int left = location[0];
		int top = location[1];
		AbsoluteLayout.LayoutParams params = (LayoutParams) headIV.getLayoutParams();
		// The head is placed at the tapped view's on-screen top-left. The popup is MATCH_PARENT,
		// so screen coordinates are used directly as AbsoluteLayout positions.
		params.x = left;
		params.y = top;
		int headH = view.getHeight() + 15;
		// 以图标为中心
		location[0] = location[0] + view.getHeight() / 2;
		location[1] = location[1] + view.getHeight() / 2;

		// 图标宽.高
		Drawable callD = getResources().getDrawable(R.drawable.btn_zhezhao_call);
		int cH = callD.getIntrinsicHeight();
		int cW = callD.getIntrinsicWidth();

		// Button radius is half the sum of the icon height and the enlarged head height. For
		// example, a 100 px cell gives headH 115, and an 85 px icon then gives cD = (85 + 115) / 2
		// = 100.
		int cD = (cH + headH) / 2;// 拨号位置与中心的距离

		ImageView callIV = new ImageView(getActivity());
		callIV.setOnClickListener(new OnClickListener() {
			String	contactId	= info.contactsId;

			@Override
			public void onClick(View v) {

				// 从phone表中查出
				Cursor cursor = getActivity().getContentResolver().query(Contacts_phone.CONTACTS_PHONE_URI_BASE, new String[] { "phone_number" },
                        "contacts_id=" + contactId +" and "+ "selected='true'", null, null);
				String phoneNumber = null;
				if (cursor.moveToNext()) {
					phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
				} else {
					phoneNumber = info.phone;
				}
				cursor.close();
				// Numbers that are empty or contain '*' or '#' are not dialled; the popup stays
				// open and a toast is shown.
				if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.indexOf("*") == -1 && phoneNumber.indexOf("#") == -1) {
					ClickLogManager.getInstance(getActivity());
					ClickLogManager.editClickLog("Call_Contact");
					Map<String, String> m = new HashMap<String, String>();
					m.put("ContactsCall", "拨号");
					MobclickAgent.onEvent(getActivity(), "Contacts", m);
					((SipHome) getActivity()).placeCallAgora(phoneNumber, contactId);
					pw.dismiss();
				} else {
					showToast("请输入正确的号码！");
				}
			}
		});
		callIV.setImageResource(R.drawable.btn_zhezhao_call);
		// Icon top-left is the centre, minus cD along the angle, minus half the icon width on both
		// axes. Angle 0 lands left of the centre, 90 above it and 180 to its right. For example,
		// centre (150,400), cD 100, width 84 and angle 90 give x = 150 - 0 - 42 = 108 and y = 400
		// - 100 - 42 = 258.
		AbsoluteLayout.LayoutParams cParams = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (int) (location[0] - cD
				* Math.cos(angles[0] * Math.PI / 180) - cW / 2), (int) (location[1] - cD
				* Math.sin(angles[0] * Math.PI / 180) - cW / 2));
		callIV.setLayoutParams(cParams);
		layout.addView(callIV);

		// 分享按钮位置
		Drawable shareD = getResources().getDrawable(R.drawable.btn_zhezhao_share);
		int sH = shareD.getIntrinsicHeight();
		int sW = shareD.getIntrinsicWidth();

		cD = (sH + headH) / 2; // 按钮与中心的距离
		ImageView shareIV = new ImageView(getActivity());
		shareIV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent shares = new Intent(getActivity(), WXEntryActivity.class);
				String	contactId	= info.contactsId;
				//存入联系人ID
				shares.putExtra("contacts_id", contactId);
				startActivity(shares);
				Map<String, String> m = new HashMap<String, String>();
				m.put("ContactsShare", "去分享页");
				MobclickAgent.onEvent(getActivity(), "Contacts", m);
				pw.dismiss();
			}
		});
		shareIV.setImageResource(R.drawable.btn_zhezhao_share);
		AbsoluteLayout.LayoutParams sParams = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (int) (location[0] - cD
				* Math.cos(angles[0] * Math.PI / 180) - sW / 2), (int) (location[1] - cD
				* Math.sin(angles[0] * Math.PI / 180) - sW / 2));
		shareIV.setLayoutParams(sParams);

		// 详情按钮位置
		Drawable persionalD = getResources().getDrawable(R.drawable.btn_zhezhao_persional);
		sH = persionalD.getIntrinsicHeight();
		sW = persionalD.getIntrinsicWidth();

		// The details button uses its own icon height for the radius and sits at the second angle.
		cD = (sH + headH) / 2; // 按钮与中心的距离
		ImageView persionalIV = new ImageView(getActivity());
		persionalIV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent detail = new Intent(getActivity(), Activity_contactsDetail.class);
				String	contactId	= info.contactsId;
				detail.putExtra("contacts_id", contactId);
				getActivity().startActivity(detail);
				ClickLogManager.getInstance(getActivity());
				ClickLogManager.editClickLog("Contact_details");
				Map<String, String> m = new HashMap<String, String>();
				m.put("ContactsGoContactsDetail", "去联系人详情页");
				MobclickAgent.onEvent(getActivity(), "Contacts", m);
				pw.dismiss();
			}
		});
		persionalIV.setImageResource(R.drawable.btn_zhezhao_persional);
		AbsoluteLayout.LayoutParams pParams = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (int) (location[0] - cD
				* Math.cos(angles[1] * Math.PI / 180) - sW / 2), (int) (location[1] - cD
				* Math.sin(angles[1] * Math.PI / 180) - sW / 2));
		persionalIV.setLayoutParams(pParams);
		layout.addView(persionalIV);

		// A background drawable is set together with focusable and outside-touchable. That is the
		// combination under which a PopupWindow closes on an outside touch or the back key.
		pw = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pw.setFocusable(true);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		pw.showAtLocation(listContiner, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * 添加联系人
	 */
	private void addOneContacts() {
		
		Intent i = new Intent(getActivity(), Activity_createContacts.class);
		startActivity(i);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		/*
		 * 系统表
		 */
		if (id == 0) {
			Log.i("zoulilang", "系统表");
			// "sort_key" is the column RawContacts.SORT_KEY_PRIMARY names. isSystemTable detects
			// this cursor by that column, and the same key orders the rows.
			String[] systemProjection = new String[] {
					RawContacts._ID,
					RawContacts.CONTACT_ID,
					Phone.NUMBER,
					ContactsContract.Data.DISPLAY_NAME,
					"sort_key"

			};
			loader = new CursorLoader(getActivity(), Phone.CONTENT_URI, systemProjection, selection, null, "sort_key asc");
			/*
			 * 自建表
			 */
		} else if (id == 1) {
			Log.i("zoulilang", "自建表");
			/*
			 * 去除重复项
			 */
			if (selection == null) {
				// Keeps one row per contacts_id, the one with the highest _id. For example, rows
				// with _id 3 and 7 that share contacts_id 12 leave only row 7. The result is
				// written back into selection, so any later creation of loader 1 wraps whatever
				// selection then holds.
				selection = " _id in (select max(_id) from contacts_phone group by contacts_id)";
			} else {
				// The search filter is an OR chain: bracketed, so that the clause applies to every term.
				selection = "(" + selection + ") and _id in (select max(_id) from contacts_phone group by contacts_id)";
			}
			String[] appProjection = new String[] {
					"_id",
					"display_name", "contacts_id", "head_image", "phone_number",
					"first_word",};
			
			loader = new CursorLoader(getActivity(), Contacts_phone.CONTACTS_PHONE_URI_BASE, appProjection, selection, null, "first_word asc");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Rebuilt from scratch on every load, since the row positions change with each new cursor.
		secondeFirstWordList.clear();

		// 为了显示联系人数目
		if (data != null) {
			adapter.changeCursor(data);
			dataSize = data.getCount();
		}

		// 如果没有清除搜索框
		if(clearIcon.getVisibility()==View.VISIBLE){
			selfContactsLay.setVisibility(View.GONE);
			contactsCountView.setVisibility(View.GONE);
			contactsSerchEdi.setHint("共" + dataSize + "位联系人");
		}else{
			selfContactsLay.setVisibility(View.GONE);
			contactsCountView.setVisibility(View.GONE);
			contactsSerchEdi.setHint("共" + dataSize + "位联系人");
		}

		// 跳向地址通讯录同步
		int copyState = prefProviderWrapper.getPreferenceIntegerValueHaveDefault("postlocalcontactscopystate", -2);

		// When there are rows, the add button is hidden. With no rows it is shown, unless
		// copyState is 3. The progress container is hidden unless copyState is 4.
		if (dataSize > 0) {
			// 有数据不显示向太通讯录同步
			contentLay.setVisibility(View.VISIBLE);
			addContactBtn.setVisibility(View.GONE);
			adapter.changeCursor(data);
		} else {
			contentLay.setVisibility(View.VISIBLE);
			// 如果正在同步，那么隐藏按钮
			if (copyState != 3) {
				addContactBtn.setVisibility(View.VISIBLE);
			}
		}
		listContiner.setVisibility(View.VISIBLE);

		// 取消正在上传
		if (copyState != 4) {
			progressContiner.setVisibility(View.GONE);
		}

		/**
		 * 指定首字母的位置 首字母用currentSeparate来标识，key表示首字母，value表示首字母的位置
		 */

		// 当前的首字母
		String currentSeparate = "0";
		// 当前的首字母位置
		int position = 0;

		// 已经记录过的名字首字
		HashMap<String, String> charSet = new HashMap<String, String>();

		ArrayList<String> sortkeylist = new ArrayList<String>();

		long startTime = System.currentTimeMillis();

		// Walks every row in cursor order, so position matches the grid positions used by
		// setSelection. Letters are compared only by the first character of the current and new
		// keys.
		if (data != null && data.moveToFirst()) {
			do {
				String sortKey = null;

				if (isSystemTable(data)) {
					sortKey = data.getString(data.getColumnIndex(RawContacts.SORT_KEY_PRIMARY));
				} else {
					sortKey = data.getString(data.getColumnIndex("first_word"));
				}
				String seprartorStr = "#";

				if (sortKey != null) {
					// A null key groups the row under "#". Otherwise the key's first character is
					// upper-cased and passed through PinyinUtils.converterToFirstSpell.
					seprartorStr = PinyinUtils.converterToFirstSpell(sortKey.substring(0, 1).toUpperCase());
				}
				int value = seprartorStr.toCharArray()[0];
				int pValue = currentSeparate.toCharArray()[0];
				// 首字母的位置
				if (value != pValue) {
					// Codes up to 57 ('9') cover digits, '#', space and punctuation. These are
					// recorded under "#" only when coming from a letter group (code above 57) or
					// from the start value '0' (48). For example, a null key followed by keys
					// starting A, A and B gives "#"=0, "A"=1 and "B"=3.
					if (value <= 57) {
						if (pValue > 57 || pValue == 48) {
							currentSeparate = seprartorStr;
							// 如果头字母是数字或者空格，那么更头标识为#
							seprartorStr = "#";
							// 如果都是数字，取第一个位置
							charPosition.put(seprartorStr, position + "");
						}
					} else {
						charPosition.put(seprartorStr, position + "");
						currentSeparate = seprartorStr;
					}
					sortkeylist.add(seprartorStr);
					// 把所有拼音频率相同的名字放在一起
					secondeFirstWordList.put(seprartorStr, new ArrayList<Bean_firstwordPosition>());
				}
				String name = null;
				if (isSystemTable(data)) {
					name = data.getString(data.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY));
				} else {
					name = data.getString(data.getColumnIndex("display_name"));
				}

				String firstChar = "";
				if (!TextUtils.isEmpty(name)) {
					firstChar = name.substring(0, 1);
				}
				// 如果已经有拼音就不做处理，没有就添加频率分区
				if (!charSet.containsKey(firstChar)) {
					charSet.put(firstChar, firstChar);
					Bean_firstwordPosition b = new Bean_firstwordPosition();
					b.setFirstWord(firstChar);
					b.setPosition(position);
					try {
						// get returns null when currentSeparate has no list of its own, for
						// example when it was set to a digit while the list went under "#". The
						// exception is swallowed and that character is not recorded.
						secondeFirstWordList.get(currentSeparate).add(b);
					} catch (Exception e) {
						// 没有对应的分组时不记录
					}
				}
				++position;
			} while (data.moveToNext());
		}

		long endTime = System.currentTimeMillis();
		Log.i("zoulilang", "排序：" + (endTime - startTime));

		// Ends the pull spinner after every load, including loads triggered from onRefresh.
		lv.onRefreshComplete();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor and shows the progress view until the next load arrives.
		adapter.swapCursor(null);
		progressContiner.setVisibility(View.VISIBLE);
		contentLay.setVisibility(View.GONE);
		addContactBtn.setVisibility(View.GONE);
	}

	/**
	 * Table type last seen by isSystemTable(Cursor) or forced by refreshAdapter. The text watcher
	 * reads it to choose column names and which loader to restart.
	 */
	private static Boolean	isSystemTable	= true;

	public Boolean isSystemTable(Cursor cursor) {
		int match = 0;
		boolean cIsTrue = false;
		// Only loader 0's projection contains this column, so a loader 1 cursor yields -1.
		match = cursor.getColumnIndex(RawContacts.SORT_KEY_PRIMARY);
		if (match != -1) {
			isSystemTable = true;
			cIsTrue = true;
		} else {
			isSystemTable = false;
			cIsTrue = false;
		}
		return cIsTrue;
	}

	/**
	 * 当号码在数据库时没有在本地通讯录有有保持profile为自建表，这个方法用于在同步通讯录的时候重新获取数据用于显示
	 */
	public void refreshAdapter() {
		// Forces app-table mode in both this fragment and the adapter before restarting loader 1,
		// so row reading and search columns match the app table.
		isSystemTable = false;
		adapter.setIsSystemTable(isSystemTable);
		getLoaderManager().restartLoader(1, null, this);
	}

	/*
	 * 快捷索引------------------------------------------
	 */

	private static final int	MY_CONTACT_TOAST_DISMISS	= 0x1001;// 隐藏二级字母菜单的消息
	static int					count						= 1;
	private int					titleBarHight				= 0;
	@Override
	public void onTouchingLetterChanged(String s) {
		// Blocks contact taps for the length of the drag. A letter with no recorded position is
		// ignored. Otherwise the pending hide is cancelled, the second menu is shown, and the grid
		// jumps to the letter's first row.
		canFouce = false;
		if (!TextUtils.isEmpty(charPosition.get(s))) {

			toastHandler.removeMessages(MY_CONTACT_TOAST_DISMISS);
			showCustomToast(s);
			int position = Integer.parseInt(charPosition.get(s));
			lv.getHeadView().setSelection(position);
		}
	}

	public boolean isCanFouce() {
		return this.canFouce;
	}

	@Override
	public void onTouchingLetterUp() {
		// Re-enables taps and hides the second menu 2 s after the finger lifts.
		canFouce = true;
		toastHandler.sendEmptyMessageDelayed(MY_CONTACT_TOAST_DISMISS, 2000);
	}

	private void showCustomToast(String s) {
		int lvW = lv.getWidth();
		int[] location = new int[2];
		lv.getLocationOnScreen(location);
		((RelativeLayout.LayoutParams) secondMenuView.getLayoutParams()).leftMargin = lvW / 3 * 2 - wh[0] / 16;
		((RelativeLayout.LayoutParams) secondMenuView.getLayoutParams()).topMargin = wh[1] / 2 - wh[1] / 6 - location[1];
		ArrayList<Bean_firstwordPosition> data = secondeFirstWordList.get(s);
		tv.setText(s);
		// tv always shows the letter, but the menu is made visible only when that letter has at
		// least one first-character entry.
		if (data != null && data.size() > 0) {
			secondAdapter = new Adapter_secondQuickSelect(getActivity(), data);
			seclv.setAdapter(secondAdapter);

			secondMenuView.setVisibility(View.VISIBLE);
		}
	}

	public void cancelCustomToast() {
		if (secondMenuView != null && secondMenuView.isShown()) {
			secondMenuView.setVisibility(View.GONE);
		}
	}

	public EditText getContactsSerchEdi() {
		return contactsSerchEdi;
	}

	private float	oldPY	= 0;

	public interface OnChooseContact {
		public void chooseOne(int id, String contactsId, String headUrl);
	}

	Toast	t	= null;

	/**
	 * Holds the same value as MY_CONTACT_TOAST_DISMISS, so the delayed dismiss messages sent by
	 * the scroll, click and letter handlers land in this case.
	 */
	private final int	TOAST_MESSAGE_ID	= 0x1001;

	private Handler	toastHandler	= new Handler() {
										@Override
										public void handleMessage(Message msg) {
											switch (msg.what) {
											case TOAST_MESSAGE_ID:
												// 隐藏二级字母菜单
												cancelCustomToast();
												break;
											}

										}
									};

	private boolean			canFouce		= true;

	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshview) {
		ClickLogManager.getInstance(getActivity());
		ClickLogManager.editClickLog("Update_Contacts_Head");
		// In normal mode the host activity refreshes the contacts. Otherwise the spinner is closed
		// at once, so it cannot stay spinning in picker or edit mode.
		if(operating_now) {
			((SipHome) getActivity()).setOnResumed(false);
			((SipHome) getActivity()).refreshFreeContacts();
		}
		else {
			lv.onRefreshComplete();
		}
	}
	public void onRefreshComplete() {
		lv.onRefreshComplete();
	}
	private boolean	isRefreshing	= false;

	public void setRefreshing(boolean tag) {
		this.isRefreshing = tag;
	}

	class myTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String context = s.toString();

			boolean state = TextUtils.isEmpty(context);
			// The clear icon is shown only while the box has text.
			clearIcon.setVisibility(state ? View.GONE : View.VISIBLE);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String content = s.toString().trim();
			String oldContent = s.toString();
			String sortkey;
			String name;
			// Uses the system column names when the last cursor came from the system table, and
			// the app table's names otherwise.
			if (isSystemTable) {
				sortkey = RawContacts.SORT_KEY_PRIMARY;
				name = RawContacts.DISPLAY_NAME_PRIMARY;
			} else {
				sortkey = "first_word";
				name = "display_name";
			}
			if (!TextUtils.isEmpty(content)) {
				// When the text had surrounding spaces, the box is reset to the trimmed text. That
				// setText re-enters this watcher with the trimmed value.
				if (oldContent.length() != content.length()) {
					contactsSerchEdi.setText(content);
					contactsSerchEdi.setSelection(content.length());
				}
				// 单引号转义后再拼入SQL
				String escaped = content.replace("'", "''");
				// For input "ab", builds: sortkey like '%a%b%' or sortkey like '%ab%' or name like
				// '%a%b%'. The first and last terms match the characters in order with gaps; the
				// middle term matches them together. Single quotes are doubled in every term.
				char[] c = content.toCharArray();
				String s1 = sortkey + " like '%";
				for (int i = 0; i < c.length; i++) {
					s1 += (c[i] == '\'' ? "''" : String.valueOf(c[i])) + "%";
				}
				s1 += "' or ";
				s1 += sortkey + " like '%" + escaped + "%' or ";
				s1 += name + " like '%";

				for (int i = 0; i < c.length; i++) {
					s1 += (c[i] == '\'' ? "''" : String.valueOf(c[i])) + "%";
				}
				s1 += "'";
				selection = s1;
			} else {
				selection = null;
			}
			// Restarts the loader of the current table. For loader 1, onCreateLoader then adds the
			// one-row-per-contact clause.
			if (isSystemTable) {
				getLoaderManager().restartLoader(0, null, Fragment_contacts.this);
			} else {
				getLoaderManager().restartLoader(1, null, Fragment_contacts.this);
			}
			ClickLogManager.getInstance(getActivity());
			ClickLogManager.editClickLog("SearchAction_Contact");
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored while the letter index is being dragged.
		if(canFouce){
			switch (v.getId()) {
				case R.id.contactsClearIcon:
					// Emptying the box fires the watcher, which clears selection and reloads the
					// full list.
					contactsSerchEdi.setText("");
					break;
				case R.id.contactsSearchTopView:
					Log.e("TAG", "-----------contacts_searLay------------");
					ClickLogManager.getInstance(getActivity());
					ClickLogManager.editClickLog("SearchBar_Contact");
					// Only in normal mode with the title visible: hides the title bar, shows the
					// cursor and moves the box to the vertical-centre layout, which also raises
					// the keyboard.
					if(operating_now &&((Base_fragmentactivity) getActivity()).getTitleViewVisible() == View.VISIBLE){
						((Base_fragmentactivity) getActivity()).setTitleBarVisible(View.GONE);
						contactsSerchEdi.setCursorVisible(true);
						contactsSerchEdi.requestFocus();
						setContactsSearchEdiGravity(RelativeLayout.CENTER_VERTICAL);
					}
					// Pull-to-refresh is turned off whenever the search bar is tapped, in either
					// mode.
					lv.setMode(Mode.DISABLED);
			}
		}
		
	}

	public void onTitleGoneClickBack() {
		((SipHome) getActivity()).getTitleViewVisible();
		// Restores the normal layout when the title bar is hidden or the search box is not
		// centred. Otherwise nothing changes.
		if (((SipHome) getActivity()).getTitleViewVisible() == View.GONE || currentGarvity != RelativeLayout.CENTER_IN_PARENT) {
			((SipHome) getActivity()).setTitleBarVisible(View.VISIBLE);
			setContactsSearchEdiGravity(RelativeLayout.CENTER_IN_PARENT);
			contactsSerchEdi.setCursorVisible(false);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// When this fragment is hidden, the host title bar is made visible again.
		if(hidden){
			((SipHome) getActivity()).setTitleBarVisible(View.VISIBLE);
		}
	}
	private int currentGarvity = RelativeLayout.CENTER_IN_PARENT;

	public int getCurrentGarvity() {
		return this.currentGarvity;
	}

	/**
	 * 根据GARRITY 设置搜索框位置
	 * @param g
	 */
	public void setContactsSearchEdiGravity(int g) {
		// CENTER_IN_PARENT clears the text, which reloads the full list through the watcher. It
		// also shows the search layout and hides the keyboard. Any other rule hides the search
		// layout and forces the keyboard open. The 10 px left margin applies in both cases.
		currentGarvity = g;
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(g);
		params.setMargins(10, 0, 0, 0);
		contactsSerchEdi.setLayoutParams(params);
		if (g == RelativeLayout.CENTER_IN_PARENT) {
			contactsSerchEdi.setText("");
			contactsSearchLay.setVisibility(View.VISIBLE);
			imm.hideSoftInputFromWindow(contactsSerchEdi.getWindowToken(), 0);
		} else {
			contactsSearchLay.setVisibility(View.GONE);
			imm.showSoftInput(contactsSerchEdi,InputMethodManager.SHOW_FORCED);
		}
		
	}
	
	private void hideSoftInput() {
		   InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		   // Called before the popup opens, so the keyboard does not cover it.
		   imm.hideSoftInputFromWindow(contactsSerchEdi.getWindowToken(), 0);
}
	private class MyReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Refills the header's image, name and number from the stored user bean when the
			// profile-update broadcast arrives.
			if("self_info_update".equals(intent.getAction())){
				//利用intent来通知更新view
				DBManager instance = DBManager.getInstance(getActivity());
				Bean_extension bean = instance.getUserBean();
				if(bean!=null){
					String headImage = bean.getHeadImage();
					UILManager.getInstance(getActivity()).loadHeadImage(headImage, headImag_self);
					nameText_self.setText(bean.getRealName());
					phoneNumber_self.setText(bean.getPhoneNumber());
				}
			}
		}
		
	}

	
	
		

}
