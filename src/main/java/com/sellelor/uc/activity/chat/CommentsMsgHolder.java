/*
 * Builds and fills the chat row for a comment message: the comment text plus the name and icon of
 * the item being commented on. createItemView picks the send or receive layout, binds the shared
 * views and the comment views, and stores the holder as the view's tag. setItemValue fills those
 * views from CommentCreateContent. setItemListener first lets the base class set its handlers and
 * then adds click and long click on the content area.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.base.widget.EmojiTextView;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.CommentCreateContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class CommentsMsgHolder extends MsgHolder.ChatViewHolder
{
    private String TAG = CommentsMsgHolder.class.getName();
    /**
     * Shows the comment text and is cast to EmojiTextView, so the view with this id in both
     * layouts must be of that type or the cast throws.
     */
    private EmojiTextView msgContentTV;
    
    /**
     * Shows contentName, the same string that setItemValue uses to choose the icon next to it.
     */
    private TextView fileNameTextView;
    private ImageView fileIconIV;

    @Override
    public View createItemView(LayoutInflater inflater, Message msg, boolean fromMe)
    {
        // 发送、接收的消息内容布局不同
        View itemView;
        if (fromMe)
        {
            itemView = inflater.inflate(R.layout.chat_comment_send_item, null);
        }
        else
        {
            itemView = inflater.inflate(R.layout.chat_comment_receive_item, null);
        }
        
        // 消息基本UI组件初始化
        findCommonViews(itemView);

        // 消息对应附加UI组件初始化
        msgAvatarImg = (ImageView) itemView.findViewById(R.id.common_portrait_iv);
        msgContentTV = (EmojiTextView) itemView.findViewById(R.id.chat_msg_content_tv);
        msgTimeTV = (CommonDateLineText) itemView.findViewById(R.id.common_time_line_view);
        msgContentArea = itemView.findViewById(R.id.chat_msg_content_area);
        msgFromArea = itemView.findViewById(R.id.chat_from_area);
        fromNameTV = (TextView) itemView.findViewById(R.id.chat_from_name_tv);
        fromTimeTV = (TextView) itemView.findViewById(R.id.chat_from_time_tv);
        fileNameTextView = (TextView) itemView.findViewById(R.id.chat_file_name_tv);
        fileIconIV = (ImageView) itemView.findViewById(R.id.chat_file_icon);
        
        // 保存View Holder
        itemView.setTag(this);
        return itemView;
    }

    @Override
    public void setItemValue(Context context, Message msg, boolean fromMe, Object... param)
    {
        // The base class fills the common parts before the comment-specific views are set.
        super.setItemValue(context, msg, fromMe, param);
        
        // The instanceof test is false for null content as well. In that case only an error is
        // logged, and the comment, name and icon views are not changed.
        if (msg.content instanceof CommentCreateContent)
        {
            CommentCreateContent content = (CommentCreateContent) msg.content;
            // The comment text is stored URL-encoded and is decoded before it is shown.
            msgContentTV.setText(StringUtil.urlDecode(content.commentDesc));
            fileNameTextView.setText(content.contentName);
            // AvatarUtil picks the small file icon from contentName, the same string that is shown
            // as the file name.
            AvatarUtil.setFileSmallIcon(fileIconIV, content.contentName);
        }
        else
        {
            LogUtil.e(TAG, "the msg.content isn't belongs to CommentCreateContent, msg.content->%s", msg.content);
        }
    }
    
    @Override
    public void setItemListener(final Message msg, final MsgEventListener listener)
    {
        // super is called first here, so the handlers set below on msgContentArea replace any the
        // base class put there.
        super.setItemListener(msg, listener);
        
        // 消息内容区域点击事件
        msgContentArea.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The instrumentation enter and exit calls wrap the call to listener.onMsgClick.
                NBSActionInstrumentation.onClickEventEnter(v, this);
                listener.onMsgClick(v, msg);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        
        // 消息内容区域长按事件
        msgContentArea.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                listener.onMsgLongClick(msg);
                NBSActionInstrumentation.onLongClickEventExit();
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

}
