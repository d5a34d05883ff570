package com.sellelor.uc.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * 输入框的历史输入提示（会议主题、备注等），输入时按前缀筛选
 */
public class HistoryInputAdapter extends ArrayAdapter<String> {

    public HistoryInputAdapter(Context context, int resource, List<String> historyList) {
        super(context, resource, historyList);
    }
}
