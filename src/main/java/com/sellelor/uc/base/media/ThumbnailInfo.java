package com.sellelor.uc.base.media;

/**
 * 缩略图对应的媒体信息，同聊天库的ThumbnailInfo
 */
public class ThumbnailInfo extends com.sellelor.library.im.media.ThumbnailInfo {
}
