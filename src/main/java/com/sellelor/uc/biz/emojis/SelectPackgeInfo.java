/*
 * Plain holder for the emoji panel's current package and page.
 */
package com.sellelor.uc.biz.emojis;

/**
 * 表情面板当前页对应的表情包及页序号
 */
public class SelectPackgeInfo {

    public EmojiPackage pkg;
    // 表情包在面板中的序号
    public int pkgIndex;
    // 在表情包内的页序号
    public int index;
}
