/*
 * Builds and fills the chat row for a code snippet message, whether sent or received.
 * createItemView inflates the send or receive layout, binds the shared views and the code-specific
 * views, and stores the holder as the view's tag. setItemValue then fills in the title, size,
 * language and optional description from the message's CodeCreateContent. setItemListener routes
 * click and long click on the content area to the listener, and only then lets the base class add
 * its own handlers.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.CodeCreateContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

/**
 * 代码汇聊天信息的view holder定义
 */
public class CodeMsgHolder extends MsgHolder.ChatViewHolder
{
    private static final String TAG = "CodeMsgHolder";
    
    /**
     * These five views are null until createItemView has run on this holder, and setItemValue
     * writes to them without checks, so that call order is required.
     */
    public ImageView fileIcon;
    public TextView titleTV;
    public TextView sizeTV;
    public TextView formatTV;
    public TextView descTV;
    
    @Override
    public View createItemView(LayoutInflater inflater, Message msg, boolean fromMe)
    {
        // 发送、接收的消息内容布局不同
        View itemView = inflater.inflate(fromMe ? R.layout.chat_code_send_item : R.layout.chat_code_receive_item, null);
        
        // 消息基本UI组件初始化
        findCommonViews(itemView);
        
        // 消息对应附加UI组件初始化
        msgTimeTV = (CommonDateLineText) itemView.findViewById(R.id.common_time_line_view);
        msgAvatarImg = (ImageView) itemView.findViewById(R.id.common_portrait_iv);
        userStatusImg = (ImageView) itemView.findViewById(R.id.common_userstate_iv);
        // msgContentArea is the view that setItemListener attaches the click and long-click
        // handlers to.
        msgContentArea = itemView.findViewById(R.id.chat_msg_content_area);
        fileIcon = (ImageView) itemView.findViewById(R.id.chat_file_icon);
        titleTV = (TextView) itemView.findViewById(R.id.chat_file_name_tv);
        sizeTV = (TextView) itemView.findViewById(R.id.chat_file_size_tv);
        formatTV = (TextView) itemView.findViewById(R.id.chat_file_format_tv);
        descTV = (TextView) itemView.findViewById(R.id.chat_file_desc_tv);
        msgFromArea = itemView.findViewById(R.id.chat_from_area);
        fromNameTV = (TextView) itemView.findViewById(R.id.chat_from_name_tv);
        fromTimeTV = (TextView) itemView.findViewById(R.id.chat_from_time_tv);
        
        // 保存View Holder
        itemView.setTag(this);
        return itemView;
    }
    
    @Override
    public void setItemValue(Context context, Message msg, boolean fromMe, Object... param)
    {
        // The base class fills the common parts first, so a message that fails the check below
        // still shows its time, avatar and sender.
        super.setItemValue(context, msg, fromMe, param);
        
        // The CodeCreateContent cast below is only made once isCodeMsg is true; any other message
        // is logged and left with the base values only.
        if (!msg.isCodeMsg())
        {
            LogUtil.w(TAG, "setItemValue->Invalid code msg: %s", msg);
            return;
        }
        
        // 描述
        CodeCreateContent content = (CodeCreateContent) msg.content;
        // The description is stored URL-encoded and is decoded before use. When the decoded text
        // is empty, the view is set to GONE so it takes no space in the row.
        String desc = StringUtil.urlDecode(content.desc);
        if (!TextUtils.isEmpty(desc))
        {
            descTV.setText(desc);
            descTV.setVisibility(View.VISIBLE);
        }
        else
        {
            descTV.setVisibility(View.GONE);
        }
        
        // Common text properties are applied to the description view whether it is shown or
        // hidden.
        MsgHolder.setCommonPropForText(context, descTV);
        
        // 标题、大小、格式
        titleTV.setText(content.title);
        sizeTV.setText(StringUtil.getFileLength(content.size, 2));
        formatTV.setText(content.langType);
    }
    
    @Override
    public void setItemListener(final Message msg, final MsgEventListener listener)
    {
        // 消息内容区域点击事件
        msgContentArea.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The instrumentation enter and exit calls wrap the listener call on each click.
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
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });
        
        super.setItemListener(msg, listener);
    }
}
