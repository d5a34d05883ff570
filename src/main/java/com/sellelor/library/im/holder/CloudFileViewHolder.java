/*
 * Row holder for a cloud-file message. It adds a file icon, name, size and a cloud label, and
 * drives an animated clock progress bar for the user's own messages that are still local and
 * sending. The base class fills the common fields and toggles visibility. The overrides here then
 * start or stop the bar's animation so that it matches.
 */
package com.sellelor.library.im.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.local.FileUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.CloudFileData;
import com.sellelor.library.im.listener.OnMsgShowListener;
import com.sellelor.library.im.widget.ChatClockProgressBar;

public class CloudFileViewHolder extends BaseHolder {
    public ImageView fileIconIV;
    public TextView fileNameTV;
    public TextView fileSizeTV;
    public TextView fileMarkTV;
    /**
     * Hides the base sendingBar with a typed reference to the same view. It stays null when the
     * layout's bar is not a ChatClockProgressBar.
     */
    public ChatClockProgressBar sendingBar;

    public CloudFileViewHolder() {
        super();
    }

    @Override
    protected void initViewHolder(View convertView) {
        super.initViewHolder(convertView);

        fileIconIV = (ImageView) convertView.findViewById(R.id.chat_file_icon);
        fileNameTV = (TextView) convertView.findViewById(R.id.chat_file_name_tv);
        fileSizeTV = (TextView) convertView.findViewById(R.id.chat_file_size_tv);
        fileMarkTV = (TextView) convertView.findViewById(R.id.chat_cloud_file_mark_tv);
        if (super.sendingBar instanceof ChatClockProgressBar) {
            sendingBar = (ChatClockProgressBar) super.sendingBar;
        }
    }

    @Override
    public void setItemValue(BaseData data, int position, ChatUIConfig uiConfig, OnMsgShowListener showListener) {
        super.setItemValue(data, position, uiConfig, showListener);

        // Throws ClassCastException unless this holder is bound only to CloudFileData messages.
        CloudFileData content = (CloudFileData) data;
        FileUtil.setFileIcon(fileIconIV, content.fileName);

        fileNameTV.setText(content.fileName);
        // The size is formatted to 2 decimal places by TxtUtil.getFileLength.
        fileSizeTV.setText(TxtUtil.getFileLength(content.fileSize, 2));

        Context context = fileMarkTV.getContext();
        // Without cloud permission, the no-permission text is appended to the same cloud label
        // rather than replacing it.
        if (uiConfig.isHasCloudPermission()) {
            fileMarkTV.setText(context.getString(R.string.chat_cloudfile_yunpan_label));
        } else {
            fileMarkTV.setText(context.getString(R.string.chat_cloudfile_yunpan_label) + context.getString(R.string.chat_cloud_no_permission_label));
        }

        // For a local temporary message of the user's own, the sending state decides between the
        // animated bar and the resend button. Both views must exist here, unlike in the else
        // branch, which checks them for null.
        if (data.isFromMe() && data.isLocalTempMsg()) {
            if (showListener.isMsgSending(data)) {
                resendBtn.setVisibility(View.GONE);
                sendingBar.setVisibility(View.VISIBLE);
                sendingBar.startAnim();
            } else {
                resendBtn.setVisibility(View.VISIBLE);
                sendingBar.setVisibility(View.GONE);
                sendingBar.stopAnim();
            }
        } else {
            if (resendBtn != null) {
                resendBtn.setVisibility(View.GONE);
            }
            if (sendingBar != null) {
                sendingBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The base call shows the bar and hides the resend button; this override adds the animation on
     * top.
     */
    @Override
    public void handleSendStart() {
        super.handleSendStart();
        if (sendingBar != null) {
            sendingBar.startAnim();
        }
    }

    @Override
    public void handleSendEnd(int sendResult) {
        super.handleSendEnd(sendResult);
        if (sendingBar != null) {
            sendingBar.stopAnim();
        }
    }
}
