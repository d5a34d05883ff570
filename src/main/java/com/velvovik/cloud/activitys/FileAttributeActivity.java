/*
 * Shows one file's details as label and value text pairs stacked in a vertical layout inside a
 * ScrollView, all built in code with no layout resource. onCreate reads the FileData parcel from
 * the intent and builds the container first. It then calls addRow once per property, and each call
 * appends two TextViews to mContainer.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.util.Util;

/**
 * 文件属性（filedata）：名称、位置、大小、创建与修改信息
 */
public class FileAttributeActivity extends BaseActionBarActivity {

    private LinearLayout mContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileData data = getIntent().getParcelableExtra("filedata");
        setTitle(R.string.title_detail);
        ScrollView scrollView = new ScrollView(this);
        mContainer = new LinearLayout(this);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        int padding = Util.dip2px(this, 16);
        mContainer.setPadding(padding, padding, padding, padding);
        scrollView.addView(mContainer);
        setContentView(scrollView);
        // The empty scroll view is already the content, so a missing parcel finishes the activity
        // with nothing drawn, and the return keeps addRow from running on null data.
        if (data == null) {
            finish();
            return;
        }
        addRow(getString(R.string.name_file), data.getFilename());
        // The stored path gets a leading slash here, so "docs/a.txt" is shown as "/docs/a.txt".
        addRow(getString(R.string.yk_attr_path), "/" + data.getFullpath());
        // Entries whose getDir() is 1 get no size row. Every other value gets one.
        if (data.getDir() != 1) {
            addRow(getString(R.string.yk_attr_size), Util.formatFileSize(this, data.getFilesize()));
        }
        addRow(getString(R.string.yk_attr_creator), data.getCreateMemberName());
        // The creation row is added only for a positive time. The 1000L factor turns the stored
        // seconds into a long millisecond value, so 1 becomes 1000 without int overflow.
        if (data.getCreateTime() > 0) {
            addRow(getString(R.string.yk_attr_create_time),
                    Util.formateTime(data.getCreateTime() * 1000L, "yyyy-MM-dd HH:mm", this));
        }
        addRow(getString(R.string.yk_attr_modifier), data.getLastMemberName());
        // Unlike the creation time, the modification row is always added, even when the dateline
        // is 0.
        addRow(getString(R.string.yk_attr_modify_time),
                Util.formateTime(data.getDateline() * 1000L, "yyyy-MM-dd HH:mm", this));
    }

    private void addRow(String title, String value) {
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(getResources().getColor(R.color.color_9));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        TextView valueView = new TextView(this);
        // A null value is shown as an empty line, so the title row still appears and the spacing
        // stays the same.
        valueView.setText(value == null ? "" : value);
        valueView.setTextColor(getResources().getColor(R.color.color_2));
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        valueView.setPadding(0, 0, 0, Util.dip2px(this, 12));
        mContainer.addView(titleView);
        mContainer.addView(valueView);
    }
}
