/*
 * Shows text in a TextView with every case-insensitive occurrence of a keyword drawn in the search
 * highlight colour from resources.
 */
package com.sellelor.uc.base.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.sellelor.uc.R;

import java.util.Locale;

/**
 * 文本显示工具
 */
public class TextUtil {

    /**
     * 显示文本，关键字高亮（忽略大小写，全部匹配）
     */
    public static void setHighlightText(TextView textView, String text, String keyword) {
        if (textView == null) {
            return;
        }
        // With no text or no keyword, the text is shown plainly.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) {
            textView.setText(text);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        // Matches are searched in lower-cased copies, and their indices are used as span positions
        // in the original text.
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerKey = keyword.toLowerCase(Locale.getDefault());
        int color = textView.getResources().getColor(R.color.search_keyword_highlight);
        int index = lowerText.indexOf(lowerKey);
        while (index >= 0) {
            spannable.setSpan(new ForegroundColorSpan(color), index, index + lowerKey.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after the end of each match, so matches never overlap: keyword aa
            // in aaaa gives spans at 0 and 2.
            index = lowerText.indexOf(lowerKey, index + lowerKey.length());
        }
        textView.setText(spannable);
    }
}
