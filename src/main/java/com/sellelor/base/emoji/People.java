/*
 * Exposes the shared EmojiData array as this category's emoji list.
 */
package com.sellelor.base.emoji;

/**
 * "people"分类的表情，名称为表情图片资源名emoji_之后的码点字符串
 */
public class People {

    public static final String[] DATA = EmojiData.EmojiData;
}
