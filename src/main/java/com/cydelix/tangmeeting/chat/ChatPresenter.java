/*
 * Keeps chat messages in a static map keyed by the current CmdLine's cid. The messages therefore
 * last for the whole process and are shared by every presenter instance. Pages are cut from the
 * newest end of a conference's list and copied before they reach the view. Sending appends to the
 * same list and pushes the message to the view. Each list is accessed under a lock on the list
 * itself.
 */
package com.cydelix.tangmeeting.chat;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cydelix.TangSdkApp;
import com.cydelix.core.base.BasePresenter;
import com.cydelix.db.bean.BeanChatMessage;
import com.cydelix.db.dao.DaoChatUser;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.state.LoginContext;
import com.cydelix.tangmeeting.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会议聊天：按会议保存聊天消息（本次运行内），分页给界面，发送的消息加入当前会议
 */
public class ChatPresenter extends BasePresenter implements ChatContract.Presenter {
    /** 会议ID -> 该会议的聊天消息，旧的在前 */
    private static final Map<String, List<BeanChatMessage>> sMessages = new HashMap<>();

    private final ChatContract.View mView;

    public ChatPresenter(ChatContract.View view) {
        mView = view;
        mView.setPresenter(this);
    }

    /**
     * Creates and stores an empty list the first time a cid is seen, so callers never get null.
     * The cid comes from the CmdLine that joinConference put in TangSdkApp.
     */
    private static List<BeanChatMessage> messages() {
        String confId = TangSdkApp.getmCmdLine().getCid();
        List<BeanChatMessage> list = sMessages.get(confId);
        if (list == null) {
            list = new ArrayList<>();
            sMessages.put(confId, list);
        }
        return list;
    }

    /**
     * 从最新一条往前跳过offset条，取limit条，旧的在前
     */
    private static List<BeanChatMessage> page(int offset, int limit) {
        List<BeanChatMessage> list = messages();
        synchronized (list) {
            // With 10 messages, offset 2 and limit 5, end is 8 and start is 3, giving messages 3
            // to 7. An offset of 10 or more gives an empty page. A limit larger than what is left
            // simply starts at index 0.
            int end = Math.max(0, list.size() - offset);
            int start = Math.max(0, end - limit);
            // Copied so that later sends do not change a page the view already holds.
            return new ArrayList<>(list.subList(start, end));
        }
    }

    @Override
    public void initPage(int offset, int limit) {
        mView.setTitle(TangSdkApp.getAppContext().getString(R.string.gnet_chat_title));
        mView.initChatListView(page(offset, limit));
    }

    @Override
    public void loadMore(int offset, int limit) {
        mView.loadMoreChat(page(offset, limit));
    }

    @Override
    public void setReadFlag() {
        List<BeanChatMessage> list = messages();
        synchronized (list) {
            for (BeanChatMessage bean : list) {
                // Marks every stored message of this conference as read, not only the ones on
                // screen.
                bean.setIsRead(1);
            }
        }
    }

    @Override
    public long getUserId() {
        try {
            // A non-numeric user id yields 0.
            return Long.parseLong(TangSdkApp.getmCmdLine().getUserId());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void sendChatMessage(String msg) {
        // Null, empty and whitespace-only text is dropped without touching the view.
        if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(msg.trim())) {
            return;
        }
        BeanChatMessage bean = new BeanChatMessage(getUserId(), LoginContext.getInstance().getSelfName(), msg,
                System.currentTimeMillis(), 1);
        List<BeanChatMessage> list = messages();
        synchronized (list) {
            list.add(bean);
        }
        // The edit box is cleared before the new message is shown.
        mView.clearSendEditBox();
        mView.appendChatListView(bean);
    }

    @Override
    public void setAvatar(ImageView imageView, long senderId, String senderName) {
        String path = DaoChatUser.getInstance().queryImagePath(senderId);
        // The placeholder depends on the trimmed sender name, so the same name always gets the
        // same fallback. It is used both when loading fails and when the path is null.
        int placeholder = Util.getRandomAvatarRef(senderName != null ? senderName.trim() : "");
        Glide.with(imageView.getContext()).load(path).error(placeholder).fallback(placeholder).dontAnimate().into(imageView);
    }
}
