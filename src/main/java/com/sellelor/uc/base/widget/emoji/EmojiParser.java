/*
 * Maps hex code-point strings to drawable resource ids and marks emoji in Spannable text with
 * image spans. A table filled once when the class loads links each registered key to an Emoji
 * record. The lookup methods turn an int code point or a sequence of them into a key with
 * getCodePointString, lowercase it and read that table. decodeEmoji walks a range of the text one
 * code point at a time. It tries a one-, two- and then three-code-point match and attaches an
 * EmojiIconSpan over each matched run of chars.
 */
package com.sellelor.uc.base.widget.emoji;

import android.content.Context;
import android.text.Spannable;

import com.sellelor.uc.R;
import com.sellelor.uc.base.widget.EmojiIconSpan;

import java.util.HashMap;

public class EmojiParser {
    /**
     * Keyed by each Emoji's codePointStr. Only initEmoji writes to it, and only from the static
     * block, so after class loading it is read-only. A lookup hits only if the stored key has the
     * same form as getCodePointString output in lowercase.
     */
    private final static HashMap<String, Emoji> emojiMap = new HashMap<String, Emoji>();

    static {

        // Each call registers one drawable. A row of the matrix is one code-point sequence that
        // should show that drawable.
        initEmoji(new int[][]{{0x1f604}}, R.drawable.emoji_1f604);
        initEmoji(new int[][]{{0x1f60a}}, R.drawable.emoji_1f60a);
        initEmoji(new int[][]{{0x1f603}}, R.drawable.emoji_1f603);
        initEmoji(new int[][]{{0x1f60d}}, R.drawable.emoji_1f60d);
        initEmoji(new int[][]{{0x263a}}, R.drawable.emoji_263a);
        initEmoji(new int[][]{{0x1f61a}}, R.drawable.emoji_1f61a);
        initEmoji(new int[][]{{0x1f633}}, R.drawable.emoji_1f633);
        initEmoji(new int[][]{{0x1f632}}, R.drawable.emoji_1f632);
        initEmoji(new int[][]{{0x1f613}}, R.drawable.emoji_1f613);
        initEmoji(new int[][]{{0x1f601}}, R.drawable.emoji_1f601);
        initEmoji(new int[][]{{0x1f61c}}, R.drawable.emoji_1f61c);
        initEmoji(new int[][]{{0x1f60c}}, R.drawable.emoji_1f60c);
        initEmoji(new int[][]{{0x1f62a}}, R.drawable.emoji_1f62a);
        initEmoji(new int[][]{{0x1f609}}, R.drawable.emoji_1f609);
        initEmoji(new int[][]{{0x1f60f}}, R.drawable.emoji_1f60f);
        initEmoji(new int[][]{{0x1f61e}}, R.drawable.emoji_1f61e);
        initEmoji(new int[][]{{0x1f614}}, R.drawable.emoji_1f614);
        initEmoji(new int[][]{{0x1f622}}, R.drawable.emoji_1f622);
        initEmoji(new int[][]{{0x1f602}}, R.drawable.emoji_1f602);
        initEmoji(new int[][]{{0x1f62d}}, R.drawable.emoji_1f62d);
        initEmoji(new int[][]{{0x1f631}}, R.drawable.emoji_1f631);
        initEmoji(new int[][]{{0x1f621}}, R.drawable.emoji_1f621);
        initEmoji(new int[][]{{0x1f616}}, R.drawable.emoji_1f616);
        initEmoji(new int[][]{{0x1f637}}, R.drawable.emoji_1f637);
        initEmoji(new int[][]{{0x1f612}}, R.drawable.emoji_1f612);
        initEmoji(new int[][]{{0x1f61d}}, R.drawable.emoji_1f61d);
        initEmoji(new int[][]{{0x1f618}}, R.drawable.emoji_1f618);
        initEmoji(new int[][]{{0x1f628}}, R.drawable.emoji_1f628);
        initEmoji(new int[][]{{0x1f47f}}, R.drawable.emoji_1f47f);
        initEmoji(new int[][]{{0x1f625}}, R.drawable.emoji_1f625);
        initEmoji(new int[][]{{0x1f630}}, R.drawable.emoji_1f630);
        initEmoji(new int[][]{{0x1f623}}, R.drawable.emoji_1f623);
        initEmoji(new int[][]{{0x1f620}}, R.drawable.emoji_1f620);
        initEmoji(new int[][]{{0x1f64f}}, R.drawable.emoji_1f64f);
        initEmoji(new int[][]{{0x1f44d}}, R.drawable.emoji_1f44d);
        initEmoji(new int[][]{{0x1f44e}}, R.drawable.emoji_1f44e);
        initEmoji(new int[][]{{0x1f44c}}, R.drawable.emoji_1f44c);
        initEmoji(new int[][]{{0x270a}}, R.drawable.emoji_270a);
        initEmoji(new int[][]{{0x1f4aa}}, R.drawable.emoji_1f4aa);
        initEmoji(new int[][]{{0x270c}}, R.drawable.emoji_270c);
        initEmoji(new int[][]{{0x1f44f}}, R.drawable.emoji_1f44f);
        initEmoji(new int[][]{{0x1f64c}}, R.drawable.emoji_1f64c);
        initEmoji(new int[][]{{0x261d}}, R.drawable.emoji_261d);
        initEmoji(new int[][]{{0x1f446}}, R.drawable.emoji_1f446);
        initEmoji(new int[][]{{0x1f449}}, R.drawable.emoji_1f449);
        initEmoji(new int[][]{{0x1f447}}, R.drawable.emoji_1f447);
        initEmoji(new int[][]{{0x1f448}}, R.drawable.emoji_1f448);
        initEmoji(new int[][]{{0x1f440}}, R.drawable.emoji_1f440);
        initEmoji(new int[][]{{0x1f444}}, R.drawable.emoji_1f444);
        initEmoji(new int[][]{{0x2764}}, R.drawable.emoji_2764);
        initEmoji(new int[][]{{0x1f494}}, R.drawable.emoji_1f494);
        initEmoji(new int[][]{{0x26a1}}, R.drawable.emoji_26a1);
        initEmoji(new int[][]{{0x1f319}}, R.drawable.emoji_1f319);
        initEmoji(new int[][]{{0x2728}}, R.drawable.emoji_2728);
        initEmoji(new int[][]{{0x2600}}, R.drawable.emoji_2600);
        initEmoji(new int[][]{{0x1f31f}}, R.drawable.emoji_1f31f);
        initEmoji(new int[][]{{0x2601}}, R.drawable.emoji_2601);
        initEmoji(new int[][]{{0x1f4a6}}, R.drawable.emoji_1f4a6);
        initEmoji(new int[][]{{0x1f4a8}}, R.drawable.emoji_1f4a8);
        initEmoji(new int[][]{{0x1f31f}}, R.drawable.emoji_1f31f);
        initEmoji(new int[][]{{0x26c4}}, R.drawable.emoji_26c4);
        initEmoji(new int[][]{{0x1f343}}, R.drawable.emoji_1f343);
        initEmoji(new int[][]{{0x1f342}}, R.drawable.emoji_1f342);
        initEmoji(new int[][]{{0x1f33b}}, R.drawable.emoji_1f33b);
        initEmoji(new int[][]{{0x1f33a}}, R.drawable.emoji_1f33a);
        initEmoji(new int[][]{{0x1f380}}, R.drawable.emoji_1f380);
        initEmoji(new int[][]{{0x1f381}}, R.drawable.emoji_1f381);
        initEmoji(new int[][]{{0x1f382}}, R.drawable.emoji_1f382);
        initEmoji(new int[][]{{0x1f383}}, R.drawable.emoji_1f383);
        initEmoji(new int[][]{{0x1f384}}, R.drawable.emoji_1f384);
        initEmoji(new int[][]{{0x1f385}}, R.drawable.emoji_1f385);
        initEmoji(new int[][]{{0x1f388}}, R.drawable.emoji_1f388);
        initEmoji(new int[][]{{0x1f389}}, R.drawable.emoji_1f389);
        initEmoji(new int[][]{{0x1f38e}}, R.drawable.emoji_1f38e);
        initEmoji(new int[][]{{0x1f49d}}, R.drawable.emoji_1f49d);
        initEmoji(new int[][]{{0x1f451}}, R.drawable.emoji_1f451);
        initEmoji(new int[][]{{0x1f354}}, R.drawable.emoji_1f354);
        initEmoji(new int[][]{{0x1f359}}, R.drawable.emoji_1f359);
        initEmoji(new int[][]{{0x1f361}}, R.drawable.emoji_1f361);
        initEmoji(new int[][]{{0x1f366}}, R.drawable.emoji_1f366);
        initEmoji(new int[][]{{0x1f370}}, R.drawable.emoji_1f370);
        initEmoji(new int[][]{{0x1f35a}}, R.drawable.emoji_1f35a);
        initEmoji(new int[][]{{0x1f35c}}, R.drawable.emoji_1f35c);
        initEmoji(new int[][]{{0x1f35e}}, R.drawable.emoji_1f35e);
        initEmoji(new int[][]{{0x1f37a}}, R.drawable.emoji_1f37a);
        initEmoji(new int[][]{{0x1f37b}}, R.drawable.emoji_1f37b);
        initEmoji(new int[][]{{0x1f4a1}}, R.drawable.emoji_1f4a1);
        initEmoji(new int[][]{{0x1f4a3}}, R.drawable.emoji_1f4a3);
        initEmoji(new int[][]{{0x1f4a4}}, R.drawable.emoji_1f4a4);
        initEmoji(new int[][]{{0x1f4b0}}, R.drawable.emoji_1f4b0);
        initEmoji(new int[][]{{0x1f4bc}}, R.drawable.emoji_1f4bc);
        initEmoji(new int[][]{{0x1f4e2}}, R.drawable.emoji_1f4e2);
        initEmoji(new int[][]{{0x1f3e5}}, R.drawable.emoji_1f3e5);
        initEmoji(new int[][]{{0x1f48a}}, R.drawable.emoji_1f48a);
        initEmoji(new int[][]{{0x1f489}}, R.drawable.emoji_1f489);
        initEmoji(new int[][]{{0x26fd}}, R.drawable.emoji_26fd);
        initEmoji(new int[][]{{0x2708}}, R.drawable.emoji_2708);
        initEmoji(new int[][]{{0x1f684}}, R.drawable.emoji_1f684);
        initEmoji(new int[][]{{0x1f695}}, R.drawable.emoji_1f695);
        initEmoji(new int[][]{{0x1f697}}, R.drawable.emoji_1f697);
        initEmoji(new int[][]{{0x1f6b2}}, R.drawable.emoji_1f6b2);
        initEmoji(new int[][]{{0x1f6a2}}, R.drawable.emoji_1f6a2);
        initEmoji(new int[][]{{0x1f6a5}}, R.drawable.emoji_1f6a5);
        initEmoji(new int[][]{{0x26a0}}, R.drawable.emoji_26a0);
        initEmoji(new int[][]{{0x1f454}}, R.drawable.emoji_1f454);
        initEmoji(new int[][]{{0x1f3a5}}, R.drawable.emoji_1f3a5);
        initEmoji(new int[][]{{0x1f3c0}}, R.drawable.emoji_1f3c0);
        initEmoji(new int[][]{{0x1f3be}}, R.drawable.emoji_1f3be);
        initEmoji(new int[][]{{0x26bd}}, R.drawable.emoji_26bd);
        initEmoji(new int[][]{{0x1f3c3}}, R.drawable.emoji_1f3c3);
        initEmoji(new int[][]{{0x1f3c4}}, R.drawable.emoji_1f3c4);
        initEmoji(new int[][]{{0x1f3bf}}, R.drawable.emoji_1f3bf);
        initEmoji(new int[][]{{0x1f3c6}}, R.drawable.emoji_1f3c6);
        initEmoji(new int[][]{{0x1f3ca}}, R.drawable.emoji_1f3ca);
        initEmoji(new int[][]{{0x1f6a4}}, R.drawable.emoji_1f6a4);
        initEmoji(new int[][]{{0x1f3af}}, R.drawable.emoji_1f3af);
        initEmoji(new int[][]{{0x1f3a4}}, R.drawable.emoji_1f3a4);
        initEmoji(new int[][]{{0x26f3}}, R.drawable.emoji_26f3);
        initEmoji(new int[][]{{0x1f3b1}}, R.drawable.emoji_1f3b1);
        initEmoji(new int[][]{{0x1f300}}, R.drawable.emoji_1f300);
        initEmoji(new int[][]{{0x260e}}, R.drawable.emoji_260e);
        initEmoji(new int[][]{{0x1f528}}, R.drawable.emoji_1f528);
        initEmoji(new int[][]{{0x1f511}}, R.drawable.emoji_1f511);
        initEmoji(new int[][]{{0x1f512}}, R.drawable.emoji_1f512);
        initEmoji(new int[][]{{0x1f4f7}}, R.drawable.emoji_1f4f7);
        initEmoji(new int[][]{{0x1f4fb}}, R.drawable.emoji_1f4fb);
        initEmoji(new int[][]{{0x1f4f1}}, R.drawable.emoji_1f4f1);
        initEmoji(new int[][]{{0x1f4e0}}, R.drawable.emoji_1f4e0);
        initEmoji(new int[][]{{0x1f4bb}}, R.drawable.emoji_1f4bb);
        initEmoji(new int[][]{{0x1f4bf}}, R.drawable.emoji_1f4bf);
        initEmoji(new int[][]{{0x1f4dd}}, R.drawable.emoji_1f4dd);
        initEmoji(new int[][]{{0xa9}}, R.drawable.emoji_00a9);
        initEmoji(new int[][]{{0xae}}, R.drawable.emoji_00ae);
        initEmoji(new int[][]{{0x1f3a8}}, R.drawable.emoji_1f3a8);
        initEmoji(new int[][]{{0x1f3b5}}, R.drawable.emoji_1f3b5);
        initEmoji(new int[][]{{0x1f3b6}}, R.drawable.emoji_1f3b6);
        initEmoji(new int[][]{{0x1f3e7}}, R.drawable.emoji_1f3e7);
        initEmoji(new int[][]{{0x1f3ab}}, R.drawable.emoji_1f3ab);
        initEmoji(new int[][]{{0x1f4e9}}, R.drawable.emoji_1f4e9);
        initEmoji(new int[][]{{0x1f4eb}}, R.drawable.emoji_1f4eb);

        // These rows register two sequences for one drawable, a two-code-point form and a
        // three-code-point form. Either spelling in the text resolves to the same image. For
        // example, the row {49, 8419} gives the lookup key 0031_20e3 under getCodePointString.
        initEmoji(new int[][]{{49, 8419},{49, 65039, 8419}}, R.drawable.emoji_0031_20e3);
        initEmoji(new int[][]{{50, 8419}, {50, 65039, 8419}}, R.drawable.emoji_0032_20e3);
        initEmoji(new int[][]{{51, 8419}, {51, 65039, 8419}}, R.drawable.emoji_0033_20e3);
        initEmoji(new int[][]{{52, 8419}, {52, 65039, 8419}}, R.drawable.emoji_0034_20e3);
        initEmoji(new int[][]{{53, 8419}, {53, 65039, 8419}}, R.drawable.emoji_0035_20e3);
        initEmoji(new int[][]{{54, 8419}, {54, 65039, 8419}}, R.drawable.emoji_0036_20e3);
        initEmoji(new int[][]{{55, 8419}, {55, 65039, 8419}}, R.drawable.emoji_0037_20e3);
        initEmoji(new int[][]{{56, 8419}, {56, 65039, 8419}}, R.drawable.emoji_0038_20e3);
        initEmoji(new int[][]{{57, 8419}, {57, 65039, 8419}}, R.drawable.emoji_0039_20e3);
        initEmoji(new int[][]{{48, 8419}, {48, 65039, 8419}}, R.drawable.emoji_0030_20e3);

        initEmoji(new int[][]{{0x2614}}, R.drawable.emoji_2614);
    }

    /**
     * Creates one Emoji per row, and each record also receives the whole matrix. Every row
     * therefore becomes its own map entry pointing at the same resId. HashMap.put replaces an
     * existing entry, so when two calls produce the same key, the later call wins.
     */
    private static void initEmoji(int[][] codePointMatrix, int resId){
        for(int[] codePointArray : codePointMatrix) {
            Emoji emoji = new Emoji(codePointArray, resId, codePointMatrix);
            emojiMap.put(emoji.codePointStr, emoji);
        }
    }

    /**
     * Returns 0 when the key is not registered. decodeEmoji relies on that, since it treats only
     * icon > 0 as a match. Lowercasing lets callers pass hex in either case, and a null argument
     * throws NullPointerException from toLowerCase.
     */
    public static int getEmojiResource(String codePointStr){
        Emoji emoji = emojiMap.get(codePointStr.toLowerCase());
        return emoji != null ? emoji.resId : 0;
    }

    /**
     * Pads the code point to at least four hex digits before lookup. For example, 0xae becomes
     * "00ae", so it matches keys built the same way.
     */
    public static int getEmojiResource(int codePoint){
        String codePointStr = getCodePointString(codePoint);
        return getEmojiResource(codePointStr);
    }

    /**
     * Returns null on a miss instead of a sentinel value.
     */
    public static Emoji getEmoji(String codePointStr){
        return emojiMap.get(codePointStr.toLowerCase());
    }

    /**
     * Uses the same formatting as the int overload of getEmojiResource, so 0xa9 is looked up as
     * "00a9".
     */
    public static Emoji getEmoji(int codePoint){
        String codePointStr = getCodePointString(codePoint);
        return getEmoji(codePointStr);
    }

    /**
     * Falls back to an empty string when nothing is registered, so callers never get null from
     * here.
     */
    public static String getEmojiStrValue(String codePointStr){
        Emoji emoji = getEmoji(codePointStr);
        return emoji != null ? emoji.strValue : "";
    }

    /**
     * Parses chars from startPosition up to startPosition + length, clamped to the end of the
     * text. A negative length means everything to the end. The emoji spans are laid down again
     * from scratch on each call.
     */
    public static void decodeEmoji(Context context, Spannable text, int emojiSize, int emojiAlignment, int textSize, int startPosition, int length){
        int count = text.length();
        int processLength = count - startPosition;
        // Example: text length 10, startPosition 2, length 3. processLength is 8, and 3 < 8, so
        // count = 5 and chars 2 to 4 are scanned. With length -1 or length 8 or more, count stays
        // 10.
        if(length >= 0 && length < processLength){
            count = startPosition + length;
        }

        // Spans are removed over the whole text, not only over the scanned range. Spans outside
        // the range are therefore gone after the call and are not re-added.
        EmojiIconSpan[] oldSpans = text.getSpans(0, text.length(), EmojiIconSpan.class);
        for (EmojiIconSpan oldSpan : oldSpans)
        {
            text.removeSpan(oldSpan);
        }

        // The loop advances inside its body by emojiCount, which is always at least one code
        // point's char count, so it cannot stall.
        for (int i = startPosition; i < count; ) {
            int icon = 0;
            int codePoint1 = 0;
            int codePoint2 = 0;
            int codePoint3 = 0;
            int emojiCount = 0;
            int emojiCount2 = 0;
            int emojiCount3 = 0;
            // codePointAt joins a surrogate pair into one code point. charCount is then 2 for
            // supplementary code points and 1 otherwise, so emojiCount is measured in chars, not
            // code points.
            codePoint1 = Character.codePointAt(text, i);
            emojiCount = Character.charCount(codePoint1);

            // Single code point emojis match directly; otherwise try sequences of two, then three code points
            Emoji emoji = EmojiParser.getEmoji(codePoint1);
            if(emoji != null){
                // Only a codePointTypeCount of 1 is taken as a single-code-point match. Any other
                // value means the first code point starts a longer sequence, so its own resId is
                // not used.
                if(emoji.codePointTypeCount == 1) {
                    icon = emoji.resId;
                }else {
                    // The second code point is read only if it starts before count. Otherwise icon
                    // stays 0, emojiCount2 stays 0, and the three-point attempt below is skipped
                    // as well.
                    if( i + emojiCount < count) {
                        codePoint2 = Character.codePointAt(text, i + emojiCount);
                        emojiCount2 = Character.charCount(codePoint2);
                        // The key joins the hex parts with underscores, for example "0031_20e3".
                        // On a hit, the span widens to cover the second code point's chars too.
                        icon = EmojiParser.getEmojiResource(EmojiParser.getCodePointString(new int[]{codePoint1, codePoint2}));
                        if(icon > 0){
                            emojiCount += emojiCount2;
                        }
                    }

                    // Runs only when the pair missed and a second code point was actually read.
                    // Example: a three-code-point run of single chars whose pair key misses but
                    // whose triple key is registered ends with emojiCount = 1 + 1 + 1 = 3.
                    if(icon == 0 && emojiCount2 != 0 && i + emojiCount + emojiCount2 < count) {
                        codePoint3 = Character.codePointAt(text, i + emojiCount + emojiCount2);
                        emojiCount3 = Character.charCount(codePoint3);
                        icon = EmojiParser.getEmojiResource(EmojiParser.getCodePointString(new int[]{codePoint1, codePoint2, codePoint3}));
                        if(icon > 0){
                            emojiCount += emojiCount2 + emojiCount3;
                        }
                    }
                }
            }else {
                // A first code point with no entry of its own can still begin a registered
                // sequence. So the same pair-then-triple search runs here as in the branch above.
                if( i + emojiCount < count) {
                    codePoint2 = Character.codePointAt(text, i + emojiCount);
                    emojiCount2 = Character.charCount(codePoint2);
                    icon = EmojiParser.getEmojiResource(EmojiParser.getCodePointString(new int[]{codePoint1, codePoint2}));if(icon > 0){
                        emojiCount += emojiCount2;
                    }
                }

                // Same guard as in the matched branch: the triple is tried only after a failed
                // pair lookup that did read a second code point.
                if(icon == 0 && emojiCount2 != 0 && i + emojiCount + emojiCount2 < count) {
                    codePoint3 = Character.codePointAt(text, i + emojiCount + emojiCount2);
                    emojiCount3 = Character.charCount(codePoint3);
                    icon = EmojiParser.getEmojiResource(EmojiParser.getCodePointString(new int[]{codePoint1, codePoint2, codePoint3}));
                    if(icon > 0){
                        emojiCount += emojiCount2 + emojiCount3;
                    }
                }
            }

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the emoji outside the
            // span.
            if(icon > 0) {
                // The span covers exactly the chars counted in emojiCount.
                text.setSpan(new EmojiIconSpan(context, icon, emojiSize, emojiAlignment, textSize),
                        i, i + emojiCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // On a miss, emojiCount is still the first code point's char count, so the scan moves
            // one code point forward. On a hit it jumps past the whole matched sequence, and a
            // sequence is never split across two spans.
            i += emojiCount;
        }
    }

    /**
     * Joins the padded hex of each code point with "_". For example, {49, 65039, 8419} becomes
     * "0031_fe0f_20e3". An empty array yields "".
     */
    private static String getCodePointString(int[] codePoints){
        StringBuffer stringBuffer = new StringBuffer();
        int len = codePoints.length;
        if(len > 0){
            stringBuffer.append(getCodePointString(codePoints[0]));
        }
        // Starting at index 1 places an underscore between parts but never before the first or
        // after the last.
        for(int i = 1;i < len;i++){
            stringBuffer.append("_");
            stringBuffer.append(getCodePointString(codePoints[i]));
        }
        return stringBuffer.toString();
    }

    // Hex string of the code point, zero-padded to at least 4 digits
    private static String getCodePointString(int codePoint){
        // Integer.toHexString already returns lowercase digits, so keys built here match the
        // lowercase lookup without further change.
        String codePointStr = Integer.toHexString(codePoint);
        int codePointStrLen = codePointStr.length();
        // Only values shorter than four digits are padded. For example, "a9" gets two zeros to
        // become "00a9", while "1f604" stays five digits.
        if(codePointStrLen < 4){
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < 4 - codePointStrLen; i++){
                sb.append("0");
            }

            return sb.toString() + codePointStr;
        }

        return codePointStr;
    }
}
