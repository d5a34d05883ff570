/*
 * Renders a chat-list row for a message that carries a cloud file. It inflates a sent or a
 * received layout, fills in the file icon, name and size, and forwards taps and long presses on
 * the content area to the list's event listener. The constructor reads the current user's config
 * once to decide whether the cloud label gets an extra no-permission note. createItemView must run
 * before setItemValue and setItemListener, since it binds the views they write to.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.yunku.CloudFileUtil;
import com.sellelor.uc.thrift.CloudFileContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class CloudFileHolder extends MsgHolder.ChatViewHolder {
    private static final String TAG = "CloudFileHolder";

    public ImageView fileIcon;

    public TextView fileNameTV;

    public TextView fileSizeTV;

    public TextView stateTV;

    public TextView cloud_file;
    /**
     * True when there is no user or config; otherwise it is set from canUseCloud once at
     * construction, so a later config change does not reach an existing holder.
     */
    private boolean hasPermit = true;

    public CloudFileHolder(){
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null && user.config != null) {
            this.hasPermit = user.config.canUseCloud();
        }
    }

    @Override
    public View createItemView(LayoutInflater inflater, Message msg, boolean isMsgFromMe) {
        View itemView;

        // The layout is picked by message direction; the view lookups below are the same for both.
        if (isMsgFromMe) {
            itemView = inflater.inflate(R.layout.chat_cloudfile_send_item, null);
        } else {
            itemView = inflater.inflate(R.layout.chat_cloudfile_receive_item, null);
        }

        findCommonViews(itemView);
        msgTimeTV = (CommonDateLineText) itemView.findViewById(R.id.common_time_line_view);
        msgAvatarImg = (ImageView) itemView.findViewById(R.id.common_portrait_iv);
        userStatusImg = (ImageView) itemView.findViewById(R.id.common_userstate_iv);
        msgContentArea = itemView.findViewById(R.id.chat_msg_content_area);
        fileIcon = (ImageView) itemView.findViewById(R.id.chat_file_icon);
        fileNameTV = (TextView) itemView.findViewById(R.id.chat_file_name_tv);
        fileSizeTV = (TextView) itemView.findViewById(R.id.chat_file_size_tv);
        stateTV = (TextView) itemView.findViewById(R.id.chat_file_state_tv);

        msgFromArea = itemView.findViewById(R.id.chat_from_area);
        fromNameTV = (TextView) itemView.findViewById(R.id.chat_from_name_tv);
        fromTimeTV = (TextView) itemView.findViewById(R.id.chat_from_time_tv);

        cloud_file = (TextView) itemView.findViewById(R.id.chat_cloud_file);

        // The holder is stored as the view's tag.
        itemView.setTag(this);
        return itemView;
    }

    @Override
    public void setItemValue(Context context, Message msg, boolean isMsgFromMe, Object... param) {

        // The base class fills the shared fields first; the checks below then return early,
        // leaving the file views as they were, for non-cloud messages or null content.
        super.setItemValue(context, msg, isMsgFromMe, param);

        if(!msg.isCloudFileMsg()){
            LogUtil.w(TAG, "setItemView->Invalid document msg, %s", msg);
            return;
        }

        if(msg.content == null){
            LogUtil.w(TAG, "setItemView->Invalid Document msg content null, msg = %s", msg);
            return;
        }

        CloudFileContent fileContent = (CloudFileContent)msg.getChatContent();
        // Folders get the fixed directory icon and hide the size; files get an icon chosen from
        // the file name and show the size.
        if (CloudFileUtil.isDirMsg(fileContent)) {
            this.fileIcon.setImageResource(R.drawable.file_type_dir);
            this.fileSizeTV.setVisibility(View.GONE);
        } else {
            AvatarUtil.setFileIcon(this.fileIcon, fileContent.fileName);
            this.fileSizeTV.setVisibility(View.VISIBLE);
        }
        this.fileNameTV.setText(fileContent.fileName);
        // Size text is set even for folders, where the view is hidden.
        this.fileSizeTV.setText(StringUtil.getFileLength(fileContent.size, 2));
        if (hasPermit) {//有权限时，显示原始的yunpan_title
            cloud_file.setText(context.getString(R.string.yunpan_title));
        } else {
            //无权限,添加提示
            cloud_file.setText(context.getString(R.string.yunpan_title) + context.getString(R.string.has_no_yunpan_permit));
        }
    }

    @Override
    public void setItemListener(final Message msg, final MsgEventListener listener) {
        // Tap and long press on the content area go to the listener; the long press returns true,
        // so it is consumed and no tap follows it.
        this.msgContentArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                listener.onMsgClick(v, msg);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        this.msgContentArea.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                listener.onMsgLongClick(msg);
                NBSActionInstrumentation.onLongClickEventExit();
                return true;
            }
        });
        // The base listeners are attached after the content-area ones.
        super.setItemListener(msg, listener);
    }
}
