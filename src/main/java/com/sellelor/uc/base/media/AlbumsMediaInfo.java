package com.sellelor.uc.base.media;

/**
 * 相册信息，同聊天库的AlbumsMediaInfo
 */
public class AlbumsMediaInfo extends com.sellelor.library.im.media.AlbumsMediaInfo {

    private static final long serialVersionUID = 3016544627318745913L;
}
