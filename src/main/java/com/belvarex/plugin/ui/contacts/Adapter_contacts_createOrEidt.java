/*
 * Backs the list of phone rows on the contact create and edit form. Each row pairs an EditText
 * bound to a Bean_contactsPhones in data with a delete button, a clear button and a type label.
 * Typed text is written back to the bean by a myWatcher for that row's position. Delete removes
 * the bean from data and refreshes the list; in edit mode the removed beans are also kept in
 * deleteData for the caller to read with getDeleteData. A tap on the type label is passed to the
 * listener set with setOnClickPopup.
 */
package com.belvarex.plugin.ui.contacts;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvarex.plugin.R;

import java.util.ArrayList;

public class Adapter_contacts_createOrEidt extends BaseAdapter {

    private LayoutInflater inflater;
    // 记录被删除的号码
    private ArrayList<Bean_contactsPhones> deleteData = new ArrayList<Bean_contactsPhones>();
    private boolean isEdit;
    /**
     * Callback for a tapped type label; the view it receives carries the row position as its tag.
     */
    public interface onClickPopupWind {
        public void onClickShowPop(View v);
    }

    /**
     * The caller's list itself is kept, so removing a row here also changes it for the caller.
     */
    private ArrayList<Bean_contactsPhones> data;
    private Context context;
    private onClickPopupWind onclick;

    public void setOnClickPopup(onClickPopupWind onclick) {
        this.onclick = onclick;
    }

    private ListView list;

    public Adapter_contacts_createOrEidt(ArrayList<Bean_contactsPhones> data, Context context,
            boolean isEdit, ListView list) {
        this.list = list;
        this.data = data;
        inflater = LayoutInflater.from(context);
        this.isEdit = isEdit;
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so each row view gets
        // exactly one watcher.
        final View v = inflater.inflate(R.layout.create_contacts_phone_item, null);
        // 得到输入电话号码的控件
        EditText edi = (EditText) v.findViewById(R.id.create_contacts_phonenum);
        Bean_contactsPhones bean = data.get(position);
        edi.setTag(bean);
        // The watcher is added before setText, so the setText call also fires afterTextChanged and
        // writes the same value back to the bean.
        edi.addTextChangedListener(new myWatcher(position));
        // The delete handler reads this stored position to find the bean's index in data.
        bean.setPosition(position);
        edi.setText(bean.getContactPhone());
        // 得到删除电话号码的按钮
        ImageView btn = (ImageView) v.findViewById(R.id.create_contacts_addOrMinus);
        // 得到清除电话号码的按钮
        ImageView phoneClean = (ImageView) v.findViewById(R.id.contacts_phonenum_clean);
        // 显示电话类型的控件
        TextView tvTip = (TextView) v.findViewById(R.id.tv_tip);

        btn.setVisibility(View.VISIBLE);
        btn.setTag(bean);
        String phoneType = bean.getPhoneType();
        tvTip.setTag(bean);
        tvTip.setText(phoneType == null ? "电话" : phoneType);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bean_contactsPhones bean = (Bean_contactsPhones) v.getTag();
                if (isEdit) {//如果是编辑状态，记录所有被删除数据
                    deleteData.add(data.get(bean.getPosition()));
                }
                // Removes by index, so the positions stored in the remaining beans are refreshed
                // by the getView calls that notifyDataSetChanged triggers.
                data.remove(bean.getPosition());
                notifyDataSetChanged();
            }
        });
        phoneClean.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears this row's own input field, so the list's scroll state does not matter.
                edi.setText("");
            }
        });
        // Replaces the bean tag set above with the Integer position, which the popup listener
        // receives.
        tvTip.setTag(position);
        tvTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onclick != null)
                    onclick.onClickShowPop(v);
            }
        });

        return v;
    }
    public ArrayList<Bean_contactsPhones> getDeleteData() {
        return deleteData;
    }

    /**
     * Appends one bean to deleteData rather than replacing the list.
     */
    public void setDeleteData(Bean_contactsPhones b) {
        deleteData.add(b);
    }


    /**
     * Writes an edited row's text into the bean at the position captured when the row view was
     * built.
     */
    class myWatcher implements TextWatcher {


        int position;

        public myWatcher(int position) {
            super();
            this.position = position;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }


        @Override
        public void afterTextChanged(Editable s) {
            String phone = s.toString();
            data.get(position).setContactPhone(phone);
        }
    }
}
