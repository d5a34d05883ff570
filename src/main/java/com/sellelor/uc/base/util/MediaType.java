package com.sellelor.uc.base.util;

/**
 * 媒体文件类型，同基础库的MediaType
 */
public class MediaType extends com.sellelor.base.local.MediaType {
}
