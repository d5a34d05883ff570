/*
 * Plain serializable record for one animated emoji; fields are public and filled by whoever loads
 * its package.
 */
package com.sellelor.uc.biz.emojis;

import java.io.Serializable;

/**
 * 动态表情
 */
public class EmojiItem implements Serializable {

    private static final long serialVersionUID = -2359431074611264470L;

    public String emIndex; // 表情在表情包中的序号(文件名)
    public String des_ch; // 中文描述
    public String des_en; // 英文描述
    public String previewPath; // 预览图路径
    public String path; // 动态图路径
    public String packageID; // 所属表情包id
    public boolean isAsserts; // 是否为assets内置表情
}
