/*
 * List adapter for one contact's call records. Each row shows a date, a time and a result text
 * built from the record. Rows share one click listener on the recording icon, which reads the row
 * position from a view tag and forwards it to the OnRecordBtnClickListener given to the
 * constructor. The date line appears only on the first row of each day, found by comparing each
 * record's timestamp with the row above.
 */
package com.sellelor.uc.activity.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.call.PBXCallUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.Date;

/**
 * 通话记录列表适配器
 */
public class UserCallRecordAdapter extends CallRecordAdapter {
    private static final String TAG = "UserCallRecordAdapter";

    private OnRecordBtnClickListener recordBtnListener;
    /**
     * The icon's R.id.call_user_record_pos tag must hold an Integer. Any other value, including no
     * tag at all, is logged and the click is dropped.
     */
    private View.OnClickListener commonRecordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            Object temp = v.getTag(R.id.call_user_record_pos);
            if (!(temp instanceof Integer)) {
                LogUtil.w(TAG, "onRecordBtnClick->invalid position tag: %s", temp);
                NBSActionInstrumentation.onClickEventExit();
                return;
            }

            int itemPos = (Integer) temp;
            if (recordBtnListener != null) {
                recordBtnListener.onRecordBtnClick(v, itemPos);
            } else {
                LogUtil.w(TAG, "onRecordBtnClick->invalid detailListener null, itemPos = %d", itemPos);
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    };

    public UserCallRecordAdapter(Context context, OnRecordBtnClickListener recordBtnListener) {
        super(context, null);
        this.recordBtnListener = recordBtnListener;
    }

    /**
     * A null record is ignored. The index is clamped into 0..getCount(), so out-of-range positions
     * still insert: with 3 items, -2 inserts at 0 and 7 appends at 3.
     */
    @Override
    public void insert(CallRecord object, int index) {
        if (object != null) {
            index = (index >= 0) ? index : 0;
            index = (index > getCount()) ? getCount() : index;
            dataList.add(index, object);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserCallViewHolder holder;
        // A row is inflated and its views cached only when no recycled view is given. The shared
        // record listener is attached once here, and recycled rows keep it.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.call_user_record_item, null, false);
            holder = new UserCallViewHolder();
            holder.dateView = (TextView) convertView.findViewById(R.id.call_user_item_date_tv);
            holder.timeView = (TextView) convertView.findViewById(R.id.call_user_item_time_tv);
            holder.resultView = (TextView) convertView.findViewById(R.id.call_user_item_result_tv);
            holder.recordView = (ImageView) convertView.findViewById(R.id.call_user_item_record_iv);
            holder.recordView.setOnClickListener(commonRecordListener);
            convertView.setTag(holder);
        } else {
            holder = (UserCallViewHolder) convertView.getTag();
        }

        CallRecord curItem = getItem(position);
        holder.dateView.setText(DateUtil.formatToDate(context, curItem.timestamp));
        holder.timeView.setText(DateUtil.formatDate(new Date(curItem.timestamp), 8));
        holder.resultView.setText(PBXCallUtil.parseRecordContentDesc(context, curItem));
        if (curItem.hasRecord()) {

        }
        holder.recordView.setVisibility(View.GONE); // 暂不显示录音

        // When no previous record is returned, the date is shown. Otherwise it is hidden for a
        // record on the same day as the row above, so two calls on one day show the date only on
        // the upper row.
        CallRecord preItem = getItem(position - 1);
        if (preItem != null) {
            boolean isSameDayAsPreItem = DateUtil.isSameDayOfMillis(curItem.timestamp, preItem.timestamp);
            int dateVisibility = !isSameDayAsPreItem ? View.VISIBLE : View.GONE;
            holder.dateView.setVisibility(dateVisibility);
        } else {
            holder.dateView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public interface OnRecordBtnClickListener {
        public void onRecordBtnClick(View v, int itemPos);
    }

    /**
     * Cached row views stored as the convertView tag, so recycled rows skip findViewById.
     */
    private class UserCallViewHolder {
        public TextView dateView;
        public TextView timeView;
        public TextView resultView;
        public ImageView recordView;
    }
}
