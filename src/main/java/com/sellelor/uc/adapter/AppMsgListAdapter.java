/*
 * Backs a chat-style list of app messages. Every stored message is kept in dataList, and the list
 * widget reads a filtered view of it, showList, through getItem and getCount. The mutators add,
 * addAll, insert, remove and clear change dataList; except for remove and clear, they then call
 * refreshDataByType, which rebuilds showList for the current FilterType and calls
 * notifyDataSetChanged. getView picks a row layout per message kind, reuses holders by a view-type
 * tag and records each bound holder under the message's local key. Alongside this, it counts new
 * messages that the filter hides and queues OA status requests for OA messages with a status of 11
 * or more.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.appcenter.ImageClickListener;
import com.sellelor.uc.activity.chat.MsgEventListener;
import com.sellelor.uc.activity.contact.AppLogoTask;
import com.sellelor.uc.activity.msgmgr.MessageViewCache;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.activity.msgmgr.MsgHolder.ChatViewHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.msgmgr.ComplexViewEngine;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.OaActionHelper;
import com.sellelor.uc.biz.settings.AppInfo;
import com.sellelor.uc.biz.settings.AppInfoMgr;
import com.sellelor.uc.thrift.APIMessageId;
import com.sellelor.uc.thrift.APIOAContent;
import com.sellelor.uc.thrift.AppId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMsgListAdapter extends ArrayAdapter<Message> implements MessageViewCache {

    /**
     * Filters applied to dataList. getValue also serves as the index into newMsgCount, so the
     * values must stay 0 to 3 in this order.
     */
    public enum FilterType {
        DEFAULT(0), PROCESSED(1), UNPROCESS(2), OTHER(3);

        private final int intVal;

        FilterType(int intVal) {
            this.intVal = intVal;
        }

        public int getValue() {
            return intVal;
        }

        /**
         * Maps a stored int back to its constant. Any value outside 0 to 3 yields null rather than
         * an exception.
         */
        public static FilterType buildAction(int value) {
            FilterType action = null;
            switch (value) {
            case 0:
                action = FilterType.DEFAULT;
                break;
            case 1:
                action = FilterType.PROCESSED;
                break;
            case 2:
                action = FilterType.UNPROCESS;
                break;
            case 3:
                action = FilterType.OTHER;
                break;
            }
            return action;
        }
    }

    private final String TAG = AppMsgListAdapter.class.getSimpleName();

    private Context context;
    private MsgEventListener listener;
    /**
     * getItemViewType returns 1 to 7 or -1, and ListView expects every recycled type to be below
     * this count, so 8 covers 0 to 7. The value -1 is ListView's ignore type, so those rows are
     * not recycled.
     */
    private static int MAX_VIEWTYPE = 8;
    /**
     * Every message held, sorted by Message's natural order after addAll; showList is derived from
     * it.
     */
    private List<Message> dataList;
    /**
     * Rows the widget shows. Under DEFAULT this is the very same list object as dataList;
     * otherwise it is a new list rebuilt by refreshDataByType.
     */
    private List<Message> showList;
    private LayoutInflater inflater;
    private int userID;
    /**
     * Position whose time label is hidden, set by setItemTimeInVisible; -1 means none.
     */
    private int invisibleIndex;
    private ImageClickListener imageClickListener;
    private OaActionHelper.IOaActionListener oaListener;

    // 我发送和接收的各类消息视图类型
    public final int TYPE_1 = 1, TYPE_2 = 2, TYPE_3 = 3, TYPE_4 = 4, TYPE_5 = 5, TYPE_6 = 6, TYPE_7 = 7;

    // record ChatViewHolder by message local key
    private LongSparseArray<ChatViewHolder> msgViewMap = new LongSparseArray<ChatViewHolder>();
    /**
     * Pending OA status requests keyed by local key, each a JSON object with app_id and seq.
     * addOaStaReq fills it, and callers read it through getOaStaReqList and remove entries with
     * removeOaStaReqByKey.
     */
    private LongSparseArray<JSONObject> oaStaReqList = new LongSparseArray<JSONObject>();
    private FilterType filterType = FilterType.DEFAULT;
    /**
     * Counts of new messages the current filter hides, indexed by FilterType value. Slot 0 is the
     * total and slots 1 to 3 are per-filter shares. needUpdateCnt updates them and
     * refreshDataByType resets them.
     */
    private int[] newMsgCount = new int[4];

    /**
     * Reads showList, so under a filter this is the first visible message rather than the first
     * stored one; null when nothing is shown.
     */
    @Override
    public Message getFirstMessage() {
        int n = showList != null ? showList.size() : 0;
        return n > 0 ? showList.get(0) : null;
    }

    @Override
    public Message getLastMessage() {
        int n = showList != null ? showList.size() : 0;
        return n > 0 ? showList.get(n - 1) : null;
    }

    @Override
    public int getViewTypeCount() {
        return MAX_VIEWTYPE;
    }

    /**
     * Passes resource 0 to ArrayAdapter because getView builds every row itself. Caches the
     * current user's id, which decides sent versus received for all rows.
     */
    public AppMsgListAdapter(Context context, ImageClickListener listener, OaActionHelper.IOaActionListener oaListener) {
        super(context, 0);
        this.context = context;
        this.invisibleIndex = -1;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        userID = MyApplication.getInstance().getAppUserId();
        this.imageClickListener = listener;
        this.oaListener = oaListener;
    }

    /**
     * Each API message kind maps to a sent and a received type. For example, an image from the
     * current user is TYPE_3 and one from anyone else is TYPE_4. OA messages get TYPE_7 only when
     * received, and everything else, including messages with another app id, gets -1.
     */
    @Override
    public int getItemViewType(int position) {
        Message msg = this.getItem(position);
        boolean bSend = msg.from.userID == userID;
        if (msg.appid == AppId.AppAPI.getValue()) {
            if (msg.protocolid == APIMessageId.Text.getValue()) {
                return bSend ? TYPE_1 : TYPE_2;

            } else if (msg.protocolid == APIMessageId.Image.getValue()) {
                return bSend ? TYPE_3 : TYPE_4;

            } else if (msg.protocolid == APIMessageId.File.getValue()) {
                return bSend ? TYPE_5 : TYPE_6;

            } else if (!bSend && msg.protocolid == APIMessageId.OA.getValue()) {
                return TYPE_7;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message msg = getItem(position);
        boolean isFromMe = msg.from.userID == userID;

        View view = null;
        int viewType = getItemViewType(position);

        // OA rows are rebuilt by ComplexViewEngine on whatever view is recycled. The previous
        // message (null at position 0) and whether this row's time is hidden are passed along.
        if (viewType == TYPE_7) {
            view = convertView != null ? convertView : inflater.inflate(R.layout.app_complexmsg_view, null);
            ComplexViewEngine.buildView(view, context, inflater, msg, getItem(position - 1), imageClickListener, oaListener, listener, invisibleIndex == position);

        } else {
            ChatViewHolder holder = null;
            // A recycled view is reused only if its msg_view_type tag matches, because each type
            // has its own layout. The holder is then taken from the view's default tag.
            if (convertView != null && Integer.valueOf(viewType).equals(convertView.getTag(R.id.msg_view_type))) {
                view = convertView;
                holder = (ChatViewHolder) view.getTag();
            } else {
                holder = MsgHolder.createChatViewHolder(msg);
                // A message with no holder kind renders as an empty View, so the list keeps its
                // row count.
                if (holder == null) {
                    LogUtil.e(TAG, "getView->no view holder for msg: %s", msg);
                    return new View(context);
                }
                view = holder.createItemView(inflater, msg, isFromMe);
                view.setTag(R.id.msg_view_type, viewType);
            }
            holder.setItemListener(msg, listener);
            holder.setItemValue(context, msg, isFromMe);

            // The time label is hidden at invisibleIndex; otherwise setItemTimeVisible compares
            // this row with the previous one.
            if (holder.msgTimeTV != null) {
                if (position == invisibleIndex) {
                    holder.msgTimeTV.setVisibility(View.GONE);
                } else {
                    Message preMsg = getItem(position - 1);
                    setItemTimeVisible(holder, msg, preMsg);
                }
            } // end set time view

            // Recorded after binding so getViewHolder can reach the row now showing this message.
            // Entries for earlier messages are not removed when a holder is reused, so one holder
            // may sit under several keys.
            msgViewMap.put(msg.getLocalKey(), holder);

            LogUtil.d(TAG, "getView->position = %d, msg.msgID = %d", position, msg.id);
        }
        return view;
    }

    /**
     * Shows the time for the first row (preMsg null) or when the calendar day changes. For
     * example, a morning message after one from the previous evening shows its time, while one
     * five minutes after a same-day predecessor does not.
     */
    public void setItemTimeVisible(ChatViewHolder holder, Message curMsg, Message preMsg) {
        if (preMsg == null || !DateUtil.isSameDayOfMillis(preMsg.timestamp, curMsg.timestamp)) {
            holder.msgTimeTV.setVisibility(View.VISIBLE);
        } else {
            holder.msgTimeTV.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the position and redraws every row; passing -1 hides no time label.
     */
    public void setItemTimeInVisible(int index) {
        invisibleIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Returns an item in the list.
     *
     * @param position The position of the item within the adapter's data set of the item to
     *                 return.
     * @return The data at the specified position.
     */
    @Override
    public Message getItem(int position) {
        // Bounds-checked against showList. Any position outside it, including -1 from getView's
        // previous-message lookup at row 0, gives null.
        return showList != null && showList.size() > position && position >= 0 ? showList.get(position) : null;
    }

    /**
     * Same check, but against the unfiltered dataList, so positions here differ from getItem's
     * while a filter is active.
     */
    public Message getListItem(int position) {
        return dataList != null && dataList.size() > position && position >= 0 ? dataList.get(position) : null;
    }

    /**
     * Adds the specified object at the end of the array.
     *
     * @param msg The object to add at the end of the array.
     */
    @Override
    public void add(Message msg) {
        if (msg != null) {
            if (dataList == null) {
                dataList = new ArrayList<Message>();
            }

            // getPosition is ArrayAdapter's own lookup. When it finds nothing, the message is
            // matched in dataList first by seq, then by local key. A match is replaced in place;
            // otherwise the message is appended.
            int orgIdx = getPosition(msg);
            if (orgIdx < 0) {
                Message orgMsg = getMsgBySeq(msg.seq);
                if (orgMsg == null) {
                    orgMsg = (Message) getMessageByLocalKey(msg.getLocalKey());
                }
                orgIdx = dataList.indexOf(orgMsg);
            }

            // A message with seq 0 forces the DEFAULT filter first, so an active filter cannot
            // hide it.
            doSwitchDefaultFilter(msg);

            if (orgIdx >= 0) { // 替换小灰条
                dataList.remove(orgIdx);
                dataList.add(orgIdx, msg);

            } else {
                dataList.add(msg);
            }
            refreshDataByType();
        }
    }

    /**
     * Adds a collection of objects to the end of the array.
     *
     * @param collection The collection to add at the end of the array.
     */
    @Override
    public void addAll(Collection<? extends Message> collection) {
        if (collection != null && collection.size() > 0) {
            LogUtil.d(TAG, "addAll->size = %d", collection.size());
            if (dataList == null) {
                dataList = new ArrayList<Message>(collection.size() + 10);
            }
            // Drops stored messages that share a seq with incoming ones, so the incoming copies
            // take their place once the list is sorted.
            removeDuplicate(collection);
            dataList.addAll(collection);

            // Only the first stored message's app id is checked. If its AppInfo is unknown, a logo
            // task runs on the avatar pool; when it finishes, it caches the result and redraws.
            if (!AppInfoMgr.getInstance().isAppInfoExist(ComplexViewEngine.getAppIdByMsg(dataList.get(0)))) {
                new AppLogoTask(null, ComplexViewEngine.getAppIdByMsg(dataList.get(0)), new OnTaskFinishListener<AppInfo>() {
                    @Override
                    public void onFinish(AppInfo result) {
                        AppInfoMgr.getInstance().putAppInfo(result.appId, result);
                        AppMsgListAdapter.this.notifyDataSetChanged();
                    }
                }).executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
            }

            // Sorting after appending restores Message's natural order across old and new entries.
            Collections.sort(dataList);

            refreshDataByType();

            // Queues OA status requests only for the incoming batch, after the view refresh.
            addOaStaReq(collection);
        }
    }

    @Override
    public int getCount() {
        return showList != null ? showList.size() : 0;
    }

    @Override
    public void clear() {
        if (dataList != null) {
            dataList.clear();
        }
        if (showList != null) {
            showList.clear();
        }
        // Both own lists are emptied before ArrayAdapter's internal list is cleared and the view
        // redraws. Under DEFAULT the two own lists are one list.
        super.clear();
        notifyDataSetChanged();
    }

    /**
     * msgList must really be a List, because it is cast for sorting. Stored messages sharing a seq
     * with the batch are dropped first.
     */
    public void insert(Collection<Message> msgList, int index) {
        if (dataList == null) {
            dataList = new ArrayList<Message>(0);
        }

        if (msgList != null && msgList.size() > 0) {
            removeDuplicate(msgList);
            Collections.sort((List<Message>) msgList);

            // Clamps against getCount, the number of shown rows. For example, index 50 with 20
            // rows becomes 20, and -3 becomes 0. The batch is sorted on its own, not merged into
            // dataList's order.
            index = Math.max(0, Math.min(index, getCount()));
            dataList.addAll(index, msgList);
            refreshDataByType();
            LogUtil.d(TAG, "insert msg at index = %d", index);
        } else {
            LogUtil.w(TAG, "insert->param of msgList is null");
        }
    }

    @Override
    public void remove(Message object) {
        // Expects both lists to exist. Under DEFAULT they are one list, so the second remove finds
        // nothing. The holder mapping for the message's key is dropped as well.
        dataList.remove(object);
        showList.remove(object);
        msgViewMap.remove(object.getLocalKey());
        LogUtil.d(TAG, "remove->");
        this.notifyDataSetChanged();
    }

    @Override
    public ChatViewHolder getViewHolder(long localKey) {
        return msgViewMap.get(localKey);
    }

    @Override
    public Message getMsg(int msgID, int fromUserID) {
        if (dataList != null) {
            for (Message msg : dataList) {
                if (msg.id == msgID && fromUserID == msg.from.userID) {
                    return msg;
                }
            }
        }
        return null;
    }

    public void setMessageClickListener(MsgEventListener listener) {
        this.listener = listener;
    }

    /**
     * Both accessors return the live dataList itself, so changes made through it do not pass
     * through refreshDataByType.
     */
    public List<Message> getDataSet() {
        return dataList;
    }

    public List<Message> getMessageDataSet() {
        return dataList;
    }

    /**
     * Seq 0 is treated as no seq and never matches; otherwise the first message with that seq is
     * returned.
     */
    public Message getMsgBySeq(long seq) {
        Message result = null;
        if (seq == 0) {
            return result;
        }

        if (dataList != null) {
            for (Message msg : dataList) {
                if (msg.seq == seq) {
                    result = msg;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean contains(Message msg) {
        boolean result = false;
        if (dataList != null) {
            result = dataList.contains(msg);
        }
        return result;
    }

    /**
     * Builds the body for an OA status change. app_id is the other party (the recipient if the
     * current user sent the message, else the sender), followed by seq and the new status. Returns
     * null when no message has the key.
     */
    public JSONObject getOaUpdataeParamsByLocalKey(long key, int state) {
        JSONObject obj = null;
        if (dataList != null) {
            for (Message msg : dataList) {
                if (msg.getLocalKey() == key) {
                    try {
                        obj = new JSONObject();
                        if (msg.from.userID == userID) {
                            obj.put("app_id", msg.to.userID);
                        } else {
                            obj.put("app_id", msg.from.userID);
                        }
                        obj.put("seq", msg.seq);
                        obj.put("status", state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        return obj;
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

    /**
     * Queues one request per local key for API OA messages whose status is 11 or more. A later
     * batch does not overwrite an existing entry.
     */
    private void addOaStaReq(Collection<? extends Message> collection) {
        for (Message msg : collection) {
            if ((msg.appid == AppId.AppAPI.getValue()) && (msg.protocolid == APIMessageId.OA.getValue())) {
                APIOAContent content = (APIOAContent) msg.content;
                if ((content != null) && (content.status >= 11)) {
                    long key = msg.getLocalKey();
                    if (oaStaReqList.indexOfKey(key) < 0) {
                        JSONObject tmpObj = new JSONObject();
                        try {
                            if (msg.from.userID == userID) {
                                tmpObj.put("app_id", msg.to.userID);
                            } else {
                                tmpObj.put("app_id", msg.from.userID);
                            }
                            tmpObj.put("seq", msg.seq);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        oaStaReqList.put(key, tmpObj);
                    }
                }
            }
        }
    }

    /**
     * Copies the queued objects into a JSONArray in ascending key order. The queue itself stays
     * intact until removeOaStaReqByKey removes entries.
     */
    public JSONArray getOaStaReqList() {
        JSONArray array = new JSONArray();
        for (int i = 0; i < oaStaReqList.size(); i++) {
            array.put(oaStaReqList.valueAt(i));
        }
        return array;
    }

    public void removeOaStaReqByKey(long key) {
        oaStaReqList.remove(key);
    }

    /**
     * Removes from dataList any stored message whose seq equals an incoming one. An incoming seq
     * of 0 finds nothing, so it removes nothing.
     */
    private void removeDuplicate(Collection<? extends Message> collection) {
        for (Message msg : collection) {
            if (msg != null) {
                Message orgMsg = getMsgBySeq(msg.seq);
                if (dataList.indexOf(orgMsg) >= 0) {
                    dataList.remove(orgMsg);
                }
            }
        }

    }

    /**
     * A repeat of the current filter is ignored. Otherwise the list is refreshed only when there
     * is data, so with no data the counters are left as they are.
     */
    public void setFilterType(FilterType filterType) {
        if (this.filterType.equals(filterType)) {
            return;
        }
        this.filterType = filterType;
        if (dataList != null && dataList.size() > 0) {
            refreshDataByType();
        }
    }

    public FilterType getFilterType() {
        return this.filterType;
    }

    /**
     * DEFAULT reuses dataList itself and zeroes all four counters. Any other filter copies the
     * matching messages and takes its count out of the total. For example, counts {5,2,3,0} and a
     * switch to UNPROCESS give {2,2,0,0}.
     */
    private void refreshDataByType() {
        if (this.filterType.equals(FilterType.DEFAULT)) {
            this.showList = this.dataList;
            for (int i = FilterType.DEFAULT.getValue(); i <= FilterType.OTHER.getValue(); i++) {
                newMsgCount[i] = 0;
            }
        } else {
            this.showList = new ArrayList<Message>();
            for (Message msg : dataList) {
                if (isValidByFilter(msg, filterType)) {
                    showList.add(msg);
                }
            }
            int type = this.filterType.getValue();
            newMsgCount[FilterType.DEFAULT.getValue()] -= newMsgCount[type];
            newMsgCount[type] = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * PROCESSED accepts OA messages with status 1 to 10, UNPROCESS accepts OA messages with status
     * 0 or 11 to 20, OTHER accepts anything not OA, and DEFAULT accepts all. An OA message with
     * status 25 passes only DEFAULT. Only protocolid is checked here, not appid.
     */
    public boolean isValidByFilter(Message msg, FilterType type) {
        boolean result = true;
        switch (type) {
        case DEFAULT:
            return result;
        case PROCESSED:
            if (msg.protocolid == APIMessageId.OA.getValue()) {
                APIOAContent content = (APIOAContent) msg.content;
                if (1 <= content.getStatus() && content.getStatus() <= 10) {
                    return result;
                }
            }
            break;
        case UNPROCESS:
            if (msg.protocolid == APIMessageId.OA.getValue()) {
                APIOAContent content = (APIOAContent) msg.content;
                if (content.getStatus() == 0 || (11 <= content.getStatus() && content.getStatus() <= 20)) {
                    return result;
                }
            }
            break;
        case OTHER:
            if (msg.protocolid != APIMessageId.OA.getValue()) {
                return result;
            }
            break;
        }
        return false;
    }

    /**
     * Tests a batch against the current filter and stops at the first match; null or empty gives
     * false.
     */
    public boolean hasValidFilterData(List<Message> msgList) {
        boolean result = false;
        if (msgList == null || msgList.size() <= 0) {
            return false;
        }

        for (Message msg : msgList) {
            if (isValidByFilter(msg, filterType)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Counts how many messages in a batch pass the current filter; null or empty gives 0.
     */
    public int validFilterDataNumber(List<Message> msgList) {
        int count = 0;
        if (msgList == null || msgList.size() <= 0) {
            return count;
        }

        for (Message msg : msgList) {
            if (isValidByFilter(msg, filterType)) {
                count++;
            }
        }
        return count;
    }

    /**
     * For a message the current filter hides, this increments the total and the first bucket the
     * message fits, then returns true. For example, under OTHER an OA message with status 5 adds
     * one to slots 0 and 1. A visible message changes nothing.
     */
    public boolean needUpdateCnt(Message msg) {
        boolean result = false;
        if (!isValidByFilter(msg, filterType)) {
            result = true;
            newMsgCount[FilterType.DEFAULT.getValue()]++;
            if (isValidByFilter(msg, FilterType.PROCESSED)) {
                newMsgCount[FilterType.PROCESSED.getValue()]++;
            } else if (isValidByFilter(msg, FilterType.UNPROCESS)) {
                newMsgCount[FilterType.UNPROCESS.getValue()]++;
            } else if (isValidByFilter(msg, FilterType.OTHER)) {
                newMsgCount[FilterType.OTHER.getValue()]++;
            }
        }
        return result;
    }

    /**
     * Inclusive range check on the message's index in showList. A message that is not shown has
     * index -1.
     */
    public boolean isVisible(int firstItemVisible, int lastItemVisible, Message msg) {
        boolean result = false;
        int index = showList != null ? showList.indexOf(msg) : -1;
        if (index >= firstItemVisible && index <= lastItemVisible) {
            result = true;
        }
        return result;
    }

    private void doSwitchDefaultFilter(Message msg) {
        if (msg.seq == 0) {
            this.setFilterType(FilterType.DEFAULT);
        }
    }

    /**
     * Returns the live counter array, so callers see later updates and can also change it.
     */
    public int[] getNewMsgCount() {
        return this.newMsgCount;
    }
}
