package com.sellelor.uc.base.util;

/**
 * 用户自定义TAG类
 */
public class Tag {
	/**
	 * 自定义tag
	 */
	protected Object mTag;
	
	/**
	 * 设置自定义tag
	 * @param tag     自定义tag
	 */
	public void setTag(Object tag){
		// Accepts any object, including null. getTag returns null until this is called.
		mTag = tag;
	}
	
	/**
	 * 获取自定义tag
	 */
	public Object getTag(){
		return mTag;
	}
}
