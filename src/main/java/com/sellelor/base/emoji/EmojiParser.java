/*
 * Maps emoji code points, and short sequences of them, to drawable resource ids, then places
 * EmojiIconSpan image spans over matching runs in a Spannable. A static initializer fills one
 * shared lookup table once, keyed by each Emoji's codePointStr. The int-based lookups and
 * decodeEmoji build keys through getCodePointString as lowercase hex, each code point padded to at
 * least four digits and joined by underscores, while the String-based lookups only lowercase what
 * they are given; an entry is found only when its codePointStr uses that same form. decodeEmoji
 * scans the text one code point at a time, using a single-code-point entry where one fits and
 * otherwise trying a pair and then a triple.
 */
package com.sellelor.base.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;

import com.sellelor.base.R;

import java.util.HashMap;

/**
 * the emoji parser
 */
public class EmojiParser {
	
	/**
	 * Shared by every lookup and written only by initEmoji, which is called only from the static
	 * initializer, so it is complete once the class is initialized and only read afterwards. One
	 * drawable can sit under several keys.
	 */
	private static final HashMap<String, Emoji> emojiMap = new HashMap<String, Emoji>();
    
    static {
    	initEmoji(new int[][]{{0x1F604}}, R.drawable.emoji_1f604);
		initEmoji(new int[][]{{0x1F60A}}, R.drawable.emoji_1f60a);
		initEmoji(new int[][]{{0x1F603}}, R.drawable.emoji_1f603);
		initEmoji(new int[][]{{0x1F60D}}, R.drawable.emoji_1f60d);
		initEmoji(new int[][]{{0x263A}}, R.drawable.emoji_263a);
		initEmoji(new int[][]{{0x1F61A}}, R.drawable.emoji_1f61a);
		initEmoji(new int[][]{{0x1F633}}, R.drawable.emoji_1f633);
		initEmoji(new int[][]{{0x1F632}}, R.drawable.emoji_1f632);
		initEmoji(new int[][]{{0x1F613}}, R.drawable.emoji_1f613);
		initEmoji(new int[][]{{0x1F601}}, R.drawable.emoji_1f601);
		initEmoji(new int[][]{{0x1F61C}}, R.drawable.emoji_1f61c);
		
		initEmoji(new int[][]{{0x1F60C}}, R.drawable.emoji_1f60c);
		initEmoji(new int[][]{{0x1F62A}}, R.drawable.emoji_1f62a);
		initEmoji(new int[][]{{0x1F609}}, R.drawable.emoji_1f609);
		initEmoji(new int[][]{{0x1F60F}}, R.drawable.emoji_1f60f);
		initEmoji(new int[][]{{0x1F61E}}, R.drawable.emoji_1f61e);
		initEmoji(new int[][]{{0x1F614}}, R.drawable.emoji_1f614);
		initEmoji(new int[][]{{0x1F622}}, R.drawable.emoji_1f622);
		initEmoji(new int[][]{{0x1F602}}, R.drawable.emoji_1f602);
		initEmoji(new int[][]{{0x1F62D}}, R.drawable.emoji_1f62d);
		initEmoji(new int[][]{{0x1F631}}, R.drawable.emoji_1f631);
		initEmoji(new int[][]{{0x1F621}}, R.drawable.emoji_1f621);
		initEmoji(new int[][]{{0x1F616}}, R.drawable.emoji_1f616);
		initEmoji(new int[][]{{0x1F637}}, R.drawable.emoji_1f637);
		initEmoji(new int[][]{{0x1F612}}, R.drawable.emoji_1f612);
		initEmoji(new int[][]{{0x1F61D}}, R.drawable.emoji_1f61d);
		initEmoji(new int[][]{{0x1F618}}, R.drawable.emoji_1f618);
		initEmoji(new int[][]{{0x1F628}}, R.drawable.emoji_1f628);
		initEmoji(new int[][]{{0x1F47F}}, R.drawable.emoji_1f47f);
		initEmoji(new int[][]{{0x1F625}}, R.drawable.emoji_1f625);
		initEmoji(new int[][]{{0x1F630}}, R.drawable.emoji_1f630);
		initEmoji(new int[][]{{0x1F623}}, R.drawable.emoji_1f623);
		initEmoji(new int[][]{{0x1F620}}, R.drawable.emoji_1f620);
    	
    	initEmoji(new int[][]{{0x1F64F}}, R.drawable.emoji_1f64f);
    	initEmoji(new int[][]{{0x1F44D}}, R.drawable.emoji_1f44d);
    	initEmoji(new int[][]{{0x1F44E}}, R.drawable.emoji_1f44e);
    	initEmoji(new int[][]{{0x1F44C}}, R.drawable.emoji_1f44c);
    	initEmoji(new int[][]{{0x270A}}, R.drawable.emoji_270a);
    	initEmoji(new int[][]{{0x1F4AA}}, R.drawable.emoji_1f4aa);
    	initEmoji(new int[][]{{0x270C}}, R.drawable.emoji_270c);
    	initEmoji(new int[][]{{0x1F44F}}, R.drawable.emoji_1f44f);
    	initEmoji(new int[][]{{0x1F64C}}, R.drawable.emoji_1f64c);
    	initEmoji(new int[][]{{0x261D}}, R.drawable.emoji_261d);
    	initEmoji(new int[][]{{0x1F446}}, R.drawable.emoji_1f446);
    	initEmoji(new int[][]{{0x1F449}}, R.drawable.emoji_1f449);
    	initEmoji(new int[][]{{0x1F447}}, R.drawable.emoji_1f447);
    	initEmoji(new int[][]{{0x1F448}}, R.drawable.emoji_1f448);
    	initEmoji(new int[][]{{0x1F440}}, R.drawable.emoji_1f440);
    	initEmoji(new int[][]{{0x1F444}}, R.drawable.emoji_1f444);
    	initEmoji(new int[][]{{0x2764}}, R.drawable.emoji_2764);
    	initEmoji(new int[][]{{0x1F494}}, R.drawable.emoji_1f494);
    	initEmoji(new int[][]{{0x26A1}}, R.drawable.emoji_26a1);
    	initEmoji(new int[][]{{0x1F319}}, R.drawable.emoji_1f319);
    	initEmoji(new int[][]{{0x2728}}, R.drawable.emoji_2728);
    	initEmoji(new int[][]{{0x2600}}, R.drawable.emoji_2600);
    	initEmoji(new int[][]{{0x1F31F}}, R.drawable.emoji_1f31f);
    	initEmoji(new int[][]{{0x2601}}, R.drawable.emoji_2601);
    	initEmoji(new int[][]{{0x1F4A6}}, R.drawable.emoji_1f4a6);
    	initEmoji(new int[][]{{0x1F4A8}}, R.drawable.emoji_1f4a8);
    	initEmoji(new int[][]{{0x1F31F}}, R.drawable.emoji_1f31f);
    	initEmoji(new int[][]{{0x26C4}}, R.drawable.emoji_26c4);
    	initEmoji(new int[][]{{0x1F343}}, R.drawable.emoji_1f343);
    	initEmoji(new int[][]{{0x1F342}}, R.drawable.emoji_1f342);
    	initEmoji(new int[][]{{0x1F33B}}, R.drawable.emoji_1f33b);
    	initEmoji(new int[][]{{0x1F33A}}, R.drawable.emoji_1f33a);
    	initEmoji(new int[][]{{0x1F380}}, R.drawable.emoji_1f380);
    	initEmoji(new int[][]{{0x1F381}}, R.drawable.emoji_1f381);
    	initEmoji(new int[][]{{0x1F382}}, R.drawable.emoji_1f382);
    	initEmoji(new int[][]{{0x1F383}}, R.drawable.emoji_1f383);
    	initEmoji(new int[][]{{0x1F384}}, R.drawable.emoji_1f384);
    	initEmoji(new int[][]{{0x1F385}}, R.drawable.emoji_1f385);
    	initEmoji(new int[][]{{0x1F388}}, R.drawable.emoji_1f388);
    	initEmoji(new int[][]{{0x1F389}}, R.drawable.emoji_1f389);
    	initEmoji(new int[][]{{0x1F38E}}, R.drawable.emoji_1f38e);
    	initEmoji(new int[][]{{0x1F49D}}, R.drawable.emoji_1f49d);
    	initEmoji(new int[][]{{0x1F451}}, R.drawable.emoji_1f451);
    	
    	initEmoji(new int[][]{{0x1F354}}, R.drawable.emoji_1f354);
    	initEmoji(new int[][]{{0x1F359}}, R.drawable.emoji_1f359);
    	initEmoji(new int[][]{{0x1F361}}, R.drawable.emoji_1f361);
    	initEmoji(new int[][]{{0x1F366}}, R.drawable.emoji_1f366);
    	initEmoji(new int[][]{{0x1F370}}, R.drawable.emoji_1f370);
    	initEmoji(new int[][]{{0x1F35A}}, R.drawable.emoji_1f35a);
    	initEmoji(new int[][]{{0x1F35C}}, R.drawable.emoji_1f35c);
    	initEmoji(new int[][]{{0x1F35E}}, R.drawable.emoji_1f35e);
    	initEmoji(new int[][]{{0x1F37A}}, R.drawable.emoji_1f37a);
    	initEmoji(new int[][]{{0x1F37B}}, R.drawable.emoji_1f37b);
    	initEmoji(new int[][]{{0x1F4A1}}, R.drawable.emoji_1f4a1);
    	initEmoji(new int[][]{{0x1F4A3}}, R.drawable.emoji_1f4a3);
    	initEmoji(new int[][]{{0x1F4A4}}, R.drawable.emoji_1f4a4);
    	initEmoji(new int[][]{{0x1F4B0}}, R.drawable.emoji_1f4b0);
    	initEmoji(new int[][]{{0x1F4BC}}, R.drawable.emoji_1f4bc);
    	initEmoji(new int[][]{{0x1F4E2}}, R.drawable.emoji_1f4e2);
    	initEmoji(new int[][]{{0x1F3E5}}, R.drawable.emoji_1f3e5);
    	initEmoji(new int[][]{{0x1F48A}}, R.drawable.emoji_1f48a);
    	initEmoji(new int[][]{{0x1F489}}, R.drawable.emoji_1f489);
    	initEmoji(new int[][]{{0x26FD}}, R.drawable.emoji_26fd);
    	initEmoji(new int[][]{{0x2708}}, R.drawable.emoji_2708);
    	initEmoji(new int[][]{{0x1F684}}, R.drawable.emoji_1f684);
    	initEmoji(new int[][]{{0x1F695}}, R.drawable.emoji_1f695);
    	initEmoji(new int[][]{{0x1F697}}, R.drawable.emoji_1f697);
    	initEmoji(new int[][]{{0x1F6B2}}, R.drawable.emoji_1f6b2);
    	initEmoji(new int[][]{{0x1F6A2}}, R.drawable.emoji_1f6a2);
    	initEmoji(new int[][]{{0x1F6A5}}, R.drawable.emoji_1f6a5);
    	initEmoji(new int[][]{{0x26A0}}, R.drawable.emoji_26a0);
    	initEmoji(new int[][]{{0x1F454}}, R.drawable.emoji_1f454);
    	initEmoji(new int[][]{{0x1F3A5}}, R.drawable.emoji_1f3a5);
    	initEmoji(new int[][]{{0x1F3C0}}, R.drawable.emoji_1f3c0);
    	initEmoji(new int[][]{{0x1F3BE}}, R.drawable.emoji_1f3be);
    	initEmoji(new int[][]{{0x26BD}}, R.drawable.emoji_26bd);
    	initEmoji(new int[][]{{0x1F3C3}}, R.drawable.emoji_1f3c3);
    	initEmoji(new int[][]{{0x1F3C4}}, R.drawable.emoji_1f3c4);
    	initEmoji(new int[][]{{0x1F3BF}}, R.drawable.emoji_1f3bf);
    	initEmoji(new int[][]{{0x1F3C6}}, R.drawable.emoji_1f3c6);
    	initEmoji(new int[][]{{0x1F3CA}}, R.drawable.emoji_1f3ca);
    	initEmoji(new int[][]{{0x1F6A4}}, R.drawable.emoji_1f6a4);
    	initEmoji(new int[][]{{0x1F3AF}}, R.drawable.emoji_1f3af);
    	initEmoji(new int[][]{{0x1F3A4}}, R.drawable.emoji_1f3a4);
    	initEmoji(new int[][]{{0x26F3}}, R.drawable.emoji_26f3);
    	initEmoji(new int[][]{{0x1F3B1}}, R.drawable.emoji_1f3b1);
    	initEmoji(new int[][]{{0x1F300}}, R.drawable.emoji_1f300);
    	initEmoji(new int[][]{{0x260E}}, R.drawable.emoji_260e);
    	initEmoji(new int[][]{{0x1F528}}, R.drawable.emoji_1f528);
    	initEmoji(new int[][]{{0x1F511}}, R.drawable.emoji_1f511);
    	initEmoji(new int[][]{{0x1F512}}, R.drawable.emoji_1f512);
    	initEmoji(new int[][]{{0x1F4F7}}, R.drawable.emoji_1f4f7);
    	initEmoji(new int[][]{{0x1F4FB}}, R.drawable.emoji_1f4fb);
    	initEmoji(new int[][]{{0x1F4F1}}, R.drawable.emoji_1f4f1);
    	initEmoji(new int[][]{{0x1F4E0}}, R.drawable.emoji_1f4e0);
    	initEmoji(new int[][]{{0x1F4BB}}, R.drawable.emoji_1f4bb);
    	initEmoji(new int[][]{{0x1F4BF}}, R.drawable.emoji_1f4bf);
    	initEmoji(new int[][]{{0x1F4DD}}, R.drawable.emoji_1f4dd);
    	initEmoji(new int[][]{{0xA9}}, R.drawable.emoji_00a9);
    	initEmoji(new int[][]{{0xAE}}, R.drawable.emoji_00ae);
    	initEmoji(new int[][]{{0x1F3A8}}, R.drawable.emoji_1f3a8);
    	initEmoji(new int[][]{{0x1F3B5}}, R.drawable.emoji_1f3b5);
    	initEmoji(new int[][]{{0x1F3B6}}, R.drawable.emoji_1f3b6);
    	initEmoji(new int[][]{{0x1F3E7}}, R.drawable.emoji_1f3e7);
    	initEmoji(new int[][]{{0x1F3AB}}, R.drawable.emoji_1f3ab);
    	initEmoji(new int[][]{{0x1F4E9}}, R.drawable.emoji_1f4e9);
    	initEmoji(new int[][]{{0x1F4EB}}, R.drawable.emoji_1f4eb);
    	
    	//keycap emoji
    	initEmoji(new int[][]{{0x31, 0x20E3}, {0x31, 0xFE0F, 0x20E3}}, R.drawable.emoji_0031_20e3);
    	// Each keycap row lists two spellings, the digit followed by U+20E3 and the digit followed
    	// by U+FE0F then U+20E3, so both forms lead to one drawable; no row is a bare digit.
    	initEmoji(new int[][]{{0x32, 0x20E3}, {0x32, 0xFE0F, 0x20E3}}, R.drawable.emoji_0032_20e3);
    	initEmoji(new int[][]{{0x33, 0x20E3}, {0x33, 0xFE0F, 0x20E3}}, R.drawable.emoji_0033_20e3);
    	initEmoji(new int[][]{{0x34, 0x20E3}, {0x34, 0xFE0F, 0x20E3}}, R.drawable.emoji_0034_20e3);
    	initEmoji(new int[][]{{0x35, 0x20E3}, {0x35, 0xFE0F, 0x20E3}}, R.drawable.emoji_0035_20e3);
    	initEmoji(new int[][]{{0x36, 0x20E3}, {0x36, 0xFE0F, 0x20E3}}, R.drawable.emoji_0036_20e3);
    	initEmoji(new int[][]{{0x37, 0x20E3}, {0x37, 0xFE0F, 0x20E3}}, R.drawable.emoji_0037_20e3);
    	initEmoji(new int[][]{{0x38, 0x20E3}, {0x38, 0xFE0F, 0x20E3}}, R.drawable.emoji_0038_20e3);
    	initEmoji(new int[][]{{0x39, 0x20E3}, {0x39, 0xFE0F, 0x20E3}}, R.drawable.emoji_0039_20e3);
    	initEmoji(new int[][]{{0x30, 0x20E3}, {0x30, 0xFE0F, 0x20E3}}, R.drawable.emoji_0030_20e3);
    	
    	initEmoji(new int[][]{{0x2614}}, R.drawable.emoji_2614);
    }
    
    /**
     * Creates one Emoji per row of the matrix, each given the same resId and the whole matrix, and
     * stores it under its own codePointStr. HashMap.put replaces, so a later call that produces an
     * existing key overwrites the earlier entry instead of adding a second one.
     */
    private static void initEmoji(int[][] codePointMatrix, int resId) {
		for(int[] codePointArray : codePointMatrix) {
			Emoji emoji = new Emoji(codePointArray, resId, codePointMatrix);
		    emojiMap.put(emoji.codePointStr, emoji);
		}
    }
	
	/**
	 * Lowercases the key before lookup so uppercase hex such as 1F604 still matches. Returns 0
	 * when nothing is registered, which decodeEmoji treats as no match because it only sets a span
	 * when resId is above 0. A null key throws NullPointerException.
	 */
	public static int getEmojiResource(String codePointStr) {
		Emoji emoji = emojiMap.get(codePointStr.toLowerCase());
		return (emoji != null) ? emoji.resId : 0;
	}
	
	/**
	 * Converts the code point to the padded hex key first, so 0xA9 is looked up as 00a9 and
	 * 0x1F604 as 1f604.
	 */
	public static int getEmojiResource(int codePoint) {
		String codePointStr = EmojiParser.getCodePointString(codePoint);
		return EmojiParser.getEmojiResource(codePointStr);
	}
	
	/**
	 * Same lookup as getEmojiResource(String), but returns the Emoji itself, or null when the key
	 * is unknown.
	 */
	public static Emoji getEmoji(String codePointStr) {
		return emojiMap.get(codePointStr.toLowerCase());
	}
	
	/**
	 * decodeEmoji calls this for the code point at the current position on its own.
	 */
	public static Emoji getEmoji(int codePoint) {
		String codePointStr = EmojiParser.getCodePointString(codePoint);
		return EmojiParser.getEmoji(codePointStr);
	}
	
	/**
	 * Returns an empty string rather than null for an unknown key, so the result can be appended
	 * without a null check.
	 */
	public static String getEmojiStrValue(String codePointStr) {
		Emoji emoji = getEmoji(codePointStr);
		return (emoji != null) ? emoji.strValue : "";
	}
	
	/**
	 * Rebuilds emoji spans from index up to index + length, clamped to the end of the text; a
	 * negative length also means the end. Characters are never changed, only spans added and
	 * removed. index must be non-negative, since Character.codePointAt throws on a negative
	 * offset. context, emojiSize, emojiAlignment and textSize are passed unchanged to each
	 * EmojiIconSpan.
	 */
	public static void decodeEmoji(Context context, Spannable text, int emojiSize, int emojiAlignment, int textSize, int index, int length) {
		final int textLength = text.length();
        // Example: with 10 chars, index 2 and length 5, the end is 7; length 20 or -1 both give
        // 10. Testing length < textLength - index instead of index + length < textLength keeps a
        // very large length from overflowing int.
        final int lastTextToProcess = (length >= 0 && length < (textLength - index)) ? index + length : textLength;
        
        // Removes every EmojiIconSpan over the whole text, not only the processed range, so
        // repeated calls do not stack spans; spans outside the range are not put back by this
        // call.
        final EmojiIconSpan[] oldSpans = text.getSpans(0, textLength, EmojiIconSpan.class); 
        for(EmojiIconSpan oldSpan : oldSpans) {
            text.removeSpan(oldSpan);
        }
		
		// i moves forward by count, which is at least 1 because charCount returns 1 or 2, so the
		// loop always ends. Skipping a whole matched sequence keeps its parts from being matched
		// again.
		for(int i = index; i < lastTextToProcess; ) {
	    	int resId = 0;
	    	int count = 0, count1 = 0, count2 = 0;
	    	int codePoint1 = 0;
	    	
	    	// codePointAt joins a surrogate pair into one code point and count records whether it
	    	// took 1 or 2 chars; a lone surrogate comes back as itself with count 1.
	    	final int codePoint = Character.codePointAt(text, i);
	    	count = Character.charCount(codePoint);
	    	
	    	final Emoji emoji = EmojiParser.getEmoji(codePoint);
	    	if(emoji != null) {
	    		// A codePointTypeCount of 1 means the entry is used as found. Any other value
	    		// sends the code point to the pair and triple lookups instead, and the
	    		// single-code-point entry's resId is not used.
	    		if(emoji.codePointTypeCount == 1) {
	    			resId = emoji.resId;
	    		} else {
	    			// try a two code point sequence first, then a three code point one
	        		if((i + count) < lastTextToProcess) {
	        			codePoint1 = Character.codePointAt(text, i + count);
	        	    	count1 = Character.charCount(codePoint1);
	        	    	
	        			resId = EmojiParser.getEmojiResource(EmojiParser.getCodePointString(new int[]{codePoint, codePoint1}));
	        			
	        			if(resId > 0) {
	        				count += count1;
	        			} 
	        		}
	        		// count1 is non-zero only when a second code point was read, and the third
	        		// must also start before the end of the range. The triple is tried only after
	        		// the pair missed, and on a hit count covers all three code points.
	        		if(resId == 0 && count1 != 0 && (i + count + count1) < lastTextToProcess) {
	        			final int codePoint2 = Character.codePointAt(text, i + count + count1);
	        	    	count2 = Character.charCount(codePoint2);
	        	    	
	        			resId = EmojiParser.getEmojiResource(EmojiParser.getCodePointString(new int[]{codePoint, codePoint1, codePoint2}));
	        			if(resId > 0) {
	        				count += count1 + count2;
	        			} 
	        		}
	    		}
	    	} else {
	    		// No entry exists for the code point alone, but it may still open a registered
	    		// sequence. Example: for 1, U+FE0F, U+20E3, the pair key 0031_fe0f misses, count1
	    		// is 1, and the triple key 0031_fe0f_20e3 is tried; if it matches the keycap
	    		// entry, count becomes 3. For 1 then U+20E3, the pair key 0031_20e3 is tried, and
	    		// a match makes count 2.
	    		if((i + count) < lastTextToProcess) {
        			codePoint1 = Character.codePointAt(text, i + count);
        	    	count1 = Character.charCount(codePoint1);
        	    	
        			resId = EmojiParser.getEmojiResource(EmojiParser.getCodePointString(new int[]{codePoint, codePoint1}));
        			
        			if(resId > 0) {
        				count += count1;
        			} 
        		}
        		// If both lookups miss, count still holds only the first code point's size, so the
        		// scan moves on by one code point and the next position gets its own chance to
        		// start a sequence.
        		if(resId == 0 && count1 != 0 && (i + count + count1) < lastTextToProcess) {
        			final int codePoint2 = Character.codePointAt(text, i + count + count1);
        	    	count2 = Character.charCount(codePoint2);
        	    	
        			resId = EmojiParser.getEmojiResource(EmojiParser.getCodePointString(new int[]{codePoint, codePoint1, codePoint2}));
        			if(resId > 0) {
        				count += count1 + count2;
        			} 
        		}
	    	}
        	
	    	// A resId of 0 means nothing matched at i, so no span is set and those characters stay
	    	// plain text.
	    	if(resId > 0) {
	    		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
	    		// The span covers exactly count chars.
	    		text.setSpan(new EmojiIconSpan(context, resId, emojiSize, emojiAlignment, textSize), i, i + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	}
	    	
        	i += count;
	    }
	}

	
	/**
	 * Joins the padded hex of each code point with underscores, so {0x31, 0xFE0F, 0x20E3} becomes
	 * 0031_fe0f_20e3. The first element is appended before the loop so the result never starts
	 * with an underscore.
	 */
	private static String getCodePointString(int[] codePoints) {
		StringBuffer stringBuffer = new StringBuffer();
		
		final int len = codePoints.length;
		if(len > 0) {
			stringBuffer.append(EmojiParser.getCodePointString(codePoints[0]));
		}
		
		for(int i = 1; i < len; i++) {
			stringBuffer.append("_");
			stringBuffer.append(EmojiParser.getCodePointString(codePoints[i]));
		}
		
		return stringBuffer.toString();
	}
	
	/**
	 * Integer.toHexString gives lowercase digits with no leading zeros, and the loop pads to four.
	 * For example, 0xA9 gives a9 and then 00a9, while 0x20E3 stays 20e3. 0x1F604 keeps all five
	 * digits as 1f604, since only shorter strings are padded.
	 */
	private static String getCodePointString(int codePoint) {
		String codePointStr = Integer.toHexString(codePoint);
		
		int codePointStrLen = codePointStr.length();
		if(codePointStrLen < 4) {
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < 4 - codePointStrLen; i++) {
				sb.append("0");
			}
			codePointStr = (sb.toString() + codePointStr);
		}
		
		return codePointStr;
	}
}
