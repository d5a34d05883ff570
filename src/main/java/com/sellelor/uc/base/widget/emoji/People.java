/*
 * Points the People emoji category at the shared emoji panel array itself, not a copy.
 */
package com.sellelor.uc.base.widget.emoji;

/**
 * “人物”分类下的表情（代码点字符串，对应emoji_前缀的图片资源）
 */
public class People {

    public static final String[] DATA = EmojiData.EmojiPanelData;
}
