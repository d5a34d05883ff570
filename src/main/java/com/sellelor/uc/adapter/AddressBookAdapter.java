/*
 * Binds a copy of a contact list to rows that show a letter header, an avatar, a presence icon, a
 * name, a post and a department. Each row's letter comes from the first pinyin character, and the
 * header appears only when that letter differs from the previous row's, so the list must already
 * be sorted by pinyin for headers to group correctly. Presence is read on each bind from a map
 * that callers fill through getUserStatus. The scroll-listener callbacks switch avatars to a
 * default bitmap during a fling and refresh the rows once the fling ends.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.thrift.PresenceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通讯录联系人列表：按拼音首字母分组显示，并显示联系人的在线状态
 */
public class AddressBookAdapter extends ArrayAdapter<Contacter> implements SectionIndexer, AbsListView.OnScrollListener {

    private LayoutInflater inflater;
    private List<Contacter> data = new ArrayList<Contacter>();

    /**
     * 联系人状态，按userID保存，getUserStatus返回的就是这个表
     */
    private Map<Integer, PresenceType> userStatus = new HashMap<Integer, PresenceType>();

    /**
     * 快速滑动时不加载头像，停下后再加载
     */
    private boolean isFling = false;

    public AddressBookAdapter(Context context) {
        super(context, 0);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Copies the list, so later changes to the caller's list are not seen, and a null list becomes
     * empty. No refresh is triggered here; the caller calls notifyDataSetChanged.
     */
    public void initData(List<Contacter> contacters) {
        data = contacters != null ? new ArrayList<Contacter>(contacters) : new ArrayList<Contacter>();
    }

    public Map<Integer, PresenceType> getUserStatus() {
        return userStatus;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Contacter getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Uppercases the first pinyin character and keeps it only if it is A to Z. For example,
     * "zhang" gives "Z", while "3d", an empty string or null pinyin gives "#".
     */
    private String getCatalog(Contacter contacter) {
        if (contacter.realPinyin != null && contacter.realPinyin.length() > 0) {
            char c = Character.toUpperCase(contacter.realPinyin.charAt(0));
            return (c >= 'A' && c <= 'Z') ? String.valueOf(c) : "#";
        }
        return "#";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.addressbook_contacter_item, parent, false);
            holder = new ViewHolder();
            holder.catalogTV = (TextView) convertView.findViewById(R.id.contact_add_item_catalog_tv);
            holder.portraitIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
            holder.statusIV = (ImageView) convertView.findViewById(R.id.common_userstate_iv);
            holder.nameTV = (TextView) convertView.findViewById(R.id.contact_add_item_name_tv);
            holder.postTV = (TextView) convertView.findViewById(R.id.contact_add_item_post_tv);
            holder.depTV = (TextView) convertView.findViewById(R.id.contact_add_item_dep_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Contacter contacter = getItem(position);
        String catalog = getCatalog(contacter);
        // 与上一个联系人的首字母不同时显示分组标题
        if (position == 0 || !catalog.equals(getCatalog(getItem(position - 1)))) {
            holder.catalogTV.setVisibility(View.VISIBLE);
            holder.catalogTV.setText(catalog);
        } else {
            holder.catalogTV.setVisibility(View.GONE);
        }

        // During a fling the default bitmap is set instead of loading avatarUrl; the refresh in
        // onScrollStateChanged later rebinds these rows with real avatars.
        if (isFling) {
            holder.portraitIV.setImageBitmap(AvatarUtil.getDefaultBitmap());
        } else {
            AvatarUtil.setContacterAvatar(holder.portraitIV, null, contacter.avatarUrl);
        }
        // With no entry the icon is hidden, so a recycled row never keeps the icon of another
        // contact.
        PresenceType presence = userStatus.get(contacter.userID);
        if (presence != null) {
            holder.statusIV.setVisibility(View.VISIBLE);
            holder.statusIV.setImageResource(UserStatusManager.getResourceId(presence));
        } else {
            holder.statusIV.setVisibility(View.GONE);
        }
        holder.nameTV.setText(contacter.realName);
        holder.postTV.setText(contacter.position);
        holder.depTV.setText(contacter.deptName);
        return convertView;
    }

    /**
     * 字母对应的第一个联系人的位置，没有时返回-1
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        // Sections are identified by the character code of the catalog letter, matching
        // getSectionForPosition; for example, section 66 ('B') returns the first row whose catalog
        // is "B". This is a linear scan over all rows.
        for (int i = 0; i < data.size(); i++) {
            if (getCatalog(data.get(i)).charAt(0) == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        Contacter contacter = getItem(position);
        // A position out of range maps to section 0, which no catalog letter equals.
        return contacter != null ? getCatalog(contacter).charAt(0) : 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Leaving a fling for idle or touch scrolling clears the flag and refreshes, so rows that
        // got default avatars load real ones. Entering or staying in a fling only records the
        // state.
        boolean fling = scrollState == SCROLL_STATE_FLING;
        if (isFling && !fling) {
            isFling = false;
            notifyDataSetChanged();
        } else {
            isFling = fling;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    private static class ViewHolder {
        TextView catalogTV;
        ImageView portraitIV;
        ImageView statusIV;
        TextView nameTV;
        TextView postTV;
        TextView depTV;
    }
}
