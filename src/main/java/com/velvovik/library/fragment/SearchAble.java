/*
 * Pages receive the typed keyword through onSearch and leave search through closeSearch.
 */
package com.velvovik.library.fragment;

/**
 * 支持在页内搜索的页面
 */
public interface SearchAble {

    void onSearch(String keyword);

    void closeSearch();
}
