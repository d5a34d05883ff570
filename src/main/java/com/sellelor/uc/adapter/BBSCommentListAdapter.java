/*
 * Backs an expandable list of board comments, where each top-level comment is a group and its
 * replies are that group's children, read through the comment's own getReply/getReplyCount. Group
 * and reply rows share one ViewHolder and one binding routine, setItemValue, so the two layouts
 * differ only in their resources. The comment list is owned by the adapter, and each mutator
 * changes it, or a group's replies, and then calls notifyDataSetChanged. Binding also reads the
 * optional board info and the group_id passed at construction. recycle clears the data and drops
 * the context, so the adapter cannot bind rows after it.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.EmojiTextView;
import com.sellelor.uc.biz.appcenter.BBSBoardMsg;
import com.sellelor.uc.biz.appcenter.BBSComment;
import com.sellelor.uc.biz.msgmgr.MessageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 管理公告评论列表的数据和UI展示<br/>
 * 
 */
public class BBSCommentListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "BBSCommentListAdapter";
    private Context context;
    /** 评论list */
    private List<BBSComment> commentList;
    /**
     * Only decides whether editor comments get the editor label; that label is shown when this is
     * 0.
     */
    private int group_id;
    /** 公告信息(作者信息) */
    private BBSBoardMsg boardInfo;

    /**
     * Starts with an empty list, so every count and lookup works before any data is set.
     */
    public BBSCommentListAdapter(Context context, int group_id) {
        this.context = context;
        this.commentList = new ArrayList<BBSComment>(0);

        this.group_id = group_id;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group and reply rows use different layouts but the same holder fields, so each layout
        // must contain the view ids that createViewHolder looks up.
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.uc_bbs_comment_item, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getGroup returns null for an out-of-range position, and then the recycled view is
        // returned with its old contents.
        BBSComment item = (BBSComment) getGroup(groupPosition);
        if (item != null) {
            setItemValue(holder, item);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.uc_bbs_comment_reply_item, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BBSComment item = (BBSComment) getChild(groupPosition, childPosition);
        if (item != null) {
            setItemValue(holder, item);
        }

        return convertView;
    }

    /**
     * Caches the row's child views once per inflated view, so rebinding a recycled row needs no
     * further lookups.
     */
    private ViewHolder createViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.avatarIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
        holder.nameTV = (TextView) convertView.findViewById(R.id.uc_bbscmt_item_title_tv);
        holder.contentTV = (EmojiTextView) convertView.findViewById(R.id.uc_bbscmt_item_content_tv);
        holder.editorTV = (TextView) convertView.findViewById(R.id.uc_bbscmt_item_editor_tv);
        holder.timeTV = (TextView) convertView.findViewById(R.id.uc_bbscmt_item_time_tv);
        holder.respondArea = (ViewGroup) convertView.findViewById(R.id.uc_bbscmt_item_respond_area);
        holder.respondTV = (TextView) convertView.findViewById(R.id.uc_bbscmt_item_respond_tv);

        return holder;
    }

    /**
     * 显示评论UI
     * 
     * @param holder UI hodler
     * @param item 评论数据
     */
    private void setItemValue(ViewHolder holder, BBSComment item) {
        // Every field is set on each bind because rows are recycled, and a value left unset would
        // show the previous comment's data.
        holder.contentTV.setText(MessageHelper.filterHtmlTags(item.content));
        holder.timeTV.setText(DateUtil.formatCommonMsgTime(context, item.createTime));
        // Hidden first and shown again only in the editor branch, so a recycled row never keeps a
        // stale label.
        holder.editorTV.setVisibility(View.GONE);
        if (item.isEditor) {
            // 有公告信息时，编辑者使用公告的头像和名称
            if (boardInfo != null) {
                // Passing null for the name view means only the avatar comes from the board; the
                // name is set from boardName on the next line.
                AvatarUtil.setContacterAvatar(holder.avatarIV, null, boardInfo.avatar);
                holder.nameTV.setText(boardInfo.boardName);
            } else {
                AvatarUtil.setContacterInfo(holder.avatarIV, holder.nameTV, item.userId);
            }

            // group_id为0时显示编辑者标签
            if (group_id == 0) {
                // The editor's own comment and the editor's reply get different label strings,
                // chosen by isEditorComment.
                int res = item.isEditorComment() ? R.string.uc_bbs_comment_editor_cmt_label : R.string.uc_bbs_comment_editor_respond_label;
                holder.editorTV.setText(context.getString(res));
                holder.editorTV.setVisibility(View.VISIBLE);
            }
            // Editor rows hide the respond area, while other users' rows show it.
            holder.respondArea.setVisibility(View.GONE);
        } else {
            AvatarUtil.setContacterInfo(holder.avatarIV, holder.nameTV, item.userId);
            holder.respondArea.setVisibility(View.VISIBLE);
        }
    }

    public long getGroupId(int groupPosition) {
        BBSComment item = (BBSComment) getGroup(groupPosition);
        // Returns 0 when no group exists at this position. Because hasStableIds is true, the list
        // relies on these ids to track rows across data changes.
        return item == null ? 0 : item.id;
    }

    public long getChildId(int groupPosition, int childPosition) {
        BBSComment item = (BBSComment) getChild(groupPosition, childPosition);
        return item == null ? 0 : item.id;
    }

    public Object getChild(int groupPosition, int childPosition) {
        // 根据公告main评论(groupPosition)取得对应的回复评论列表中item(childPosition)
        BBSComment item = (BBSComment) getGroup(groupPosition);
        // Returns null when the group position is out of range; out-of-range child positions are
        // handled by getReply.
        return item == null ? null : item.getReply(childPosition);
    }

    public Object getGroup(int groupPosition) {
        // A bounds check rather than letting List.get throw, so callers such as getChildrenCount
        // and getGroupId get null for a bad position.
        if (groupPosition >= 0 && groupPosition < getGroupCount()) {
            return commentList.get(groupPosition);
        }

        return null;
    }

    /**
     * Gets the last item of the group list
     * 
     * @return comment object
     */
    public BBSComment getLastGroupItem() {
        // The list must not be empty: with zero groups the index is -1 and List.get throws
        // IndexOutOfBoundsException.
        return commentList.get(getGroupCount() - 1);
    }

    public int getGroupCount() {
        return commentList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        BBSComment item = (BBSComment) getGroup(groupPosition);
        // An invalid group position reports zero children instead of failing.
        return item == null ? 0 : item.getReplyCount();
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 更新data source，重置dataset。
     * 
     * @param dataSet 公告评论列表
     */
    public void setDataSet(List<BBSComment> dataSet) {
        // A null argument leaves the current data unchanged, but an empty list clears it.
        if (dataSet == null) {
            LogUtil.e(TAG, "setDataSet->Invalid dataSet null");
            return;
        }

        // The elements are copied into the adapter's own list, so later changes to the caller's
        // list do not affect the adapter.
        commentList.clear();
        commentList.addAll(dataSet);

        this.notifyDataSetChanged();
    }

    /**
     * 为dataSource添加数据，追加到数据尾部。
     * 
     * @param dataSet 评论列表数据
     */
    public void addAll(List<BBSComment> dataSet) {
        // A null or empty list is ignored without a refresh.
        if (VerifyUtil.isNullOrEmpty(dataSet)) {
            LogUtil.w(TAG, "addAll->Invalid param of dataSet empty");
            return;
        }

        this.commentList.addAll(dataSet);
        this.notifyDataSetChanged();
    }

    /**
     * Gets the group comment object by its id.
     * 
     * @param commentId 评论id
     * @return 评论
     */
    public BBSComment getGroupItemById(long commentId) {
        BBSComment item = null;

        if (getGroupCount() > 0) {
            // Linear scan that returns the first group whose id matches, or null.
            for (BBSComment comment : this.commentList) {
                if (comment.id == commentId) {
                    item = comment;
                    break;
                }
            }
        }

        return item;
    }

    /**
     * Gets the reply comment object by the group id and the reply id.
     * 
     * @param groupId 评论id
     * @param childId 评论回复id
     * @return comment object
     */
    public BBSComment getChildItemById(long groupId, long childId) {
        BBSComment item = null;

        if (getGroupCount() > 0) {
            BBSComment group = getGroupItemById(groupId);
            if (group != null) {
                // Only the replies of the group found by groupId are searched; a reply id under
                // another group gives null.
                item = group.getReplyById(childId);
            }
        }

        return item;
    }

    /**
     * 插入评论数据
     * 
     * @param comment 要插入的评论
     */
    public void insert(BBSComment comment) {
        if (comment == null) {
            LogUtil.w(TAG, "insert->invalid param of comment null");
            return;
        }

        // A positive rootId marks a reply, and rootId is the id of its top-level comment. If that
        // group is not loaded, the reply is logged and dropped.
        if (comment.rootId > 0) { // 插入回复
            BBSComment group = getGroupItemById(comment.rootId);
            if (group != null) {
                group.insert(comment);
                notifyDataSetChanged();
            } else {
                LogUtil.e(TAG, "insert->not found group by rootId = %d", comment.rootId);
            }

        } else { // 插入主题评论
            // Added at the front and then sorted with BBSComment's natural order, so the final
            // position depends on its compareTo, not on index 0.
            this.commentList.add(0, comment);
            Collections.sort(commentList);
            notifyDataSetChanged();
        }
    }

    /**
     * 删除所选的公告评论(含主评论和回复评论)
     * 
     * @param comment 要删除的公告评论数据
     */
    public boolean remove(BBSComment comment) {
        boolean ret = false;
        if (comment == null) {
            LogUtil.w(TAG, "insert->invalid param of comment null");
            return ret;
        }

        // Replies are removed from their group found by rootId; true is returned only when that
        // group reports a removal.
        if (comment.rootId > 0) { // 删除主题评论下的回复
            BBSComment group = getGroupItemById(comment.rootId);
            if (group == null) {
                LogUtil.e(TAG, "insert->not found group by rootId = %d", comment.rootId);
            } else {
                if (group.remove(comment)) {
                    notifyDataSetChanged();
                    ret = true;
                } else {
                    LogUtil.w(TAG, "remove->remove comment failed: %s", comment);
                }
            }
        } else { // 删除主评论以及回复
            // List.remove matches by BBSComment.equals. The group's replies are held by the group
            // object, so they leave the list with it.
            if (this.commentList.remove(comment)) {
                notifyDataSetChanged();
                ret = true;
            }
        }

        return ret;
    }

    /**
     * 更新主评论数据
     * 
     * @param comment 主评论数据
     * @return true if update comment successfully, or false
     */
    public boolean updateGroup(BBSComment comment) {
        boolean isOk = false;
        if (comment == null) {
            LogUtil.w(TAG, "insert->invalid param of comment null");
            return isOk;
        }

        // indexOf finds the first element equal to comment by BBSComment.equals, and that slot is
        // replaced with the passed object.
        int idx = this.commentList.indexOf(comment);
        if (idx >= 0) {
            commentList.set(idx, comment);
            isOk = true;

            this.notifyDataSetChanged();
        } else {
            LogUtil.w(TAG, "updateGroup->comment not found  in list: %s", comment);
        }

        return isOk;
    }

    /**
     * Removes the item at the specified position in this list.
     * 
     * @param groupIndex The index of the position of the group item.
     * @return The value previously at the specified position. Or null if passed beyond
     *         the size of the data set.
     */
    public BBSComment remove(int groupIndex) {
        BBSComment item = null;

        // Out-of-range indexes return null and do not trigger a refresh.
        if (groupIndex >= 0 && groupIndex < getGroupCount()) {
            item = this.commentList.remove(groupIndex);
            LogUtil.i(TAG, "remove->group item at position:%d has been removed", groupIndex);

            this.notifyDataSetChanged();
        } else {
            LogUtil.w(TAG, "remove->Invalid param of groupIndex %d out of range", groupIndex);
        }

        return item;
    }

    /**
     * Removes the item at the child item's groupPosition and childPosition
     * 
     * @param groupPosition index of group
     * @param childPosition index of child
     * @return The value previously at the specified position. Or null if passed beyond
     *         the size of the data set.
     */
    public BBSComment remove(int groupPosition, int childPosition) {
        BBSComment item = null;
        BBSComment group = (BBSComment) getGroup(groupPosition);
        if (group == null) {
            LogUtil.w(TAG, "remove->not found group item at index: %d", groupPosition);
        } else {
            // Once the group exists, the list is refreshed whether or not group.remove returned a
            // child.
            item = group.remove(childPosition);
            LogUtil.i(TAG, "remove->remove child item at groupPos = %d, childPos = %d, item: %s", groupPosition,
                    childPosition, item);

            this.notifyDataSetChanged();
        }

        return item;
    }

    /**
     * 展开所有评论和回复的评论
     */
    public void expandAll(ExpandableListView expandAbleList) {
        // Uses the current group count, so groups added later stay collapsed until this is called
        // again.
        int len = commentList.size();

        for (int i = 0; i < len; i++) {
            expandAbleList.expandGroup(i);
        }
    }

    @Override
    public boolean isEmpty() {
        // Counts only groups; a list with groups but no replies is not empty.
        return commentList.isEmpty();
    }

    /**
     * 清空数据源
     */
    public void clear() {
        this.commentList.clear();
        this.notifyDataSetChanged();
    }

    /**
     * 释放资源
     */
    public void recycle() {
        // Clears without notifying and nulls the context. Binding rows after this fails, because
        // inflation and time formatting need the context.
        commentList.clear();

        context = null;
    }

    /**
     * Shared by group rows and reply rows; fields missing from a layout stay null.
     */
    private class ViewHolder {
        private ImageView avatarIV;
        private TextView nameTV;
        private EmojiTextView contentTV;
        private TextView editorTV;
        private TextView timeTV;
        private ViewGroup respondArea;
        private TextView respondTV;
    }

    /**
     * 设置公告的作者信息
     * 
     * @param boardInfo 公告信息
     */
    public void setBoardInfo(BBSBoardMsg boardInfo) {
        // Does not refresh the list; already visible editor rows change only when they are bound
        // again.
        this.boardInfo = boardInfo;
    }
}
