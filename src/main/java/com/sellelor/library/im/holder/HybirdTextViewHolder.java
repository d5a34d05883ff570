/*
 * Row holder for a mixed message whose content is a JSON array of text and image items. The row
 * content is rebuilt from that array in setItemListener rather than in setItemValue, because each
 * created view needs the proxy listener and the row position. setItemValue handles only the common
 * fields and the send state. The progress bar is an animated clock whose animation is started and
 * stopped alongside the base class's visibility changes.
 */
package com.sellelor.library.im.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.base.emoji.EmojiTextView;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.ImageUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.HybirdTextData;
import com.sellelor.library.im.listener.MsgEventListenerProxy;
import com.sellelor.library.im.listener.OnMsgShowListener;
import com.sellelor.library.im.util.ViewHolderUtil;
import com.sellelor.library.im.widget.ChatClockProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;

public class HybirdTextViewHolder extends BaseHolder {
    public LinearLayout contentLayout;
    /**
     * Hides the base sendingBar with the typed clock bar from the same layout.
     */
    public ChatClockProgressBar sendingBar;

    public HybirdTextViewHolder() {
        super();
    }

    @Override
    protected void initViewHolder(View convertView) {
        super.initViewHolder(convertView);

        contentLayout = (LinearLayout) convertView.findViewById(R.id.chat_msg_content_layout);
        if (super.sendingBar != null) {
            // The cast requires the layout's progress bar to be a ChatClockProgressBar; a bar of
            // another type throws ClassCastException.
            sendingBar = (ChatClockProgressBar) super.sendingBar;
        }
    }

    @Override
    public void setItemValue(BaseData data, int position, ChatUIConfig uiConfig, OnMsgShowListener showListener) {
        super.setItemValue(data, position, uiConfig, showListener);
        // Same send-state rule as the cloud-file holder: the user's own local temporary messages
        // show either the animated bar or the resend button, and both views must exist.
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
     * Unlike the cloud-file holder, there is no null check here, so the layout must provide the
     * clock bar whenever a send is reported.
     */
    @Override
    public void handleSendStart() {
        super.handleSendStart();
        sendingBar.startAnim();
    }

    @Override
    public void handleSendEnd(int sendResult) {
        super.handleSendEnd(sendResult);
        sendingBar.stopAnim();
    }

    @Override
    public void setItemListener(BaseData data, int position, MsgEventListenerProxy proxyListener) {
        super.setItemListener(data, position, proxyListener);

        // Binding the listener also rebuilds the content views; setItemValue does not fill them.
        setTextValue((HybirdTextData) data, position, proxyListener, null);
    }

    /**
     * Clearing first keeps a reused row from stacking the children of an earlier message. Each
     * array element holds an int type and a value. A JSON or decode error ends the loop in the
     * catch, leaving any views added before it. index counts images only, so for [text, image,
     * text, image] the images get 0 and 1.
     */
    private void setTextValue(HybirdTextData data, int position, MsgEventListenerProxy listener, String keyWord) {
        contentLayout.removeAllViews();
        try {
            JSONArray array = data.msgContent;
            if (array != null) {
                int index = 0;
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject obj = array.getJSONObject(i);
                    int type = obj.getInt("type");
                    // type 0: base64 encoded text, type 1: image with base64 thumbnail
                    if (type == 0) {
                        String txtValBase64 = obj.getString("value");
                        // new String(byte[]) decodes the bytes with the platform's default
                        // charset.
                        String txtValue = new String(Base64.decode(txtValBase64, Base64.DEFAULT));
                        contentLayout.addView(createTextView(contentLayout.getContext(), data, position, txtValue, listener));
                    } else if (type == 1) {
                        JSONObject imageObj = obj.getJSONObject("value");
                        String thumbnail = imageObj.getString("thumbnail");
                        if (thumbnail != null) {
                            contentLayout.addView(createImageView(data, position, index++, contentLayout.getContext(), thumbnail, listener));
                        } else {
                            LogUtil.w(TAG, "parse thumbnail from bybird content failed: %s", data.msgContent);
                        }
                    } else {
                        LogUtil.w(TAG, "unknown hybird item type: %d, content: %s", type, data.msgContent);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "parse hybird content err: %s, msg:%s", e.getMessage(), data.msgContent);
        }
    }

    /**
     * A thumbnail that cannot be decoded falls back to the default album icon, so the item still
     * takes space and stays clickable. posIndex is stored beside the row position so the click
     * handler can tell which image in the message was tapped.
     */
    private ImageView createImageView(BaseData msg, int position, int posIndex, Context context, String thumbnail, MsgEventListenerProxy listener) {
        ImageView imageIV = new ImageView(context);
        Bitmap bitmap = ImageUtil.getThumbFromBase64Data(thumbnail);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, DimenUtil.dip2px(context, 5));
        imageIV.setLayoutParams(params);
        if (bitmap != null) {
            imageIV.setImageBitmap(bitmap);
        } else {
            imageIV.setImageResource(R.mipmap.albums_default_icon);
        }
        imageIV.setTag(R.id.common_item_position_tag, position);
        imageIV.setTag(R.id.common_item_pos_index_tag, posIndex);
        imageIV.setOnClickListener(listener);
        return imageIV;
    }

    /**
     * Width is capped at 200 dp and height is at least 40 dp, with 3 dp side padding. The
     * auto-link mask is set after the content, and no click listener is attached, so only the
     * position tag is stored.
     */
    private TextView createTextView(Context context, BaseData msg, int position, String text, MsgEventListenerProxy listener) {
        EmojiTextView contentTV = new EmojiTextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentTV.setLayoutParams(params);
        contentTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        contentTV.setPadding(DimenUtil.dip2px(context, 3), 0, DimenUtil.dip2px(context, 3), 0);
        contentTV.setMaxWidth(DimenUtil.dip2px(context, 200));
        contentTV.setMinHeight(DimenUtil.dip2px(context, 40));
        int colorResId = R.color.chat_from_textcolor;//所有消息采用一致的字体颜色
        contentTV.setTextColor(context.getResources().getColor(colorResId));
        ViewHolderUtil.setContentForPlainText(context, contentTV, text);
        contentTV.setAutoLinkMask(Linkify.ALL);
        contentTV.setTag(R.id.common_item_position_tag, position);
        return contentTV;
    }
}
