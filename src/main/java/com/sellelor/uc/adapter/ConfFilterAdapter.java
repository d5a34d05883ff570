/*
 * Shows filter labels, each with a selection indicator, for single- or multi-select filtering.
 * checkList holds a 0 or 1 flag per label at the same index, seeded by setData from the indexes in
 * defaultSelected. A row click reports its position to the IFilterSelection listener; in
 * single-select mode the adapter also moves the flag to that row and makes it the sole default
 * selection, while in multi-select mode it leaves the flags as they are. The indicator is the
 * checkbox's visibility, not its checked state.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.List;

public class ConfFilterAdapter extends BaseAdapter
{
    private List<String> filterList = new ArrayList<>();
    private List<Integer> checkList = new ArrayList<>();
    private List<Integer> defaultSelected = new ArrayList<>();
    private boolean isSupportMutli;
    private Context mContext;

    public ConfFilterAdapter(Context context, boolean isSupportMutli)
    {
        mContext = context;
        this.isSupportMutli = isSupportMutli;
    }

    /**
     * Rebuilds the flags to line up with the new labels; with defaultSelected [2] and four labels,
     * checkList becomes [0, 0, 1, 0].
     */
    public void setData(List<String> dataList)
    {
        filterList.clear();
        filterList.addAll(dataList);
        checkList.clear();
        for (int i = 0; i < filterList.size(); i++)
        {
            if (isDefaultChecked(i))
            {
                checkList.add(i,1);
            }
            else
            {
                checkList.add(i,0);
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Both getters return the live lists, so a caller's edits affect the next setData or bind.
     */
    public List<Integer> getCheckList()
    {
        return checkList;
    }

    public List<Integer> getDefaultSelected()
    {
        return defaultSelected;
    }

    private boolean isDefaultChecked(int index)
    {
        for(int i =0;defaultSelected != null && i < defaultSelected.size();i++)
        {
            if (index == defaultSelected.get(i)) return true;
        }
        return false;
    }


    @Override
    public int getCount()
    {
        return filterList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return filterList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ConfFilterHolder filterHolder;
        if(view == null)
        {
            view = LayoutInflater.from(mContext).inflate(R.layout.conf_res_filter_item,null);
            filterHolder = new ConfFilterHolder();
            filterHolder.filterContent = (TextView) view.findViewById(R.id.filter_tv);
            filterHolder.selectBox = (CheckBox)view.findViewById(R.id.device_select_cb);
            view.setTag(filterHolder);
        }else {
            filterHolder = (ConfFilterHolder)view.getTag();
        }
        filterHolder.filterContent.setText(filterList.get(position));

        if (checkList != null && position < checkList.size())
        {
            if (checkList.get(position) == 1)
            {
                filterHolder.selectBox.setVisibility(View.VISIBLE);
            }
            else
            {
                filterHolder.selectBox.setVisibility(View.GONE);
            }
        }
        // A new listener is attached on each bind so that it captures this row's current position.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Called before any flag changes and without a null check, so setFilterSelection
                // must run before any row is clicked.
                mFilterSelection.onComplete(position);
                if (!isSupportMutli)
                {
                    for (int i = 0; i < checkList.size(); i++)
                    {
                        checkList.set(i, 0);
                    }
                    checkList.set(position, 1);
                    // Recording the choice as the only default keeps it selected when setData is
                    // called again.
                    defaultSelected.clear();
                    defaultSelected.add(position);
                }
                notifyDataSetChanged();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        return view;
    }

    private IFilterSelection mFilterSelection;
    public void setFilterSelection(IFilterSelection filterSelection)
    {
        mFilterSelection = filterSelection;
    }

    public interface IFilterSelection
    {
        void onComplete(int position);
    }

    public class ConfFilterHolder{
        private TextView filterContent;
        private CheckBox selectBox;
    }
}
