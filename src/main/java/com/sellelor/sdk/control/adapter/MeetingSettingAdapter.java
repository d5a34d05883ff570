/*
 * Meeting settings list that adds nothing to the shared single-choice settings adapter. Rows, ids
 * and check marks behave exactly as in the parent.
 */
package com.sellelor.sdk.control.adapter;

import android.content.Context;

import com.sellelor.sdk.control.bean.Setting.SettingCommonBean;

import java.util.List;

/**
 * 会议设置列表
 */
public class MeetingSettingAdapter extends SettingCommonAdapter {

    public MeetingSettingAdapter(Context context, List<SettingCommonBean> items) {
        super(context, items);
    }
}
