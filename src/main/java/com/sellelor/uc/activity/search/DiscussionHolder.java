/*
 * Binds a group search result to a row. It picks a single-avatar area or a two-avatar area by
 * group kind, highlights the group name with the keyword and shows a member count. The count
 * prefers the number of members stored for the group, read through the discussion DAO. It falls
 * back to the discussion's own count field when that query fails or returns no entries.
 * createItemView keeps the views and tags the row with the holder, so setItemValue must run after
 * it, and setKeyword before it for the highlight.
 */
package com.sellelor.uc.activity.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.TextUtil;
import com.sellelor.uc.biz.contact.Discussion;

public class DiscussionHolder implements SearchHolder<Discussion> {
    public View projectAvatarArea;// 项目组头像区域

    public ImageView projectAvatarIV;// 项目组头像
    public TextView groupNameTV;// 组名称

    public TextView groupCountTV;// 组人数
    public View multiAvatarArea;// 多人组头像区域
    public ImageView ownerAvatarIV;// 组创建者头像
    public ImageView firstMemAvatarIV;// 组第一个成员头像
    private String keyword;// 搜索关键字
    public boolean isSearchFromMsg;// 是否从消息列表页面进入到搜索页面

    public DiscussionHolder(boolean isSearchFromMsg) {
        this.isSearchFromMsg = isSearchFromMsg;
    }

    public View createItemView(Context mContext) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.addressbook_search_discussion_item, null);
        this.projectAvatarArea = convertView.findViewById(R.id.common_avatar_area);
        this.projectAvatarIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
        this.multiAvatarArea = convertView.findViewById(R.id.common_group_avatar);
        this.ownerAvatarIV = (ImageView) convertView.findViewById(R.id.group_owner_avatar);// 多人组创建者
        this.firstMemAvatarIV = (ImageView) convertView.findViewById(R.id.group_first_member_avatar);// 多人组第一个成员
        this.groupNameTV = (TextView) convertView.findViewById(R.id.contact_group_item_tv);
        this.groupCountTV = (TextView) convertView.findViewById(R.id.contact_group_item_count_tv);
        convertView.setTag(this);
        return convertView;
    }

    public void setItemValue(Context context, Discussion discussion) {
        // Each branch shows exactly one of the two avatar areas. A group matching none of the
        // three kinds leaves both areas as they were in the reused row.
        if (discussion.isProjectGroup()) {// 项目组
            this.projectAvatarArea.setVisibility(View.VISIBLE);
            this.multiAvatarArea.setVisibility(View.GONE);
            AvatarUtil.setProjectAvatar(projectAvatarIV, discussion.avatarUrl);
        } else if (discussion.isMultiChatGroup()) {
            if (discussion.avatarUrl != null) {
                // A comma in avatarUrl selects the two-avatar area, such as a value holding two
                // entries separated by a comma; without one the single area is shown. Both cases
                // hand all three image views, the URL and the group ID to setMultiChatAvatar.
                if (discussion.avatarUrl.contains(",")) {
                    this.projectAvatarArea.setVisibility(View.GONE);
                    this.multiAvatarArea.setVisibility(View.VISIBLE);
                } else {
                    this.projectAvatarArea.setVisibility(View.VISIBLE);
                    this.multiAvatarArea.setVisibility(View.GONE);
                }
                AvatarUtil.setMultiChatAvatar(ownerAvatarIV, firstMemAvatarIV, projectAvatarIV, discussion.avatarUrl,
                        discussion.ID);
            } else {
                // With no avatar URL, the two-avatar area is shown and setMultiChatAvatar receives
                // a null URL.
                this.projectAvatarArea.setVisibility(View.GONE);
                this.multiAvatarArea.setVisibility(View.VISIBLE);
                AvatarUtil.setMultiChatAvatar(ownerAvatarIV, firstMemAvatarIV, null);
            }
        } else if (discussion.isCloudFileGroup()) {// 云文件组
            this.projectAvatarArea.setVisibility(View.VISIBLE);
            this.multiAvatarArea.setVisibility(View.GONE);
            AvatarUtil.setCloudGroupAvatar(projectAvatarIV, discussion.avatarUrl);
        }

        // 设置讨论组名称（采用支持keyword高亮显示方式）
        TextUtil.setHighlightText(groupNameTV, discussion.name, keyword);
        // The member query runs through the DAO on every bind of a row.
        int count = getMemberCount(discussion.ID);
        String grpCountStr;
        // For example, a failed query gives 0, so the row shows discussion.count; a query
        // returning an array of 5 entries shows 5.
        if (count <= 0) {
            grpCountStr = String.format(context.getString(R.string.contact_count_2), discussion.count);
        } else {
            grpCountStr = String.format(context.getString(R.string.contact_count_2), count);
        }
        groupCountTV.setText(grpCountStr);
    }

    @Override
    public void setItemListener(Discussion obj) {

    }

    // 获取讨论同，多人同成员数量
    private static int getMemberCount(int grpid) {
        int length = 0;
        // On success the result body is cast to an int array and its length is the count; an
        // unsuccessful query leaves the count at 0.
        ReturnMessage rm = AppFactory.getDiscussionDAO().queryDiscussionMembers(grpid);
        if (rm.isSuccessFul()) {
            int[] arr = (int[]) rm.body;
            length = arr.length;
        }
        return length;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
