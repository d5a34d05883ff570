/*
 * Converts picked media into BaseData entities off the main thread, showing a progress popup while
 * it runs. The dataType given at construction picks the branch in doInBackground: a MediaInfo
 * list, an image path or a video path, each taken from the first execute argument. Each branch
 * checks free space in the temp dir against ChatMediaHelper's estimate before converting, and
 * reports through a ReturnData code: 0 with data, -1 when conversion yields null, 150 when space
 * is short, and 11 for any other dataType. onPostExecute dismisses the popup, tells the user about
 * failures when the context is an Activity, passes the result to the listener, and then drops both
 * listener and context.
 */
package com.sellelor.library.im.media;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.PopupWindow;

import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.LocalFileHelper;
import com.sellelor.base.local.ReturnData;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.listener.OnTaskFinishListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MediaInfo集合数据转换为实体数据
 *
 */
public class MediaConvertTask extends AsyncTask<Object, Void, ReturnData>
{
	private final String TAG = MediaConvertTask.class.getSimpleName();

	/**
	 * Passed as dataType to choose which branch doInBackground runs.
	 */
	public static final int DATA_TYPE_MEDIAINFO_LIST = 1;
	public static final int DATA_TYPE_VIDEOPATH = 2;
	public static final int DATA_TYPE_IMAGEPATH = 3;

	private Context context;
	private PopupWindow dialog;
	private OnTaskFinishListener<ReturnData> listener;
	/**
	 * Only the five-argument constructor can turn the popup off; the four-argument one always
	 * enables it.
	 */
	private boolean dialogShowable;
	private int dataType;
	private boolean isCompress;

	/**
	 * When dialogShowable is true the context must be an Activity, because onPreExecute casts it
	 * to show the popup.
	 */
	public MediaConvertTask(Context context, int dataType, OnTaskFinishListener<ReturnData> listener, boolean dialogShowable, boolean isCompress)
	{
		this.context = context;
		this.listener = listener;
		this.dialogShowable = dialogShowable;
		this.dataType = dataType;
		this.isCompress = isCompress;
	}

	public MediaConvertTask(Context context, int dataType, OnTaskFinishListener<ReturnData> listener, boolean isCompress)
	{
		this(context, dataType, listener, true, isCompress);
	}

	@Override
	protected ReturnData doInBackground(Object... params)
	{
		LogUtil.d(TAG, "doinBackground->params is empty:%b", TxtUtil.isEmpty(params));
		ReturnData returnData;

		if (this.dataType == DATA_TYPE_MEDIAINFO_LIST)
		{
			returnData = handleMediaInfoList(params);
		}
		else if (this.dataType == DATA_TYPE_IMAGEPATH)
		{
			returnData = processImagePath(params);
		}
		else if (this.dataType == DATA_TYPE_VIDEOPATH)
		{
			returnData = processVideoPath(params);
		}
		else
		{
			returnData = new ReturnData(11);
		}

		return returnData;
	}

	private ReturnData<List<BaseData>> handleMediaInfoList(Object... params)
	{
		ReturnData<List<BaseData>> returnData = new ReturnData<List<BaseData>>();
		// Copying the list means the conversion works on a snapshot even if the caller's selection
		// changes while the task runs.
		CopyOnWriteArrayList<MediaInfo> srcList = new CopyOnWriteArrayList<MediaInfo>((List<MediaInfo>)params[0]);
		long needSpace = ChatMediaHelper.getSpaceNeed(srcList);
		LogUtil.d(TAG, "convertMediaInfoToData->need space %d bytes", needSpace);

		if (DeviceUtil.isPathHasSpace(LocalFileHelper.getTempDir(), needSpace))
		{
			List<BaseData> mediaList = ChatMediaHelper.convertMediaInfoToData(srcList);
			if (mediaList != null)
			{
				returnData.setCode(0).setData(mediaList);
			}
			else
			{
				returnData.setCode(-1);
			}
		}
		else
		{
			returnData.setCode(150);
		}

		return returnData;
	}

	private ReturnData<BaseData> processImagePath(Object... params)
	{
		ReturnData<BaseData> returnData = new ReturnData<BaseData>();
		// params[0] must be a String path here, and in the video branch too.
		String imagePath = (String)params[0];

		long needSpace = ChatMediaHelper.getSpaceNeed(imagePath);
		LogUtil.d(TAG, "compressImageInfo->need space %d bytes", needSpace);

		if (DeviceUtil.isPathHasSpace(LocalFileHelper.getTempDir(), needSpace))
		{
			ImageData content = ChatMediaHelper.genImageData(imagePath);
			if (content != null)
			{
				returnData.setCode(0).setData(content);
			}
			else
			{
				returnData.setCode(-1);
			}
		}
		else
		{
			returnData.setCode(150);
		}

		return returnData;
	}

	private ReturnData<BaseData> processVideoPath(Object... params)
	{
		ReturnData<BaseData> returnData = new ReturnData<BaseData>();
		String videoPath = (String)params[0];

		long needSpace = ChatMediaHelper.getSpaceNeed(videoPath);
		LogUtil.d(TAG, "compressImageInfo->need space %d bytes", needSpace);

		if (DeviceUtil.isPathHasSpace(LocalFileHelper.getTempDir(), needSpace))
		{
			VideoData content = ChatMediaHelper.genVideoData(videoPath);
			if (content != null)
			{
				returnData.setCode(0).setData(content);
			}
			else
			{
				returnData.setCode(-1);
			}
		}
		else
		{
			returnData.setCode(150);
		}

		return returnData;
	}

	@Override
	protected void onPreExecute()
	{
		LogUtil.d(TAG, "onPreExecute->loading dialog showable : %b", dialogShowable);
		if (dialogShowable)
		{
			this.dialog = DialogUtil.showProgressMsg((Activity)this.context, context.getString(R.string.common_waiting_msg));
		}
		super.onPreExecute();
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void onPostExecute(final ReturnData returnData)
	{
		LogUtil.d(TAG, "onPostExecute-> rm = %s", returnData);
		if (this.dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}

		// A failure is shown to the user only when there is an Activity to show it on; otherwise
		// the result goes straight to the listener.
		if (!returnData.isSuccess() && this.context instanceof Activity)
		{
			switch (returnData.getCode())
			{
				// 存储空间不足
				case 150:
					// For code 150 the listener is called only when the user presses the alert's
					// button.
					handleNoSpaceResult(returnData);
					break;
				default:
					ToastUtil.showToast(context, context.getString(R.string.chat_media_convert_failure_msg), true);
					callBackResult(returnData);
					break;
			}
		}
		else
		{
			callBackResult(returnData);
		}
		super.onPostExecute(returnData);
	}

	/**
	 * Clearing both fields makes any later call skip the listener and stops the task from holding
	 * the Activity.
	 */
	private void callBackResult(ReturnData returnData)
	{
		if (this.listener != null)
			this.listener.onFinish(returnData);

		this.listener = null;
		this.context = null;
	}

	private void handleNoSpaceResult(final ReturnData returnData)
	{
		// The message is chosen by whether an SD card is present.
		int msgId = DeviceUtil.hasSDCard() ? R.string.common_sdcard_full_msg : R.string.common_disk_full_msg;
		DialogInterface.OnClickListener posBtnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				callBackResult(returnData);
			}
		};
		DialogUtil.showAlertMessage(null, context.getString(msgId), context, posBtnListener, null, false);
	}

	@Override
	protected void onCancelled()
	{
		LogUtil.w(TAG, "onCancelled->unexpected convert task cancelled");
		if (this.dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
		// When the task is cancelled, the listener still gets a result, with code -1.
		callBackResult(new ReturnData(-1));
		super.onCancelled();
	}
}
