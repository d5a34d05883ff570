/*
 * Requests chat data for a time range, a refresh, older data or newer data; each request returns
 * an int call id.
 */
package com.sellelor.library.im.listener;

/**
 * 聊天数据查询监听，返回查询的调用id
 */
public interface OnDataQueryListener {

    int onDataQueryInit(long startTime, long endTime);

    int onDataQueryRefresh();

    int onDataQueryHistory(long endTime);

    int onDataQueryUpdate(long startTime);
}
