/*
 * Pairs the chat screen with its presenter. The presenter pulls pages of messages and pushes them
 * into the view. The view calls back to send, mark messages read and load avatars.
 */
package com.cydelix.tangmeeting.chat;

import android.widget.ImageView;

import com.cydelix.core.base.IPresenter;
import com.cydelix.db.bean.BeanChatMessage;

import java.util.List;

/**
 * 会议聊天界面与Presenter的约定
 */
public interface ChatContract {

    interface View {
        void setPresenter(Presenter presenter);

        void setTitle(String title);

        void clearSendEditBox();

        void initChatListView(List<BeanChatMessage> chatList);

        /**
         * Receives the page fetched by loadMore.
         */
        void loadMoreChat(List<BeanChatMessage> chatList);

        void appendChatListView(List<BeanChatMessage> chatList);

        /**
         * Single-message form, used right after the user's own message is sent.
         */
        void appendChatListView(BeanChatMessage bean);

        void showMessage(String message);

        void showQsDialog();

        void cancelQsDialog();

        void closeChatPageByUserLeave();
    }

    interface Presenter extends IPresenter {
        /**
         * 最新的limit条消息，offset为跳过的条数
         */
        void initPage(int offset, int limit);

        /**
         * Takes the same offset and limit as initPage, but hands the page to loadMoreChat instead.
         */
        void loadMore(int offset, int limit);

        void setReadFlag();

        long getUserId();

        void sendChatMessage(String msg);

        void setAvatar(ImageView imageView, long senderId, String senderName);
    }
}
