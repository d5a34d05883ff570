/*
 * Lazily created singleton that turns Chinese text into lowercase pinyin using ICU's Han-Latin
 * then Latin-ASCII transliteration; null becomes an empty string.
 */
package com.sellelor.sdk.control.main.audio;

import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * 汉字转拼音(小写,不带声调和空格)
 */
public class CharacterParser {
    private static CharacterParser mInstance;
    private Transliterator mTransliterator;

    public static synchronized CharacterParser getInstance() {
        if (mInstance == null) {
            mInstance = new CharacterParser();
        }
        return mInstance;
    }

    private CharacterParser() {
        mTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
    }

    public String getSelling(String chs) {
        if (chs == null) {
            return "";
        }
        // For example, 北京 becomes bei jing after transliteration, then beijing once spaces are
        // removed and the text is lowercased.
        return mTransliterator.transliterate(chs).replace(" ", "").toLowerCase(Locale.ENGLISH);
    }
}
