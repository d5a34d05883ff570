package com.sellelor.library.im.dyemoji;

/**
 * 动态表情项
 */
public class EmojiItem {

    public String emIndex; // 表情在表情包中的序号(文件名)
    public String des_ch; // 中文描述
    public String des_en; // 英文描述
    public String previewPath; // 预览图路径
    public String path; // 动态图路径
    public String packageID; // 所属表情包id
    public boolean isAsserts; // 是否为assets内置表情
}
