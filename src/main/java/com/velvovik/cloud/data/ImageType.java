package com.velvovik.cloud.data;

/**
 * 头像类图片的种类，决定默认图
 */
public enum ImageType {
    MEMBER, LIBRARY, DIALOG
}
