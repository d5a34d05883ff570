package com.sellelor.tasksdk.core.entity;

import java.util.List;

/**
 * 可包含子项的数据对象（如文件夹包含清单）
 */
public interface IParent<T> {

    List<T> getChildList();

    void setChildList(List<T> childList);

    boolean isChildEmpty();

    T getChild(int position);

    int getChildCount();

    T remove(int position);

    boolean remove(T item);

    T getChildById(String id);

    void insert(T item);
}
