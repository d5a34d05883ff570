/*
 * Single-method callback that receives the URL string of a tapped image.
 */
package com.sellelor.uc.activity.appcenter;

/**
 * 消息中图片的点击监听
 */
public interface ImageClickListener {
    void onImageClick(String url);
}
