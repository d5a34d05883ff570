/*
 * Lists BBS boards, one row per BBSBoardMsg. The rows are kept in the adapter's own dataList
 * rather than ArrayAdapter's internal list, so getCount, getItem and getPosition are overridden to
 * read it. Each mutator edits dataList and calls notifyDataSetChanged. addAll and setDataSet also
 * sort by BBSBoardMsg's natural order, while add, insert and update place the item exactly where
 * they are told. getView binds a cached holder with board name, post title, avatar, formatted time
 * and unread count.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.biz.appcenter.BBSBoardMsg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class BBSBoardListAdapter extends ArrayAdapter<BBSBoardMsg> {
    private static final String TAG = "BBSBoardListAdapter";
    private List<BBSBoardMsg> dataList;
    private Context context;

    public BBSBoardListAdapter(Context context) {
        super(context, 0);
        this.context = context;
        // Starts empty and is never reassigned, so the methods here need no null check on it.
        this.dataList = new ArrayList<BBSBoardMsg>(0);
    }

    /**
     * Adds the specified object at the end of the array.
     *
     * @param bbsBoardMsg The object to add at the end of the array.
     */
    @Override
    public void add(BBSBoardMsg bbsBoardMsg) {
        if (bbsBoardMsg != null) {
            // Appends without sorting and without a duplicate check.
            dataList.add(bbsBoardMsg);
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts the specified object at the specified index in the array.
     *
     * @param object The object to insert into the array.
     * @param index  The index at which the object must be inserted.
     */
    @Override
    public void insert(BBSBoardMsg object, int index) {
        if (object != null) {
            // Out-of-range indexes are clamped: -2 becomes 0, and 9 on a four-item list becomes 4,
            // the end.
            if (index < 0) {
                index = 0;
            }

            if (index > dataList.size()) {
                index = dataList.size();
            }

            dataList.add(index, object);
            notifyDataSetChanged();
        }
    }

    /**
     * Moves the item to the top. An equal entry is removed first, and the item is placed at index
     * 0 whether or not it was already present.
     */
    public void update(BBSBoardMsg object) {
        if (object != null) {
            int index = dataList.indexOf(object);
            if (index >= 0) {
                dataList.remove(index);
            }
            dataList.add(0, object);
            notifyDataSetChanged();
        }
    }

    /**
     * Adds a collection of objects to the end of the array.
     *
     * @param collection The collection to add at the end of the array.
     */
    @Override
    public void addAll(Collection<? extends BBSBoardMsg> collection) {
        if (collection != null && !collection.isEmpty()) {
            LogUtil.i(TAG, "addAll-> size is " + collection.size());
            for (BBSBoardMsg msg : collection) {
                // Skips items already held, compared by equals. The rest are appended and the
                // whole list is resorted.
                if (!dataList.contains(msg)) {
                    dataList.add(msg);
                }
            }
            Collections.sort(dataList);
            notifyDataSetChanged();

        } else {
            LogUtil.w(TAG, "addAll->invalid param of collection null or empty");
        }
    }

    /**
     * Replaces the whole content. A null collection leaves the list empty but still redraws.
     */
    public void setDataSet(Collection<? extends BBSBoardMsg> collection) {
        dataList.clear();
        if (collection != null) {
            LogUtil.i(TAG, "setDataSet-> size is " + collection.size());
            dataList.addAll(collection);
            Collections.sort(dataList);

        } else {
            LogUtil.w(TAG, "setDataSet->invalid param of collection null or empty");
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the specified object from the array.
     *
     * @param object The object to remove.
     */
    @Override
    public void remove(BBSBoardMsg object) {
        if (object != null) {
            // Redraws only when something was actually removed.
            boolean result = dataList.remove(object);
            if (result) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Remove all elements from the list.
     */
    @Override
    public void clear() {
        LogUtil.i(TAG, "clear");
        dataList.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BoardViewHolder holder = null;
        // Each row is inflated once, and its child views are kept in a holder stored as the view's
        // tag, so recycled rows skip the lookups.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.app_bbs_board_item, null, false);

            holder = new BoardViewHolder();
            holder.titleTV = (TextView) convertView.findViewById(R.id.bbs_board_item_title_tv);
            holder.contentTV = (TextView) convertView.findViewById(R.id.bbs_board_item_content_tv);
            holder.avatarIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
            holder.unreadCountTV = (TextView) convertView.findViewById(R.id.bbs_board_item_newnum_tv);
            holder.timeTV = (TextView) convertView.findViewById(R.id.bbs_board_item_time_tv);
            convertView.setTag(holder);

        } else {
            holder = (BoardViewHolder) convertView.getTag();
        }

        BBSBoardMsg boardInfo = getItem(position);

        holder.titleTV.setText(boardInfo.boardName);

        AvatarUtil.setContacterAvatar(holder.avatarIV, null, boardInfo.avatar);

        holder.contentTV.setText(boardInfo.bbsTitle);

        holder.timeTV.setText(DateUtil.formatMsgTime(context, boardInfo.bbsCreateTime));

        // The trailing true is passed through to MsgHolder along with the unread count.
        MsgHolder.setContentForNewNumTV(holder.unreadCountTV, boardInfo.unreadCount, true);
        return convertView;
    }

    private class BoardViewHolder {
        public TextView titleTV;
        public TextView contentTV;
        public TextView unreadCountTV;
        public TextView timeTV;
        public ImageView avatarIV;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public BBSBoardMsg getItem(int position) {
        BBSBoardMsg result = null;
        // Out-of-range positions log a warning and return null instead of throwing.
        if (position < 0 || position >= getCount()) {
            LogUtil.w(TAG, "getItem->Invalid position: %d", position);
            return result;
        }

        result = dataList.get(position);

        return result;
    }

    @Override
    public int getPosition(BBSBoardMsg item) {
        int result = -1;
        if (item == null) {
            return result;
        }
        result = dataList.indexOf(item);
        return result;
    }

    /**
     * Reads dataList directly, so this is the last row in display order; null when empty.
     */
    public BBSBoardMsg getLastItem() {
        BBSBoardMsg item = null;
        int n = this.getCount();
        if (n > 0) {
            item = dataList.get(n - 1);
        }
        return item;
    }

    public BBSBoardMsg getFirstItem() {
        BBSBoardMsg item = null;
        if (this.getCount() > 0) {
            item = dataList.get(0);
        }
        return item;
    }

    public BBSBoardMsg getItemByBoardId(int boardId) {
        BBSBoardMsg result = null;
        // Board ids of 0 or below never match; otherwise the first board with that id is returned.
        if (boardId <= 0) {
            return result;
        }

        for (BBSBoardMsg bbsMsg : dataList) {
            if (boardId == bbsMsg.boardId) {
                result = bbsMsg;
                break;
            }
        }
        return result;
    }
}
