/*
 * Downloads one url to a local file on a background thread. Then, on the UI thread, it shows the
 * file in every ImageView that RemoteGifLoader registered under that url, as a GIF or, if that
 * fails, as a plain bitmap. RemoteGifLoader.setBitmap starts it, and it clears the url's entry
 * when done.
 */
package com.sellelor.uc.base.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.rest.UCClient;

import java.util.Set;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifIOException;

/**
 * 功能描述: imageView加载远程gif图片后台任务
 */
class RemoteFileLoadTask extends AsyncTask<Integer, Void, String>{
	public static final String Tag = "RemoteFileLoadTask";
	Context context;
	String url;
	String localPath;
	ImageView iv;
	int failedResourceId;

	public RemoteFileLoadTask(Context context, String url, String localPath, ImageView iv, int failedResourceId){
		this.context = context;
		this.url = url;
		this.localPath = localPath;
		this.iv = iv;
		this.failedResourceId = failedResourceId;
	}

	@Override
	protected String doInBackground(Integer... params){
		if(!TextUtils.isEmpty(url)){
			// Returns localPath only when the download succeeds; an empty url or a failed download
			// yields null, which onPostExecute treats as failure.
			ReturnMessage rm = UCClient.getInstance().downloadFile(url, localPath);
			if(rm.isSuccessFul()){
				return localPath;
			}
		}
		return null;
	}

	protected void onPostExecute(String localPath){
		// Views are updated only while the url is still registered, since release() clears the
		// map; without a path they get the failure image.
		if(RemoteGifLoader.urlMaps.containsKey(url)){
			Set<ImageView> views = RemoteGifLoader.urlMaps.get(url);
			for(ImageView view : views){
				if(StringUtil.isEmpty(localPath)){
					view.setImageResource(failedResourceId);
					continue;
				}
				try{
					GifDrawable gifFromAssets = new GifDrawable(localPath);
					view.setImageDrawable(gifFromAssets);
				} catch (GifIOException e) {
					// 非gif格式时按普通图片加载
					LocalBitmapLoader.setBitmap(context, localPath, view, failedResourceId);
				} catch (Exception e){
					// Any other error is logged, and the view keeps the failure image that
					// setBitmap set as a placeholder.
					LogUtil.e(Tag, "setBitmap exception: " + e.getMessage());
				}
			}
			// Removing the entry sends a later setBitmap for this url to the file cache check
			// instead of into a finished task's set.
			RemoteGifLoader.urlMaps.remove(url);
		}
	}
}
