package com.sellelor.library.im.dyemoji;

/**
 * 表情面板当前页所在的表情包信息
 */
public class SelectPackgeInfo {

    public EmojiPackage pkg; // 表情包
    public int pkgIndex; // 表情包在面板中的序号
    public int index; // 页在表情包中的序号
}
