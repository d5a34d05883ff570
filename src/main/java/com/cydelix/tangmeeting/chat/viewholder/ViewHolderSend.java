/*
 * Row holder for the user's own messages; it adds nothing to the base binding.
 */
package com.cydelix.tangmeeting.chat.viewholder;

import android.view.View;

/**
 * 自己发送的消息
 */
public class ViewHolderSend extends BaseChatViewHolder {

    public ViewHolderSend(View itemView) {
        super(itemView);
    }
}
