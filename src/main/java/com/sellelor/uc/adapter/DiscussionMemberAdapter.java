/*
 * Backs a discussion-group member list whose rows are picked by the class of each element in the
 * list set through setData: a MemberInfo gives a member row, a List of HighLevelTag gives a
 * collapsible tag summary row, a String gives a thin divider and an Integer gives a spacer. The
 * list lives outside ArrayAdapter's own storage, so getCount, getItem and getItemViewType all read
 * the data field, and setData must be called before rows are shown. Member rows change their
 * label, delete icon, enabled state and background based on ownerId, loginId, the delete-mode flag
 * and each member's status. Tag rows expand and collapse through showTagUI, sharing one hasShowTag
 * flag across every tag row. checkMultiChatQuit gates tag deletion on the group still being active
 * and joined.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.select.GroupTagUpdateTask;
import com.sellelor.uc.activity.select.HighLevelActivity;
import com.sellelor.uc.activity.select.TagClickableMovementMethod;
import com.sellelor.uc.activity.select.TagImageSpan;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.ShaderAnimLayout;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.contact.HighLevelTag;
import com.sellelor.uc.biz.contact.MemberInfo;

import java.util.List;

import org.json.JSONArray;

public class DiscussionMemberAdapter extends ArrayAdapter<Object> {

    /**
     * View-type ids for getItemViewType; they must stay in the range 0 to getViewTypeCount() - 1,
     * here 0 to 3.
     */
    private final int TAG_MEMBER = 0;
    private final int TAG_TAG = 1;
    private final int TAG_LINE = 2;
    private final int TAG_SPACE = 3;

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Rows shown by the adapter; null counts as an empty list in getCount, but getItem and
     * getItemViewType expect it to be set.
     */
    private List<Object> data;
    private OnMemberDeleteListener onMemberDeleteListener;
    /**
     * The member whose userID equals this gets the owner label, a gray background and no delete
     * control.
     */
    private int ownerId;
    /**
     * Read once at construction from the application; the member row for this id never gets a
     * usable delete icon.
     */
    private int loginId;
    private boolean isDeleteMode;
    private int whiteColor;
    private int grayColor;
    /** 标签类型成员的总人数 */
    private int tagMembersCount;
    /** 是否已经显示了标签信息 */
    private boolean hasShowTag;
    /** 群ID */
    private int grpID;
    /**
     * Passed to GroupTagUpdateTask when a tag value deletion is confirmed, so the caller learns
     * when the update finishes.
     */
    private OnTaskFinishListener listener;

    public DiscussionMemberAdapter(Context context, int textViewResourceId, int grpId, boolean isDeleteMode,
            int ownerId) {
        super(context, textViewResourceId);
        mContext = context;
        this.grpID = grpId;
        this.ownerId = ownerId;
        this.isDeleteMode = isDeleteMode;
        // Turns off ArrayAdapter's auto-notify; setData does not notify either, so callers must
        // call notifyDataSetChanged after replacing or changing the list.
        setNotifyOnChange(false);
        this.inflater = LayoutInflater.from(mContext);
        this.loginId = MyApplication.getInstance().getAppUserId();
        whiteColor = mContext.getResources().getColor(R.color.white);
        grayColor = mContext.getResources().getColor(R.color.base_bg_dark_grey);
    }

    @Override
    public int getCount() {
        // Zero rows until setData has been called, so the adapter can be attached to a list view
        // early.
        return data != null ? data.size() : 0;
    }

    /**
     * Keeps the caller's list reference as given, so deleteItem and tag edits change the caller's
     * list too.
     */
    public void setData(List<Object> data) {
        this.data = data;
    }

    public List<Object> getData() {
        return data;
    }

    @Override
    public int getItemViewType(int position) {
        // The element's class decides the row type, for example an Integer gives TAG_SPACE (3); a
        // class that matches nothing falls back to TAG_MEMBER.
        Object o = data.get(position);
        int itemType = TAG_MEMBER;

        if (o instanceof MemberInfo) {
            itemType = TAG_MEMBER;
        } else if (o instanceof List) {
            itemType = TAG_TAG;
        } else if (o instanceof String) {
            itemType = TAG_LINE;
        } else if (o instanceof Integer) {
            itemType = TAG_SPACE;
        }

        return itemType;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of type constants so the list view keeps a separate recycling pool
        // for each row type.
        return 4;
    }

    class TagHolder {
        TextView countTV;
        TextView seeTagTV;
        LinearLayout tag_ll;
        ImageView arrow;
    }

    public boolean getMode() {
        return isDeleteMode;
    }

    public void setMode(boolean mode) {
        isDeleteMode = mode;
        notifyDataSetChanged();
    }

    /**
     * Removes only the first MemberInfo whose userID matches, then stops; it notifies even when
     * nothing matched and does nothing when data is null.
     */
    public void deleteItem(int userId) {
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                Object o = data.get(i);
                if (o instanceof MemberInfo && ((MemberInfo) o).userID == userId) {
                    data.remove(i);
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list view ask about each position instead of assuming every
        // row is selectable.
        return false;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Member rows store their holder under the R.id.tag_member key, while tag rows use the
        // plain view tag.
        MemberHolder viewHolder = null;
        int viewType = this.getItemViewType(position);
        switch (viewType) {
            case TAG_MEMBER: {
                if (convertView == null) {
                    viewHolder = new MemberHolder();
                    convertView = inflater.inflate(R.layout.chat_member_item, null);
                    viewHolder.avatar = (ImageView) convertView.findViewById(R.id.chat_member_avatar_iv);
                    viewHolder.name = (TextView) convertView.findViewById(R.id.chat_member_name_tv);
                    viewHolder.postion = (TextView) convertView.findViewById(R.id.chat_position_tv);
                    viewHolder.depName = (TextView) convertView.findViewById(R.id.chat_dept_name_tv);
                    viewHolder.deleteIV = (ImageView) convertView.findViewById(R.id.delete_iv);
                    viewHolder.ownerTagIV = (ImageView) convertView.findViewById(R.id.chat_member_owner_tag_iv);
                    viewHolder.ownerTagIV.setVisibility(View.INVISIBLE);
                    viewHolder.deleteLayout = (ShaderAnimLayout) convertView.findViewById(R.id.delLayout);
                    viewHolder.memberInfoLayout = (FrameLayout) convertView.findViewById(R.id.member_info_area);
                    viewHolder.avatarLayout = (FrameLayout) convertView.findViewById(R.id.avatar_ly);
                    viewHolder.leftDelTv = (ImageView) convertView.findViewById(R.id.delete_iv);
                    viewHolder.status = (TextView) convertView.findViewById(R.id.status);
                    convertView.setTag(R.id.tag_member, viewHolder);
                } else {
                    viewHolder = (MemberHolder)convertView.getTag(R.id.tag_member);
                }

                // This cast relies on getItemViewType having chosen TAG_MEMBER for this position.
                Object member = getItem(position);
                MemberInfo memberInfo = (MemberInfo)member;
                setMemberContent(convertView, viewHolder, memberInfo, position);
                break;
            }
            case TAG_TAG: {
                TagHolder holder = null;
                if (convertView == null) {
                    holder = new TagHolder();
                    convertView = inflater.inflate(R.layout.member_list_high_level_item, null);
                    holder.countTV = (TextView) convertView.findViewById(R.id.count);
                    holder.seeTagTV = (TextView) convertView.findViewById(R.id.see_tag);
                    holder.tag_ll = (LinearLayout) convertView.findViewById(R.id.tag_ll);
                    holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                    convertView.setTag(holder);
                    convertView.setEnabled(false);
                } else {
                    holder = (TagHolder)convertView.getTag();
                }

                // The count comes from setTagMembersCount and stays 0 if that was never called.
                holder.countTV.setText(mContext.getString(R.string.uc_member_tag_members, tagMembersCount));
                @SuppressWarnings("unchecked")
                List<HighLevelTag> tags = (List<HighLevelTag>)getItem(position);
                // New listeners are attached on every bind so they capture the holder and tag list
                // of the row being bound now.
                holder.seeTagTV.setOnClickListener(seeTagClickListener(holder, tags));
                holder.arrow.setOnClickListener(seeTagClickListener(holder, tags));
                // Because hasShowTag belongs to the adapter, an expanded state survives recycling
                // and is drawn again when the row is rebound.
                if (hasShowTag) {
                    showTagUI(holder.tag_ll, tags);
                }

                break;
            }
            case TAG_LINE: {
                if (convertView == null) {
                    convertView = new View(mContext);
                    // The divider is built in code, full width and 0.5dp tall, converted to pixels
                    // for the device density.
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, DeviceUtil.dip2px(mContext, 0.5f));
                    convertView.setLayoutParams(layoutParams);
                    convertView.setBackgroundColor(mContext.getResources().getColor(R.color.base_divider_bg_grey));
                }
                break;
            }
            case TAG_SPACE: {
                if (convertView == null) {
                    // Spacer rows come from the line layout and need no binding.
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.line, null);
                }
                break;
            }
            default: {
                break;
            }
        }

        return convertView;
    }

    @NonNull
    private View.OnClickListener seeTagClickListener(final TagHolder holder, final List<HighLevelTag> tags) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A null or empty tag list only shows a toast, and the expanded state does not
                // change.
                if (tags == null || tags.isEmpty()) {
                    PromptUtil.showToastMessage(mContext.getString(R.string.uc_member_no_tag), false);
                } else {
                    // Collapsing clears the tag views and resets the flag here; expanding sets the
                    // flag inside showTagUI.
                    if (hasShowTag) {
                        holder.tag_ll.removeAllViews();
                        hasShowTag = false;
                        holder.arrow.setImageResource(R.drawable.uc_blue_arrow_down_icon);
                    } else {
                        holder.arrow.setImageResource(R.drawable.uc_blue_arrow_up_icon);
                        showTagUI(holder.tag_ll, tags);
                    }
                }

            }
        };
    }

    private void showTagUI(LinearLayout ll, List<HighLevelTag> tags) {
        // Clearing first stops repeated calls, such as a rebind while expanded, from adding the
        // tags twice.
        ll.removeAllViews();
        hasShowTag = true;
        boolean isEdit = false;
        if (loginId == ownerId) {
            isEdit = true;
        } else {
            isEdit = false;
        }
        for (final HighLevelTag tag : tags) {
            LinearLayout view = (LinearLayout)inflater.inflate(R.layout.selected_high_level_item_tag_item, null);
            TextView title = (TextView)view.findViewById(R.id.tag_title_tv);
            title.setText(tag.name + ":");
            // Measures with unspecified size so the title's natural width is known before layout;
            // it sets the span width limit, title width plus 50dp.
            title.measure(0, 0);
            TextView tagView = (TextView)view.findViewById(R.id.tag_value_tv);
            tagView.setMovementMethod(new TagClickableMovementMethod());
            for (final HighLevelTag.Value obj : tag.valueList) {
                String text = obj.value;
                if (text != null) {
                    // Each non-null value becomes an image span that covers its whole text, and
                    // all values are appended to one TextView. The span carries its Value object
                    // so TagClickableMovementMethod can act on clicks.
                    TagImageSpan span = TagImageSpan.getImageSpan(mContext, text, R.color.light_blue, false,
                            null, title.getMeasuredWidth() + DeviceUtil.dip2px(MyApplication.getInstance(), 50.0f));
                    span.setObj(obj);
                    SpannableString s = new SpannableString(text);
                    s.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tagView.append(s);
                }
            }

            ll.addView(view);
        }
    }

    /**
     * 设置成员布局内容
     * 
     * @param convertView 视图布局
     * @param viewHolder 成员布局
     * @param memberInfo 成员信息
     * @param position 位置
     */
    private void setMemberContent(View convertView, MemberHolder viewHolder, MemberInfo memberInfo, int position) {
        // Cases are checked in order: the owner row first, then delete mode for members whose
        // member_status is not 2, then the plain display, where status 2 means the member has
        // left.
        if (memberInfo.userID == ownerId) {
            viewHolder.status.setText(mContext.getString(R.string.uc_group_owner_title));
            viewHolder.status.setVisibility(View.VISIBLE);
            viewHolder.status.setTextColor(mContext.getResources().getColor(R.color.base_comments_text_color));
            viewHolder.status.setBackgroundColor(mContext.getResources().getColor(R.color.base_tab_bg_grey));
            viewHolder.deleteIV.setVisibility(View.GONE);
            viewHolder.leftDelTv.setOnClickListener(null);
            convertView.setEnabled(false);
            convertView.setBackgroundColor(grayColor);
        } else {
            if (isDeleteMode && memberInfo.member_status != 2) {
                if (memberInfo.userID != loginId) {
                    viewHolder.deleteIV.setVisibility(View.VISIBLE);
                    // The listener gets the position and the delete listener set at bind time, so
                    // a listener set later takes effect only after the row is bound again.
                    viewHolder.leftDelTv.setOnClickListener(new OnLeftDeleteListener(position, onMemberDeleteListener));
                    convertView.setEnabled(true);
                } else {
                    // INVISIBLE keeps the icon's space so the logged-in user's row lines up with
                    // rows that can be deleted.
                    viewHolder.deleteIV.setVisibility(View.INVISIBLE);
                    viewHolder.leftDelTv.setOnClickListener(null);
                    convertView.setEnabled(false);
                }

                viewHolder.status.setVisibility(View.GONE);
                convertView.setBackgroundColor(whiteColor);
            } else {
                viewHolder.deleteIV.setVisibility(View.GONE);
                viewHolder.leftDelTv.setOnClickListener(null);
                convertView.setEnabled(false);

                // 设置群成员状态，如：已经退出该讨论组
                if (memberInfo.member_status == 2) {
                    convertView.setBackgroundColor(grayColor);
                    // A member who has left gets the "has quit" label only when joinState is 1;
                    // otherwise the row is just grayed.
                    if (memberInfo.joinState == 1) {
                        viewHolder.status.setText(mContext.getString(R.string.uc_group_has_quit));
                        viewHolder.status.setVisibility(View.VISIBLE);
                        viewHolder.status.setTextColor(mContext.getResources().getColor(R.color.common_search_text_color));
                        viewHolder.status.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
                    } else {
                        viewHolder.status.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.status.setVisibility(View.GONE);
                    convertView.setBackgroundColor(whiteColor);
                }
            }
        }

        // Missing details are filled from the ContacterMgr cache and written back into the
        // MemberInfo, so later binds skip the lookup; with no cached contact the fields stay
        // empty.
        if (TextUtils.isEmpty(memberInfo.realName)) {
            Contacter c = ContacterMgr.getInstance().getContacter(memberInfo.userID);
            if (c != null) {
                memberInfo.realName = c.realName;
                memberInfo.position = c.position;
                memberInfo.deptName = c.deptName;
                memberInfo.avatarUrl = c.avatarUrl;
            }
        }
        viewHolder.name.setText(memberInfo.realName);
        viewHolder.postion.setText(memberInfo.position);
        viewHolder.depName.setText(memberInfo.deptName);
        AvatarUtil.setContacterAvatar(viewHolder.avatar, null, memberInfo.avatarUrl);
    }

    private void showConfirmDialog(String text, final List<HighLevelTag> tagData, final HighLevelTag tag,
            final HighLevelTag.Value remove) {
        // When checkMultiChatQuit returns true it has already shown its own alert, so no confirm
        // dialog appears.
        if (!checkMultiChatQuit()) {
            PromptUtil.showCustomAlertMessage(null, mContext.getString(R.string.uc_selected_tag_delete, text),
                    mContext.getString(R.string.setting_base_status_confirm), null, mContext,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Removes the value from every tag equal to the chosen one, then
                            // serializes the whole tag list; a null result is sent as an empty
                            // JSON array "[]".
                            for (HighLevelTag t : tagData) {
                                if (t.equals(tag)) {
                                    t.valueList.remove(remove);
                                }
                            }
                            String param = HighLevelActivity.getTagParams(tagData);
                            if (param == null) {
                                param = (new JSONArray()).toString();
                            }
                            (new GroupTagUpdateTask(mContext, grpID, param, null, listener)).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, false);
        }
    }

    /**
     * 判断讨论组是否已结束或已退出
     */
    public boolean checkMultiChatQuit() {
        // Returns true, after showing a matching alert, when the discussion has ended or the user
        // has not joined it; returns false only when it is active and joined.
        boolean isQuited = true;
        if (AppFactory.getDiscussionDAO().isDiscussionStateEnded(grpID)) {
            PromptUtil.showAlertMessage(mContext.getString(R.string.common_prompt_dialog_title),
                    mContext.getString(R.string.chat_multichat_already_end), mContext);
        } else if (!DiscussionMgr.getInstance().isDiscussionJoined(grpID)) {
            PromptUtil.showAlertMessage(mContext.getString(R.string.common_prompt_dialog_title),
                    mContext.getString(R.string.chatoption_multichat_quit_msg), mContext);
        } else {
            isQuited = false;
        }

        return isQuited;
    }

    public void setOnMemberDeleteListener(OnMemberDeleteListener onMemberDeleteListener) {
        this.onMemberDeleteListener = onMemberDeleteListener;
    }

    public void setTagMembersCount(int tagMembersCount) {
        this.tagMembersCount = tagMembersCount;
    }

    public void setListener(OnTaskFinishListener listener) {
        this.listener = listener;
    }
}
