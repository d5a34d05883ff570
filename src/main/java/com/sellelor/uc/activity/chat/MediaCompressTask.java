/*
 * Copies or reads selected images and videos off the UI thread, turns them into MediaContent
 * objects and reports the outcome to a listener. The constructor fixes which of three input kinds
 * execute() receives. onPreExecute may show a waiting dialog, doInBackground checks free space and
 * then calls MediaHelper, and onPostExecute or onCancelled dismisses the dialog and drops the
 * context and listener. The result is a ReturnMessage whose errorCode is 0 with a body when work
 * succeeds, -1 when MediaHelper returns null, or 201 when the target directory lacks space.
 */
package com.sellelor.uc.activity.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.thrift.MediaContent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 异步压缩选中的图片/视频并转换为pb的MediaContent格式
 */
public class MediaCompressTask extends AsyncTask<Object, Void, ReturnMessage> {
    private final String TAG = MediaCompressTask.class.getSimpleName();

    //生成pb的MediaContent需要的入参
    public static final int COMPRESS_TYPE_MEDIAINFO = 1; //从SelectedMediaList生成
    /**
     * These values only pick the branch in doInBackground and are not compared with
     * MediaInfo.mediaType, where 3 means video.
     */
    public static final int COMPRESS_TYPE_IMAGEPATH = 3;//从图片路径生成
    public static final int COMPRESS_TYPE_VIDEOPATH = 2;//从视频路径生成
    private Context context;
    /**
     * Holds the progress dialog from onPreExecute until onPostExecute or onCancelled; stays null
     * when dialogShowable is false.
     */
    private Dialog dialog;

    private boolean dialogShowable = false;
    private int compressType;
    private OnTaskFinishListener<ReturnMessage> listener;

    /**
     * 生成pb文件
     *
     * @param context          上下文
     * @param compressType     文件类型包括视频、图片、返回已选中转换成pb
     * @param listener         任务结束回调
     * @param dialogShowable   true： 展示圆圈样式的dialog;false:反之
     */
    public MediaCompressTask(Context context, int compressType, OnTaskFinishListener<ReturnMessage> listener, boolean dialogShowable) {
        this.context = context;
        this.listener = listener;
        this.dialogShowable = dialogShowable;
        this.compressType = compressType;
    }

    /**
     * Runs on a worker thread. params[0] must match compressType: a
     * CopyOnWriteArrayList<MediaInfo> for COMPRESS_TYPE_MEDIAINFO, otherwise a String path, and a
     * mismatched type throws ClassCastException. An unrecognised compressType returns the new
     * ReturnMessage without setting anything.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected ReturnMessage doInBackground(Object... params) {
        LogUtil.d(TAG, "doinBackground->params = %s", params);

        ReturnMessage rm = new ReturnMessage();
        if (compressType == COMPRESS_TYPE_MEDIAINFO) {//参数为CopyOnWriteArrayList<MediaInfo>

            CopyOnWriteArrayList<MediaInfo> srcList = (CopyOnWriteArrayList<MediaInfo>) params[0];
            long needSpace = MediaHelper.getSpaceNeed(srcList);
            LogUtil.d(TAG, "compressMediaInfo->need space %d bytes", needSpace);
            // For a list, space is checked against the root path; the path branches below check
            // the user image or video directory instead. Example: three files of 2 MB each need 6
            // MB free, otherwise errorCode becomes 201 and nothing is compressed.
            if (DeviceUtil.isPathHasSpace(Configuration.getRootPath(), needSpace)) {
                List<MediaContent> mediaList = MediaHelper.compressMediaInfo(srcList);
                if (mediaList != null) {
                    rm.errorCode = 0;
                    rm.body = mediaList;
                } else {
                    rm.errorCode = -1;
                }
            } else {
                rm.errorCode = 201;
            }
        } else if (compressType == COMPRESS_TYPE_IMAGEPATH) {//参数为String
            String imagePath = (String) params[0];
            long needSpace = MediaHelper.getSpaceNeed(imagePath);
            LogUtil.d(TAG, "compressImageInfo->need space %d bytes", needSpace);
            if (DeviceUtil.isPathHasSpace(Configuration.getUserImageDirectoryPath(), needSpace)) {
                MediaContent media = MediaHelper.compressImage(imagePath);
                if (media != null) {
                    rm.errorCode = 0;
                    rm.body = media;
                } else {
                    rm.errorCode = -1;
                }
            } else {
                rm.errorCode = 201;
            }
        } else if (compressType == COMPRESS_TYPE_VIDEOPATH) {//参数为String
            String videoPath = (String) params[0];
            long needSpace = MediaHelper.getSpaceNeed(videoPath);
            LogUtil.d(TAG, "compressImageInfo->need space %d bytes", needSpace);
            if (DeviceUtil.isPathHasSpace(Configuration.getUserVideoDirectoryPath(), needSpace)) {
                MediaContent media = MediaHelper.compressVideo(videoPath);
                if (media != null) {
                    rm.errorCode = 0;
                    rm.body = media;
                } else {
                    rm.errorCode = -1;
                }
            } else {
                rm.errorCode = 201;
            }
        }

        return rm;
    }

    @Override
    protected void onPreExecute() {
        LogUtil.d(TAG, "onPreExecute->loading dialog showable : %b", dialogShowable);
        // Runs on the UI thread before doInBackground starts, so the dialog stays up for the whole
        // background work.
        if (dialogShowable) {
            String msg = context.getString(R.string.common_waiting_msg);
            dialog = PromptUtil.showProgressMessage(msg, context, null);
        }

        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ReturnMessage rm) {
        LogUtil.d(TAG, "onPostExecute-> rm = %s", rm);

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Prompts are shown only when the context is an Activity; otherwise the failure reaches
        // the caller only through the listener. Code 201 picks the SD-card or disk-full text from
        // DeviceUtil.hasSDCard(), and every other failure shows the generic compression-failure
        // text.
        if (!rm.isSuccessFul() && (context instanceof Activity)) {
            switch (rm.errorCode) {
                case 201:
                    int strId = DeviceUtil.hasSDCard() ? R.string.common_sdcard_full_msg : R.string.common_disk_full_msg;
                    PromptUtil.showProgressResult(context, context.getString(strId), -1, null);
                    break;

                default:
                    PromptUtil.showProgressResult(context, context.getString(R.string.chat_media_compress_failure_msg), -1, null);
                    break;
            }
        }

        if (listener != null) {
            listener.onFinish(rm);
        }
        // Clearing the listener and context after delivery stops the finished task from holding on
        // to the caller's Activity.
        listener = null;
        context = null;
        super.onPostExecute(rm);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task never reaches onPostExecute, so the listener is not called; only the
        // dialog and references are released.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        listener = null;
        context = null;
        super.onCancelled();
    }
}
