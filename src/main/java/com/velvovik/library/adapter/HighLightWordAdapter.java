/*
 * Base list adapter that keeps a search keyword and turns one item name into styled text.
 * getHighlightString colors the first match of the keyword, ignoring case. When the name has no
 * match, it searches a second string such as initials and colors the same positions in the name.
 */
package com.velvovik.library.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.BaseAdapter;

import com.velvovik.library.R;

import java.util.Locale;

/**
 * 搜索结果列表：名称中与关键字匹配的部分高亮
 */
public abstract class HighLightWordAdapter extends BaseAdapter {

    protected String mKeyWord = "";

    public void setKeyWord(String keyWord) {
        // Null is stored as an empty string, and an empty keyword turns highlighting off.
        mKeyWord = keyWord == null ? "" : keyWord;
    }

    /**
     * 关键字出现在 text 中时高亮该段；否则按首字母 letter 匹配，高亮对应位置的字
     */
    public CharSequence getHighlightString(Context context, String text, String letter) {
        if (text == null) {
            return "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (TextUtils.isEmpty(mKeyWord)) {
            return builder;
        }
        String key = mKeyWord.toLowerCase(Locale.getDefault());
        int start = text.toLowerCase(Locale.getDefault()).indexOf(key);
        int end = start + key.length();
        if (start < 0 && !TextUtils.isEmpty(letter)) {
            // For example, text "Zhang San", letter "zs" and keyword "zs": there is no match in
            // the text, the match at 0 in the letters colors "Zh".
            start = letter.toLowerCase(Locale.getDefault()).indexOf(key);
            end = start + key.length();
            // A letter match that would run past the end of the text is dropped, so the span
            // always fits the text.
            if (end > text.length()) {
                start = -1;
            }
        }
        if (start >= 0) {
            builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.theme_main_color)), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
