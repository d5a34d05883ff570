/*
 * Renders a meeting-recording message in the chat list as a card with a thumbnail background, a
 * record icon, the decoded file name and the duration. createItemView inflates the sent or
 * received layout and binds its views. setItemValue then fills them from the message's
 * MediaContent, and setItemListener forwards clicks and long clicks on the content area to the
 * list's MsgEventListener. The content comes from msg.content for chat messages and from
 * getChatContent() for meeting messages.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.MediaContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.net.URLDecoder;

@NBSInstrumented
public class MeetingRecordHolder extends MsgHolder.ChatViewHolder {
    private static final String TAG = "MeetingRecordHolder";

    public TextView nameTV;
    public TextView sizeTV;
    public ImageView thumb;

    public RelativeLayout record_rl;

    @Override
    public View createItemView(LayoutInflater inflater, Message msg, boolean from_me) {
        // Both the sent and received layouts must contain every id looked up below, since
        // findViewById returns null for a missing id and the setters in setItemValue would then
        // fail.
        View itemView;
        if (from_me) {
            itemView = inflater.inflate(R.layout.chat_meeting_record_send_item, null);
        } else {
            itemView = inflater.inflate(R.layout.chat_meeting_record_receive_item, null);
        }

        findCommonViews(itemView);
        record_rl = (RelativeLayout) itemView.findViewById(R.id.chat_record_rl);
        msgTimeTV = (CommonDateLineText) itemView.findViewById(R.id.common_time_line_view);
        msgAvatarImg = (ImageView) itemView.findViewById(R.id.common_portrait_iv);
        userStatusImg = (ImageView) itemView.findViewById(R.id.common_userstate_iv);
        msgContentArea = itemView.findViewById(R.id.chat_msg_content_area);
        thumb = (ImageView) itemView.findViewById(R.id.chat_file_icon);
        nameTV = (TextView) itemView.findViewById(R.id.chat_file_name_tv);
        sizeTV = (TextView) itemView.findViewById(R.id.chat_file_size_tv);

        msgFromArea = itemView.findViewById(R.id.chat_from_area);
        fromNameTV = (TextView) itemView.findViewById(R.id.chat_from_name_tv);
        fromTimeTV = (TextView) itemView.findViewById(R.id.chat_from_time_tv);

        // Stores the holder on the view so a reused row can hand it back through getTag().
        itemView.setTag(this);

        return itemView;
    }

    @Override
    public void setItemValue(Context context, Message msg, boolean from_me, Object... param) {
        super.setItemValue(context, msg, from_me, param);
        MediaContent mediaContent = null;
        // Any other appid leaves mediaContent null, so the item is logged and keeps only what the
        // base setItemValue bound.
        if (msg.appid == AppId.AppChat.getValue()) {
            mediaContent = (MediaContent) msg.content;
        } else if (msg.appid == AppId.AppMeeting.getValue()) {
            mediaContent = (MediaContent) msg.getChatContent();
        }
        if (mediaContent == null) {
            LogUtil.w(TAG, "setItemView->Invalid Meeting Record msg content null, msg = %s", msg);
            return;
        }
        String displayName = mediaContent.media_filename;
        try {
            if (!TextUtils.isEmpty(mediaContent.media_filename)) {
                // The name arrives URL-encoded and is decoded for display. If decoding throws, the
                // name is kept as it was.
                displayName = URLDecoder.decode(mediaContent.media_filename, "utf-8");
            } else {
                LogUtil.w(TAG, "setItemView->Invalid Meeting Record name", mediaContent.media_down_url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The plain colour is set first as the fallback; a thumbnail that decodes replaces it with
        // a bitmap background.
        record_rl.setBackgroundColor(context.getResources().getColor(R.color.chat_bar_border));
        if (!TextUtils.isEmpty(mediaContent.getMedia_thumb())) {
            Bitmap bp = ImageUtil.getThumbFromBase64Data(mediaContent.getMedia_thumb());
            if (bp != null) {
                record_rl.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bp));
                // getChildAt(0) relies on the first child of record_rl being an ImageView. The
                // shadowed record icon goes over a thumbnail background, and the record_no_shadow
                // icon is used when the thumbnail is empty or cannot be decoded.
                ImageView imageView = (ImageView) record_rl.getChildAt(0);
                imageView.setImageBitmap(
                    NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.record));
            } else {
                ImageView imageView = (ImageView) record_rl.getChildAt(0);
                imageView.setImageBitmap(NBSBitmapFactoryInstrumentation
                    .decodeResource(context.getResources(), R.drawable.record_no_shadow));
            }
        } else {
            ImageView imageView = (ImageView) record_rl.getChildAt(0);
            imageView.setImageBitmap(
                NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.record_no_shadow));
        }

        nameTV.setText(displayName);
        // media_duration is treated as seconds and split into zero-padded minutes and seconds with
        // no hour field. Example: 125 gives 2 and 5, shown as 02:05; 3725 gives 62 and 5, shown as
        // 62:05. A zero or negative duration leaves sizeTV as it is.
        if (mediaContent.media_duration > 0) {
            int second = mediaContent.media_duration % 60;
            int min = mediaContent.media_duration / 60;
            sizeTV.setText("时长 " + (min > 9 ? min : "0" + min) + ":" + (second > 9 ?
                second : ("0" + second)));
        }
    }

    @Override
    public void setItemListener(final Message msg, final MsgEventListener listener) {
        // These listeners are set on the content area before super runs, so if the base class sets
        // listeners on the same view, its own replace these.
        msgContentArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                listener.onMsgClick(view, msg);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        msgContentArea.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                listener.onMsgLongClick(msg);
                NBSActionInstrumentation.onLongClickEventExit();
                // Returning true consumes the long press, so Android does not also deliver a click
                // for it.
                return true;
            }
        });
        super.setItemListener(msg, listener);
    }

}
