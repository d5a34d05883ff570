/*
 * Passes the context, the data list and the item-show listener straight to the library
 * CheckedImgAdapter and adds no behavior of its own.
 */
package com.sellelor.uc.adapter;

import android.content.Context;

import java.util.List;

/**
 * 已选对象（联系人、图片等）的横向头像列表
 */
public class CheckedImgAdapter<T> extends com.sellelor.library.im.media.CheckedImgAdapter<T> {

    public CheckedImgAdapter(Context ctx, List<T> data, OnItemShowListener<T> listener) {
        super(ctx, data, listener);
    }
}
