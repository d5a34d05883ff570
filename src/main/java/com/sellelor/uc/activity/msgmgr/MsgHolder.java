/*
 * Chooses and fills the view holder for each chat message. createChatViewHolder tests a message's
 * state and content type in a fixed order and returns the first matching holder type.
 * ChatViewHolder fills the views shared by all message layouts, such as the date line, name,
 * avatar, presence and read count, and wires their clicks to a MsgEventListener. The static text
 * helpers filter HTML, set link handling, convert expressions and highlight search keywords in
 * message text, and set the new-message badge.
 */
package com.sellelor.uc.activity.msgmgr;

import android.content.Context;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.BBSMsgHolder;
import com.sellelor.uc.activity.chat.BBSShareMsgHolder;
import com.sellelor.uc.activity.chat.CloudFileHolder;
import com.sellelor.uc.activity.chat.CloudFileNoticeHolder;
import com.sellelor.uc.activity.chat.CodeMsgHolder;
import com.sellelor.uc.activity.chat.CommentsMsgHolder;
import com.sellelor.uc.activity.chat.ConfReportMsgHolder;
import com.sellelor.uc.activity.chat.ConfShareMsgHolder;
import com.sellelor.uc.activity.chat.ConfSystemNotifyHolder;
import com.sellelor.uc.activity.chat.DyEmojiMsgHolder;
import com.sellelor.uc.activity.chat.HybirdTextMsgHolder;
import com.sellelor.uc.activity.chat.ImageMsgHolder;
import com.sellelor.uc.activity.chat.LinkShareTextMsgHolder;
import com.sellelor.uc.activity.chat.MeetingRecordHolder;
import com.sellelor.uc.activity.chat.MsgEventListener;
import com.sellelor.uc.activity.chat.MultiMessageHolder;
import com.sellelor.uc.activity.chat.ReportMsgHolder;
import com.sellelor.uc.activity.chat.TextMsgHolder;
import com.sellelor.uc.activity.chat.VideoMsgHolder;
import com.sellelor.uc.activity.chat.VoiceMsgHolder;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.ExpressionUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageHelper;
import com.sellelor.uc.thrift.APIImageContent;
import com.sellelor.uc.thrift.APITextContent;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.CalendarMessageType;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.CodeCreateContent;
import com.sellelor.uc.thrift.CommentCreateContent;
import com.sellelor.uc.thrift.ConfChatMessageId;
import com.sellelor.uc.thrift.CustomContent;
import com.sellelor.uc.thrift.EmojiContent;
import com.sellelor.uc.thrift.LinkShareContent;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.MessageForwardContent;
import com.sellelor.uc.thrift.PresenceType;
import com.sellelor.uc.thrift.ReportContent;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;

/**
 * 聊天消息视图：各类消息holder的基类和公共的文本显示方法
 */
public class MsgHolder {

    /**
     * 按消息内容创建对应的消息holder
     *
     * @param msg 消息对象
     * @return 消息holder，无法显示的消息返回null
     */
    public static ChatViewHolder createChatViewHolder(Message msg) {
        // A null message gets no holder.
        if (msg == null) {
            return null;
        }
        // Most checks use this converted chat content; the two API checks below test msg.content
        // directly instead.
        Object content = msg.getChatContent();
        // Checked first, so a revoked message shows as a notice whatever its content.
        if (msg.isRevocationMsg()) {
            return new NoticeMsgHolder();
        }
        // Needs both the raw and the converted content to be non-null; otherwise the message falls
        // through to the content-type checks.
        if (msg.isConfMsg() && msg.protocolid == ConfChatMessageId.SystemNotify.getValue()
                && msg.content != null && content != null) {
            return new ConfSystemNotifyHolder();
        }
        // Chosen from appid and protocoltype alone, before any test of the content type.
        if (msg.appid == AppId.AppCalendar.getValue()
                && msg.protocoltype == CalendarMessageType.CalendarShareType.getValue()) {
            return new ConfShareMsgHolder();
        }
        if (content instanceof CloudFileContent) {
            // The same content type gives a file card when isCloudFileMsg is true and a notice
            // strip otherwise.
            return msg.isCloudFileMsg() ? new CloudFileHolder() : new CloudFileNoticeHolder();
        }
        if (msg.content instanceof APITextContent) {
            return new AppTextMsgHolder();
        }
        if (msg.content instanceof APIImageContent) {
            return new ImageMsgHolder();
        }
        if (content instanceof TextContent) {
            // Hybrid and OA text subtypes get their own holders; every other text type gets the
            // plain text holder.
            if (((TextContent) content).getType() == TextContentType.HybridText.getValue()) {
                return new HybirdTextMsgHolder();
            }
            if (((TextContent) content).getType() == TextContentType.OAText.getValue()) {
                // 论坛推送到群聊的动态
                return new BBSMsgHolder();
            }
            return new TextMsgHolder();
        }
        if (content instanceof MediaContent) {
            MediaContent media = (MediaContent) content;
            if (media.media_type == ChatMediaType.MediaTypeImage) {
                return new ImageMsgHolder();
            } else if (media.media_type == ChatMediaType.MediaTypeAudio) {
                return new VoiceMsgHolder();
            } else if (media.media_type == ChatMediaType.MediaTypeVideo) {
                return new VideoMsgHolder();
            } else if (media.media_type == ChatMediaType.MediaTypeMeetingRecord) {
                return new MeetingRecordHolder();
            }
            // A media type outside these four returns null. This and a null message are the only
            // cases that give no holder.
            return null;
        }
        if (content instanceof EmojiContent) {
            return new DyEmojiMsgHolder();
        }
        if (content instanceof CodeCreateContent) {
            return new CodeMsgHolder();
        }
        if (content instanceof CommentCreateContent) {
            return new CommentsMsgHolder();
        }
        if (content instanceof LinkShareContent) {
            return new LinkShareTextMsgHolder();
        }
        if (content instanceof ReportContent) {
            return msg.isConfMsg() ? new ConfReportMsgHolder() : new ReportMsgHolder();
        }
        if (content instanceof MessageForwardContent) {
            return new MultiMessageHolder();
        }
        if (content instanceof CustomContent) {
            return new BBSShareMsgHolder();
        }
        // Any content not matched above falls back to the notice strip instead of null.
        return new NoticeMsgHolder();
    }

    /**
     * 设置消息文本字号（聊天字号设置）
     */
    public static void setCommonPropForText(Context context, TextView contentTV) {
        // getDimension already returns pixels, so the pixel unit applies the chat font size
        // without scaling it a second time.
        contentTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(Constants.CHAT_TEXTSIZE_RESID));
    }

    public static void setContentForPlainText(Context context, TextView contentTV, String msgContent) {
        // A null keyword means nothing is highlighted.
        setContentForPlainText(context, contentTV, msgContent, null);
    }

    /**
     * 设置纯文本内容,并自动进行关键字高亮显示
     */
    public static void setContentForPlainText(Context context, TextView contentTV, String msgContent, String keyword) {
        // Link detection is on, there is no auto-reply prefix, and the text size is left
        // unchanged.
        setContentForPlainText(context, contentTV, msgContent, keyword, true, false, false, false);
    }

    /**
     * 自动回复的文本在内容前加上“自动回复”标记
     */
    public static void setContentForPlainText(Context context, TextView contentTV, String msgContent, String keyword,
                                              boolean isAutoReply, boolean fromMe) {
        // Unlike the shorter overloads, this one also applies the chat font size.
        setContentForPlainText(context, contentTV, msgContent, keyword, true, isAutoReply, fromMe, true);
    }

    /**
     * 设置纯文本内容
     *
     * @param isEnableAutoLink 是否自动识别链接
     * @param isAutoReply      是否自动回复消息
     * @param fromMe           是否我发送的消息
     * @param setTextSize      是否按聊天字号设置文本大小
     */
    public static void setContentForPlainText(Context context, TextView contentTV, String msgContent, String keyword,
                                              boolean isEnableAutoLink, boolean isAutoReply, boolean fromMe,
                                              boolean setTextSize) {
        // 过滤html标签
        msgContent = MessageHelper.filterHtmlTags(msgContent);
        // A null result from filtering becomes an empty string, so the steps below always have
        // text to work on.
        if (msgContent == null) {
            msgContent = "";
        }
        if (setTextSize) {
            setCommonPropForText(context, contentTV);
        }

        // When the whole text is a link, it is underlined and Linkify is turned off; otherwise
        // link, email and phone detection runs only when isEnableAutoLink is set.
        if (VerifyUtil.isLinkText(msgContent)) {
            // 链接文本添加下划线
            contentTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            contentTV.setAutoLinkMask(0x0);
        } else {
            // Clears an underline left on this TextView by earlier text. setFlags replaces every
            // paint flag, including anti-aliasing, which is why anti-aliasing is switched back on
            // afterwards.
            contentTV.getPaint().setFlags(0);
            if (isEnableAutoLink) {
                contentTV.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            } else {
                contentTV.setAutoLinkMask(0x0);
            }
        }
        // 抗锯齿
        contentTV.getPaint().setAntiAlias(true);

        // The prefix is added before expression conversion and highlighting, so a keyword can also
        // match text inside the prefix.
        if (isAutoReply) {
            msgContent = context.getString(R.string.chat_auto_reply_prefix) + msgContent;
        }
        // Falls back to a plain span when expression conversion returns null.
        SpannableString span = ExpressionUtil.stringToExpression(context, msgContent, false);
        if (span == null) {
            span = new SpannableString(msgContent);
        }
        // 高亮关键字
        if (!TextUtils.isEmpty(keyword)) {
            // The match is case-insensitive, and offsets come from the span's own text, so they
            // line up with what is displayed. For example, "Abc abc" with the key "ABC" highlights
            // [0,3) and [4,7). Each search resumes after the previous match, so "aaaa" with "aa"
            // gives [0,2) and [2,4) with no overlap.
            String text = span.toString().toLowerCase();
            String key = keyword.toLowerCase();
            int color = context.getResources().getColor(R.color.chat_keyword_text_color);
            int start = text.indexOf(key);
            while (start >= 0) {
                span.setSpan(new BackgroundColorSpan(color), start, start + key.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = text.indexOf(key, start + key.length());
            }
        }
        contentTV.setText(span);
    }

    /**
     * 设置新消息数提示
     *
     * @param newNumTV  提示控件
     * @param newMsgNum 新消息数
     * @param isShowNum true显示数字，false只显示红点
     */
    public static void setContentForNewNumTV(TextView newNumTV, int newMsgNum, boolean isShowNum) {
        // A null view is ignored, and a count of zero or less hides the badge.
        if (newNumTV == null) {
            return;
        }
        if (newMsgNum <= 0) {
            newNumTV.setVisibility(View.GONE);
            return;
        }
        ViewGroup.LayoutParams lp = newNumTV.getLayoutParams();
        if (isShowNum) {
            // Counts above 99 are capped: 150 shows "99+", and 42 shows "42".
            newNumTV.setText(newMsgNum > 99 ? "99+" : String.valueOf(newMsgNum));
            newNumTV.setBackgroundResource(R.drawable.common_new_msg_num_bg);
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        } else {
            // Dot mode clears the text and sets a fixed square the size of new_msg_dot_size.
            newNumTV.setText("");
            newNumTV.setBackgroundResource(R.drawable.common_new_msg_dot_bg);
            if (lp != null) {
                int size = newNumTV.getResources().getDimensionPixelSize(R.dimen.new_msg_dot_size);
                lp.width = size;
                lp.height = size;
            }
        }
        // Setting the params again makes the changed size take effect.
        if (lp != null) {
            newNumTV.setLayoutParams(lp);
        }
        newNumTV.setVisibility(View.VISIBLE);
    }

    /**
     * 聊天消息视图holder
     */
    public static abstract class ChatViewHolder {
        /**
         * 日期分隔条
         */
        public CommonDateLineText msgTimeTV;
        public View msgContentArea;
        public View msgFromArea;
        public TextView fromNameTV;
        public TextView fromTimeTV;
        public ImageView msgAvatarImg;
        /**
         * 发送人的在线状态
         */
        public ImageView userStatusImg;
        /**
         * 已读未读提示
         */
        public TextView unreadsTV;

        /**
         * Each subclass inflates its own layout for the message and the sender's side.
         */
        public abstract View createItemView(LayoutInflater inflater, Message msg, boolean fromMe);

        /**
         * 查找各类消息共有的视图
         */
        protected void findCommonViews(View itemView) {
            // A view missing from a layout leaves its field null, and setItemValue then skips that
            // view.
            msgTimeTV = (CommonDateLineText) itemView.findViewById(R.id.common_time_line_view);
            msgContentArea = itemView.findViewById(R.id.chat_msg_content_area);
            msgFromArea = itemView.findViewById(R.id.chat_from_area);
            fromNameTV = (TextView) itemView.findViewById(R.id.chat_from_name_tv);
            fromTimeTV = (TextView) itemView.findViewById(R.id.chat_from_time_tv);
            msgAvatarImg = (ImageView) itemView.findViewById(R.id.common_portrait_iv);
            unreadsTV = (TextView) itemView.findViewById(R.id.chat_unread_tv);
        }

        /**
         * Fills only the common views that exist. The date line and the per-message time use two
         * different formats of the same timestamp.
         */
        public void setItemValue(Context context, Message msg, boolean fromMe, Object... param) {
            if (msgTimeTV != null) {
                msgTimeTV.setText(DateUtil.formatChatMsgTime(context, msg.timestamp));
            }
            if (fromTimeTV != null) {
                fromTimeTV.setText(DateUtil.formatMsgTime(context, msg.timestamp));
            }
            if (fromNameTV != null) {
                // 群聊中显示对方的名字
                if (!fromMe && msg.isGroupMsg()) {
                    fromNameTV.setText(MessageHelper.getContacterNameById(msg.from.userID));
                    fromNameTV.setVisibility(View.VISIBLE);
                } else {
                    fromNameTV.setVisibility(View.GONE);
                }
            }
            if (msgAvatarImg != null) {
                AvatarUtil.setContacterAvatar(msgAvatarImg, msg.from.userID);
            }
            if (userStatusImg != null) {
                // 显示已知的对方在线状态
                PresenceType status = fromMe ? null : UserStatusManager.getInstance().getCachedStatus(msg.from.userID);
                if (status != null && UserStatusManager.getInstance().isShow()) {
                    userStatusImg.setImageResource(UserStatusManager.getResourceId(status));
                    userStatusImg.setVisibility(View.VISIBLE);
                } else {
                    userStatusImg.setVisibility(View.GONE);
                }
            }
            if (unreadsTV != null) {
                // 未读计数只在我发送的消息上显示，-1表示未知
                if (!fromMe || msg.unReadCount < 0) {
                    unreadsTV.setVisibility(View.GONE);
                } else if (msg.unReadCount == 0) {
                    unreadsTV.setText(R.string.chat_msg_all_read);
                    unreadsTV.setVisibility(View.VISIBLE);
                } else {
                    unreadsTV.setText(context.getString(R.string.chat_msg_unread_count, msg.unReadCount));
                    unreadsTV.setVisibility(View.VISIBLE);
                }
            }
        }

        public void setItemListener(final Message msg, final MsgEventListener listener) {
            // With no listener, no click handlers are attached.
            if (listener == null) {
                return;
            }
            if (msgAvatarImg != null) {
                msgAvatarImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAvatarClick(msg.from.userID);
                    }
                });
                // The long click returns true, so a long press on the avatar does not also fire
                // the plain click.
                msgAvatarImg.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        listener.onAvatarLongClick(msg.from.userID);
                        return true;
                    }
                });
            }
            if (unreadsTV != null) {
                unreadsTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onUnreadClick(msg);
                    }
                });
            }
        }

        /**
         * 开始发送
         */
        public void handleSendStart() {
        }

        /**
         * 发送进度
         */
        public void handleSendProgress(int progress) {
        }

        /**
         * 发送结束，sendResult为0表示成功
         */
        public void handleSendEnd(int sendResult) {
        }
    }

    /**
     * 通知类消息（灰条）
     */
    public static class NoticeMsgHolder extends ChatViewHolder {
        /**
         * The grey notice text; it is also the click target for notices.
         */
        public TextView msgContentTV;

        @Override
        public View createItemView(LayoutInflater inflater, Message msg, boolean fromMe) {
            // Inflated without a parent. Only the date line and the notice text are looked up, so
            // the base setItemValue updates only the date line here.
            View itemView = inflater.inflate(R.layout.chat_notice_item, null);
            msgTimeTV = (CommonDateLineText) itemView.findViewById(R.id.common_time_line_view);
            msgContentTV = (TextView) itemView.findViewById(R.id.chat_msg_notice_tv);
            // The holder is stored as the view's tag, so it can be read back from the view with
            // getTag.
            itemView.setTag(this);
            return itemView;
        }

        @Override
        public void setItemValue(Context context, Message msg, boolean fromMe, Object... param) {
            super.setItemValue(context, msg, fromMe, param);
            // Uses the content description first and falls back to the general chat description
            // when that is null.
            CharSequence desc = MessageHelper.getContentDesc(context, msg);
            if (desc == null) {
                desc = MessageHelper.getChatMsgDesc(context, msg);
            }
            msgContentTV.setText(desc);
        }

        /**
         * 文件、纪要、文档等通知条的点击交给监听者处理
         */
        @Override
        public void setItemListener(final Message msg, final MsgEventListener listener) {
            // The base call attaches nothing here, because createItemView leaves the avatar and
            // unread views null.
            super.setItemListener(msg, listener);
            if (listener != null) {
                msgContentTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMsgClick(v, msg);
                    }
                });
            }
        }
    }

    /**
     * 应用文本消息：点击交给监听者处理（打开应用消息详情）
     */
    public static class AppTextMsgHolder extends TextMsgHolder {
        @Override
        public void setItemListener(final Message msg, final MsgEventListener listener) {
            // The base handlers are attached first; this class then adds its own click handlers
            // for the content views.
            super.setItemListener(msg, listener);
            if (listener == null) {
                return;
            }
            // One handler serves both the content area and the text view, so a tap on either
            // forwards the message to onMsgClick.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMsgClick(v, msg);
                }
            };
            msgContentArea.setOnClickListener(clickListener);
            msgContentTV.setOnClickListener(clickListener);
        }
    }
}
