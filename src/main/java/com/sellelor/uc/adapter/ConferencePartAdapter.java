/*
 * Binds a list of conference participants to rows and groups them under headers by invite state,
 * filling each row's avatar, name, department and position. getView inflates a row through
 * createItemView on first use, which caches the row's child views in a MemberHolder stored as the
 * view tag. setItemContent then fills that holder for the position. Header text comes from
 * getHeadIndex, which reads a number for each invite state from inviteStateMap. Rows for internal
 * users may fetch contact data on a background pool and write it back into the ConferencePart
 * objects, which the adapter shares with its caller by reference.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.ShaderAnimLayout;
import com.sellelor.uc.biz.conf.ConferencePart;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class ConferencePartAdapter extends BaseAdapter {
    private final String TAG = "ConferencePartAdapter";

    private Context mContext;
    private List<ConferencePart> mParts;
    private int resourceId;
    private boolean userclickIsHost;
    /**
     * Participant id that gets the owner tag; 0 turns the owner tag off for every row.
     */
    private int confOwernerId;
    private SectionIndexer mIndexer;
    private OnMemberDeleteListener onMemberDeleteListener;
    /**
     * Maps an invite state to the number shown in its header; it starts empty, so every header
     * text is empty until setInviteStateMap supplies it.
     */
    private Map<Integer, Integer> inviteStateMap = new HashMap<>();
    private boolean displayStateImage;

    public ConferencePartAdapter(Context context, int confOwernerId, boolean userclickIsHost,
        List<ConferencePart> list, int resource) {
        mContext = context;
        mParts = list;
        this.resourceId = resource;
        this.userclickIsHost = userclickIsHost;
        this.confOwernerId = confOwernerId;
    }

    /**
     * Keeps the given list by reference, so later changes the caller makes to it show on the next
     * redraw.
     */
    public void update(List<ConferencePart> list) {
        mParts = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mParts.size();
    }

    @Override
    public Object getItem(int position) {
        return mParts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the participant's userID as the row id; an out-of-range position gives 0 instead of
        // throwing.
        return position < mParts.size() && position >= 0 ? mParts.get(position).userID : 0;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        if (convertView == null) {
            convertView = createItemView();

        }
        MemberHolder viewHolder = (MemberHolder) convertView.getTag();
        setItemContent(viewHolder, position);

        return convertView;
    }

    private View createItemView() {
        // Inflating with a null parent means the layout_* attributes on the layout's root are not
        // applied.
        View convertView = LayoutInflater.from(mContext).inflate(resourceId, null);
        MemberHolder viewHolder = new MemberHolder();
        viewHolder.avatar = (ImageView) convertView.findViewById(R.id.chat_member_avatar_iv);
        viewHolder.name = (TextView) convertView.findViewById(R.id.chat_member_name_tv);
        viewHolder.postion = (TextView) convertView.findViewById(R.id.chat_position_tv);
        viewHolder.depName = (TextView) convertView.findViewById(R.id.chat_dept_name_tv);
        viewHolder.deleteIV = (ImageView) convertView.findViewById(R.id.delete_iv);
        viewHolder.ownerTagIV = (ImageView) convertView.findViewById(R.id.chat_member_owner_tag_iv);
        viewHolder.deleteLayout = (ShaderAnimLayout) convertView.findViewById(R.id.delLayout);
        viewHolder.memberInfoLayout = (FrameLayout) convertView.findViewById(R.id.member_info_area);
        viewHolder.avatarLayout = (FrameLayout) convertView.findViewById(R.id.avatar_ly);
        // leftDelTv and deleteIV both look up delete_iv, so they refer to the same view.
        viewHolder.leftDelTv = (ImageView) convertView.findViewById(R.id.delete_iv);
        viewHolder.headTextView = (TextView) convertView.findViewById(R.id.head_index_tv);
        viewHolder.deptNameLayout = (RelativeLayout) convertView.findViewById(R.id.chat_dept_name_ly);
        viewHolder.extraNameTv = (TextView) convertView.findViewById(R.id.phone_member_name_tv);
        // getView reads this tag to reuse the holder when a row is recycled.
        convertView.setTag(viewHolder);
        return convertView;
    }

    private void setItemContent(MemberHolder viewHolder, final int position) {
        if (position >= 0 && position < mParts.size()) {
            final ConferencePart part = mParts.get(position);
            // A header shows on the first row and wherever the invite state differs from the row
            // above, so rows group under one header only when the list is ordered by invite state;
            // e.g. states 1,1,2 give headers on rows 0 and 2.
            if (position > 0) {
                ConferencePart prePart = (ConferencePart) getItem(position - 1);
                if (prePart.inviteState == part.inviteState) {
                    viewHolder.headTextView.setVisibility(View.GONE);
                } else {
                    viewHolder.headTextView.setVisibility(View.VISIBLE);
                    viewHolder.headTextView.setText(getHeadIndex(position));
                }
            } else {
                viewHolder.headTextView.setVisibility(View.VISIBLE);
                viewHolder.headTextView.setText(getHeadIndex(position));
            }

            // Non-hosts never see headers; for hosts the delete view gets a listener bound to this
            // position and to the delete listener current at bind time.
            if (userclickIsHost) {
                viewHolder.deleteIV.setVisibility(View.GONE);
                viewHolder.leftDelTv.setOnClickListener(new OnLeftDeleteListener(position, onMemberDeleteListener));
            } else {
                viewHolder.deleteIV.setVisibility(View.GONE);
                viewHolder.headTextView.setVisibility(View.GONE);
            }

            if (confOwernerId != 0 && part.userID == confOwernerId) {
                viewHolder.ownerTagIV.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ownerTagIV.setVisibility(View.GONE);
            }

            String name = "";
            // partType 2 is shown by its e-mail with a fixed icon, and the FinalBitmap task tag a
            // recycled row may still carry from an earlier load is cleared first.
            if (part.partType == 2) {
                name = part.email;
                viewHolder.avatar.setTag(FinalBitmap.imageViewLoadAndDisplayTaskId, null);
                viewHolder.avatar.setImageResource(R.drawable.external_cont_icon);
                viewHolder.deptNameLayout.setVisibility(View.GONE);
            } else if (part.partType == 3) {
                viewHolder.deptNameLayout.setVisibility(View.VISIBLE);
                if (part.phoneContacter != null) {
                    name = part.phoneContacter.getDisplayName();

                    // show the meeting phone number, or the e-mail if there is none, in the department line
                    if (!TextUtils.isEmpty(part.phoneContacter.getMeetingPhoneNum())) {
                        part.deptName = part.phoneContacter.getMeetingPhoneNum();
                    } else {
                        part.deptName = part.phoneContacter.getEmail();
                    }

                    viewHolder.extraNameTv.setText(AvatarUtil.truncateHeadName(name));
                    // The avatar colour is derived from the pinyin of the name, while the
                    // truncated name goes into extraNameTv.
                    String namePinYin = StringUtil.chinese2py(name, false);
                    Drawable headDrawable = new ColorDrawable(AvatarUtil.randomPortraitColor(namePinYin));
                    viewHolder.avatar.setImageDrawable(headDrawable);
                }

            } else {
                viewHolder.deptNameLayout.setVisibility(View.VISIBLE);
                // Without an avatar URL, the default portrait shows while the contact is loaded on
                // the avatar pool; the result is stored back into the shared ConferencePart, so
                // later binds take the direct branch below.
                if (TextUtils.isEmpty(part.avatarUrl)) {
                    viewHolder.avatar.setImageResource(R.drawable.im_contacter_card_default_portrait);
                    AvatarUtil.setContacter(viewHolder, part.userID, new OnAsyncTaskFinishListener<Contacter>() {
                        @Override
                        public void onFinish(Contacter result, Object param) {
                            MemberHolder holder = (MemberHolder) param;
                            part.avatarUrl = result.avatarUrl;
                            part.realName = result.realName;
                            part.deptName = result.deptName;

                            // The row may have been recycled for another participant by the time
                            // this runs, so its views are touched only if the holder's tag still
                            // equals this userID.
                            if (Integer.valueOf(part.userID).equals(holder.getTag())) {
                                if (!TextUtils.isEmpty(part.avatarUrl)) {
                                    AvatarUtil.setContacterAvatar(holder.avatar, null, part.avatarUrl);
                                }
                                holder.name.setText(part.realName);
                                holder.depName.setText(part.deptName);
                            }
                        }
                    }, ThreadPool.AVATAR_THREAD_POOL);
                } else {
                    AvatarUtil.setContacterAvatar(viewHolder.avatar, null, part.avatarUrl);
                }
                name = part.realName;
            }

            LogUtil.d(TAG, "[" + position + "], name = " + name + ", position: " + part.position + ", deptName = "
                + part.deptName);
            viewHolder.name.setVisibility(View.VISIBLE);

            // Falls back to a synchronous ContacterMgr lookup when the name or department is
            // empty; when a contact is found, this replaces the name for any partType, including
            // the e-mail of partType 2.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(part.deptName)) {
                Contacter contacter = ContacterMgr.getInstance().getContacter(part.userID);
                if (contacter != null) {
                    part.realName = contacter.realName;
                    name = part.realName;
                    part.deptName = contacter.deptName;
                }
            }
            viewHolder.name.setText(name);
            viewHolder.depName.setText(part.deptName);
            viewHolder.postion.setText(part.position);

        } else {
            LogUtil.i(TAG, "invalid position " + position);
        }
    }

    /**
     * Builds the header label for the invite state of the row at position; a state missing from
     * inviteStateMap gives an empty string.
     */
    private String getHeadIndex(int position) {
        ConferencePart part = (ConferencePart) getItem(position);
        String headText = "";
        if (!inviteStateMap.containsKey(part.inviteState)) {
            return headText;
        }
        int inviteState = part.inviteState;
        int partySize = inviteStateMap.get(inviteState);
        // The owner is always shown as accepted: its inviteState is rewritten to 1 on the shared
        // object, and the number shown is at least 1, e.g. a stored 0 is shown as 1.
        if (part.userID == confOwernerId) {
            part.inviteState = 1;
            headText = mContext.getString(R.string.cond_detail_part_accept, partySize > 0 ? partySize : 1);
        } else {
            // State 2 selects the reject label, 1 the accept label and any other state the undo
            // label, each formatted with that state's number; e.g. a map of {2:4} on a state-2 row
            // gives the reject text with 4.
            int rId = R.string.cond_detail_part_undo;
            if (inviteState == 2) {
                rId = R.string.cond_detail_part_reject;
            } else if (inviteState == 1) {
                rId = R.string.cond_detail_part_accept;
            }
            headText = mContext.getString(rId, partySize);
        }
        return headText;
    }

    /**
     * Stores the listener passed to each row's delete click; rows already bound keep the listener
     * they were given.
     */
    public void setOnMemberItemClickListener(OnMemberDeleteListener listener) {
        this.onMemberDeleteListener = listener;
    }

    public void setInviteStateMap(Map<Integer, Integer> inviteStateMap) {
        this.inviteStateMap = inviteStateMap;
    }

}
