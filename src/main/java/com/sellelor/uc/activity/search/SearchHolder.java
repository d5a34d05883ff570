/*
 * Contract for a search-result row of item type T: it builds its row view and receives the
 * keyword, the item's values and its listeners.
 */
package com.sellelor.uc.activity.search;

import android.content.Context;
import android.view.View;

/**
 * 搜索结果行的视图holder
 */
public interface SearchHolder<T> {

    View createItemView(Context context);

    void setKeyword(String keyword);

    void setItemValue(Context context, T item);

    void setItemListener(T item);
}
