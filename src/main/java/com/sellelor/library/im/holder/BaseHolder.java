/*
 * Base view holder for one chat message row. createItemView inflates the layout named by the
 * message data, caches the shared child views and tags the root with the holder. setItemListener
 * then wires every present view to a single proxy listener tagged with the row position, and
 * setItemValue fills the date, time, sender and unread state before telling the show listener that
 * the message is on screen. handleSendStart and handleSendEnd toggle the progress bar and resend
 * button as a send runs. Subclasses extend initViewHolder and setItemValue and call the base
 * version first, because they rely on the fields it fills.
 */
package com.sellelor.library.im.holder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.listener.MsgEventListenerProxy;
import com.sellelor.library.im.listener.OnMsgShowListener;
import com.sellelor.library.im.widget.ChatDateLineText;

/**
 * Any of the view fields below may be null when the inflated layout lacks that id. Every use in
 * this class checks for null, except fromArea inside setFromValue.
 */
public abstract class BaseHolder {
    protected static final String TAG = BaseHolder.class.getSimpleName();

    public View msgContentArea;
    public View fromArea;
    public ImageView fromAvatarIV;
    public TextView fromNameTV;
    public ChatDateLineText msgDateTV;
    public TextView unreadsTV;
    public TextView msgTimeTV;
    public TextView fromDescTV;
    public View cancelSendBtn;
    public View resendBtn;
    public View sendingBar;

    /**
     * The holder is stored as the root view's tag, so code that keeps the view can get the holder
     * back with getTag.
     */
    public View createItemView(Context context, BaseData data) {
        View convertView = LayoutInflater.from(context).inflate(data.getContentLayoutResId(), null, false);
        initViewHolder(convertView);
        convertView.setTag(this);
        return convertView;
    }

    /**
     * findViewById returns null for ids missing from the layout, and the instanceof checks also
     * leave a field null when the view has a different type. A row layout therefore only needs the
     * views it actually shows.
     */
    protected void initViewHolder(View convertView) {
        msgContentArea = convertView.findViewById(R.id.im_chat_msg_content_area);
        fromArea = convertView.findViewById(R.id.im_chat_from_area);
        sendingBar = convertView.findViewById(R.id.chat_msg_progress_bar);
        resendBtn = convertView.findViewById(R.id.chat_resend_btn);
        cancelSendBtn = convertView.findViewById(R.id.im_chat_msg_cancel_btn);

        View temp;
        temp = convertView.findViewById(R.id.im_common_avatar_iv);
        if (temp instanceof ImageView) { fromAvatarIV = (ImageView) temp; }

        temp = convertView.findViewById(R.id.im_chat_from_name_tv);
        if (temp instanceof TextView) { fromNameTV = (TextView) temp; }

        temp = convertView.findViewById(R.id.chat_msg_time_tv);
        if (temp instanceof TextView) { msgTimeTV = (TextView) temp; }

        temp = convertView.findViewById(R.id.im_chat_unread_tv);
        if (temp instanceof TextView) { unreadsTV = (TextView) temp; }

        temp = convertView.findViewById(R.id.chat_date_line_tv);
        if (temp instanceof ChatDateLineText) { msgDateTV = (ChatDateLineText) temp; }

        temp = convertView.findViewById(R.id.chat_from_desc_tv);
        if (temp instanceof TextView) { fromDescTV = (TextView) temp; }
    }

    /**
     * One proxy listener serves every clickable view. The position stored under
     * common_item_position_tag is what lets it tell which row was clicked. Only the content area
     * and avatar get long-click handling.
     */
    public void setItemListener(BaseData data, int position, MsgEventListenerProxy proxyListener) {
        if (msgContentArea != null) {
            msgContentArea.setOnClickListener(proxyListener);
            msgContentArea.setOnLongClickListener(proxyListener);
            msgContentArea.setTag(R.id.common_item_position_tag, position);
        }
        if (fromAvatarIV != null) {
            fromAvatarIV.setOnClickListener(proxyListener);
            fromAvatarIV.setOnLongClickListener(proxyListener);
            fromAvatarIV.setTag(R.id.common_item_position_tag, position);
        }

        if (cancelSendBtn != null) {
            cancelSendBtn.setOnClickListener(proxyListener);
            cancelSendBtn.setTag(R.id.common_item_position_tag, position);
        }
        if (resendBtn != null) {
            resendBtn.setOnClickListener(proxyListener);
            resendBtn.setTag(R.id.common_item_position_tag, position);
        }

        if (unreadsTV != null) {
            unreadsTV.setOnClickListener(proxyListener);
            unreadsTV.setTag(R.id.common_item_position_tag, position);
        }
    }

    public void setItemValue(BaseData data, int position, ChatUIConfig uiConfig, OnMsgShowListener showListener) {
        // Rejected before any view is touched, because the sender, avatar and showing callbacks
        // below all go through this listener.
        if (showListener == null) {
            throw new NullPointerException("Invalid param of OnMsgShowListener null");
        }

        if (msgDateTV != null) {
            msgDateTV.setText(DateUtil.formatMonthDay(msgDateTV.getContext(), data.timestamp));
        }
        if (msgTimeTV != null) {
            msgTimeTV.setText(DateUtil.getTimeString(data.timestamp, true, msgTimeTV.getContext()));
            msgTimeTV.setTypeface(msgTimeTV.getTypeface(), Typeface.ITALIC);
        }

        setFromValue(data, uiConfig, showListener);
        setUnreadValue(data, uiConfig);

        // Called last, after every view of the row has been filled.
        showListener.onMsgShowing(data);
    }

    /**
     * The sender area needs both the uiConfig flag and a name view, and it assumes fromArea exists
     * whenever fromNameTV does. With a known name, the name is set directly and the avatar is
     * resolved separately. With an empty name, the listener loads both name and avatar from
     * fromUserId.
     */
    protected void setFromValue(BaseData data, ChatUIConfig uiConfig, OnMsgShowListener showListener) {
        if (uiConfig.isShowFrom() && fromNameTV != null) {
            fromArea.setVisibility(View.VISIBLE);
            if (!TxtUtil.isEmpty(data.fromName)) {
                fromNameTV.setText(data.fromName);

                setAvatarValue(data, uiConfig, showListener);
            } else {
                showListener.onUserInfoShow(fromAvatarIV, fromNameTV, data.fromUserId);
            }
        } else if (fromArea != null) {
            fromArea.setVisibility(View.GONE);
        }
    }

    /**
     * An avatar URL is handed straight to the listener. Without one, the listener looks the user
     * up by id and receives a null name view, so only the avatar is filled.
     */
    private void setAvatarValue(BaseData data, ChatUIConfig uiConfig, OnMsgShowListener showListener) {
        if (fromAvatarIV != null) {
            if (!TxtUtil.isEmpty(data.fromAvatarUrl)) {
                showListener.onUserAvatarShow(fromAvatarIV, data.fromAvatarUrl);
            } else {
                showListener.onUserInfoShow(fromAvatarIV, null, data.fromUserId);
            }
        }
    }

    protected void setUnreadValue(BaseData data, ChatUIConfig uiConfig) {
        if (unreadsTV != null) {
            // Read state is only shown for the user's own messages that are no longer local
            // temporary ones, and only when uiConfig enables it.
            if (data.isFromMe() && !data.isLocalTempMsg() && uiConfig.isShowUnread()) {
                int unreadCount = data.unreadNum;
                // A negative count hides the label, 0 shows the read text, and a positive count
                // shows an unread text. In a multi-member session, a count of 3 fills the
                // msg_multi_unread_count format with 3; a single session uses the plain unread
                // label instead.
                if (unreadCount < 0) {
                    unreadsTV.setVisibility(View.GONE);
                } else {
                    unreadsTV.setVisibility(View.VISIBLE);

                    Context context = unreadsTV.getContext();
                    if (unreadCount == 0) {
                        unreadsTV.setText(context.getString(R.string.msg_readed));
                        unreadsTV.setTextColor(context.getResources().getColor(R.color.common_msg_content_color));
                    } else {
                        unreadsTV.setTextColor(context.getResources().getColor(R.color.doc_review_size_color));
                        if (uiConfig.isSingleSession()) {
                            unreadsTV.setText(context.getString(R.string.msg_unread));
                        } else {
                            unreadsTV.setText(String.format(context.getString(R.string.msg_multi_unread_count), unreadCount));
                        }
                    }
                }
            } else {
                unreadsTV.setVisibility(View.GONE);
            }
        }
    }

    public void handleSendStart() {
        LogUtil.d(TAG, "handleSendStart");
        if (sendingBar != null) {
            sendingBar.setVisibility(View.VISIBLE);
        }
        if (resendBtn != null) {
            resendBtn.setVisibility(View.GONE);
        }
    }

    public void handleSendProgress(int progressIncrement) {

    }

    /**
     * A result of 0 counts as success and hides the resend button; any other value shows it. Both
     * views must exist, otherwise the call only logs a warning and the progress bar keeps its
     * state.
     */
    public void handleSendEnd(int sendResult) {
        LogUtil.d(TAG, "handleSendEnd->sendResult: %d", sendResult);
        if (resendBtn != null && sendingBar != null) {
            sendingBar.setVisibility(View.GONE);
            if (sendResult == 0) {
                resendBtn.setVisibility(View.GONE);
            } else {
                resendBtn.setVisibility(View.VISIBLE);
            }
        } else {
            LogUtil.w(TAG, "handleSendEnd->invalid resend btn %s or sendingBar: %s", resendBtn, sendingBar);
        }
    }
}
