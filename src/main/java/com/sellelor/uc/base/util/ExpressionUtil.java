/*
 * Turns emoticon text such as ":)" into image spans. A static table maps each emoticon string to a
 * drawable, and a per-position character table built from it lets parse scan a message in one pass
 * with backtracking. The scan produces start, end and resource triples, which dealExpression turns
 * into ImageSpans on a SpannableString. A separate regex-based dealExpression looks up drawables
 * by field name through reflection. expressionToString goes from a drawable back to its text, and
 * two helpers escape and restore "&" and "<".
 */
package com.sellelor.uc.base.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情识别
 */
@NBSInstrumented
public class ExpressionUtil {

    private static final String REGEX = "\\[a-z](2)"; // 正则表达式
    /**
     * Several keys share one drawable; for example, ":(" and ":-(" both map to bkx.
     */
    private static Map<String, Integer> eMap = new HashMap<String, Integer>(17); // 表情map，key为表情字符串，值为表情资源
    /**
     * letters[i][c] is true when some key has character c at position i. Keys are at most three
     * ASCII characters long, so only rows 0 to 2 are ever set.
     */
    private static boolean[][] letters = new boolean[4][127]; // 每个位置上可能出现的表情字符
    private static final int MAX_EXPRESSION_ESCAPE_CHAR = 4;

    static {
        eMap.put(":-(", R.drawable.bkx);
        eMap.put(":)", R.drawable.wx);

        eMap.put(":P", R.drawable.tst);
        eMap.put(":-S", R.drawable.yh);
        eMap.put(";)", R.drawable.zy);

        eMap.put(":(", R.drawable.bkx);
        eMap.put(":-)", R.drawable.wx);
        eMap.put(":-@", R.drawable.fn);
        eMap.put(":^)", R.drawable.bzd);
        eMap.put(":-|", R.drawable.bekc);

        eMap.put(":-D", R.drawable.dx);
        eMap.put(":o)", R.drawable.hx);
        eMap.put(":-*", R.drawable.mm);
        eMap.put("(L)", R.drawable.mxhx);
        eMap.put(";-)", R.drawable.zy);

        eMap.put(":'(", R.drawable.sx);
        eMap.put("(Z)", R.drawable.bns);
        eMap.put(":-#", R.drawable.bz);
        eMap.put("+o(", R.drawable.byy);
        eMap.put(":-P", R.drawable.tst);

        eMap.put("*-)", R.drawable.cs);
        eMap.put("|-)", R.drawable.xs);

        eMap.put(":S", R.drawable.yh);
        eMap.put("(H)", R.drawable.hh);

        // This must run after every put, because parse relies on letters agreeing with eMap.
        Set<String> keySet = eMap.keySet();
        for (String key : keySet) {
            int len = key.length();
            for (int i = 0; i < len; i++) {
                letters[i][key.charAt(i)] = true;
            }
        }
    }

    /**
     * 递归解析表情
     * 
     * @param context
     * @param spannable
     * @param patten
     * @param start
     */
    public static void dealExpression(Context context, SpannableString spannable, Pattern patten, int start) throws SecurityException,
            NoSuchFieldException, NumberFormatException, IllegalArgumentException, IllegalAccessException {
        // Each call rescans from the start of the text but skips matches that begin before start.
        // The first match it spans triggers a recursive call from that match's end, and then the
        // loop stops, so each recursion level spans one match.
        Matcher matcher = patten.matcher(spannable);
        while (matcher.find()) {
            String key = matcher.group();
            if (matcher.start() < start) {
                continue;
            }
            LogUtil.i("ExpressionUtil", "key = %s", key);
            // The drawable name is the match with its first and last characters removed; a name
            // with no R.drawable field throws NoSuchFieldException to the caller.
            Field field = R.drawable.class.getDeclaredField(key.substring(1, key.length() - 1));
            int resId = Integer.parseInt(field.get(null).toString());
            // A zero resId leaves the match unspanned, and the loop moves on to the next match.
            if (resId != 0) {
                Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), resId);
                ImageSpan imageSpan = new ImageSpan(context, bitmap, DynamicDrawableSpan.ALIGN_BASELINE);
                int end = matcher.start() + key.length();
                spannable.setSpan(imageSpan, matcher.start(), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (end < spannable.length()) {
                    dealExpression(context, spannable, patten, end);
                }
                break;
            }
        }
    }

    /**
     * 本地HashMap显示
     * 
     * @param context
     * @param spanStr
     * @param exps
     * @param smallSmiley
     */
    public static void dealExpression(Context context, SpannableString spanStr, List<Expression> exps, boolean smallSmiley) {
        ImageSpan span = null;
        final Resources resources = context.getResources();
        Bitmap bit = null;

        for (Expression exp : exps) {
            bit = NBSBitmapFactoryInstrumentation.decodeResource(resources, exp.resId);
            if (smallSmiley) {
                span = new ImageSpan(bit);
            }
            else {
                span = new ImageSpan(context, bit);
            }
            // Expression.end is the inclusive index of the last character, hence the +1 for the
            // span's exclusive end.
            spanStr.setSpan(span, exp.start, exp.end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public static SpannableString stringToExpression(Context context, String message, boolean smallSmiley) {
        List<Expression> exps = parse(message);
        SpannableString spannable = new SpannableString(message);
        // An empty message gets no spans; parse has already returned an empty list for it.
        if (!TextUtils.isEmpty(spannable)) {
            dealExpression(context, spannable, exps, smallSmiley);
        }
        return spannable;
    }

    public static List<Expression> parse(String message) {

        List<Expression> exps = new ArrayList<Expression>(0);
        if (!TextUtils.isEmpty(message)) {
            int length = message.length();
            char ch;
            int n = 0;
            char[] tmp = new char[MAX_EXPRESSION_ESCAPE_CHAR];
            int i = 0;
            while (i < length) {
                ch = message.charAt(i);
                // A character extends the current candidate only if it is ASCII between 1 and 126
                // and appears at position n in some key, where n is the candidate's length so far.
                if (n < MAX_EXPRESSION_ESCAPE_CHAR && (ch > 0) && (ch < 127) && letters[n][ch]) {
                    tmp[n++] = ch;// 表情符号
                    // From two characters on, each extension is checked against eMap, so ":-)" is
                    // tested as ":-" and then ":-)", and it matches as soon as a key is complete.
                    // A match resets n, so overlapping emoticons are not found.
                    if (n >= MAX_EXPRESSION_ESCAPE_CHAR || n >= 2) {
                        String str = String.valueOf(tmp, 0, n);
                        if (eMap.containsKey(str)) {
                            Expression exp = new Expression();
                            exp.start = i - n + 1;
                            exp.end = i;
                            exp.resId = eMap.get(str);
                            exps.add(exp);
                            n = 0;
                        }
                    }
                }
                else {
                    // On a mismatch the scan backs up to one past the candidate's first character
                    // (i - n, then i++). Trace for "::)": the ':' at 0 starts a candidate, and the
                    // ':' at 1 fails row 1, so i returns to 1; then ":)" matches with start 1 and
                    // end 2.
                    i -= n;
                    n = 0;
                }
                i++;
            }
        }
        return exps;
    }

    public static SpannableString expressionToString(Context context, int resId, String emojiToString) {
        Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), resId);
        ImageSpan imageSpan = new ImageSpan(context, bitmap, ImageSpan.ALIGN_BASELINE);

        // Several keys map to the same drawable, so the text returned depends on HashMap iteration
        // order. An unmapped resId gives an empty SpannableString.
        String string = getKeyByValue(resId);
        SpannableString spannable = new SpannableString("");
        if (!TextUtils.isEmpty(string)) {
            spannable = new SpannableString(string);
            spannable.setSpan(imageSpan, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    // 根据传入的value获取键值
    private static String getKeyByValue(int value) {
        Set<String> keySet = eMap.keySet();
        for (String key : keySet) {
            // value is an int, so eMap.get(key) is unboxed and compared by value, not by
            // reference.
            if (value == eMap.get(key)) {
                return key;
            }
        }
        return null;
    }

    /**
     * 转义特殊字符
     * 
     * @param orgStr
     * @return
     */
    public static String replaceSpecialLetter(String orgStr) {
        if (orgStr != null) {
            // "&" is replaced first so the "&" in the new "&lt;" is not escaped again. ">" is left
            // as is.
            return orgStr.replace("&", "&amp;").replace("<", "&lt;");
        }
        else {
            return orgStr;
        }
    }

    /**
     * 还原特殊字符
     * 
     * @param orgStr
     * @return
     */
    public static String restoreSpecialLetter(String orgStr) {
        if (orgStr != null) {
            // "&gt;" is also restored, although replaceSpecialLetter never produces it.
            return orgStr.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        }
        else {
            return orgStr;
        }
    }

    /**
     * start and end are both inclusive indices into the parsed message.
     */
    private static class Expression {

        public int start;
        public int end;
        public int resId;
    }

}
