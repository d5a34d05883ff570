/*
 * Binds one SessionInfo search hit into a list row. createItemView inflates the layout, stores its
 * views in inherited fields and tags the root with this holder. setItemValue then fills the time,
 * the content text with the first keyword match coloured, and an avatar and title chosen by
 * conversation type. When the avatar or title is not cached, it starts an asynchronous load with a
 * SessionLoadListener that receives this holder and the SessionInfo. setKeyword, setShowPerson and
 * setShowTime are only read inside setItemValue, so they must be called before it to take effect.
 */
package com.sellelor.uc.activity.search;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.conf.ConferenceInfoTask;
import com.sellelor.uc.activity.msgmgr.SessionLoadListener;
import com.sellelor.uc.adapter.SessionMsgAdapter;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.ExpressionUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.EmojiTextView;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.msgmgr.MessageHelper;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.TextContent;

public class SessionHolder extends SessionMsgAdapter.SessionMsgItem implements SearchHolder<SessionInfo> {

    private static final String TAG = "SessionHolder";

    /**
     * Null turns highlighting off, and only its first case-sensitive occurrence in the content is
     * coloured.
     */
    private String keyWord;

    /**
     * When true and a last message exists, chat rows show that message's sender (avatar and name)
     * instead of the session itself.
     */
    private boolean showPerson;

    /**
     * Defaults to true. When false, setItemValue leaves the time text as it was but still changes
     * its visibility.
     */
    private boolean showTime = true;

    public boolean isSearchFromMsg; //是否是在消息列表中搜索

    public SessionHolder(boolean isSearchFromMsg) {
        this.isSearchFromMsg = isSearchFromMsg;
    }

    @Override
    public View createItemView(Context context) {
        // With a null parent the inflated root gets no layout params from a container; the caller
        // attaches it.
        View view = LayoutInflater.from(context).inflate(R.layout.msg_session_search_item, null);
        avatarIV = (ImageView) view.findViewById(R.id.common_portrait_iv);
        userStateIV = (ImageView) view.findViewById(R.id.common_userstate_iv);
        newNumTV = (TextView) view.findViewById(R.id.session_item_newnum_tv);
        contentTV = (EmojiTextView) view.findViewById(R.id.session_item_content_tv);
        timeTV = (TextView) view.findViewById(R.id.session_item_time_tv);
        titleTV = (TextView) view.findViewById(R.id.session_item_title_tv);
        userAvatarArea = view.findViewById(R.id.common_avatar_area);

        groupAvatarArea = view.findViewById(R.id.common_group_avatar);
        groupOwnerIV = (ImageView) view.findViewById(R.id.group_owner_avatar);
        groupFirstMemIV = (ImageView) view.findViewById(R.id.group_first_member_avatar);

        confMsgLogoArea = (View) view.findViewById(R.id.conf_msg_logo_area);
        confAvatarIV = (ImageView) view.findViewById(R.id.conf_avatar_iv);
        confPhoneIV = (ImageView) view.findViewById(R.id.conf_avatar_phone_iv);
        confStartDateTV = (TextView) view.findViewById(R.id.conf_start_date_tv);
        arrowIV = (ImageView) view.findViewById(R.id.arrow_iv);

        // The tag lets code holding only the View get this holder back.
        view.setTag(this);
        return view;
    }

    @Override
    public void setItemValue(Context context, SessionInfo sInfo) {
        // Stored on the holder before any asynchronous avatar or conference load is started below.
        chatSessionID = sInfo.getChatSessionID();

        // With no last message the time text is left untouched.
        if (sInfo.lastMsg != null && showTime) {
            timeTV.setText(DateUtil.formatMsgTime(context, sInfo.lastUpdateTimestamp()));
        }

        Object contentDesc = null;
        // Several matches in one session collapse into a count line with an arrow and no time; for
        // example, matchCount 3 formats the summary string with 3.
        if (sInfo.matchCount > 1) {
            contentDesc = String.format(context.getString(R.string.search_msg_muti_result), sInfo.matchCount);
            arrowIV.setVisibility(View.VISIBLE);
            timeTV.setVisibility(View.GONE);
        } else {
            arrowIV.setVisibility(View.GONE);
            timeTV.setVisibility(View.VISIBLE);

            // Stays empty when showPerson is set but there is no last message.
            String str = "";
            if (showPerson) {
                if (sInfo.lastMsg != null)
                    str = sInfo.lastMsg.getMsgDesc(true);
            } else {
                str = sInfo.getLastMsgDesc();
            }
            // Chat text messages go through the expression converter, and toString keeps only
            // plain characters, so the keyword search below runs on the text as it reads.
            if (sInfo.lastMsg != null && sInfo.lastMsg.appid == AppId.AppChat.getValue() && sInfo.lastMsg.protocolid == ChatMessageId.TextContent.getValue()) {
                contentDesc = ExpressionUtil.stringToExpression(context, str, false).toString();
            } else if (sInfo.lastMsg != null && sInfo.lastMsg.appid == AppId.AppMeeting.getValue()) {
                Object obj = sInfo.lastMsg.getChatContent();
                if (obj instanceof TextContent) {
                    contentDesc = ExpressionUtil.stringToExpression(context, str + ((TextContent) obj).text, false).toString();
                } else {
                    contentDesc = str;
                }
            } else {
                contentDesc = str;
            }
        }


        // Example: content "hello world" and keyword "wor" give startIndex 6, so characters 6 to 9
        // are coloured. EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge uncoloured.
        SpannableStringBuilder builder = null;
        if (keyWord != null && contentDesc != null) {
            if (contentDesc instanceof String) {
                // indexOf is case-sensitive and finds the first match only; no match leaves
                // builder null and the plain text is shown.
                int startIndex = ((String) contentDesc).indexOf(keyWord);
                if (startIndex != -1) {
                    builder = new SpannableStringBuilder((String) contentDesc);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.search_history_color));
                    builder.setSpan(colorSpan, startIndex, startIndex + keyWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else if (contentDesc instanceof SpannableString) {
                int startIndex = contentDesc.toString().indexOf(keyWord);
                if (startIndex != -1) {
                    builder = new SpannableStringBuilder((SpannableString) contentDesc);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.search_history_color));
                    builder.setSpan(colorSpan, startIndex, startIndex + keyWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            }
        }

        // The coloured builder is used only when a match was found; otherwise the unmodified
        // description is set.
        if (builder != null) {
            contentTV.setText(builder);
        } else {
            contentTV.setText((CharSequence) contentDesc);
        }


        // Each conversation type sets its own mix of the user, group and conference avatar areas,
        // so binding a different type onto the same holder replaces the earlier layout.
        if (sInfo.getConversationType() == Constants.SESSION_TYPE_SINGLECHAT) {
            userAvatarArea.setVisibility(View.VISIBLE);
            groupAvatarArea.setVisibility(View.GONE);
            confMsgLogoArea.setVisibility(View.GONE);
            avatarIV.setImageResource(R.drawable.im_contacter_card_default_portrait);
            avatarIV.setVisibility(View.VISIBLE);

            // The cast keeps only the low 32 bits of the session id. With showPerson and a last
            // message, the sender's id is used instead.
            int userID = 0;
            if (sInfo.lastMsg != null && showPerson)
                userID = sInfo.lastMsg.from.userID;
            else
                userID = (int) sInfo.getChatSessionID();

            // Both values come from ContacterMgr. If either is empty, the title is not set here
            // and the listener is left to fill in the row once the contact loads.
            String avatarUri = ContacterMgr.getInstance().getAvatar(userID);
            String nickName = ContacterMgr.getInstance().getName(userID);

            if (!TextUtils.isEmpty(avatarUri)) {
                // A found avatar is written back into sInfo so later code and listeners can use
                // it.
                sInfo.avatarUri = avatarUri;
            }

            if (TextUtils.isEmpty(avatarUri) || TextUtils.isEmpty(nickName)) {
                AvatarUtil.setContacterAvatar(avatarIV, userID, new SessionLoadListener<Contacter>(this, sInfo));
            } else {
                AvatarUtil.setContacterAvatar(avatarIV, null, avatarUri);
                titleTV.setText(nickName);
            }
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_GRPCHAT) {
            // The sender view needs the last message; without one the row falls back to the
            // group's own avatar and title.
            if (showPerson && sInfo.lastMsg != null) {
                userAvatarArea.setVisibility(View.VISIBLE);
                groupAvatarArea.setVisibility(View.GONE);
                confMsgLogoArea.setVisibility(View.GONE);
                avatarIV.setImageResource(R.drawable.im_contacter_card_default_portrait);
                avatarIV.setVisibility(View.VISIBLE);
                // This branch reads lastMsg.from, so it is taken only when a last message
                // exists.
                String avatarUri = ContacterMgr.getInstance().getAvatar(sInfo.lastMsg.from.getUserID());
                if (!TextUtils.isEmpty(avatarUri)) {
                    sInfo.avatarUri = avatarUri;
                }

                // The title is taken from the sender's name every time, but it is shown here only
                // when the avatar was found in the cache.
                sInfo.sessionTitle = sInfo.getLastMsgFromName();

                if (TextUtils.isEmpty(avatarUri)) {
                    AvatarUtil.setContacterAvatar(avatarIV, sInfo.lastMsg.from.getUserID(), new SessionLoadListener<Contacter>(this, sInfo));
                } else {
                    AvatarUtil.setContacterAvatar(avatarIV, null, sInfo.avatarUri);
                    titleTV.setText(sInfo.sessionTitle);
                }
            } else {
                userAvatarArea.setVisibility(View.VISIBLE);
                groupAvatarArea.setVisibility(View.GONE);
                confMsgLogoArea.setVisibility(View.GONE);
                avatarIV.setVisibility(View.VISIBLE);

                // The group chat's session id is passed to the project avatar loader, which is
                // called only when no title is stored yet.
                int projectId = (int) sInfo.getChatSessionID();
                if (TextUtils.isEmpty(sInfo.sessionTitle)) {
                    AvatarUtil.setProjectAvatar(avatarIV, projectId, new SessionLoadListener(this, sInfo));
                } else {
                    AvatarUtil.setProjectAvatar(avatarIV, sInfo.avatarUri);
                    titleTV.setText(sInfo.sessionTitle);
                }
            }
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_CLUCHAT) {
            // Same sender-based display as the group case, for this session type.
            if (showPerson && sInfo.lastMsg != null) {
                userAvatarArea.setVisibility(View.VISIBLE);
                groupAvatarArea.setVisibility(View.GONE);
                confMsgLogoArea.setVisibility(View.GONE);
                avatarIV.setImageResource(R.drawable.im_contacter_card_default_portrait);
                avatarIV.setVisibility(View.VISIBLE);
                String avatarUri = ContacterMgr.getInstance().getAvatar(sInfo.lastMsg.from.getUserID());
                if (!TextUtils.isEmpty(avatarUri)) {
                    sInfo.avatarUri = avatarUri;
                }

                sInfo.sessionTitle = sInfo.getLastMsgFromName();

                if (TextUtils.isEmpty(avatarUri)) {
                    AvatarUtil.setContacterAvatar(avatarIV, sInfo.lastMsg.from.getUserID(), new SessionLoadListener<Contacter>(this, sInfo));
                } else {
                    AvatarUtil.setContacterAvatar(avatarIV, null, sInfo.avatarUri);
                    titleTV.setText(sInfo.sessionTitle);
                }
            } else {
                confMsgLogoArea.setVisibility(View.GONE);
                int groupId = (int) sInfo.getChatSessionID();
                // Both a title and an avatar URI are needed to skip the load; either one missing
                // starts setMultiChatAvatar with the listener.
                if (TextUtils.isEmpty(sInfo.sessionTitle) || TextUtils.isEmpty(sInfo.avatarUri)) {
                    userAvatarArea.setVisibility(View.VISIBLE);
                    groupAvatarArea.setVisibility(View.VISIBLE);
                    avatarIV.setVisibility(View.GONE);
                    AvatarUtil.setMultiChatAvatar(groupAvatarArea, groupOwnerIV, groupFirstMemIV, avatarIV, groupId, new SessionLoadListener(this, sInfo));
                } else {
                    // A comma means the URI holds several avatars, which need the group area; for
                    // example "a,b" shows the group area and "a" the single user area.
                    if (sInfo.avatarUri.contains(",")) {
                        userAvatarArea.setVisibility(View.GONE);
                        groupAvatarArea.setVisibility(View.VISIBLE);
                    } else {
                        userAvatarArea.setVisibility(View.VISIBLE);
                        groupAvatarArea.setVisibility(View.GONE);
                    }
                    AvatarUtil.setMultiChatAvatar(groupOwnerIV, groupFirstMemIV, avatarIV, sInfo.avatarUri, groupId);
                    titleTV.setText(sInfo.sessionTitle);
                }
            }
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_CLOUDCHAT) {
            userAvatarArea.setVisibility(View.VISIBLE);
            groupAvatarArea.setVisibility(View.GONE);
            confMsgLogoArea.setVisibility(View.GONE);
            avatarIV.setImageResource(R.drawable.im_contacter_card_default_portrait);
            avatarIV.setVisibility(View.VISIBLE);

            // The cloud chat sender view mirrors the group case: cached avatar, sender name as
            // title, or an asynchronous contact load.
            if (showPerson && sInfo.lastMsg != null) {
                String avatarUri = ContacterMgr.getInstance().getAvatar(sInfo.lastMsg.from.getUserID());
                if (!TextUtils.isEmpty(avatarUri)) {
                    sInfo.avatarUri = avatarUri;
                }

                sInfo.sessionTitle = sInfo.getLastMsgFromName();
                if (TextUtils.isEmpty(avatarUri)) {
                    AvatarUtil.setContacterAvatar(avatarIV, sInfo.lastMsg.from.getUserID(), new SessionLoadListener<Contacter>(this, sInfo));
                } else {
                    AvatarUtil.setContacterAvatar(avatarIV, null, sInfo.avatarUri);
                    titleTV.setText(sInfo.sessionTitle);
                }
            } else {
                userAvatarArea.setVisibility(View.VISIBLE);
                groupAvatarArea.setVisibility(View.GONE);
                confMsgLogoArea.setVisibility(View.GONE);

                int groupId = (int) sInfo.getChatSessionID();
                // Only a missing title triggers the load here; the stored avatar URI is used as is
                // otherwise, even if it is empty.
                if (TextUtils.isEmpty(sInfo.sessionTitle)) {
                    LogUtil.i(TAG, "cloud chat groupID: " + groupId);
                    AvatarUtil.setProjectAvatar(avatarIV, groupId, new SessionLoadListener(this, sInfo));
                } else {
                    AvatarUtil.setCloudGroupAvatar(avatarIV, sInfo.avatarUri);
                    titleTV.setText(sInfo.sessionTitle);
                }
            }
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_SYSTEM) {
            // System, organize, conference-share, audio and apply sessions use a fixed icon and
            // the last message's title.
            userAvatarArea.setVisibility(View.VISIBLE);
            groupAvatarArea.setVisibility(View.GONE);
            confMsgLogoArea.setVisibility(View.GONE);
            avatarIV.setVisibility(View.VISIBLE);
            avatarIV.setImageResource(R.drawable.msg_system);
            titleTV.setText(sInfo.getLastMsgTitle());
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_ORGANIZE) {
            userAvatarArea.setVisibility(View.VISIBLE);
            groupAvatarArea.setVisibility(View.GONE);
            confMsgLogoArea.setVisibility(View.GONE);
            avatarIV.setVisibility(View.VISIBLE);
            avatarIV.setImageResource(R.drawable.msg_organize);
            titleTV.setText(sInfo.getLastMsgTitle());
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_CONFERENCE) {

            if (showPerson && sInfo.lastMsg != null) {
                userAvatarArea.setVisibility(View.VISIBLE);
                groupAvatarArea.setVisibility(View.GONE);
                confMsgLogoArea.setVisibility(View.GONE);
                avatarIV.setVisibility(View.VISIBLE);

                String avatarUri = ContacterMgr.getInstance().getAvatar(sInfo.lastMsg.from.getUserID());
                if (!TextUtils.isEmpty(avatarUri)) {
                    sInfo.avatarUri = avatarUri;
                }

                sInfo.sessionTitle = sInfo.getLastMsgFromName();

                if (TextUtils.isEmpty(avatarUri)) {
                    AvatarUtil.setContacterAvatar(avatarIV, sInfo.lastMsg.from.getUserID(), new SessionLoadListener<Contacter>(this, sInfo));
                } else {
                    AvatarUtil.setContacterAvatar(avatarIV, null, sInfo.avatarUri);
                    titleTV.setText(sInfo.sessionTitle);
                }
            } else {
                // Without the sender view, conference rows show only the conference logo area.
                userAvatarArea.setVisibility(View.GONE);
                groupAvatarArea.setVisibility(View.GONE);
                confMsgLogoArea.setVisibility(View.VISIBLE);

                String dateDesc = null;
                // The conference icon is drawn only when an avatar URI was stored earlier.
                if (!TextUtils.isEmpty(sInfo.avatarUri)) {
                    AvatarUtil.showConfMsgIcon(sInfo.avatarUri, confAvatarIV, confPhoneIV, confStartDateTV, titleTV);
                }

                // With no title yet, dateDesc stays null, so the title is cleared until the
                // conference load finishes.
                if (TextUtils.isEmpty(sInfo.sessionTitle)) {
                    startConferenceLoad(sInfo);
                } else {
                    dateDesc = sInfo.sessionTitle;
                }
                titleTV.setText(dateDesc);
            }
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_CONF_SHARE) {
            userAvatarArea.setVisibility(View.VISIBLE);
            groupAvatarArea.setVisibility(View.GONE);
            confMsgLogoArea.setVisibility(View.GONE);
            avatarIV.setVisibility(View.VISIBLE);
            avatarIV.setImageResource(R.drawable.msg_conference);
            titleTV.setText(sInfo.getLastMsgTitle());
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_AUDIOCHAT) {
            titleTV.setText(sInfo.getLastMsgTitle());
            avatarIV.setImageResource(R.drawable.msg_system);
            avatarIV.setVisibility(View.VISIBLE);

            userAvatarArea.setVisibility(View.VISIBLE);
            groupAvatarArea.setVisibility(View.GONE);
            confMsgLogoArea.setVisibility(View.GONE);
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_APPLY) {
            userAvatarArea.setVisibility(View.VISIBLE);
            groupAvatarArea.setVisibility(View.GONE);
            confMsgLogoArea.setVisibility(View.GONE);
            avatarIV.setImageResource(R.drawable.msg_apply);
            avatarIV.setVisibility(View.VISIBLE);
            titleTV.setText(sInfo.getLastMsgTitle());
        } else {
            userAvatarArea.setVisibility(View.VISIBLE);
            groupAvatarArea.setVisibility(View.GONE);
            confMsgLogoArea.setVisibility(View.GONE);

            avatarIV.setImageResource(R.drawable.im_contacter_card_default_portrait);
            avatarIV.setVisibility(View.VISIBLE);
            userStateIV.setVisibility(View.GONE);
        }
    }

    /**
     * Binds no listeners for search rows.
     */
    @Override
    public void setItemListener(SessionInfo sInfo) {
    }

    /**
     * Finds the conference in a fixed order of sources: iCalendar text in the last message, then a
     * positive event_id, then a conference id packed into a long. Each source starts one
     * ConferenceInfoTask on AVATAR_THREAD_POOL whose result goes to a SessionLoadListener for this
     * row.
     */
    public void startConferenceLoad(SessionInfo sInfo) {
        String icalendar = MessageHelper.getIcalendarFromMsg(sInfo.lastMsg);
        SessionLoadListener<Conference> confLoadListener = new SessionLoadListener<Conference>(this, sInfo);
        if (!TextUtils.isEmpty(icalendar)) {
            ConferenceInfoTask confTask = new ConferenceInfoTask(icalendar, sInfo.lastMsg, confLoadListener);
            confTask.executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
            return;
        }

        // The chat JID's user id is passed as the conference owner for the two id-based lookups.
        int from_id = sInfo.getChatJID().userID;
        long conf_id = 0;
        if (sInfo.lastMsg == null) {
            // The cast to long must come before the shift: on an int, Java masks a shift of 32 to
            // 0. For example, identify 5 becomes 5 << 32 = 21474836480, and the low 32 bits stay
            // zero.
            conf_id = ((long) sInfo.getIdentify()) << 32 | 0;
        } else {
            // A positive event id is used directly and skips the packed-id path.
            if (sInfo.lastMsg.event_id > 0) {
                ConferenceInfoTask confTask = new ConferenceInfoTask(sInfo.lastMsg.event_id, 0L, from_id, confLoadListener);
                confTask.executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
                return;
            }

            conf_id = MessageHelper.getConfIdFromMsg(sInfo.lastMsg);
        }

        // Splits the packed id: the high 32 bits (conf_id >> 32) and the low 32 bits (int
        // truncation). For 21474836480 these are 5 and 0.
        ConferenceInfoTask confTask = new ConferenceInfoTask((int) (conf_id >> 32), (int) conf_id, from_id, confLoadListener);
        confTask.executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
    }

    public boolean isShowPerson() {
        return showPerson;
    }

    /**
     * Must be set before setItemValue, because it changes both the content text and the avatar
     * branch chosen.
     */
    public void setShowPerson(boolean showPerson) {
        this.showPerson = showPerson;
    }

    public boolean isShowTime() {
        return showTime;
    }

    /**
     * Only affects later setItemValue calls; text already shown is not cleared.
     */
    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    @Override
    public void setKeyword(String keyword) {
        this.keyWord = keyword;
    }
}
