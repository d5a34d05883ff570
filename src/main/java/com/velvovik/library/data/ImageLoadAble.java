/*
 * Supplies an avatar URL plus one of five ImageType kinds.
 */
package com.velvovik.library.data;

/**
 * 可加载头像 / 图标的数据
 */
public interface ImageLoadAble {

    enum ImageType {
        MEMBER, LIBRARY, DIALOG, FILE, SYS
    }

    String getAvatarUrl();

    ImageType getAvatarType();
}
