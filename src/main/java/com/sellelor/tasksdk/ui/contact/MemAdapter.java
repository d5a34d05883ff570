package com.sellelor.tasksdk.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellelor.base.widget.CircleImageView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.NumUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 联系人列表适配器：头像、姓名，以及与该联系人相关的任务数和过期任务数
 */
public class MemAdapter extends BaseAdapter {
    private Context context;
    private List<Member> dataList;
    private Map<Long, Integer> totalNumMap;
    private Map<Long, Integer> expireNumMap;

    public static class ViewHolder {
        CircleImageView avatarIV;
        TextView nameTV;
        TextView totalNumTV;
        TextView expireNumTV;
    }

    public MemAdapter(Context context) {
        this.context = context;
        this.dataList = new ArrayList<Member>(0);
    }

    public void setDataSet(List<Member> dataList) {
        this.dataList.clear();
        if (dataList != null) {
            this.dataList.addAll(dataList);
        }
        notifyDataSetChanged();
    }

    /**
     * 设置各联系人的任务数及过期任务数，key为联系人userId
     */
    public void setNum(Map<Long, Integer> totalNumMap, Map<Long, Integer> expireNumMap) {
        this.totalNumMap = totalNumMap;
        this.expireNumMap = expireNumMap;
        notifyDataSetChanged();
    }

    /**
     * 返回排序字母首字符为section的第一个位置，没有时返回-1
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < dataList.size(); i++) {
            String sortLetter = dataList.get(i).sortLetter;
            if (sortLetter != null && sortLetter.length() > 0 && sortLetter.charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Member getItem(int position) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.ts_mem_item, parent, false);
            holder = new ViewHolder();
            holder.avatarIV = (CircleImageView) convertView.findViewById(R.id.ts_common_item_avatar_iv);
            holder.nameTV = (TextView) convertView.findViewById(R.id.ts_common_item_title_tv);
            holder.totalNumTV = (TextView) convertView.findViewById(R.id.ts_common_item_num_tv);
            holder.expireNumTV = (TextView) convertView.findViewById(R.id.ts_mf_item_expire_num_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Member member = dataList.get(position);
        if (CacheManager.instance().getUserId() == member.userId) {
            holder.nameTV.setText(context.getString(R.string.ts_search_member_me, member.userName));
        } else {
            holder.nameTV.setText(member.userName);
        }
        AvatarUtil.setMemberAvatar(holder.avatarIV, member);
        NumUtil.setTotalNum(holder.totalNumTV, getNum(totalNumMap, member.userId));
        NumUtil.setExpireNum(holder.expireNumTV, getNum(expireNumMap, member.userId));
        return convertView;
    }

    private int getNum(Map<Long, Integer> numMap, long userId) {
        if (numMap == null) {
            return 0;
        }
        Integer n = numMap.get(userId);
        return n == null ? 0 : n;
    }
}
