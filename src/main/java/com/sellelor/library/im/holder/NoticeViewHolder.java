/*
 * Binds a notice message row: initViewHolder finds the notice text view once, and setItemValue
 * shows the notice text on it with link taps enabled.
 */
package com.sellelor.library.im.holder;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.sellelor.library.im.R;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.NoticeData;
import com.sellelor.library.im.listener.OnMsgShowListener;
import com.sellelor.library.im.widget.ChatDateLineText;

public class NoticeViewHolder extends BaseHolder
{
    public TextView msgContentTV;

    public ChatDateLineText msgDateTV;

    public TextView msgTimeTV;

    /**
     * 初始化视图容器
     */
    @Override
    protected void initViewHolder(View parent)
    {
        super.initViewHolder(parent);
        msgContentTV = (TextView)parent.findViewById(R.id.chat_msg_notice_tv);
        // Sets a software layer on this one text view, so it is drawn without a hardware layer.
        msgContentTV.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * 根据条目位置填充内容数据
     */
    @Override
    public void setItemValue(BaseData data, int position, ChatUIConfig msgUIConfig,
        OnMsgShowListener msgShowListener)
    {
        super.setItemValue(data, position, msgUIConfig, msgShowListener);

        // The cast needs data to be a NoticeData; any other type throws ClassCastException.
        NoticeData noticeData = (NoticeData)data;
        msgContentTV.setText(noticeData.msgContent);
        // Without LinkMovementMethod, clickable spans in the text would be drawn but would not
        // respond to taps.
        msgContentTV.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
