/*
 * A Serializable record of one media file: its name, path, size, duration, type and id. equals and
 * hashCode use the id alone, and the preview screen relies on that when it finds and removes
 * selected items.
 */
package com.sellelor.library.im.media;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * 媒体实体对象
 *
 */
public class MediaInfo implements Serializable
{
	private static final long serialVersionUID = 7999628373459918624L;

	public String fileName;   // 媒体名称
	public int duration;     // 媒体时长
	public long size;         // 媒体文件大小
	public String data;       // 媒体资源完整路径
	public int id;      // 媒体Id
	public int mediaType;   //类型,图片还是视频
	/**
	 * Transient, so it is null after deserialization; weak, so the bitmap can be reclaimed at any
	 * time, and readers must check get().
	 */
	public transient WeakReference<Bitmap> thumbRef;  //视频的缩率图


	/**
	 * Two items with the same id are equal even if their paths differ; an item built from a path
	 * alone keeps id 0 and so equals any other id-0 item.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (other == null)
			return false;
		if (getClass() != other.getClass())
			return false;
		MediaInfo mThis = this;
		MediaInfo mOther = (MediaInfo)other;
		if (mThis.id != mOther.id)
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return "MediaInfo{" +
				"fileName='" + fileName + '\'' +
				", duration=" + duration +
				", size=" + size +
				", data='" + data + '\'' +
				", id=" + id +
				", mediaType=" + mediaType +
				'}';
	}
}
