/*
 * Lists phone address-book contacts under letter headers, with optional selection checkboxes. In
 * select mode, the constructor fetches the selected and default-selected lists from
 * SelectedDataStore, and getView tests each contact against them with contains. setData copies the
 * given list. getView shows a header whenever a contact's phonebook label differs from the
 * previous contact's, so each letter appears once only if the list is sorted by label.
 * getPositionForSection lets a side index jump to the first contact whose label starts with a
 * given letter.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.select.SelectedDataStore;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.widget.CircleImageView;
import com.sellelor.uc.biz.contact.PhoneContacter;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机通讯录联系人适配器
 */
public class PhoneContacterAdapter extends BaseAdapter implements SectionIndexer {
    private static String TAG = PhoneContacterAdapter.class.getSimpleName();
    private Context mContext;
    private boolean isSelectMode;
    private List<PhoneContacter> contacterArrayList = new ArrayList<PhoneContacter>();

    /**
     * Both lists are null outside select mode, and getView checks for null before calling
     * contains.
     */
    public List<PhoneContacter> selectedList;
    public List<PhoneContacter> defaultSelectedList;

    public PhoneContacterAdapter(Context mContext, boolean select) {
        this.mContext = mContext;
        this.isSelectMode = select;

        if (isSelectMode) {
            selectedList = SelectedDataStore.getIntance().getPhoneContacters();
            defaultSelectedList = SelectedDataStore.getIntance().getDefaultPhoneContacters();
        }
    }

    /**
     * Copies the entries into the adapter's own list; null leaves the adapter empty.
     */
    public void setData(List<PhoneContacter> phoneList) {
        contacterArrayList.clear();
        if (phoneList != null) {
            contacterArrayList.addAll(phoneList);
        }
        notifyDataSetChanged();
    }

    public List<PhoneContacter> getData() {
        return contacterArrayList;
    }

    @Override
    public int getCount() {
        return contacterArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return (position >= 0 && position < getCount()) ? contacterArrayList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhoneContacter phoneDetail = (PhoneContacter) getItem(position);
        PhonePeopleHolder holder;
        // Every row uses one layout, so the holder is stored under the plain view tag.
        if (convertView != null) {
            holder = (PhonePeopleHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.addressbook_phone_contacter_item, null);
            holder = new PhonePeopleHolder();
            holder.portraitIV = (CircleImageView) convertView.findViewById(R.id.common_portrait_iv);
            holder.nameTV = (TextView) convertView.findViewById(R.id.contacter_name_tv);
            holder.catalogArea = (RelativeLayout) convertView.findViewById(R.id.tag_item_layout);
            holder.catalogTV = (TextView) convertView.findViewById(R.id.tag_item_head_tv);
            holder.colorfulText = (TextView) convertView.findViewById(R.id.colorful_show_text);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.contact_add_item_check_ck);
            convertView.setTag(holder);
        }

        if (phoneDetail != null) {
            holder.checkBox.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);

            // Default-selected takes priority over selected, and matching uses PhoneContacter
            // equality through contains.
            if (defaultSelectedList != null && defaultSelectedList.contains(phoneDetail)) {
                // 初始为默认选中状态
                holder.checkBox.setBackgroundResource(R.drawable.app_radio_default_checked);
            } else {
                if (selectedList != null && selectedList.contains(phoneDetail)) {
                    // 选中状态
                    holder.checkBox.setBackgroundResource(R.drawable.app_radio_checked);
                } else {
                    // 未选中状态
                    holder.checkBox.setBackgroundResource(R.drawable.app_radio_not_checked);
                }
            }

            String catalog = phoneDetail.getPhonebook_label();
            // For example, labels A, A, B show headers at positions 0 and 2, while position 1
            // hides its header because it shares A with position 0.
            if (position == 0) {
                holder.catalogArea.setVisibility(View.VISIBLE);
                holder.catalogTV.setText(catalog);
            } else {
                PhoneContacter preData = (PhoneContacter) getItem(position - 1);
                String preCatalog = preData.getPhonebook_label();
                if (preCatalog.equals(catalog)) {
                    holder.catalogArea.setVisibility(View.GONE);
                } else {
                    holder.catalogArea.setVisibility(View.VISIBLE);
                    holder.catalogTV.setText(catalog);
                }
            }

            // A photo is used only when there is a photo id and a loaded bitmap; otherwise the row
            // shows truncated name initials over a color computed from the contact's pinyin.
            if (!TextUtils.isEmpty(phoneDetail.getPhotoId()) && phoneDetail.getPhotoBmp() != null) {
                holder.colorfulText.setVisibility(View.GONE);
                holder.portraitIV.setImageBitmap(phoneDetail.getPhotoBmp());
            } else {
                holder.colorfulText.setVisibility(View.VISIBLE);
                String headText = AvatarUtil.truncateHeadName(phoneDetail.getDisplayName());
                holder.colorfulText.setText(headText);

                Drawable bgDrawable = new ColorDrawable(AvatarUtil.randomPortraitColor(phoneDetail.getPinyin()));
                holder.portraitIV.setImageDrawable(bgDrawable);
            }

            holder.nameTV.setText(phoneDetail.getDisplayName());
        } else {
            LogUtil.e(TAG, "phone user is null");
            convertView = null;
        }

        return convertView;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int section) {
        // The section is compared with the upper-cased first character of each label as a
        // character code. For example, section 'B' (66) matches the first label starting with "b"
        // or "B". Empty labels are skipped, and -1 means no match.
        int i = 0;
        int index = -1;
        for (i = 0, index = -1; i < contacterArrayList.size(); i++) {
            String idx = contacterArrayList.get(i).getPhonebook_label();
            if (!TextUtils.isEmpty(idx)) {
                char firstChar = Character.toUpperCase(idx.charAt(0));
                if (firstChar == section) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Always reports section 0 for every position.
        return 0;
    }

    public static class PhonePeopleHolder {
        public CircleImageView portraitIV;
        public TextView nameTV;
        public TextView colorfulText;
        public RelativeLayout catalogArea;
        public TextView catalogTV;
        public CheckBox checkBox;
    }

}
