/*
 * Builds arrays of emoji drawable resource ids. readEmojiMap resolves the People.DATA names to
 * drawables called "emoji_" plus each name and stores the result once under the key "people" in a
 * static map. The two getter methods instead map each entry of EmojiData's tables through
 * EmojiIconHandler or EmojiParser. The Context, the instance and the map are all static and shared
 * across callers.
 */
package com.sellelor.uc.base.widget.emoji;

import android.content.Context;

import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.EmojiIconHandler;

import java.util.HashMap;
import java.util.Map;

public class EmojiFactory {
	private static String TAG = EmojiFactory.class.getSimpleName();
	private static EmojiFactory emojiFactory;
	private static Context mContext;
	
	public static Map<String,Integer[]> emojiMap = new HashMap<String,Integer[]>();
	public static Map<String, Integer[]> getEmojiMap() {
		return emojiMap;
	}
	
	private EmojiFactory(Context context) {
		mContext = context;
		readEmojiMap(context);
	}

	/**
	 * The instance is created on the first call, and later calls ignore their context argument.
	 */
	public static EmojiFactory getInstance(Context context) {
		if (emojiFactory == null)
			emojiFactory = new EmojiFactory(context);

		return emojiFactory;
	}
	
	
	public static void readEmojiMap(Context context) {
		if(emojiMap == null) emojiMap = new HashMap<String,Integer[]>();
		// readEmoji resolves names through mContext, so it must be set before the map is filled.
		if(mContext == null) mContext = context;
		// The map is filled only while it is empty, so repeated calls do not resolve the names
		// again.
		if(emojiMap.size() == 0){
			emojiMap.put("people", readEmoji(People.DATA));
		}
		
	}
	
	private static Integer[] readEmoji(String[] datas) {
		Integer[] arr =null;
		if(VerifyUtil.isNullOrEmpty(datas)){
			return arr;
		}
		
		arr= new Integer[datas.length];
		for(int i=0;i<datas.length;i++){
			String str =datas[i];
			// getIdentifier returns 0 when no drawable has that name, so a missing image appears
			// as 0 in the array rather than as an error.
			int id=mContext.getResources().getIdentifier("emoji_"+str, "drawable", mContext.getPackageName());
			arr[i]=id;
		}
		
		return arr;
	}
	
	public static Integer[] getEmojiResourceIdArray(){
		Integer[] emojiIds = new Integer[EmojiData.EmojiData.length];
		for(int i = 0, len = emojiIds.length; i < len; i++){
			// The output array keeps the same order and length as EmojiData.EmojiData.
			int resourceId = EmojiIconHandler.getEmojiResource(EmojiData.EmojiData[i]);
			emojiIds[i] = resourceId;
		}
		return emojiIds;
	}

	public static Integer[] getEmojiResIdArray(){
		Integer[] emojiResIds = new Integer[EmojiData.EmojiPanelData.length];
		for(int i = 0, len = emojiResIds.length; i < len; i++){
			emojiResIds[i] = EmojiParser.getEmojiResource(EmojiData.EmojiPanelData[i]);
		}
		return emojiResIds;
	}
}
