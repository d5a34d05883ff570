/*
 * Display hooks that fill an avatar and an optional name view for a user id, or load an avatar
 * straight from a URL.
 */
package com.sellelor.library.im.listener;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 用户头像及名称的显示
 */
public interface OnUserShowListener {

    /**
     * 显示用户头像和名称，nameTV可能为null
     */
    void onUserInfoShow(ImageView avatarIV, TextView nameTV, long userId);

    void onUserAvatarShow(ImageView avatarIV, String avatarUrl);
}
