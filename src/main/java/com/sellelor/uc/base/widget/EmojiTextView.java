/*
 * Replaces emoji codes in any text set on the view with image spans from EmojiParser, then hands
 * the result to TextView. Null or empty text is passed through unchanged.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sellelor.uc.base.widget.emoji.EmojiParser;

/**
 * 显示表情图片的文本
 */
public class EmojiTextView extends TextView {

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        // A copy of the text goes into a builder, so spans are added without touching the caller's
        // CharSequence.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int textSize = (int) getTextSize();
        // Emoji are drawn at 1.2 times the text size, aligned to the baseline: 20px text gives
        // 24px images.
        EmojiParser.decodeEmoji(getContext(), builder, (int) (textSize * 1.2f), DynamicDrawableSpan.ALIGN_BASELINE,
                textSize, 0, -1);
        super.setText(builder, type);
    }
}
