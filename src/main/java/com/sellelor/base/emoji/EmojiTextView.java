/*
 * TextView that, unless told to use the system emoji, turns emoji code points in its text into
 * image spans through EmojiParser. Size, alignment and the system-default flag come from the
 * EmojiIcon styleable attributes. They default to the text size, baseline alignment and false.
 * init sets the current text again at the end, because the superclass constructor had already
 * called setText before these fields held their values.
 */
package com.sellelor.base.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sellelor.base.R;

/**
 * 可显示表情图片的TextView
 */
public class EmojiTextView extends TextView {

    private int mEmojiconSize;
    private int mEmojiconAlignment = DynamicDrawableSpan.ALIGN_BASELINE;
    private int mEmojiconTextSize;
    private boolean mUseSystemDefault = false;

    public EmojiTextView(Context context) {
        super(context);
        init(null);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The text size is captured once here; later setTextSize calls do not update it.
        mEmojiconTextSize = (int) getTextSize();
        if (attrs == null) {
            mEmojiconSize = (int) getTextSize();
        } else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EmojiIcon);
            mEmojiconSize = (int) a.getDimension(R.styleable.EmojiIcon_emojiIconSize, getTextSize());
            mEmojiconAlignment = a.getInt(R.styleable.EmojiIcon_emojiIconAlignment, DynamicDrawableSpan.ALIGN_BASELINE);
            mUseSystemDefault = a.getBoolean(R.styleable.EmojiIcon_emojiIconUseSystemDefault, false);
            a.recycle();
        }
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Empty text and system-default mode pass through unchanged. Otherwise the text is copied
        // into a SpannableStringBuilder, so spans are added without touching the caller's
        // CharSequence.
        if (text != null && text.length() > 0 && !mUseSystemDefault) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            EmojiParser.decodeEmoji(getContext(), builder, mEmojiconSize, mEmojiconAlignment, mEmojiconTextSize, 0, -1);
            text = builder;
        }
        super.setText(text, type);
    }

    /**
     * 设置表情大小
     */
    public void setEmojiconSize(int pixels) {
        mEmojiconSize = pixels;
        // This call goes back through the overridden setText, so the text is decoded again with
        // the new size.
        super.setText(getText());
    }

    public void setUseSystemDefault(boolean useSystemDefault) {
        // Only later setText calls see the new flag; text already shown keeps its spans.
        mUseSystemDefault = useSystemDefault;
    }
}
