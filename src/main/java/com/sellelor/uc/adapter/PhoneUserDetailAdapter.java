/*
 * Shows a contact's phone numbers as rows with a call button, optionally followed by one email
 * row. setData replaces the numbers. addEmail appends one entry and records its index, so that
 * getView gives that row the email title with no call button, and isEmailPosition lets click
 * handlers tell it apart. The email must be added after setData, because setData clears the list
 * without resetting emailIndex.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录详情页（手机）拨号电话号码适配器
 */
public class PhoneUserDetailAdapter extends BaseAdapter {

    private static String TAG = PhoneUserDetailAdapter.class.getSimpleName();

    private Context mContext;

    private List<String> telephoneArrayList = new ArrayList<String>();

    /**
     * -1 means no row is the email row.
     */
    private int emailIndex = -1;

    public PhoneUserDetailAdapter(Context context) {
        mContext = context;
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the list after changing data.
     */
    public void setData(List<String> phoneList) {
        telephoneArrayList.clear();
        telephoneArrayList.addAll(phoneList);
    }

    /**
     * With two numbers already set, the email lands at index 2, and emailIndex becomes 2.
     */
    public void addEmail(String email) {
        telephoneArrayList.add(email);
        emailIndex = telephoneArrayList.size() - 1;
    }

    @Override
    public int getCount() {
        return telephoneArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return telephoneArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String telephoneNum = (String) getItem(position);
        mobileHolder holder;
        if (convertView != null) {
            holder = (mobileHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.addressbook_telephone_num_item, null);
            holder = new mobileHolder();
            holder.phoneNumTv = (TextView) convertView.findViewById(R.id.mobile_num_text);
            holder.callBtn = (ImageView) convertView.findViewById(R.id.mobile_call_btn);
            holder.title = (TextView) convertView.findViewById(R.id.telephone_title);
            convertView.setTag(holder);
        }
        holder.phoneNumTv.setText(telephoneNum);

        // Only the single recorded email position hides the call button and uses the email title;
        // all other rows are phone numbers.
        if (position != emailIndex) {
            holder.callBtn.setVisibility(View.VISIBLE);
            holder.title.setText(mContext.getString(R.string.uc_phone_number));
        } else {
            holder.callBtn.setVisibility(View.GONE);
            holder.title.setText(mContext.getString(R.string.uc_phone_email));
        }

        return convertView;
    }

    public boolean isEmailPosition(int position) {
        return position == emailIndex;
    }

    public static class mobileHolder {
        public TextView phoneNumTv;
        public TextView showTitle;
        public ImageView callBtn;
        public TextView title;
    }
}
