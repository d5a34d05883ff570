/*
 * Holds one emoji as its code point list, a matrix of code point arrays and a drawable resource
 * id. The constructor derives the counts from the list and the matrix, then builds two strings
 * from the list: the emoji text itself and a lowercase hex form joined by underscores. All fields
 * are public and can be changed after construction.
 */
package com.sellelor.base.emoji;

public class Emoji {

    /**
     * Unicode码
     */
    public String strValue;

    /**
     * 码点数字
     */
    public int[] codePoints;

    /**
     * 码点总数
     */
    public int codePointCount;

    /**
     * 码点种类数
     */
    public int codePointTypeCount;
    
    /**
     * 最长码点数量
     */
    public int maxCodePointCount;

    /**
     * 码点字符串
     */
    public String codePointStr;

    /**
     * 码点数组
     */
    public int[][] codePointMatrix;

    /**
     * 资源ID
     */
    public int resId;

    /**
     * @param codePoints 码点列表
     * @param resId  资源id
     * @param codePointMatrix 码点数组
     */
    public Emoji(int[] codePoints, int resId, int[][] codePointMatrix) {
        this.codePoints = codePoints;
        // Throws NullPointerException if codePoints is null, because the length is read here;
        // codePointMatrix must likewise be non-null for the next two lines.
        this.codePointCount = this.codePoints.length;
        // One per row of the matrix, while maxCodePointCount below is the length of its longest
        // row.
        this.codePointTypeCount = codePointMatrix.length;
        this.maxCodePointCount = getMaxCodePointCount(codePointMatrix);
        this.codePointMatrix = codePointMatrix;
        
        this.resId = resId;

        // Must run after codePoints is assigned, since both derived strings are built from it.
        toUnicode();
    }

    private void toUnicode() {
        StringBuilder unicodeSB = new StringBuilder();
        StringBuilder codePointStrSB = new StringBuilder();
        int len = this.codePoints.length;
        for (int i = 0; i < len; i++) {
            int codePoint = this.codePoints[i];
            // Character.toChars gives two chars (a surrogate pair) for code points above 0xFFFF
            // and throws IllegalArgumentException for an invalid code point.
            unicodeSB.append(new String(Character.toChars(codePoint)));
            codePointStrSB.append(this.getCodePointStr(codePoint));
            // The separator goes only between entries, so {0x1F1E8, 0x1F1F3} becomes "1f1e8_1f1f3"
            // with no trailing underscore.
            if (i < len - 1) {
                codePointStrSB.append("_");
            }
        }

        this.strValue = unicodeSB.toString();
        this.codePointStr = codePointStrSB.toString();
    }

    private String getCodePointStr(int codePoint) {
        // hex codePoint, left-padded with zeros to at least 4 chars.
        String codePointStr = Integer.toHexString(codePoint);
        int codePointStrLen = codePointStr.length();
        // 0xA9 gives "a9", which is padded to "00a9"; 0x1F600 gives "1f600", which is already
        // longer than four chars and is left as is.
        if (codePointStrLen < 4) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4 - codePointStrLen; i++) {
                sb.append("0");
            }
            codePointStr = sb.toString() + codePointStr;
        }
        return codePointStr;
    }
    
    private int getMaxCodePointCount(int[][] codePoints) {
        // An empty matrix yields 0.
        int maxCodePointCount = 0;
        for (int[] codePointArray : codePoints) {
            maxCodePointCount = Math.max(maxCodePointCount, codePointArray.length);
        }
        return maxCodePointCount;
    }

}
