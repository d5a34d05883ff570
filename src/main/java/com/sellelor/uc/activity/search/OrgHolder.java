/*
 * Row view for a department in search results. createItemView inflates the row and tags it with
 * this holder so the row can be reused. setItemValue then shows the department name with the
 * current keyword highlighted. The keyword must be set before setItemValue for the highlight to
 * apply, which is the order SearchAdapter.getView uses.
 */
package com.sellelor.uc.activity.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.TextUtil;
import com.sellelor.uc.biz.contact.Department;

/**
 * 通讯录列表中部门信息
 */
public class OrgHolder implements SearchHolder<Department>
{
    private String keyword;
    
    public TextView title;
    
    @Override
    public View createItemView(Context mContext)
    {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.addressbook_search_org_item, null);
        this.title = (TextView)convertView.findViewById(R.id.title);
        
        convertView.setTag(this);
        return convertView;
    }
    
    @Override
    public void setItemValue(Context context, Department department)
    {
        if (department != null)
        {
            // A null department leaves the title as inflated.
            TextUtil.setHighlightText(title, department.deptName, keyword);
        }
    }
    
    @Override
    public void setItemListener(Department obj)
    {
        
    }
    
    @Override
    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
    }
}
