/*
 * Feeds a grid with one cell per entry of displayValue and highlights the cells whose positions
 * are in selectedPosition. getView reuses recycled cells through a DateGridHolder stored as the
 * view tag. Selected cells get an orange circle and white text; the rest get dark blue text. The
 * selection changes through refreshPosition, which follows the single or multiple mode given to
 * the constructor, or through setSelectedPosition. Both call notifyDataSetChanged so the grid
 * redraws.
 */
package com.sellelor.uc.activity.conf;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 日期选择网格适配器.
 */
public class GridDayOfMonthAdapter extends BaseAdapter {
    /**
     * 日志输出标志.<br>
     */
    private String TAG = GridDayOfMonthAdapter.class.getSimpleName();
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
    public GridDayOfMonthAdapter(Context context, Object[] displayValue, boolean multiSelect,
            OnDateItemClickListener onDateItemClickListener) {
        this.context = context;
        this.displayValue = displayValue;
        this.multiSelect = multiSelect;
        this.onDateItemClickListener = onDateItemClickListener;
        // Starts empty, so no cell is highlighted until a selection is made or set.
        this.selectedPosition = new ArrayList<Integer>();
    }

    @Override
    public int getCount() {
        // displayValue must be non-null here; its length is the number of cells.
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

        Log.i(TAG, "getView ");
        // Only missing cells are inflated; a recycled convertView already carries the holder that
        // createItemView set as its tag.
        if (view == null) {
            Log.i(TAG, "getView null");
            view = createItemView(parent, position);
        }

        DateGridHolder dateGridHolder = (DateGridHolder) view.getTag();
        // Guards against a position past the end of the array. The text is then left as the
        // recycled cell had it.
        if ((displayValue != null) && (displayValue.length >= (position + 1))) {
            String disPlay = String.valueOf(displayValue[position]);
            Log.i(TAG, "getView null");
            dateGridHolder.disPlayValueTextView.setText(disPlay);
        }

        // Both branches set visibility and text colour, so a recycled cell never keeps the
        // previous cell's highlight.
        if (selectedPosition.contains(position)) {
            dateGridHolder.clickBgImageView.setImageResource(R.drawable.cirle_orange_bg);
            dateGridHolder.clickBgImageView.setVisibility(View.VISIBLE);
            dateGridHolder.disPlayValueTextView.setTextColor(context.getResources().getColor(R.color.base_bg_white));
        } else {
            dateGridHolder.clickBgImageView.setVisibility(View.INVISIBLE);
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
        // Inflated with attachToRoot false: the grid adds the view itself, while parent still
        // supplies the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.select_date_item, parent, false);
        DateGridHolder dateGridHolder = new DateGridHolder();
        dateGridHolder.clickBgImageView = (ImageView) view
                .findViewById(R.id.click_bg_image_view);
        dateGridHolder.disPlayValueTextView = (TextView) view
                .findViewById(R.id.display_value_text_view);
        dateGridHolder.selectDateItemLy = (RelativeLayout) view
                .findViewById(R.id.select_date_item_ly);
        // getView reads this tag back, so every cell it receives must come from this method.
        view.setTag(dateGridHolder);
        return view;
    }

    /**
     * 更新所选择的位置.
     * <p>
     * @param positionValue 选择的位置
     */
    public void refreshPosition(int positionValue) {
        // In multiple mode a tap toggles the position, but the last selected item cannot be
        // removed. With [2, 5], tapping 2 leaves [5]; with [5], tapping 5 leaves [5]. In single
        // mode, tapping a new position replaces the selection and tapping the current one changes
        // nothing and skips the redraw.
        if (multiSelect) {
            // indexOf matches the Integer by value, and remove(int) then drops it by index. This
            // avoids the remove(Object) versus remove(int) overload clash on a list of Integer.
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
        // The caller's list is kept by reference, so later refreshPosition calls modify that same
        // list. It must be mutable and non-null, because the other methods use it without a null
        // check.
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
        // Sorts the live list in place, so the adapter's own order changes too, and the caller
        // receives that list rather than a copy; [9, 3] becomes [3, 9].
        Collections.sort(selectedPosition);
        return selectedPosition;
    }
}
