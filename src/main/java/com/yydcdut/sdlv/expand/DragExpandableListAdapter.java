package com.yydcdut.sdlv.expand;

import android.widget.BaseExpandableListAdapter;

import java.util.Collection;

/**
 * DragExpandableListView的数据适配器，决定拖拽时哪些条目可以排序、合并、拖入和展开。
 * position为{group, child}，child为-1表示group条目
 */
public abstract class DragExpandableListAdapter<T> extends BaseExpandableListAdapter {

    /**
     * 替换全部数据
     */
    public abstract void setDataSet(Collection<? extends T> dataSet);

    /**
     * 追加数据
     */
    public abstract void addAll(Collection<? extends T> dataSet);

    /**
     * 条目是否可以拖拽排序
     */
    public abstract boolean isSupportDragSort(int[] position);

    /**
     * from条目是否可以与to条目合并
     */
    public abstract boolean isSupportCombine(int[] from, int[] to);

    /**
     * 拖拽from条目停在to条目上时是否展开to
     */
    public abstract boolean isSupportExpand(int[] from, int[] to);

    /**
     * from条目是否可以移动到to的位置
     */
    public abstract boolean isSupportDragInto(int[] from, int[] to);

    /**
     * 将from条目移动到to的位置
     *
     * @return 是否移动成功
     */
    public abstract boolean move(int[] from, int[] to);
}
