/*
 * Maps emoji group names to drawable resource ids, which are looked up by name at runtime, and
 * builds id arrays for two further emoji lists through parser helpers. A lazily created singleton
 * stores the first Context in a static field. readEmojiMap fills the static map once with the
 * "people" group, and readEmoji reads that stored context, so a context has to be set before any
 * lookup runs.
 */
package com.sellelor.base.emoji;

import android.content.Context;

import com.sellelor.base.util.TxtUtil;

import java.util.HashMap;
import java.util.Map;

public class EmojiFactory {
    private static String TAG = EmojiFactory.class.getSimpleName();

    /**
     * EmojiFactory单例
     */
    private static EmojiFactory emojiFactory;

    /**
     * Context
     */
    private static Context mContext;

    /**
     * 资源文件ID映射关系
     */
    public static Map<String, Integer[]> emojiMap = new HashMap<String, Integer[]>();

    private EmojiFactory(Context context) {
        // The context is stored before the map is read, because readEmoji uses the static field
        // and not a parameter.
        mContext = context;
        readEmojiMap(mContext);
    }

    public static EmojiFactory getInstance(Context context) {
        // Only the first call's context is used; later calls get the existing instance and their
        // argument is ignored.
        if (null == emojiFactory) {
            emojiFactory = new EmojiFactory(context);
        }
        return emojiFactory;
    }

    /**
     * The map is filled only once, while it is empty. readEmoji reads the static mContext, which
     * takes this parameter when no context is kept yet.
     */
    public static void readEmojiMap(Context context) {
        // The map is public and non-final, so it may have been set to null from outside and is
        // recreated here.
        if (emojiMap == null) {
            emojiMap = new HashMap<String, Integer[]>();
        }
        if (mContext == null) {
            mContext = context;
        }
        if (emojiMap.size() == 0) {
            emojiMap.put("people", readEmoji(People.DATA));
        }
    }

    private static Integer[] readEmoji(String[] emojisName) {
        if (TxtUtil.isEmpty(emojisName)) {
            return null;
        }

        Integer[] resourcesId = new Integer[emojisName.length];
        for (int i = 0; i < emojisName.length; i++) {
            String emojiName = emojisName[i];
            // A name such as "smile" is looked up as drawable "emoji_smile" in the app's own
            // package; getIdentifier returns 0 when no such drawable exists, and that 0 is stored
            // as is.
            int resourceId = mContext.getResources().getIdentifier("emoji_" + emojiName, "drawable", mContext.getPackageName());
            resourcesId[i] = resourceId;
        }
        return resourcesId;
    }

    public static Map<String, Integer[]> getEmojiMap() {
        return emojiMap;
    }

    /**
     * Resolves ids for EmojiData.EmojiData through EmojiIconHandler; the result has the same
     * length and order as that array.
     */
    public static Integer[] getEmojiResourceIdArray() {
        Integer[] emojiResourceIds = new Integer[EmojiData.EmojiData.length];
        int len = emojiResourceIds.length;
        for (int i = 0; i < len; i++) {
            int resourceId = EmojiIconHandler.getEmojiResource(EmojiData.EmojiData[i]);
            emojiResourceIds[i] = resourceId;
        }
        return emojiResourceIds;
    }

    /**
     * Same as the method above, but for EmojiData.EmojiPanelData and resolved through EmojiParser.
     */
    public static Integer[] getEmojiResIdArray() {
        Integer[] emojiResourceIds = new Integer[EmojiData.EmojiPanelData.length];
        int len = emojiResourceIds.length;
        for (int i = 0; i < len; i++) {
            emojiResourceIds[i] = EmojiParser.getEmojiResource(EmojiData.EmojiPanelData[i]);
        }
        return emojiResourceIds;
    }

}
