package com.sellelor.uc.activity.select;

import android.content.Context;

import java.util.ArrayList;

/**
 * 选择完成后把选中的对象交给选择界面处理
 */
public interface SelectCallbackListener {
    <T> void callback(Context context, ArrayList<T> selectedList);
}
