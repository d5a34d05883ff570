/*
 * Lists departments that each have a check area and an enter area, and sends clicks on either area
 * to a DepartmentSelectListener. One shared click handler tells the areas apart by view id and
 * gets the row from a position tag set on every bind. Check marks follow each GroupData's
 * isSelected, unless setsingleSelection has set a position, which then marks only that row.
 * unSelect clears a department's flag by id and redraws.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.GroupData;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;

public class DepartmentSelectAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<GroupData> mList;
    private LayoutInflater mInflater;
    private DepartmentSelectListener mListener;
    /**
     * -1 means check marks follow each GroupData's isSelected; any other value marks only the row
     * at that position.
     */
    private int singleSelectId = -1;

    public DepartmentSelectAdapter(Context context, ArrayList<GroupData> list, DepartmentSelectListener
            listener) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
        mListener = listener;
    }

    /**
     * Stores the position without redrawing, so it takes effect on the next bind; -1 returns to
     * per-item selection.
     */
    public void setsingleSelection(int position) {
        singleSelectId = position;
    }

    /**
     * Returns the list the adapter holds, not a copy, so selection changes made through it show on
     * the next redraw.
     */
    public ArrayList<GroupData> getList() {
        return mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewItemHolder itemHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.department_select_item, null);
            itemHolder = new ViewItemHolder();
            itemHolder.img = (ImageView) convertView.findViewById(R.id.department_select_item_avatar_iv);
            itemHolder.name = (TextView) convertView.findViewById(R.id.department_select_item_name_tv);
            itemHolder.desc = (TextView) convertView.findViewById(R.id.department_select_item_count_tv);
            itemHolder.check = (ImageView) convertView.findViewById(R.id.department_select_item_check_iv);
            itemHolder.chekc_ll = convertView.findViewById(R.id.department_select_item_check_ll);
            itemHolder.enter_flag = convertView.findViewById(R.id.department_select_item_enter_img_iv);
            itemHolder.ll = (LinearLayout) convertView.findViewById(R.id.department_select_item_enter_ll);
            // Both areas share one listener, which tells them apart by view id.
            itemHolder.ll.setOnClickListener(mItemClick);
            itemHolder.chekc_ll.setOnClickListener(mItemClick);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ViewItemHolder) convertView.getTag();
        }

        // The positions are rewritten on every bind so recycled rows report their current item.
        itemHolder.chekc_ll.setTag(position);
        itemHolder.ll.setTag(position);

        GroupData data = mList.get(position);
        itemHolder.img.setImageResource(R.drawable.department_head_icon);
        itemHolder.name.setText(data.getName());
        itemHolder.desc.setText(String.format(mContext.getResources().getString(R
                .string.library_child_member_count), data.getCount()));
        // Only departments with children show the enter arrow and get an enabled enter area, so
        // others can't be opened.
        itemHolder.enter_flag.setVisibility(data.isHasChild() ? View.VISIBLE : View.GONE);
        itemHolder.ll.setEnabled(data.isHasChild());
        // With singleSelectId 2, row 2 shows as checked and every other row unchecked, whatever
        // their isSelected values.
        if (singleSelectId == -1) {
            itemHolder.check.setSelected(data.isSelected());
        } else if (singleSelectId == position) {
            itemHolder.check.setSelected(true);
        } else {
            itemHolder.check.setSelected(false);
        }
        return convertView;
    }

    public static class ViewItemHolder {
        ImageView img;
        TextView name;
        TextView desc;
        View chekc_ll;
        ImageView check;
        LinearLayout ll;
        View enter_flag;
    }

    public interface DepartmentSelectListener {
        void onItemClick(int position);

        void onCheckOnSelected(boolean check, int position);
    }

    /**
     * For the check area, the listener gets the negation of the item's isSelected even while
     * single-select is active; the adapter does not change the flag itself.
     */
    private View.OnClickListener mItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            int position = (Integer) v.getTag();
            if (v.getId() == R.id.department_select_item_enter_ll) {
                mListener.onItemClick(position);
            } else if (v.getId() == R.id.department_select_item_check_ll) {
                mListener.onCheckOnSelected(!mList.get(position).isSelected(), position);
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    };

    /**
     * Matches by id and clears selected on the first match only, then redraws; with no match
     * nothing redraws.
     */
    public void unSelect(GroupData groupData) {
        for (GroupData data : mList) {
            if (data.getId() == groupData.getId()) {
                data.setSelected(false);
                notifyDataSetChanged();
                break;
            }
        }
    }
}
