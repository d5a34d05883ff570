/*
 * Backs a list of discussion groups, keeping its own sorted list with optional pinned groups
 * first, and draws each row with a letter header, an avatar, the name, the member count and a pin
 * toggle label. The list is filled by update (replace) or setData (append), then changed in place
 * by refreshView, whose message protocol ids select create, member, rename, pin, close, kick and
 * avatar updates. Most of these re-query the group through the discussion DAO, then re-sort and
 * notify the view. getView and getPositionForSection both derive a row's section from the
 * realPinyin field, where the pinned label string marks pinned groups.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.GroupAvatarUpdateContent;
import com.sellelor.uc.thrift.GroupCreateContent;
import com.sellelor.uc.thrift.GroupMemberAddContent;
import com.sellelor.uc.thrift.GroupMemberDelContent;
import com.sellelor.uc.thrift.GroupMemberKickContent;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.GroupNameUpdateContent;
import com.sellelor.uc.thrift.GroupTopContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 讨论组列表Adapter
 */
public class DiscussionListAdapter extends ArrayAdapter<Discussion> implements SectionIndexer
{

    /**
     * Used to inflate rows and to read the pinned section label; clear sets it to null.
     */
    private Context mContext;

    /**
     * The adapter's own backing list; getCount, getItem and getView read it instead of
     * ArrayAdapter's internal storage, and clear sets it to null.
     */
    private List<Discussion> discussions;

    /**
     * Passed to the inflater in getView, so it names the row layout resource.
     */
    private int mTextViewResourceID = 0;

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param textViewResourceId 资源id
     */
    public DiscussionListAdapter(Context context, int textViewResourceId)
    {
        super(context, textViewResourceId);
        this.mContext = context;
        mTextViewResourceID = textViewResourceId;
        discussions = new ArrayList<Discussion>();
    }

    /**
     * 清空列表并释放上下文引用
     *
     * @see android.widget.ArrayAdapter#clear()
     */
    @Override
    public void clear()
    {
        // After this, getCount reports 0 until update or setData installs a list again;
        // ArrayAdapter's own storage is not touched.
        if (discussions != null)
        {
            discussions.clear();
            discussions = null;
        }

        mContext = null;
        mTextViewResourceID = 0;

        System.gc();
    }

    public int getCount()
    {
        if (discussions != null)
        {
            return discussions.size();
        }

        return 0;
    }

    /**
     * 用排序后的讨论组列表替换当前列表
     *
     * @param objects 讨论组列表
     */
    public void update(List<Discussion> objects)
    {
        // When the caller passes back the list already held, clearing it first would empty the
        // input, so that case is skipped.
        if (discussions != null && discussions != objects)
        {
            discussions.clear();
        }

        // Sorts the caller's list in place using Discussion's natural ordering; the adapter then
        // keeps that same list object, so later edits here are visible to the caller.
        Collections.sort((objects == null) ? (new ArrayList<Discussion>(0)) : objects);
        this.discussions = ((objects == null) ? (new ArrayList<Discussion>(0)) : objects);
        notifyDataSetChanged();
    }

    /**
     * Dispatches on msg.protocolid and casts msg.content to the payload type that id carries;
     * unmatched ids only trigger a redraw.
     */
    public void refreshView(Message msg)
    {
        LogUtil.d("Discussion adapter", "is refreshing");
        if (msg.protocolid == GroupMessageId.DiscussionCreate.getValue())
        {
            GroupCreateContent content = (GroupCreateContent) msg.content;
            // A failed query leaves the list untouched, but the notify at the end still runs.
            ReturnMessage rm = AppFactory.getDiscussionDAO().queryDisgrpInfo(content.groupid);

            if (rm.isSuccessFul())
            {
                discussions.add((Discussion) rm.body);
                Collections.sort(discussions);
            }
        }
        else if (msg.protocolid == GroupMessageId.DisMemberAdd.getValue())
        {
            GroupMemberAddContent content = (GroupMemberAddContent) msg.content;
            ReturnMessage rm = AppFactory.getDiscussionDAO().queryDisgrpInfo(content.groupid);

            if (rm.isSuccessFul())
            {
                // Matching relies on Discussion.equals; a known group is replaced at its old
                // index, an unknown one is appended, and the sort below runs either way.
                if (discussions.contains((Discussion) rm.body))
                {
                    int index = discussions.indexOf((Discussion) rm.body);
                    discussions.remove(index);
                    discussions.add(index, (Discussion) rm.body);
                }
                else
                {
                    discussions.add((Discussion) rm.body);
                }
            }
            Collections.sort(discussions);
        }
        else if (msg.protocolid == GroupMessageId.DisNameUpdate.getValue())
        {
            GroupNameUpdateContent content = (GroupNameUpdateContent) msg.content;

            for (Discussion discussion : discussions)
            {
                // Only the first matching group is renamed, and its section letter is recomputed
                // so the following sort files it under the new letter.
                if (discussion.ID == content.groupid)
                {
                    discussion.name = content.group_name;
                    discussion.namePinyin = content.name_pinyin;
                    // The section letter is the upper-cased first character of the new pinyin,
                    // e.g. "taolun" gives "T"; an empty or non-letter pinyin gives "#".
                    discussion.realPinyin = StringUtil.getPinYinGroup(discussion.namePinyin);
                    break;
                }
            }
            Collections.sort(discussions);
        }
        else if (msg.protocolid == GroupMessageId.DisMemberDel.getValue())
        {
            GroupMemberDelContent content = (GroupMemberDelContent) msg.content;

            for (Discussion discussion : discussions)
            {
                if (discussion.ID == content.groupid)
                {
                    // If the departing member is the current user, the group leaves the list;
                    // otherwise it is replaced by a fresh copy from the DAO so its member data is
                    // current.
                    if (content.memberId == MyApplication.getInstance().getAppUserId())
                    {
                        discussions.remove(discussion);
                    }
                    else
                    {
                        ReturnMessage rm = AppFactory.getDiscussionDAO().queryDisgrpInfo(content.groupid);
                        if (rm.isSuccessFul())
                        {
                            discussions.remove(discussion);
                            discussions.add((Discussion) rm.body);
                        }
                    }
                    // Breaking right after the remove or add keeps the enhanced for loop from
                    // continuing over a list it has just changed.
                    break;
                }
            }
            Collections.sort(discussions);
        }
        else if (msg.protocolid == GroupMessageId.DiscussionTop.getValue())
        {
            GroupTopContent content = (GroupTopContent) msg.content;
            // A zero flag unpins and any other value pins; both helpers also notify, so this path
            // notifies twice.
            if (content.isTop == 0)
            {
                resetTop(content.groupid);
            }
            else
            {
                setTop(content.groupid);
            }
        }
        else if (msg.protocolid == GroupMessageId.DiscussionClose.getValue())
        {
            // For a close message the group id is read from the recipient's userID, not from the
            // content payload.
            int groupId = msg.to.userID;
            for (Discussion d : discussions)
            {
                if (groupId == d.ID)
                {
                    discussions.remove(d);
                    break;
                }
            }
            Collections.sort(discussions);
        }
        else if (msg.protocolid == GroupMessageId.DisMemberKick.getValue())
        {
            GroupMemberKickContent content = (GroupMemberKickContent) msg.content;
            int userId = MyApplication.getInstance().getAppUserId();
            int len = getCount();
            for (int i = 0; i < len; i++)
            {
                if (discussions.get(i).ID == content.groupid)
                {
                    // memberList holds boxed ids, so userId is autoboxed for contains; a kicked
                    // user loses the group, otherwise the row is refreshed in place with set,
                    // which keeps its position, and no re-sort follows.
                    if (content.memberList.contains(userId))
                    {
                        discussions.remove(i);
                    }
                    else
                    {
                        ReturnMessage rm = AppFactory.getDiscussionDAO().queryDisgrpInfo(content.groupid);
                        if (rm.isSuccessFul())
                        {
                            discussions.set(i, (Discussion) rm.body);
                        }
                    }
                    break;
                }
            }
        }
        else if (msg.protocolid == GroupMessageId.DisAvatarUpdate.getValue())
        {
            GroupAvatarUpdateContent content = (GroupAvatarUpdateContent) msg.content;
            // There is no break here, so every entry with this id gets the new avatar.
            for (Discussion group : discussions)
            {
                if (group.ID == content.groupid)
                {
                    group.avatarUrl = content.avatar;
                }
            }
        }

        // A single notify covers every branch above.
        notifyDataSetChanged();
    }

    /**
     * 排序后追加讨论组
     *
     * @param discussionList 讨论组列表
     */
    public void setData(List<Discussion> discussionList)
    {
        // Unlike update, this appends: the new batch is sorted on its own and added after the
        // existing entries, so the combined list is not re-sorted.
        if (discussions == null)
        {
            discussions = new ArrayList<Discussion>();
        }

        Collections.sort((discussionList == null) ? (new ArrayList<Discussion>(0)) : (List<Discussion>) (discussionList));
        discussions.addAll((discussionList == null) ? (new ArrayList<Discussion>(0)) : discussionList);
        notifyDataSetChanged();
    }

    //在置顶时  更改字段
    public void setTop(int groupId)
    {
        // Moves the group to index 0 without sorting, so the most recently pinned group ends up
        // first among the pinned ones.
        int len = discussions.size();
        for (int i = 0; i < len; i++)
        {
            if (discussions.get(i).ID == groupId)
            {
                Discussion tempDis = discussions.get(i);
                discussions.remove(i);
                // The pinned label replaces the section letter; getView and getPositionForSection
                // compare against this exact string to spot pinned rows.
                tempDis.realPinyin = mContext.getString(R.string.project_team_need_follow);
                tempDis.alert_switch = 1;
                discussions.add(0, tempDis);
                break;
            }
        }
        notifyDataSetChanged();
    }

    //取消置顶时 更改字段
    public void resetTop(int groupId)
    {
        int len = discussions.size();
        for (int i = 0; i < len; i++)
        {
            if (discussions.get(i).ID == groupId)
            {
                Discussion tempDis = discussions.get(i);
                discussions.remove(i);
                // Rebuilds the section letter from namePinyin, e.g. "zhang" gives "Z" while
                // "3abc", an empty string or null gives "#"; Locale.ENGLISH keeps uppercasing the
                // same on every device locale.
                if (!(tempDis.namePinyin != null && !tempDis.namePinyin.equals("") && tempDis.namePinyin.substring(0,
                        1).toUpperCase(Locale.ENGLISH).matches("[A-Z]")))
                {
                    tempDis.realPinyin = "#";
                }
                else
                {
                    tempDis.realPinyin = tempDis.namePinyin.substring(0,1).toUpperCase(Locale.ENGLISH);
                }
                tempDis.alert_switch = 0;
                // Appending and then sorting puts the unpinned group back in its letter position.
                discussions.add(tempDis);
                Collections.sort(discussions);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void refreshItem(int grpId)
    {
        Discussion group = null;
        // Reloads the group from the DAO, and returns without change if the query fails.
        ReturnMessage rm = AppFactory.getDiscussionDAO().queryDisgrpInfo(grpId);
        if (rm.isSuccessFul())
        {
            group = (Discussion) rm.body;
        }
        if (group == null)
        {
            return;
        }

        int len = discussions.size();
        for (int i = 0; i < len; i++)
        {
            // The row is swapped only when the stored name differs, so an unchanged name causes
            // neither a re-sort nor a notify.
            if (discussions.get(i).ID == grpId && !discussions.get(i).name.equals(group.name))
            {
                discussions.remove(i);
                discussions.add(group);
                Collections.sort(discussions);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * 删除指定讨论组
     *
     * @param grpId 讨论组id
     */
    public void deleteItem(int grpId)
    {
        // Removes only the first group with this id; the break keeps the loop from running on
        // after the list has changed.
        for (Discussion d : discussions)
        {
            if (d.ID == grpId)
            {
                discussions.remove(d);
                break;
            }
        }
        Collections.sort(discussions);

        notifyDataSetChanged();
    }

    /**
     * @return 返回 topCount
     */
    public int getTopCount()
    {
        // Counts pinned groups, which are the ones with alert_switch set to 1.
        int count = 0;

        for (Discussion discussion : discussions)
        {
            if (discussion.alert_switch == 1)
            {
                count++;
            }
        }

        return count;

    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * Positions outside 0 to getCount()-1 give null rather than an exception.
     */
    public Discussion getItem(int position)
    {
        if ((position >= 0) && (position < getCount()))
        {
            return discussions.get(position);
        }

        return null;
    }

    /**
     * The id is just the position, so it changes whenever the list is re-sorted.
     */
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Reuses row views through a holder stored under the R.id.tag_group tag, and shows a section
     * header only at the start of each run of equal catalogs.
     */
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        GroupViewHolder viewHolder = null;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);

            viewHolder = new GroupViewHolder();

            viewHolder.catalogTV = (TextView) convertView.findViewById(R.id.swipe_item_head_tv);
            viewHolder.catalogArea = (RelativeLayout) convertView.findViewById(R.id.swipe_item_head);
            viewHolder.projectAvatarArea = convertView.findViewById(R.id.common_avatar_area);
            viewHolder.projectAvatarIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
            viewHolder.multiAvatarArea = convertView.findViewById(R.id.common_group_avatar);
            viewHolder.ownerAvatarIV = (ImageView) convertView.findViewById(R.id.group_owner_avatar);
            viewHolder.firstMemAvatarIV = (ImageView) convertView.findViewById(R.id.group_first_member_avatar);
            viewHolder.groupNameTV = (TextView) convertView.findViewById(R.id.contact_group_item_tv);
            viewHolder.groupCountTV = (TextView) convertView.findViewById(R.id.contact_group_item_count_tv);
            viewHolder.delBtn = (Button) convertView.findViewById(R.id.delBtn);

            convertView.setTag(R.id.tag_group, viewHolder);
        }
        else
        {
            // A recycled row may still carry the name and width set for another group, so both are
            // reset before the new data is bound.
            viewHolder = (GroupViewHolder) convertView.getTag(R.id.tag_group);
            viewHolder.groupNameTV.setText("");
            viewHolder.groupNameTV.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewHolder.groupNameTV.setLayoutParams(viewHolder.groupNameTV.getLayoutParams());
        }

        // 获取讨论组对象
        Discussion discussion = getItem(position);
        String catalog = "";

        if (null != discussion)
        {
            if (discussion.realPinyin != null && discussion.realPinyin.length() > 0)
            {
                // The catalog is the first character uppercased, e.g. "T" for "taolun", but a
                // pinned row shows the whole pinned label instead.
                catalog = discussion.realPinyin.substring(0,1).toUpperCase(Locale.ENGLISH);
            }
            if (mContext.getString(R.string.project_team_need_follow).equals(discussion.realPinyin))
            {
                catalog = discussion.realPinyin;
            }

            // 设置讨论组排序标识
            if (position == 0)
            {
                viewHolder.catalogArea.setVisibility(View.VISIBLE);
                viewHolder.catalogTV.setVisibility(View.VISIBLE);
                viewHolder.catalogTV.setText(catalog);
            }
            else
            {
                // A non-zero position is always in range, so preItem is not null here.
                Discussion preItem = getItem(position - 1);
                String lastCatalog = "";

                if (preItem.realPinyin != null && preItem.realPinyin.length() > 0)
                {
                    lastCatalog = preItem.realPinyin.substring(0,1).toUpperCase(Locale.ENGLISH);
                }
                if (mContext.getString(R.string.project_team_need_follow).equals(preItem.realPinyin))
                {
                    lastCatalog = preItem.realPinyin;
                }

                // With items "Z", "#", "#" the headers read "Z", then "#", then none, because the
                // third row's catalog matches the one before it.
                if (catalog.equals(lastCatalog))
                {
                    viewHolder.catalogArea.setVisibility(View.GONE);
                    viewHolder.catalogTV.setVisibility(View.GONE);
                }
                else
                {
                    viewHolder.catalogArea.setVisibility(View.VISIBLE);
                    viewHolder.catalogTV.setVisibility(View.VISIBLE);
                    viewHolder.catalogTV.setText(catalog);
                }
            }

            if (discussion.isProjectGroup())
            {
                viewHolder.projectAvatarArea.setVisibility(View.VISIBLE);
                viewHolder.multiAvatarArea.setVisibility(View.GONE);
                AvatarUtil.setProjectAvatar(viewHolder.projectAvatarIV, discussion.avatarUrl);
            }
            else
            {
                if (null != discussion.avatarUrl)
                {
                    // A comma marks several avatar URLs, which use the two-image area; one URL
                    // uses the single image, and a null URL also falls back to the two-image area.
                    if (discussion.avatarUrl.contains(","))
                    {
                        viewHolder.projectAvatarArea.setVisibility(View.GONE);
                        viewHolder.multiAvatarArea.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        viewHolder.projectAvatarArea.setVisibility(View.VISIBLE);
                        viewHolder.multiAvatarArea.setVisibility(View.GONE);
                    }
                }
                else
                {
                    viewHolder.projectAvatarArea.setVisibility(View.GONE);
                    viewHolder.multiAvatarArea.setVisibility(View.VISIBLE);
                }

                AvatarUtil.setMultiChatAvatar(viewHolder.ownerAvatarIV, viewHolder.firstMemAvatarIV,
                        viewHolder.projectAvatarIV, discussion.avatarUrl, discussion.ID);
            }
            viewHolder.groupNameTV.setText(discussion.name);
            viewHolder.groupCountTV.setText("(" + discussion.count + ")");

            // The button label is the action to offer next: pinned rows offer unpinning, others
            // offer pinning.
            if (discussion.alert_switch == 1)
            {
                viewHolder.delBtn.setText(R.string.discussion_untop);
            }
            else
            {
                viewHolder.delBtn.setText(R.string.discussion_top);
            }

        }

        return convertView;
    }

    /**
     * Caches the row's child views once so recycled rows skip findViewById.
     */
    public static class GroupViewHolder
    {
        public TextView  catalogTV;
        public RelativeLayout catalogArea;
        public View projectAvatarArea;
        public ImageView projectAvatarIV;
        public View multiAvatarArea;
        public ImageView ownerAvatarIV;
        public ImageView firstMemAvatarIV;
        public TextView  groupNameTV;
        public TextView  groupCountTV;
        public Button delBtn;
    }

    /**
     * Section lookups here use character codes given to getPositionForSection, not indexes into a
     * section array.
     */
    @Override
    public Object[] getSections()
    {
        return null;
    }

    /**
     * Treats section as a character code and returns the first index whose section character
     * matches, or -1; e.g. section 'T' finds the first item whose realPinyin starts with t or T.
     */
    public int getPositionForSection(int section)
    {
        int len = 0;
        if (null != discussions)
        {
            len = discussions.size();
        }
        for (int i = 0; i < len; i++)
        {
            String name = (discussions.get(i).realPinyin);
            String sortStr;
            // Pinned rows answer to '↑' and rows with empty or null realPinyin to '#', so an index
            // bar can jump to either group.
            if (MyApplication.getInstance().getString(R.string.project_team_need_follow).equals(name))
            {
                sortStr = "↑";
            }
            else if (name == null || "".equals(name))
            {
                sortStr = "#";
            }
            else
            {
                sortStr = name.substring(0, 1);
            }
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every position reports section 0.
     */
    public int getSectionForPosition(int position)
    {
        return 0;
    }
}
