/*
 * Keeps the chat's messages in dataList, sorted by Message's natural order on bulk loads, and
 * binds each message through a ChatViewHolder chosen for that message. add replaces a message that
 * matches by seq or local key, while addAll and insert first drop existing messages with the same
 * seq. Each bind records the holder by local key so callers can update a visible row. It also
 * removes the @-mention entries for that message and, in choose mode, shows a checkbox tied to the
 * chosen list. remove and clear keep the chosen list and the holder map in step with dataList.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.activity.chat.MsgEventListener;
import com.sellelor.uc.activity.msgmgr.MessageViewCache;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.activity.msgmgr.MsgHolder.ChatViewHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.biz.msgmgr.AtMessage;
import com.sellelor.uc.biz.msgmgr.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 聊天界面（及聊天记录、合并消息）的消息列表adapter。
 * 多选模式下每行显示选择框，选中的消息用于合并转发。
 */
public class ChatRoomAdapter extends ArrayAdapter<Message> implements MessageViewCache {
    private static final String TAG = "ChatRoomAdapter";

    private Context context;
    private ChatRoomSession chatSession;
    private LayoutInflater inflater;
    /**
     * The current user's id, fixed at construction; compared with msg.from to lay out a message as
     * sent or received.
     */
    private int userID;
    /**
     * Null until the first setDataSet, add, addAll or insert; every reader checks for null.
     */
    private List<Message> dataList;
    private MsgEventListener listener;
    private String searchKeyWord;
    private List<AtMessage> atList;
    private boolean chooseMode = false;
    /**
     * Messages ticked in choose mode, matched by equals and kept in tick order until getChoosed
     * sorts a copy.
     */
    private List<Message> choosedList = new ArrayList<Message>();

    // record ChatViewHolder by message local key
    private LongSparseArray<ChatViewHolder> msgViewMap = new LongSparseArray<ChatViewHolder>();

    /**
     * @param chatSession 当前会话，聊天记录和合并消息界面传null
     */
    public ChatRoomAdapter(Context context, ChatRoomSession chatSession) {
        super(context, 0);
        this.context = context;
        this.chatSession = chatSession;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        userID = MyApplication.getInstance().getAppUserId();
    }

    public void setMessageClickListener(MsgEventListener listener) {
        this.listener = listener;
    }

    /**
     * 设置搜索关键字，消息内容中高亮显示
     */
    public void setSearchKeyWord(String keyWord) {
        this.searchKeyWord = keyWord;
    }

    /**
     * 设置@我的消息列表，显示过的@消息从列表中移除
     */
    public void setAtList(List<AtMessage> atList) {
        // The list is kept by reference and shrinks as getView shows matching messages, so the
        // caller's list changes too.
        this.atList = atList;
    }

    @Override
    public int getViewTypeCount() {
        // One type is reported because getView never reuses convertView; each call builds a new
        // view from a holder picked for that message.
        return 1;
    }

    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public Message getItem(int position) {
        return dataList != null && position >= 0 && position < dataList.size() ? dataList.get(position) : null;
    }

    @Override
    public int getPosition(Message item) {
        return dataList != null ? dataList.indexOf(item) : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message msg = getItem(position);
        if (msg == null) {
            return new View(context);
        }
        boolean isFromMe = msg.from != null && msg.from.userID == userID;
        // The keyword is written onto the message object itself so the holder can highlight it; a
        // null keyword leaves any earlier keyword on the message.
        if (searchKeyWord != null) {
            msg.keyWord = searchKeyWord;
        }

        // 消息类型不同，视图不能复用
        ChatViewHolder holder = MsgHolder.createChatViewHolder(msg);
        if (holder == null) {
            LogUtil.e(TAG, "getView->no view holder for msg: %s", msg);
            return new View(context);
        }
        // createItemView runs first so the holder has its views before listeners and values are
        // applied to them.
        View view = holder.createItemView(inflater, msg, isFromMe);
        holder.setItemListener(msg, listener);
        holder.setItemValue(context, msg, isFromMe);

        if (holder.msgTimeTV != null) {
            // getItem returns null for index -1, so the first row always shows its time; later
            // rows show it only when the day changes.
            setItemTimeVisible(holder, msg, getItem(position - 1));
        }

        // Layouts without the checkbox block are skipped, so those message types never show a
        // checkbox.
        View checkLayout = view.findViewById(R.id.common_checkbox_ll);
        if (checkLayout != null) {
            checkLayout.setVisibility(chooseMode ? View.VISIBLE : View.GONE);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.common_checkbox);
            if (checkBox != null) {
                checkBox.setChecked(isChoosed(msg));
            }
        }

        removeShownAtMessage(msg);
        // Recorded after binding, so getViewHolder returns the holder from this message's most
        // recent bind and overwrites older ones.
        msgViewMap.put(msg.getLocalKey(), holder);
        return view;
    }

    private void removeShownAtMessage(Message msg) {
        if (atList == null || atList.isEmpty()) {
            return;
        }
        // Iterates backwards so removing an entry does not shift the entries still to be checked;
        // every entry with this seq is removed.
        for (int i = atList.size() - 1; i >= 0; i--) {
            if (atList.get(i).msgSeq == msg.seq) {
                atList.remove(i);
            }
        }
    }

    public void setItemTimeVisible(ChatViewHolder holder, Message curMsg, Message preMsg) {
        if (preMsg == null || !DateUtil.isSameDayOfMillis(preMsg.timestamp, curMsg.timestamp)) {
            holder.msgTimeTV.setVisibility(View.VISIBLE);
        } else {
            holder.msgTimeTV.setVisibility(View.GONE);
        }
    }

    public List<Message> getDataSet() {
        return dataList;
    }

    /**
     * Replaces all data with a sorted copy; a null list leaves an empty list, not null.
     */
    public void setDataSet(List<Message> msgList) {
        dataList = new ArrayList<Message>();
        if (msgList != null) {
            dataList.addAll(msgList);
            Collections.sort(dataList);
        }
        notifyDataSetChanged();
    }

    @Override
    public void add(Message msg) {
        if (msg == null) {
            return;
        }
        if (dataList == null) {
            dataList = new ArrayList<Message>();
        }
        // Looks for an existing copy by seq first, then by local key, so an entry stored with seq
        // 0 can still be matched when it arrives again with a seq. A match is replaced in place;
        // otherwise the message is appended without sorting.
        Message orgMsg = getMsgBySeq(msg.seq);
        if (orgMsg == null) {
            orgMsg = getMessageByLocalKey(msg.getLocalKey());
        }
        int orgIdx = orgMsg != null ? dataList.indexOf(orgMsg) : -1;
        if (orgIdx >= 0) {
            dataList.set(orgIdx, msg);
        } else {
            dataList.add(msg);
        }
        notifyDataSetChanged();
    }

    @Override
    public void addAll(Collection<? extends Message> collection) {
        if (collection == null || collection.isEmpty()) {
            return;
        }
        if (dataList == null) {
            dataList = new ArrayList<Message>(collection.size());
        }
        // Existing messages with the same seq are removed so the incoming copies replace them; seq
        // 0 never matches, so such messages are not treated as duplicates. Sorting afterwards puts
        // everything in order.
        removeDuplicate(collection);
        dataList.addAll(collection);
        Collections.sort(dataList);
        notifyDataSetChanged();
    }

    public void insert(Collection<Message> msgList, int index) {
        if (dataList == null) {
            dataList = new ArrayList<Message>();
        }
        if (msgList == null || msgList.isEmpty()) {
            LogUtil.w(TAG, "insert->param of msgList is null");
            return;
        }
        removeDuplicate(msgList);
        // The new messages are sorted only among themselves and the whole list is not resorted, so
        // the caller must choose an index that keeps the order, for example 0 to place them before
        // all current messages.
        List<Message> sorted = new ArrayList<Message>(msgList);
        Collections.sort(sorted);
        // Clamps the index to the range 0 to size; for example, with size 4, index 10 inserts at 4
        // and index -3 inserts at 0.
        index = Math.max(0, Math.min(index, dataList.size()));
        dataList.addAll(index, sorted);
        notifyDataSetChanged();
    }

    private void removeDuplicate(Collection<? extends Message> collection) {
        for (Message msg : collection) {
            if (msg != null) {
                Message orgMsg = getMsgBySeq(msg.seq);
                if (orgMsg != null) {
                    dataList.remove(orgMsg);
                }
            }
        }
    }

    @Override
    public void remove(Message msg) {
        if (dataList != null) {
            dataList.remove(msg);
        }
        // The message is also dropped from the chosen list and the holder map, so neither keeps a
        // reference to a row that is gone.
        choosedList.remove(msg);
        removeMsgViewMap(msg);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        if (dataList != null) {
            dataList.clear();
        }
        choosedList.clear();
        msgViewMap.clear();
        notifyDataSetChanged();
    }

    public void removeMsgViewMap(Message msg) {
        if (msg != null) {
            msgViewMap.remove(msg.getLocalKey());
        }
    }

    /**
     * 更新单条消息的未读数
     */
    public void updateMsgUnreadCount(Message msg) {
        if (msg == null || dataList == null) {
            return;
        }
        // Matches by seq only, so a message with seq 0 is not updated; the stored object is
        // changed in place.
        Message orgMsg = getMsgBySeq(msg.seq);
        if (orgMsg != null) {
            orgMsg.unReadCount = msg.unReadCount;
            notifyDataSetChanged();
        }
    }

    @Override
    public Message getFirstMessage() {
        return getCount() > 0 ? dataList.get(0) : null;
    }

    @Override
    public Message getLastMessage() {
        int n = getCount();
        return n > 0 ? dataList.get(n - 1) : null;
    }

    @Override
    public ChatViewHolder getViewHolder(long localKey) {
        return msgViewMap.get(localKey);
    }

    @Override
    public Message getMsg(int msgID, int fromUserID) {
        if (dataList != null) {
            for (Message msg : dataList) {
                // Both id and sender must match, so a message with no sender never matches.
                if (msg.id == msgID && msg.from != null && msg.from.userID == fromUserID) {
                    return msg;
                }
            }
        }
        return null;
    }

    public Message getMsgBySeq(long seq) {
        // Seq 0 is treated as unset and never matches; such messages can be found through
        // getMessageByLocalKey instead.
        if (seq == 0 || dataList == null) {
            return null;
        }
        for (Message msg : dataList) {
            if (msg.seq == seq) {
                return msg;
            }
        }
        return null;
    }

    public Message getMessageByLocalKey(long key) {
        if (dataList != null) {
            for (Message msg : dataList) {
                if (msg.getLocalKey() == key) {
                    return msg;
                }
            }
        }
        return null;
    }

    @Override
    public boolean contains(Message msg) {
        return dataList != null && dataList.contains(msg);
    }

    /**
     * 进入或退出多选模式，退出时清空已选消息
     */
    public void showChooseMode(boolean show) {
        chooseMode = show;
        if (!show) {
            choosedList.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isChoosed(Message msg) {
        return choosedList.contains(msg);
    }

    public void setChoosed(Message msg) {
        // Null messages and messages already chosen are ignored, so each message appears once.
        if (msg != null && !choosedList.contains(msg)) {
            choosedList.add(msg);
        }
    }

    public void removeChoosed(Message msg) {
        choosedList.remove(msg);
    }

    public boolean hasChoosed() {
        return !choosedList.isEmpty();
    }

    /**
     * 已选消息，按消息时间排序
     */
    public List<Message> getChoosed() {
        // Returns a sorted copy; the chosen list itself stays in tick order and is not handed out.
        List<Message> list = new ArrayList<Message>(choosedList);
        Collections.sort(list);
        return list;
    }
}
