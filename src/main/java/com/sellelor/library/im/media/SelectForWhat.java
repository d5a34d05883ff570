/*
 * Holds serializable settings for a media picker: single or multiple selection, limits on count,
 * total size and video length, compression, which media kinds to load, bottom bar, confirm button
 * text, and how results come back. Subclasses override onFinish to receive the chosen media list;
 * the base version only logs an error with the extras and list it got.
 */
package com.sellelor.library.im.media;

import android.content.Context;
import android.os.Bundle;

import com.sellelor.base.log.LogUtil;
import com.sellelor.library.im.data.BaseData;

import java.io.Serializable;
import java.util.List;

public class SelectForWhat implements Serializable{
	protected static final String TAG = SelectForWhat.class.getSimpleName();
	private boolean isSingleSelect=false;//单选 ： true  多选 ：false;
	/**
	 * 200*1024*1024 is 209,715,200 bytes, well inside int range. A setMaxSize value beyond about 2
	 * GB cannot be stored in this field.
	 */
	private int maxSize=200*1024*1024;//最多上传200M的大小
	private int maxCount=8;//最多上传8张图片
	private int maxDuration=60;//最长上传60秒的视频
	private boolean autoCompress=true;//是否自动压缩
	private boolean isShowBottomBar=true;
    private boolean isLoadImage=true;
    private boolean isLoadVideo=false;
    /**
     * Any value other than 0 or 1 makes both isReturnForResult and isReturnForCallBack return
     * false.
     */
    private int returnAction=0;//选择完成后返回的动作,0-通过Callback方式回调,1-通过setResult方式返回
    private String confirmSelectBtnText;
	/**
	 * Receives the launching extras and the selected media once picking ends, when a subclass
	 * provides it.
	 */
	public void onFinish(Context context,Bundle oriExtras,List<BaseData> mediaList){
		//Warn: it should not be called, if you need the result override it
			LogUtil.e(TAG,"onFinish->invalid call to not implemented method: %s, %s",oriExtras,mediaList);
	}
	
	public boolean isSingleSelect() {
		return isSingleSelect;
	}
	public void setSingleSelect(boolean isSingleSelect) {
		this.isSingleSelect = isSingleSelect;
	}
	public int getMaxSize() {
		return maxSize;
	}
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
	public int getMaxCount() {
		return maxCount;
	}
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
	public int getMaxDuration() {
		return maxDuration;
	}
	public void setMaxDuration(int maxDuration) {
		this.maxDuration = maxDuration;
	}

	public boolean isAutoCompress() {
		return autoCompress;
	}

	public void setAutoCompress(boolean autoCompress) {
		this.autoCompress = autoCompress;
	}

	public boolean isShowBottomBar() {
		return isShowBottomBar;
	}

	public void setShowBottomBar(boolean isShowBottomBar) {
		this.isShowBottomBar = isShowBottomBar;
	}
	
	public boolean isLoadImage() {
		return isLoadImage;
	}

	public void setLoadImage(boolean isLoadImage) {
		this.isLoadImage = isLoadImage;
	}

	public boolean isLoadVideo() {
		return isLoadVideo;
	}

	public void setLoadVideo(boolean isLoadVideo) {
		this.isLoadVideo = isLoadVideo;
	}

	public int getReturnAction() {
		return returnAction;
	}

	public void setReturnAction(int returnAction) {
		this.returnAction = returnAction;
	}

	public String getConfirmSelectBtnText() {
		return confirmSelectBtnText;
	}

	public void setConfirmSelectBtnText(String confirmSelectBtnText) {
		this.confirmSelectBtnText = confirmSelectBtnText;
	}

	/**
	 * True only for returnAction 1; the default 0 selects the callback path instead.
	 */
	public boolean isReturnForResult() {
		return this.returnAction==1;
	}
	
	public boolean isReturnForCallBack() {
		return this.returnAction==0;
	}
}
