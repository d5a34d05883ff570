/*
 * Lists departments held by the ArrayAdapter superclass and ticks the row whose deptID equals the
 * id given at construction. The layout id is kept for inflating rows, and that layout must contain
 * the name text view and the check box ids used below.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.R;

import java.util.List;

/**
 * 切换组织/部门对话框的列表，当前所在的部门打勾
 */
public class ChooseDeptAdapter extends ArrayAdapter<Department> {

    private int resource;
    private int curDeptId;

    public ChooseDeptAdapter(Context context, int resource, List<Department> list, int curDeptId) {
        super(context, resource, list);
        this.resource = resource;
        this.curDeptId = curDeptId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.nameTV = (TextView) convertView.findViewById(R.id.addressbook_org_dept_item_name_tv);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_ck);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Department dept = getItem(position);
        holder.nameTV.setText(dept.deptName);
        // The check state is set on every bind, so a recycled row never keeps another department's
        // tick; the current id is fixed for the adapter's lifetime.
        holder.checkBox.setChecked(dept.deptID == curDeptId);
        return convertView;
    }

    private static class ViewHolder {
        TextView nameTV;
        CheckBox checkBox;
    }
}
