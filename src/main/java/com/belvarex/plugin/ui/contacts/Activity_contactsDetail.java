/*
 * Shows one contact's detail screen: name, email, a strip of phone numbers, and four extra fields
 * read from a JSON text. onCreate binds the widgets, then initData reads the contact's phone rows
 * through DBManager, builds the field list, reloads the numbers with queryPhones to find the row
 * flagged selected, and calls changePhoneDisplay. changePhoneDisplay shows the number at
 * centerPhonePosition with its neighbours and writes the selected flag back, so the same number is
 * centered next time. The phone field follows the centered number and is what the call button
 * dials. Toolbar clicks open the edit, share and gesture screens, and each click logs an analytics
 * event describing it.
 */
package com.belvarex.plugin.ui.contacts;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.imageutils.UILManager;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.gesture.Activity_gesture_contacts;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;
import com.belvarex.plugin.wxapi.WXEntryActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_contactsDetail extends Base_activity implements View.OnClickListener {

    private ImageView backNameBtn;
    private ImageView callBtn, shareBtn, gestureBtn;
    private TextView tvPhoneLeft, tvPhoneRight, tvPhoneCenter, tv_tip;
    private Button editIV;
    private RelativeLayout phoneContent;
    private ImageView headimg, ivLeft, ivRight;
    private TextView phoneTV, mailTv;
    private TextView realNameTextView;
    String realName;
    private ListView myListView;
    /**
     * alPhones and alPhonesType are parallel lists: index i of each describes the same phone row,
     * so every add and clear touches both.
     */
    private ArrayList<String> alPhones = new ArrayList<String>();
    private ArrayList<String> alPhonesType = new ArrayList<String>();
    private String contactId;
    /**
     * Number the call button dials; it starts empty and is set from the centered entry of
     * alPhones.
     */
    private String phone = "";
    /**
     * Index into alPhones of the number shown in the middle; it starts at 0, is moved by
     * queryPhones to the row flagged selected, and is moved by the arrow clicks.
     */
    private int centerPhonePosition = 0;
    private String headUrl;
    private String _id;
    private PreferencesProviderWrapper wapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initWidget looks up views, and initWidget must run before
        // initData, which writes into those views.
        setContentView(R.layout.activity_contacts_detail);
        wapper = new PreferencesProviderWrapper(this);
        initWidget();
        initData();
        umeng();
    }

    /**
     * 此方法用来定义友盟自定义事件方法
     */
    private void umeng() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("enter", "联系人详情页");
        MobclickAgent.onEvent(this, "ContactsDetail", m);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData() {
        // If the extra is missing or empty nothing is loaded and the views keep their layout
        // defaults.
        contactId = getIntent().getStringExtra("contacts_id");
        if (contactId != null && !contactId.equals("")) {
            String json = null;
            String[] projection = new String[]{"_id", "phone_number", "phone_type", "head_image", "other"};
            // contactId must be a decimal integer string, since it is also parsed with
            // Integer.parseInt further down.
            String selection = "contacts_id=" + contactId;
            Cursor cpCursor = DBManager.getInstance(this).queryCPCursor(projection, selection, null, null);
            if (cpCursor != null) {
                if (cpCursor.getCount() > 0) {
                    while (cpCursor.moveToNext()) {
                        String phone = cpCursor.getString(cpCursor.getColumnIndex("phone_number"));
                        String phoneType = cpCursor.getString(cpCursor.getColumnIndex("phone_type"));
                        alPhones.add(phone);
                        // A null type falls back to the generic "电话" (phone) label.
                        alPhonesType.add(phoneType == null ? "电话" : phoneType);
                    }
                    // The loop leaves the cursor past the last row; rewinding makes _id and the
                    // JSON come from the first row.
                    cpCursor.moveToFirst();
                    _id = cpCursor.getString(cpCursor.getColumnIndex("_id"));
                    json = cpCursor.getString(cpCursor.getColumnIndex("other"));
                    // centerPhonePosition is still 0 here, so phone starts as the first number.
                    phone = alPhones.get(centerPhonePosition);
                } else {
                    // With no rows the screen is closed, but finish does not end this method: the
                    // rest still runs with empty lists and a null json.
                    Toast.makeText(this, "该联系人详细信息载入未完成，请稍后重试！", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            headUrl = Common.pseudoRandomHeadImageByContactId(Integer.parseInt(contactId), this);
            UILManager.getInstance(this).loadHeadImage(headUrl, headimg);

            // The default JSON carries all four keys as empty strings, so every getString in
            // createListView finds its key; "brithday" must match the key read there.
            if (json == null)
                json = "{\"remarks\" : \"\","
                        + "\"company\" : \"\","
                        + "\"address\" : \"\","
                        + "\"brithday\" : \"\"}";

            createListView(json);

            // Falls back to the first number when phone is still empty.
            if (phone.isEmpty()) {
                if (alPhones.size() > 0)
                    phone = alPhones.get(0);
            }
            // Re-reads the rows, replacing both lists, and moves centerPhonePosition to the row
            // flagged selected, so the number chosen earlier reappears centered.
            queryPhones(contactId, phone);
            changePhoneDisplay();
            initName();
            initEmail();
        }
    }

    private void initName() {
        //查询联系人的姓名
        String projection[] = new String[]{"display_name"};
        String selection = "contacts_id=" + contactId;
        Cursor cpCursor = DBManager.getInstance(this).queryCPCursor(projection, selection, null, null);
        // When no row matches, realName stays unset and the label shows "未知" (unknown).
        if (cpCursor != null && cpCursor.moveToFirst()) {
            String contactName = cpCursor.getString(cpCursor.getColumnIndex(projection[0]));
            realName = contactName;
        }
        cpCursor.close();
        realNameTextView.setText(TextUtils.isEmpty(realName) ? "未知" : realName);
    }

    private void initEmail() {
        String email = DBManager.getInstance(this).queryContactEmailFromSystemContactByContactId(contactId);
        mailTv.setText(formatNull(email));
    }

    /**
     * 如果有null值，展示的时候转给空字符串
     *
     * @param str
     * @return String
     */
    private String formatNull(String str) {
        // Also treats the literal text "null" as empty, which is what JSONObject.getString returns
        // for a JSON null.
        return str == null || str.equals("null") ? "" : str;
    }

    private void createListView(String json) {
        ArrayList<HashMap<String, String>> myArrayList = null;
        try {
            JSONObject result = new JSONObject(json);
            myListView = (ListView) findViewById(R.id.create_contacts_myListView);
            myArrayList = new ArrayList<HashMap<String, String>>();
            // 初始化listview的显示内容
            for (int i = 0; i < 4; i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                if (i == 0) {
                    map.put("itemTitle", "备注");
                    map.put("itemContent", formatNull(result.getString("remarks")));
                } else if (i == 1) {
                    map.put("itemTitle", "公司");
                    map.put("itemContent", formatNull(result.getString("company")));
                } else if (i == 2) {
                    map.put("itemTitle", "地址");
                    map.put("itemContent", formatNull(result.getString("address")));
                } else if (i == 3) {
                    map.put("itemTitle", "生日");
                    map.put("itemContent", formatNull(result.getString("brithday")));
                }
                myArrayList.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // SimpleAdapter copies each map's itemTitle and itemContent values into the title and
        // content TextViews of a row.
        SimpleAdapter mySimpleAdapter = new SimpleAdapter(this, myArrayList,
                R.layout.contacts_details_list_view,
                new String[]{"itemTitle", "itemContent"}, new int[]{R.id.contacts_details_title,
                R.id.contacts_details_context});
        myListView.setAdapter(mySimpleAdapter);
    }

    private void initWidget() {
        phoneContent = (RelativeLayout) findViewById(R.id.contactsDetail_phoneContent);
        //获取系统默认头像的大小
        Drawable d = getResources().getDrawable(R.drawable.login_head);
        // Every widget lookup sits inside this check, so if the drawable is null all view fields
        // stay null.
        if (d != null) {
            tvPhoneLeft = (TextView) findViewById(R.id.tv_phone_left);
            tvPhoneCenter = (TextView) findViewById(R.id.tv_phone_center);
            tv_tip = (TextView) findViewById(R.id.tv_tip);
            tvPhoneRight = (TextView) findViewById(R.id.tv_phone_right);
            ivLeft = (ImageView) findViewById(R.id.iv_left);
            ivRight = (ImageView) findViewById(R.id.iv_right);
            headimg = (ImageView) findViewById(R.id.contactsDetail_head);
            //按默认头像的大小固定头像控件的尺寸
            headimg.getLayoutParams().height = d.getIntrinsicHeight();
            headimg.getLayoutParams().width = d.getIntrinsicWidth();
            callBtn = (ImageView) findViewById(R.id.contactsDetail_call);
            callBtn.setOnClickListener(this);
            shareBtn = (ImageView) findViewById(R.id.contactsDetail_share);
            shareBtn.setOnClickListener(this);
            gestureBtn = (ImageView) findViewById(R.id.contactsDetail_gesture);
            gestureBtn.setOnClickListener(this);
            editIV = (Button) findViewById(R.id.contactsDetail_editIcon);
            editIV.setOnClickListener(this);
            backNameBtn = (ImageView) findViewById(R.id.contactsDetail_backText);
            backNameBtn.setOnClickListener(this);
            phoneTV = (TextView) findViewById(R.id.contactsDetail_phoneEdi);
            //显示邮箱的地址
            mailTv = (TextView) findViewById(R.id.contactsDetail_mailEdi);
            //显示联系人的姓名
            realNameTextView = (TextView) findViewById(R.id.contactsDetail_realName);
        }
    }

    @Override
    public void onClick(View v) {
        // Holds one entry describing the clicked action; it is sent at the end even when nothing
        // was put, as in the arrow and default cases.
        Map<String, String> m = new HashMap<String, String>();
        switch (v.getId()) {
            case R.id.contactsDetail_backText:
                m.put("back", "退出");
                finish();
                break;
            case R.id.contactsDetail_editIcon:
                m.put("editIcon", "去编辑联系人");
                // Opens the create screen in mode 2 for this contact and finishes this screen, so
                // going back does not show the detail as it was before editing.
                Intent i = new Intent(this, Activity_createContacts.class);
                i.putExtra(Activity_createContacts.VALUE_CONTACTS_TAG, 2);
                i.putExtra("contacts_id", contactId);
                i.putExtra("head_image", headUrl);
                startActivity(i);
                finish();
                break;

            case R.id.iv_toLeft:
                // Moves left only while the index stays at 0 or more; with the center at 0 the
                // click does nothing.
                if (centerPhonePosition - 1 > -1) {
                    centerPhonePosition--;
                    changePhoneDisplay();
                }
                break;
            case R.id.iv_toRight:
                // Moves right only while the index stays below the size; with 3 numbers and the
                // center at 2, 3 < 3 fails and nothing changes.
                if (centerPhonePosition + 1 < alPhones.size()) {
                    centerPhonePosition++;
                    changePhoneDisplay();
                }
                break;
            case R.id.contactsDetail_share:
                m.put("goshare", "去分享页");
                Intent shares = new Intent(this, WXEntryActivity.class);
                shares.putExtra("headImg", headUrl);
                shares.putExtra("contacts_id", contactId);
                startActivity(shares);
                break;
            case R.id.contactsDetail_gesture:
                m.put("goselfgesture", "去个人手势列表页");
                Intent intent = new Intent(this, Activity_gesture_contacts.class);
                intent.putExtra("_id", _id);
                intent.putExtra("contactsId", contactId);
                intent.putExtra("realName", realName);
                intent.putExtra("headImg", headUrl);
                startActivity(intent);
                break;
            case R.id.contactsDetail_call:
                m.put("call", "拨号");
                // Dials only a non-empty number without '*' or '#'; for example "*123" shows the
                // toast instead.
                if (!TextUtils.isEmpty(phone) && phone.indexOf("*") == -1 && phone.indexOf("#") == -1)
                    placeCallAgora(phone, contactId);
                else {
                    showToast("请输入正确的号码！");
                }
                break;
            default:
                break;
        }
        MobclickAgent.onEvent(this, "ContactsDetail", m);
    }

    /**
     * 根据联系人的ID获取所有的手机号
     *
     * @param contactsId
     */
    public void queryPhones(String contactsId, String phoneNumber) {
        //有值，防止刷新的时候重复添加
        if (!alPhones.isEmpty()) {
            // Clearing first keeps a repeated query from appending the same numbers twice.
            alPhones.clear();
        }
        if (!alPhonesType.isEmpty()) {
            alPhonesType.clear();
        }
        Cursor cpCursor = DBManager.getInstance(this).queryCPCursor(
                new String[]{"phone_number", "phone_type",
                        "selected"}, "contacts_id="
                        + contactId, null, null);
        // getPosition is the 0-based row index, which matches the index in alPhones because rows
        // are appended in cursor order. If several rows are flagged, the last one wins; if none is
        // flagged, centerPhonePosition keeps its previous value.
        if (cpCursor.moveToFirst()) {
            do {
                String phone = cpCursor.getString(cpCursor.getColumnIndex("phone_number"));
                String phoneType = cpCursor.getString(cpCursor.getColumnIndex("phone_type"));
                String selected = cpCursor.getString(cpCursor.getColumnIndex("selected"));
                alPhones.add(phone);
                alPhonesType.add(phoneType == null ? "电话" : phoneType);
                if (selected != null && selected.equals("true")) {
                    centerPhonePosition = cpCursor.getPosition();
                }
            } while (cpCursor.moveToNext());
        }
        cpCursor.close();
    }

    /**
     * Shows the centered number with its left and right neighbours, then persists which number is
     * selected.
     */
    public void changePhoneDisplay() {
        int size = alPhones.size();
        int leftPhonePosition = centerPhonePosition - 1;
        int rightPhonePosition = centerPhonePosition + 1;
        // With no numbers the center text and phone are left unchanged.
        if (size != 0) {
            tvPhoneCenter.setText(alPhones.get(centerPhonePosition));
            tv_tip.setText(alPhonesType.get(centerPhonePosition));
            phone = alPhones.get(centerPhonePosition);
        }
        // For example, with 3 numbers and the center at 1, both neighbours show and both arrows
        // are visible; with the center at 0 the left slot is blanked and its arrow hidden.
        if (rightPhonePosition < size) {
            tvPhoneRight.setText(alPhones.get(rightPhonePosition));
            ivRight.setVisibility(View.VISIBLE);
        } else {
            tvPhoneRight.setText("");
            ivRight.setVisibility(View.INVISIBLE);
        }
        if (leftPhonePosition > -1) {
            tvPhoneLeft.setText(alPhones.get(leftPhonePosition));
            ivLeft.setVisibility(View.VISIBLE);
        } else {
            tvPhoneLeft.setText("");
            ivLeft.setVisibility(View.INVISIBLE);
        }

        // 标记当前显示的号码为选中，其余号码取消选中
        ContentValues cv1 = new ContentValues();
        cv1.put("selected", "true");
        DBManager.getInstance(this).updateCPTable(
                "contacts_id=" + contactId
                        + " and phone_number = " + DatabaseUtils.sqlEscapeString(phone), cv1);
        ContentValues cv2 = new ContentValues();
        cv2.put("selected", "");
        DBManager.getInstance(this).updateCPTable(
                "contacts_id=" + contactId + " and "
                        + "phone_number != " + DatabaseUtils.sqlEscapeString(phone), cv2);
    }

}
