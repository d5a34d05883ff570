/*
 * Shows a remote GIF in an ImageView and downloads each url only once at a time. setBitmap uses a
 * cached file named from the url's MD5 when one exists. Otherwise it shows the failure image as a
 * placeholder, records the view in urlMaps and starts one RemoteFileLoadTask for the url, which
 * fills every recorded view when it finishes. release stops the pool and forgets the pending
 * views.
 */
package com.sellelor.uc.base.util;

import android.content.Context;
import android.widget.ImageView;

import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifIOException;

/**
 * 远程加载GIF图片
 */
@NBSInstrumented
public class RemoteGifLoader{
	public static final String Tag = "RemoteGifLoader";

	/**
	 * Maps a url to the views waiting for its download; an entry exists from the moment its task
	 * is started until that task's onPostExecute or a call to release.
	 */
	public static Map<String, Set<ImageView>> urlMaps = new HashMap<String, Set<ImageView>>();
	private static ExecutorService THREAD_POOL;

	public static void setBitmap(Context context, String url, ImageView iv, int failedResourceId){
		if(StringUtil.isEmpty(url)){
			iv.setImageBitmap(NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), failedResourceId));
		}else{
			// Created lazily, and created again after release, which shuts it down and sets it to
			// null.
			if (THREAD_POOL == null || THREAD_POOL.isShutdown())
			{
				int corePoolSize = 5;
				int maximumPoolSize = 10;
				int keepAliveTime = 10;
				THREAD_POOL = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, new BlockingLifoQueue(Integer.MAX_VALUE));
			}
			// A further view for a url that is already downloading joins the set instead of
			// starting another task.
			if(urlMaps.containsKey(url)){
				// 已有相同url的下载任务，等待任务完成后统一设置
				iv.setImageBitmap(NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), failedResourceId));
				Set<ImageView> views = urlMaps.get(url);
				iv.setTag(url);
				views.add(iv);
			}else{
				// The name is always the url's MD5 plus ".jpg", whatever the format, so a GIF
				// decode is tried first and LocalBitmapLoader is used when that decode fails.
				String localPath = Configuration.getUserImageDirectoryPath() + UniqueKeyUtil.generateMD5(url) + ".jpg";
				if(FileUtil.fileExists(localPath)){
					try{
						GifDrawable gifFromAssets = new GifDrawable(localPath);
						iv.setImageDrawable(gifFromAssets);
					} catch (GifIOException e) {
						LocalBitmapLoader.setBitmap(context, localPath, iv, failedResourceId);
					} catch (Exception e){
						LogUtil.e(Tag, "setBitmap exception: " + e.getMessage());
					}
				}else{
					iv.setImageBitmap(NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), failedResourceId));
					Set<ImageView> views = new HashSet<ImageView>();
					views.add(iv);
					urlMaps.put(url, views);
					iv.setTag(url);
					RemoteFileLoadTask task = new RemoteFileLoadTask(context, url, localPath, iv, failedResourceId);
					task.executeOnExecutor(THREAD_POOL);
				}
			}
		}
	}

	public static void release(){
		if(THREAD_POOL != null){
			// shutdown still lets already-submitted tasks run, but their results reach no view
			// because the map is cleared next.
			THREAD_POOL.shutdown();
			THREAD_POOL = null;
		}
		urlMaps.clear();
	}

}
