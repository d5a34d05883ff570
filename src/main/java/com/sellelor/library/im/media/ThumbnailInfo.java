package com.sellelor.library.im.media;

/**
 * 需要加载缩略图的媒体文件
 */
public class ThumbnailInfo {

    public long id; // 媒体库中的id
    public String data; // 文件路径
}
