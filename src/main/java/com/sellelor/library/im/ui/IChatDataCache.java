/*
 * Declares the store a chat screen keeps its messages in: positional reads, first and last items,
 * adding, inserting, removing and clearing, the whole list, change notification, and lookup of a
 * message or its view holder by a local key.
 */
package com.sellelor.library.im.ui;

import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.holder.BaseHolder;

import java.util.Collection;
import java.util.List;

/**
 * 聊天消息数据缓存
 */
public interface IChatDataCache {

    int getCount();

    BaseData getItem(int position);

    BaseData getLastItem();

    BaseData getFirstItem();

    int getPosition(BaseData item);

    void add(BaseData msg);

    boolean contains(BaseData msg);

    void addAll(Collection<? extends BaseData> collection);

    void insert(BaseData object, int index);

    void remove(BaseData object);

    List<BaseData> getDataSet();

    void clear();

    void notifyDataSetChanged();

    /**
     * 根据localId获取消息视图
     */
    BaseHolder getViewHolder(Object localKey);

    BaseData getItemByLocalId(Object localId);
}
