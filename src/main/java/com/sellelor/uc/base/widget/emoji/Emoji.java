/*
 * Holds one emoji defined by its code points and its drawable resource id. On construction it
 * derives two strings: the emoji as text, and the code points as padded lowercase hex joined by
 * underscores. It also derives the number of code-point rows in the given matrix and the length of
 * the longest row.
 */
package com.sellelor.uc.base.widget.emoji;

public class Emoji {
    public int[] codePoints;
    public int codePointCount;
    public int codePointTypeCount;
    public int maxCodePointCount;
    public String strValue;
    public String codePointStr;
    public int resId;

    public int[][] codePointMatrix;

    public Emoji(int[] codePoints, int resId, int[][] codePointMatrix){
        this.codePoints = codePoints;
        // Reading codePoints.length and codePointMatrix.length here requires both arrays to be
        // non-null.
        codePointCount = codePoints.length;
        codePointTypeCount = codePointMatrix.length;
        maxCodePointCount = getMaxCodePointCount(codePointMatrix);
        this.codePointMatrix = codePointMatrix;
        this.resId = resId;
        toUnicode();
    }

    private void toUnicode(){
        StringBuilder unicodeSB = new StringBuilder();
        StringBuilder codePointStrSB = new StringBuilder();
        int len = codePoints.length;
        for(int i = 0; i < len; i++){
            int codePoint = codePoints[i];
            // Character.toChars turns a code point above U+FFFF into a surrogate pair and throws
            // for an invalid code point. For example, 0x1F600 becomes two chars.
            unicodeSB.append(new String(Character.toChars(codePoint)));
            codePointStrSB.append(getCodePointStr(codePoint));
            // The underscore goes only between code points. For example, {0x23, 0x20E3} gives
            // "0023_20e3".
            if(i < len-1) codePointStrSB.append("_");
        }
        strValue = unicodeSB.toString();
        codePointStr = codePointStrSB.toString();
    }

    private String getCodePointStr(int codePoint){
        // The hex is lowercase and left-padded with zeros to at least four digits. For example,
        // 0xA9 becomes "00a9", and 0x1F600 stays "1f600".
        String codePointStr = Integer.toHexString(codePoint);
        int codePointStrLen = codePointStr.length();
        if(codePointStrLen < 4){
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < 4-codePointStrLen; i++){
                sb.append("0");
            }
            codePointStr = sb.toString()+codePointStr;
        }
        return codePointStr;
    }

    private int getMaxCodePointCount(int[][] codePoints){
        int maxCodePointCount = 0;
        // An empty matrix gives 0.
        for(int[] codePointArray : codePoints){
            maxCodePointCount = Math.max(maxCodePointCount, codePointArray.length);
        }
        return maxCodePointCount;
    }
}
