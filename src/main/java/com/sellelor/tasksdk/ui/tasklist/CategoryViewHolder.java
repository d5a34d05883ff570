/*
 * Holds the views of one category header row. createTtemView inflates the layout, finds the title,
 * the add button and two divider lines, and stores the holder in the view's tag so
 * BaseTaskListAdapter can recover it from recycled rows. setItemValue then fills the title from
 * either the deadline date or the category title and sets the dividers' visibility.
 */
package com.sellelor.tasksdk.ui.tasklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.util.TimeUtil;

/**
 * 功能描述：分类视图
 */
public class CategoryViewHolder {
    public TextView titleTV;
    private View line;
    private View line1;
    public ImageView smartAddBtn;
    private int groupByType;

    public CategoryViewHolder(int groupByType_) {
        groupByType = groupByType_;
    }

    public View createTtemView(Context context, int resId) {
        // 使用Inflater加载XML布局
        View convertView = LayoutInflater.from(context).inflate(resId, null, false);

        // 添加渲染数据
        titleTV = (TextView) convertView.findViewById(R.id.ts_common_item_title_tv);
        smartAddBtn = (ImageView) convertView.findViewById(R.id.ts_task_item_group_add_btn);
        line = convertView.findViewById(R.id.line);
        line1 = convertView.findViewById(R.id.line1);
        // The tag is how getCategoryView finds this holder again when the row is recycled.
        convertView.setTag(this);
        return convertView;
    }

    public void setItemValue(Category category, boolean showLine) {
        // 设置时间
        if (category.catType == Category.CATEGORY_TYPE_DATE) {
            // For date categories, this exact orderNum shows the no-deadline string over the title
            // background. Any other value is formatted by TimeUtil from the category time.
            if (category.orderNum == 32503651199000L) {
                titleTV.setText(titleTV.getContext().getString(R.string.ts_mf_no_deadline));
                titleTV.setBackgroundResource(R.drawable.ts_task_category_title_bg);
            } else {
                TimeUtil.setDeadlineCategory(titleTV.getContext(), titleTV, category.getCatTimeMillis());
            }
        } else {
            // catTitle must not be null, since equals is called on it; a title that matches the
            // old assign-name string is shown under the current name.
            if(category.catTitle.equals(titleTV.getContext().getString(R.string.ts_mf_to_assign_name_old))) {   // 兼容旧名称
                titleTV.setText(titleTV.getContext().getString(R.string.ts_mf_to_assign_name));
            } else {
                titleTV.setText(category.catTitle);
            }
        }
        int lineVis = showLine ? View.VISIBLE : View.GONE;
        line.setVisibility(lineVis);
        line1.setVisibility(lineVis);
        // The add button is hidden on every bind, whatever the category's isRightBtnVisible says.
        smartAddBtn.setVisibility(View.GONE);
    }
}
