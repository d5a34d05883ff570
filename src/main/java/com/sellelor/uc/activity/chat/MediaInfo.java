/*
 * Chat-package subclass of the library MediaInfo that adds only its own serialVersionUID.
 */
package com.sellelor.uc.activity.chat;

/**
 * 媒体实体对象（图片、视频）
 */
public class MediaInfo extends com.sellelor.library.im.media.MediaInfo {
    private static final long serialVersionUID = 2620174330151468541L;
}
