/*
 * Lists member search results in a ListView and colors the first case-insensitive match of the
 * current keyword in each name. Callers set the keyword, append pages with addDataSet (which skips
 * members already listed) and empty the list with clear. getView reuses row views through
 * ViewHolder and hides the subtitle area when a member has neither department nor position. The
 * keyword is read at bind time, so a new keyword only shows on rows bound after it is set.
 */
package com.sellelor.tasksdk.ui.search;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.widget.CircleImageView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.util.AvatarUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 成员搜索结果适配器，姓名中的关键字高亮显示
 */
public class MemSearchAdapter extends BaseAdapter {
    private Context context;
    /**
     * Grows only through addDataSet and empties only through clear; getView indexes it directly.
     */
    private List<Member> dataList;
    private String keyword;

    /**
     * Cached row views, stored as the row's tag so a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        CircleImageView avatarIV;
        TextView nameTV;
        TextView creater;
        TextView deptNameTV;
        TextView positionTV;
        View subtitleArea;
    }

    public MemSearchAdapter(Context context) {
        this.context = context;
        this.dataList = new ArrayList<Member>(0);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }

    /**
     * 追加一页搜索结果，已存在的成员不重复添加
     */
    public void addDataSet(List<Member> list) {
        // A null or empty page changes nothing and triggers no redraw.
        if (!TxtUtil.isEmpty(list)) {
            for (Member member : list) {
                // Duplicates are judged by Member.equals through contains, which scans the whole
                // list for each incoming member.
                if (!dataList.contains(member)) {
                    dataList.add(member);
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Member getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        return position >= 0 && position < dataList.size() ? dataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ts_task_list_member_item, parent, false);
            holder = new ViewHolder();
            holder.avatarIV = (CircleImageView) convertView.findViewById(R.id.ts_common_item_avatar_iv);
            holder.nameTV = (TextView) convertView.findViewById(R.id.ts_common_item_title_tv);
            holder.creater = (TextView) convertView.findViewById(R.id.ts_task_list_member_item_creater);
            holder.deptNameTV = (TextView) convertView.findViewById(R.id.ts_member_item_dept_tv);
            holder.positionTV = (TextView) convertView.findViewById(R.id.ts_member_item_position_tv);
            holder.subtitleArea = convertView.findViewById(R.id.ts_common_item_sub_area);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Member member = dataList.get(position);
        holder.nameTV.setText(highlight(member.userName));
        holder.deptNameTV.setText(member.deptName);
        holder.positionTV.setText(member.position);
        holder.subtitleArea.setVisibility(TxtUtil.isEmpty(member.deptName) && TxtUtil.isEmpty(member.position) ? View.GONE : View.VISIBLE);
        // The creator label of the shared row layout is always hidden in search results.
        holder.creater.setVisibility(View.GONE);
        AvatarUtil.setMemberAvatar(holder.avatarIV, member);
        return convertView;
    }

    private CharSequence highlight(String name) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(keyword)) {
            return name;
        }
        int index = -1;
        // The loop stops at the last start where the whole keyword still fits, so a keyword longer
        // than the name runs no iterations and the name stays plain.
        for (int i = 0; i + keyword.length() <= name.length(); i++) {
            // Case-insensitive comparison: name "abcDEf" with keyword "de" matches at index 3, so
            // characters 3 to 5 get the accent color.
            if (name.regionMatches(true, i, keyword, 0, keyword.length())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return name;
        }
        SpannableString text = new SpannableString(name);
        // Only the first match is colored; EXCLUSIVE_EXCLUSIVE keeps the span from growing when
        // text is inserted at its edges.
        text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.ts_color_accent)),
                index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
