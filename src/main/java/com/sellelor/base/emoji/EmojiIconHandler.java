/*
 * Thin static entry point that passes a code-point string to EmojiParser and returns its drawable
 * resource id.
 */
package com.sellelor.base.emoji;

/**
 * 表情资源查询
 */
public class EmojiIconHandler {

    /**
     * 根据码点字符串取得表情图片资源，未登记的返回0
     */
    public static int getEmojiResource(String codePointStr) {
        return EmojiParser.getEmojiResource(codePointStr);
    }
}
