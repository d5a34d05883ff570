/*
 * Feeds call records to a list view from its own dataList rather than ArrayAdapter's storage, so
 * every read and write goes through that list. Insert merges duplicates: a record with the same
 * user id and contact type as an existing one replaces it at the requested position and takes the
 * old count plus one. Each row shows name, result text (red when PBXCallUtil marks the call as
 * dismissed), time, an outgoing-call icon, and a count when the record allows it. Tapping the
 * detail icon reports the row position through a view tag. recycle() nulls the list and context,
 * after which the adapter cannot be used.
 */
package com.sellelor.uc.activity.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.call.PBXCallUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CallRecordAdapter extends ArrayAdapter<CallRecord> {

    private static final String TAG = "CallRecordAdapter";

    public interface OnDetailClickListener {
        /**
         * 详情信息点击事件
         *
         * @param view     view
         * @param position 索引
         */
        public void onDetailClick(View view, int position);
    }

    // event handler
    private OnDetailClickListener detailListener;
    /**
     * A single listener shared by all rows; the row position comes from the tag set in getView,
     * and a missing or non-Integer tag is logged and ignored.
     */
    private View.OnClickListener detailIconListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Object temp = view.getTag(R.id.call_delete_item_pos);
            if (!(temp instanceof Integer)) {
                LogUtil.w(TAG, "detailIconClick->invalid position tag: %s", temp);
                return;
            }

            int itemPos = (Integer) temp;
            if (detailListener != null) {
                detailListener.onDetailClick(view, itemPos);
            } else {
                LogUtil.w(TAG, "detailIconClick->invalid detailListener null, itemPos = %d", itemPos);
            }
        }
    };

    /**
     * Cached in the row's tag so recycled rows skip findViewById.
     */
    private class RecordViewHolder {

        public ImageView itemAvatarIV; // 头像
        public TextView itemColorTV; // 彩色头像
        public TextView itemTitleTV; // 姓名
        public TextView itemContentTV; // 消息内容
        public TextView itemTimeTV; // 时间
        public ImageView itemDetailIV; // 详细信息
        public TextView itemCountTV; // count
        public ImageView itemCallTypeIV; // 呼入呼出
    }

    // ////////////////////////
    // instance variable
    // ////////////////////////
    protected Context context; // context
    protected List<CallRecord> dataList; // 数据列表

    public CallRecordAdapter(final Context context, OnDetailClickListener detailClickListener) {
        // Resource 0 is passed because getView inflates its own layout and the base storage is
        // never used.
        super(context, 0);
        this.context = context;
        this.detailListener = detailClickListener;
        this.dataList = new ArrayList<CallRecord>();
    }

    @Override
    public CallRecord getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position < 0 || position >= dataList.size()) {
            return null;
        }

        return dataList.get(position);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when insert moves it.
        return position;
    }

    @Override
    public int getPosition(CallRecord item) {
        // Matches by equals(), unlike indexOf below, which matches by user id and contact type, so
        // the two can give different answers.
        return dataList.indexOf(item);
    }

    @Override
    public void remove(CallRecord object) {
        dataList.remove(object);
        notifyDataSetChanged();
    }

    public CallRecord getLastItem() {
        int size = getCount();
        if (size <= 0) {
            return null;
        }

        return dataList.get(size - 1);
    }

    @Override
    public void insert(CallRecord object, int index) {
        if (object != null) {
            // Clamps the target into 0..count; for example, -2 becomes 0 and 9 on a list of 3
            // becomes 3.
            if (index < 0)
                index = 0;
            if (index > getCount())
                index = getCount();

            // Example: list A(count 1), B, C and insert A' at 0. existIndex is 0, A' gets count 2,
            // A is removed and A' goes to index 0. Inserting A' at 3 instead lowers the index to 2
            // after the removal, moving A' to the end.
            int existIndex = indexOf(object);
            if (existIndex >= 0) {
                CallRecord old = dataList.get(existIndex);
                // The new record's own count is overwritten, not added to.
                object.recordCount = old.recordCount + 1;
                dataList.remove(existIndex);
                if (index > dataList.size())
                    index = dataList.size();
            }

            dataList.add(index, object);
            notifyDataSetChanged();
        }
    }

    @Override
    public void addAll(CallRecord... items) {
        if (items != null && items.length > 0) {
            // Unlike insert and add, both addAll methods append without merging duplicates.
            Collections.addAll(dataList, items);
            notifyDataSetChanged();
        } else {
            LogUtil.i(TAG, "addAll->invalid param null" + items);
        }
    }

    @Override
    public void addAll(Collection<? extends CallRecord> collection) {
        if (collection != null && collection.size() > 0) {
            dataList.addAll(collection);
            notifyDataSetChanged();
        } else {
            LogUtil.i(TAG, "addAll->invalid param null" + collection);
        }
    }

    @Override
    public void add(CallRecord object) {
        // Appends at the end, so a repeated record moves to the bottom with its count raised.
        insert(object, getCount());
    }

    /**
     * 设置数据集
     */
    public void setDataSet(List<CallRecord> objectList) {
        // objectList must not be null; its items are added as they are, without merging.
        dataList.clear();
        dataList.addAll(objectList);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        LogUtil.i(TAG, "clear");
        dataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Any later call that touches dataList throws NullPointerException, so call this only when the
     * adapter is discarded.
     */
    public void recycle() {
        this.dataList.clear();
        dataList = null;
        context = null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RecordViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.call_record_item, null, false);
            holder = new RecordViewHolder();

            holder.itemAvatarIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
            holder.itemColorTV = (TextView) convertView.findViewById(R.id.common_color_avatar_tv);
            holder.itemTitleTV = (TextView) convertView.findViewById(R.id.record_item_title_tv);
            holder.itemContentTV = (TextView) convertView.findViewById(R.id.record_item_content_tv);
            holder.itemTimeTV = (TextView) convertView.findViewById(R.id.record_item_time_tv);
            holder.itemDetailIV = (ImageView) convertView.findViewById(R.id.record_item_detail_iv);
            holder.itemCountTV = (TextView) convertView.findViewById(R.id.record_item_count_tv);
            holder.itemCallTypeIV = (ImageView) convertView.findViewById(R.id.record_item_calltype_icon);

            holder.itemDetailIV.setOnClickListener(detailIconListener);
            // The image avatar is always hidden for these rows.
            holder.itemAvatarIV.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (RecordViewHolder) convertView.getTag();
        }

        CallRecord record = getItem(position);
        if (PBXCallUtil.isDismissCall(record)) {
            holder.itemContentTV.setTextColor(context.getResources().getColor(R.color.base_bg_red));
        } else {
            holder.itemContentTV.setTextColor(context.getResources().getColor(R.color.common_msg_content_color));
        }

        holder.itemTitleTV.setText(record.userName);
        holder.itemContentTV.setText(PBXCallUtil.parseRecordResultDesc(context, record));
        holder.itemTimeTV.setText(DateUtil.formatMsgTime(context, record.timestamp));
        // Set on every bind because a reused row would otherwise report its old position.
        holder.itemDetailIV.setTag(R.id.call_delete_item_pos, position);
        // INVISIBLE rather than GONE keeps the icon's space so row layouts stay aligned.
        int callTypeVisiblity = record.isOutCall() ? View.VISIBLE : View.INVISIBLE;
        holder.itemCallTypeIV.setVisibility(callTypeVisiblity);

        // 本地通话显示地址不同的图标
        PBXCallUtil.updateLocalDrawable(holder.itemTitleTV, record.isLocalAddrRecord());

        if (record.canShowCount()) {
            holder.itemCountTV.setText(context.getString(R.string.uc_call_record_count_desc, record.recordCount));
            holder.itemCountTV.setVisibility(View.VISIBLE);
        } else {
            holder.itemCountTV.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * 查找某个索引位置，未找到返回-1
     */
    public int indexOf(CallRecord object) {
        int len = getCount();
        for (int i = 0; i < len; i++) {
            CallRecord item = dataList.get(i);
            // Two records count as the same entry when both user id and contact type match; the
            // first match wins.
            if (item.userId == object.userId && item.contactType == object.contactType) {
                return i;
            }
        }

        return -1;
    }
}
