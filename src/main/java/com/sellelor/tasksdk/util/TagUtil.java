/*
 * Finds hashtag tags in task text so that it can color them, make them clickable, test for a given
 * tag or list them. Each path runs one pattern: '#', then non-whitespace, then one whitespace
 * character or the end of text. Every match is then checked by getTagStartIndex, which keeps a tag
 * only at the start of text or after whitespace and moves its start to the match's last '#'.
 */
package com.sellelor.tasksdk.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.ui.view.TagSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagUtil {

    public static final String TAG = TagUtil.class.getSimpleName();
    /**
     * Because \S+ also matches '#', the text "#a#b " is a single match.
     */
    public static final String TAG_HIGHLIGHT_REGEX = "(#\\S+\\s)|(#\\S+$)";
    /**
     * isInputingTags uses String.matches, so this pattern must cover the whole text: "#wor"
     * matches, "#wor " does not.
     */
    public static final String TAG_INPUT_REGEX = "(^#\\S*$)|(\\s#\\S*$)";

    /**
     * Removes every ForegroundColorSpan first, not only earlier tag colors, so repeated calls do
     * not stack spans. In "buy #milk now" the colored range is 4 to 10, which includes the
     * trailing space.
     */
    public static void highLightTag(Spannable source) {
        ForegroundColorSpan[] oldSpans = source.getSpans(0, source.length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan span : oldSpans) {
            source.removeSpan(span);
        }

        Pattern pattern = Pattern.compile(TAG_HIGHLIGHT_REGEX);
        Matcher matcher = pattern.matcher(source);

        int color = ContextHolder.getContext().getResources().getColor(R.color.ts_tag_highlight_color);

        while (matcher.find()) {
            int startIndex = getTagStartIndex(source, matcher);
            if (startIndex >= 0) {
                CharacterStyle span = new ForegroundColorSpan(color);
                source.setSpan(span, startIndex, matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Returns -1 when the match follows a non-whitespace character or its trimmed text ends in
     * '#'. Example: in "x #b#c " the match starts at 2 and its last '#' is at offset 2, so the tag
     * starts at 4 and reads "#c ".
     */
    private static int getTagStartIndex(CharSequence source, Matcher matcher) {
        int startIndex = -1;
        if (matcher.start() == 0 || Character.isWhitespace(source.charAt(matcher.start() - 1))) {
            String findTagName = source.subSequence(matcher.start(), matcher.end()).toString().trim();
            int lastPoundIndex = findTagName.lastIndexOf('#');
            if (lastPoundIndex >= 0 && lastPoundIndex < findTagName.length() - 1) {
                startIndex = matcher.start() + lastPoundIndex;
            }
        }
        return startIndex;
    }

    /**
     * Works on a copy and leaves source unchanged. Each TagSpan's keyword includes the trailing
     * whitespace.
     */
    public static SpannableStringBuilder highLightClickableTag(Context context, CharSequence source, TagSpan.OnTagClickListener onTagClickListener) {
        Pattern pattern = Pattern.compile(TAG_HIGHLIGHT_REGEX);
        Matcher matcher = pattern.matcher(source);

        SpannableStringBuilder builder = new SpannableStringBuilder(source);

        while (matcher.find()) {
            int startIndex = getTagStartIndex(source, matcher);
            if (startIndex >= 0) {
                CharSequence keyword = source.subSequence(startIndex, matcher.end());
                TagSpan clickSpan = new TagSpan(context, keyword, onTagClickListener);
                builder.setSpan(clickSpan, startIndex, matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return builder;
    }

    public static boolean isInputingTags(String text) {
        return text.matches(TAG_INPUT_REGEX);
    }

    /**
     * Found tags keep their '#', so "buy #milk now" contains "#milk" but not "milk". The
     * comparison is exact and case-sensitive.
     */
    public static boolean isContainsTag(String taskName, String tagName) {
        if (TextUtils.isEmpty(taskName) || TextUtils.isEmpty(tagName)) {
            LogUtil.w(TAG, "invalid param of taskName: %s, tagName: %s", taskName, tagName);
            return false;
        }

        tagName = tagName.trim();

        Pattern pattern = Pattern.compile(TagUtil.TAG_HIGHLIGHT_REGEX);
        Matcher matcher = pattern.matcher(taskName);
        while (matcher.find()) {
            int startIndex = getTagStartIndex(taskName, matcher);
            if (startIndex < 0) {
                continue;
            }

            String findTagName = taskName.substring(startIndex, matcher.end()).trim();
            if (TextUtils.isEmpty(findTagName)) {
                continue;
            }

            if (findTagName.equals(tagName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for empty input but an empty array when no tag is found. For example, "x #b#c d
     * #e" gives "#c" and "#e".
     */
    public static String[] parseTags(final String taskName) {

        if (TextUtils.isEmpty(taskName)) {
            LogUtil.w(TAG, "invalid param of taskName: %s", taskName);
            return null;
        }

        Pattern pattern = Pattern.compile(TagUtil.TAG_HIGHLIGHT_REGEX);
        Matcher matcher = pattern.matcher(taskName);
        List<String> tagList = new ArrayList<>();
        while (matcher.find()) {

            if (matcher.start() != 0 && !Character.isWhitespace(taskName.charAt(matcher.start() - 1))) {
                continue;
            }

            int startIndex = getTagStartIndex(taskName, matcher);
            if (startIndex < 0) {
                continue;
            }

            String tagName = taskName.substring(startIndex, matcher.end()).trim();
            if (TextUtils.isEmpty(tagName)) {
                continue;
            }
            tagList.add(tagName);
        }

        return tagList.toArray(new String[tagList.size()]);
    }

    /**
     * Strips at most one leading '#', so "##a" becomes "#a". A null argument throws.
     */
    public static String getTagNameNotContainsPound(String tagName) {
        if (tagName.startsWith("#")) {
            return tagName.substring(1).trim();
        }

        return tagName.trim();
    }
}
