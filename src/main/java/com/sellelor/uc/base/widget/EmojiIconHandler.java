/*
 * Looks up the image resource for an emoji code point string: null input returns 0, and any other
 * string is passed to EmojiParser.
 */
package com.sellelor.uc.base.widget;

import com.sellelor.uc.base.widget.emoji.EmojiParser;

/**
 * 表情代码点字符串到图片资源的查询
 */
public class EmojiIconHandler {

    public static int getEmojiResource(String codePointStr) {
        if (codePointStr == null) {
            return 0;
        }
        return EmojiParser.getEmojiResource(codePointStr);
    }
}
