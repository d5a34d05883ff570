/*
 * Adds a name, a numeric member id and getOutId to ImageLoadAble.
 */
package com.velvovik.library.data;

/**
 * 没有头像时以名称首字显示默认头像的成员数据
 */
public interface LetterDefaultLoadAble extends ImageLoadAble {

    String getName();

    int getMemberId();

    String getOutId();
}
