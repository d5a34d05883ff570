/*
 * Feeds a grid of week-day cells from displayValue and marks the positions held in
 * selectedPosition with an orange rectangle background and white text. getView reuses cells
 * through a DateGridHolder tag. The per-position OnClickListener inner class applies
 * refreshPosition and then hands the current selection list to the OnDateItemClickListener.
 * refreshPosition follows the single or multiple mode from the constructor, and every change calls
 * notifyDataSetChanged so the grid redraws.
 */
package com.sellelor.uc.activity.conf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.VerifyUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 星期选择网格适配器.
 */
public class GridWeekAdapter extends BaseAdapter {
    /**
     * 日志输出标志.<br>
     */
    private String TAG = GridWeekAdapter.class.getSimpleName();
    /**
     * 所选择的位置集合<br>
     */
    private List<Integer> selectedPosition = null;
    /**
     * true:可多选；false:只能单选
     */
    private boolean multiSelect = false;
    /**
     * 显示值
     */
    private Object[] displayValue;
    /**
     * 上下文.<br>
     */
    private Context context;
    /**
     * 回调.<br>
     */
    private OnDateItemClickListener onDateItemClickListener;

    /**
     * 构造方法.<br>
     * <p>
     * @param context 上下文
     * @param displayValue 显示值
     * @param multiSelect 是否可多选
     * @param onDateItemClickListener 回调
     */
    public GridWeekAdapter(Context context, Object[] displayValue, boolean multiSelect,
            OnDateItemClickListener onDateItemClickListener) {
        this.context = context;
        this.displayValue = displayValue;
        this.multiSelect = multiSelect;
        this.onDateItemClickListener = onDateItemClickListener;
        // Starts empty, so no day is highlighted until a tap or setSelectedPosition.
        this.selectedPosition = new ArrayList<Integer>();
    }

    @Override
    public int getCount() {
        return displayValue.length;
    }

    @Override
    public Object getItem(int position) {
        return displayValue[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = createItemView(parent, position);
        }

        DateGridHolder dateGridHolder = (DateGridHolder) view.getTag();
        // The circle image is always hidden here; selection is shown by the item layout's
        // background instead.
        dateGridHolder.clickBgImageView.setVisibility(View.INVISIBLE);
        if ((displayValue != null) && (displayValue.length >= (position + 1))) {
            String disPlay = String.valueOf(displayValue[position]);
            dateGridHolder.disPlayValueTextView.setText(disPlay);
        }

        // Both branches reset the background and the text colour, so a recycled cell never keeps
        // an old highlight.
        if (!VerifyUtil.isNullOrEmpty(selectedPosition) && selectedPosition.contains(position)) {
            dateGridHolder.selectDateItemLy.setBackgroundResource(R.drawable.rectangle_orange_bg);
            dateGridHolder.disPlayValueTextView.setTextColor(context.getResources().getColor(R.color.base_bg_white));
        } else {
            dateGridHolder.selectDateItemLy.setBackgroundResource(R.color.base_bg_white);
            dateGridHolder.disPlayValueTextView
                    .setTextColor(context.getResources().getColor(R.color.base_bg_dark_blue));
        }
        return view;
    }

    /**
     * 创建新的行
     * @param parent 上下文容器
     * @param position position
     * @return 新创建的行
     */
    private View createItemView(ViewGroup parent, int position) {
        // Inflated without attaching, so the grid can add it while parent still supplies the
        // layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.select_date_item, parent, false);
        DateGridHolder dateGridHolder = new DateGridHolder();
        dateGridHolder.clickBgImageView = (ImageView) view
                .findViewById(R.id.click_bg_image_view);
        dateGridHolder.disPlayValueTextView = (TextView) view
                .findViewById(R.id.display_value_text_view);
        dateGridHolder.selectDateItemLy = (RelativeLayout) view
                .findViewById(R.id.select_date_item_ly);
        view.setTag(dateGridHolder);
        return view;
    }

    /**
     * 单击事件监听器.<br>
     */
    @NBSInstrumented
    public class OnClickListener implements android.view.View.OnClickListener {
        /**
         * The grid position this listener toggles, which is why one instance is needed per cell.
         */
        private int position;

        public OnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The enter and exit calls bracket the handler and must stay paired around any code
            // added here.
            NBSActionInstrumentation.onClickEventEnter(v, this);
            refreshPosition(position);

            if (onDateItemClickListener != null) {
                // The listener gets the adapter's own list, not a copy, in tap order;
                // getSelectedPosition is the call that sorts it. A change the listener makes to
                // that list changes the selection.
                onDateItemClickListener.onDateItemClick(selectedPosition);
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }

    /**
     * 更新所选择的位置.
     * <p>
     * @param positionValue 选择的位置
     */
    public void refreshPosition(int positionValue) {
        // Multiple mode toggles the tapped day but never removes the last one. With [0, 3],
        // tapping 3 leaves [0]; with [0], tapping 0 leaves [0]. Single mode replaces the selection
        // with a new day and ignores a tap on the current one.
        if (multiSelect) {
            // indexOf matches by value, and remove(int) then drops by index, so the Integer
            // overload of remove is never picked by mistake.
            int index = selectedPosition.indexOf(positionValue);
            if (index >= 0) {
                // 取消选择日期
                if (selectedPosition.size() > 1) {
                    selectedPosition.remove(index);
                    this.notifyDataSetChanged();
                }
            } else {
                // 添加选择日期
                selectedPosition.add(positionValue);
                this.notifyDataSetChanged();
            }
        } else {
            if (!selectedPosition.contains(positionValue)) {
                selectedPosition.clear();
                selectedPosition.add(positionValue);
                this.notifyDataSetChanged();
            }
        }
    }

    /**
     * 判断位置是否已被选择.<br>
     * <p>
     * @param position 判断的位置
     * @return true:为已选中;false:为未选择
     */
    public boolean isSelected(int position) {
        return selectedPosition.contains(position);
    }

    /**
     * 设置选择的位置.
     * <p>
     * @param selectedPosition 选择的位置
     */
    public void setSelectedPosition(List<Integer> selectedPosition) {
        // The caller's list is stored by reference and changed in place by later taps.
        // refreshPosition, isSelected and getSelectedPosition use it directly, so it must be
        // mutable and non-null.
        this.selectedPosition = selectedPosition;
        this.notifyDataSetChanged();
    }

    /**
     * 模板 子项holder.
     */
    class DateGridHolder {
        /**
         * 选日期Item
         */
        RelativeLayout selectDateItemLy;
        /**
         * 点击标志
         */
        ImageView clickBgImageView;
        /**
         * 显示值
         */
        TextView disPlayValueTextView;
    }

    /**
     * 回调.<br>
     */
    public interface OnDateItemClickListener {
        void onDateItemClick(List<Integer> positions);
    }

    /**
     * 获取所选择的位置
     * <p>
     * @return 所选择的位置
     */
    public List<Integer> getSelectedPosition() {
        // Sorted in place, so the adapter's list itself is reordered and returned.
        Collections.sort(selectedPosition);
        return selectedPosition;
    }
}
