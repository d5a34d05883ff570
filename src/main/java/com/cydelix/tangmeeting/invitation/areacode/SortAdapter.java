/*
 * Area-code list with section headers. A row's section is the uppercase first character of its
 * sortLetters, and a row shows its letter header only when it is the first row of that section.
 * The list is assumed to be already sorted so each section's rows are contiguous; the adapter
 * itself does no sorting.
 */
package com.cydelix.tangmeeting.invitation.areacode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cydelix.tangmeeting.R;

import java.util.List;

/**
 * 区号列表，按拼音首字母分组，每组第一项显示字母
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
    private final Context mContext;
    private final List<SortModel> list;

    public SortAdapter(Context context, List<SortModel> list) {
        this.mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions and a null list return null instead of throwing.
        return list != null && position >= 0 && position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gnet_item_area_code, parent, false);
        }
        SortModel model = list.get(position);
        TextView letter = (TextView) convertView.findViewById(R.id.gnet_item_area_code_letter);
        TextView name = (TextView) convertView.findViewById(R.id.gnet_item_area_code_name);
        TextView code = (TextView) convertView.findViewById(R.id.gnet_item_area_code_code);
        // Example with letters A, A, B: position 1 has section 'A' (65), whose first row is 0, so
        // its header is hidden. Position 2 is the first 'B' row, so its header shows.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            letter.setVisibility(View.VISIBLE);
            letter.setText(model.getSortLetters());
        } else {
            letter.setVisibility(View.GONE);
        }
        name.setText(model.getName());
        // The code is shown with a leading plus sign, for example "86" becomes "+86".
        code.setText("+" + model.getCode());
        return convertView;
    }

    @Override
    public Object[] getSections() {
        // No section objects are supplied; only the position-to-section mappings are implemented.
        return null;
    }

    /**
     * 首字母为section的第一项，没有时为-1
     */
    @Override
    public int getPositionForSection(int section) {
        // Linear scan from the top. getView calls it for every row, so each draw costs time in
        // proportion to the list length.
        for (int i = 0; i < getCount(); i++) {
            String letters = list.get(i).getSortLetters();
            if (letters != null && letters.length() > 0 && Character.toUpperCase(letters.charAt(0)) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        String letters = list.get(position).getSortLetters();
        // Rows without sortLetters get section 0. Normally no row starts with that character, so
        // getPositionForSection returns -1 and such rows show no header.
        return letters != null && letters.length() > 0 ? Character.toUpperCase(letters.charAt(0)) : 0;
    }
}
