/*
 * Uploads attachment files in the background and reports each result by broadcast. upload()
 * records the attachment in the static cache under its subTaskId and starts the service with the
 * attachment as an extra. onHandleIntent reads it back and hands the local file to the file
 * transfer manager. Each callback stores the code and percent, drops the attachment from the cache
 * on success or failure, and broadcasts it as "action_bbs_upload". For a finished video, when
 * needSaveTask allows it, the service also saves the sub-task and then updates the matching
 * subTask through TimerUtil.
 */
package com.sellelor.uc.activity.appcenter;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.appcenter.BBSConstants;
import com.sellelor.uc.biz.appcenter.BBSManager;
import com.sellelor.uc.biz.appcenter.BBSSubTask;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.biz.appcenter.BBSVideo;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBSUploadService extends IntentService {

    public static final String TAG = BBSUploadService.class.getSimpleName();

    /**
     * Unfinished attachments grouped by subTaskId. Each list is locked on itself when it is
     * appended to, copied or trimmed, and the lists stay in the map after they empty.
     */
    public static Hashtable<Long, ArrayList<BBSUploadAttach>> cache = new Hashtable<>();

    public BBSUploadService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.i(TAG, "onCreate");
    }

    public static void upload(final Context context, BBSUploadAttach attach) {
        // An existing list is appended under its lock; a new id gets a fresh one-element list.
        if (cache.containsKey(attach.subTaskId)) {
            ArrayList<BBSUploadAttach> attaches = cache.get(attach.subTaskId);
            synchronized (attaches) {
                attaches.add(attach);
            }
        } else {
            ArrayList<BBSUploadAttach> attaches = new ArrayList<>();
            attaches.add(attach);
            cache.put(attach.subTaskId, attaches);
        }

        Intent intent = new Intent(context, BBSUploadService.class);
        intent.putExtra("extra_bbs_upload_attach", attach);

        // A failure to start the service is only logged, and the attachment stays in the cache.
        try {
            context.startService(intent);
        } catch (Exception ex) {
            LogUtil.w(TAG, "startService -> failed, exception :", ex);
        }
    }

    /**
     * Returns null when nothing was ever uploaded for this id, otherwise a copy of the list.
     */
    public static ArrayList<BBSUploadAttach> getAttachList(long subTaskId) {
        ArrayList<BBSUploadAttach> attaches = cache.get(subTaskId);
        if (attaches == null) {
            return null;
        }
        // Copying under the lock lets callers iterate while upload callbacks remove entries.
        synchronized (attaches) {
            return new ArrayList<>(attaches);
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Later removal from the cache relies on uid equality, because this attachment need not be
        // the same object that upload() cached.
        final BBSUploadAttach attach = (BBSUploadAttach) intent
                        .getSerializableExtra("extra_bbs_upload_attach");

        // Every callback invocation ends by broadcasting the attachment with its latest code and
        // percent.
        FileTransportManager.instance().fsUpload(attach.localPath, 0, 8, new FileTransportFS.FSUploadCallBack() {
            @Override
            public void callBack(long taskId, String serverURL, String localSavePath, int recode, int percent, String downloadURL,
                                 String cvtDownloadURL) {
                Intent intent = new Intent("action_bbs_upload");
                attach.resultCode = recode;
                attach.percent = percent;

                // Success needs code 0 and percent at least 100. Code 0 below 100 only reports
                // progress and leaves the attachment cached.
                if (attach.resultCode == 0 && percent >= 100) { //success
                    ArrayList<BBSUploadAttach> attaches = cache.get(attach.subTaskId);

                    if (!VerifyUtil.isNullOrEmpty(attaches)) {
                        synchronized (attaches) {
                            attaches.remove(attach);
                        }
                    }

                    attach.downUrl = downloadURL;

                    // needSaveTask is false when the matching task screen is in front. Only videos
                    // are saved here; images are only broadcast.
                    if (needSaveTask(attach)) {
                        LogUtil.i(TAG, "onHandleIntent->need saveTask in background, attach = %s", attach.toString());

                        if (attach.type.equals("video")) {
                            final JSONArray params = packVideoParam(attach);
                            // The save is called directly on the callback's thread and returns its
                            // result, so the follow-up below depends on it.
                            final ReturnMessage rm = BBSManager.getInstance()
                                    .saveBBSSubTask(attach.subTask.taskId,
                                            attach.subTaskId,
                                            attach.subTask.replyId,
                                            attach.subTask.subTaskReplyId, params);

                            if (rm.isSuccessFul()) {
                                TimerUtil.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        //通知bbssdk刷新webview
                                        BBSTaskHelper.getInstance().notifyRefreshWebView();
                                        JSONObject videoJson = (JSONObject) rm.body;
                                        BBSVideo video = BBSTaskHelper.parseVideoResp(videoJson);
                                        BBSSubTask subTask = BBSTaskHelper.getInstance().getSubTaskByUid(attach.subTaskId);
                                        if (subTask != null) {
                                            subTask.video = video;
                                            subTask.subTaskReplyId = videoJson.optLong("id");
                                            //优先使用返回数据中的状态，没有则按当前状态更新
                                            if (videoJson.has("status")) {
                                                subTask.status = videoJson.optInt("status");
                                            } else {
                                                // When the reply has no status, only a current
                                                // status of 2 is changed, to 9; any other value is
                                                // kept.
                                                if (subTask.status == 2) {
                                                    subTask.status = 9;
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                LogUtil.e(TAG, "handleResult->dataLoad failure, invalid resultCode= %d", rm.errorCode);
                            }
                        }
                    }

                } else if (attach.resultCode == 1) { // failed
                    ArrayList<BBSUploadAttach> attaches = cache.get(attach.subTaskId);

                    if (!VerifyUtil.isNullOrEmpty(attaches)) {
                        synchronized (attaches) {
                            attaches.remove(attach);
                        }
                    }
                }
                // The broadcast goes out for every callback, including progress reports and codes
                // other than 0 and 1, which leave the cache as it was.
                intent.putExtra("extra_bbs_upload_attach", attach);
                BroadcastUtil.sendBroadcast(intent);
            }
        });
    }

    /**
     * Builds a one-element array describing the uploaded video. An existing video uid is sent as
     * id, and file_name is a new random name ending in .mp4 on each call. Duration is converted
     * from seconds, so 12 becomes 12000. The shared EXTRA_VIDEO_DESC is used once and then
     * cleared, so the next video gets an empty description unless it is set again. shoot_time is
     * the time of this call.
     */
    private JSONArray packVideoParam(BBSUploadAttach attach) {
        JSONArray params = new JSONArray();

        try {
            JSONObject video = new JSONObject();

            //保存视频请求参数
            if (attach.subTask.video != null && !TextUtils.isEmpty(attach.subTask.video.uid)) {
                video.put("id", attach.subTask.video.uid);
            }
            video.put("file_name", UniqueKeyUtil.generateRandomUUID() + ".mp4");
            video.put("action", attach.action);

            video.put("thumb", attach.thumb);
            video.put("src", attach.downUrl);
            video.put("duration", attach.duration*1000);

            if(TextUtils.isEmpty(BBSConstants.EXTRA_VIDEO_DESC)) {
                video.put("description", "");
            } else {
                video.put("description", BBSConstants.EXTRA_VIDEO_DESC);
            }

            BBSConstants.EXTRA_VIDEO_DESC = null;

            JSONObject location = new JSONObject();
            location.put("latitude", attach.latitude);
            location.put("longitude", attach.longitude);

            video.put("location", location);
            video.put("shoot_time", System.currentTimeMillis());
            video.put("address", attach.address);

            params.put(video);
        } catch (JSONException jex) {
            jex.printStackTrace();
        }

        return params;
    }

    /**
     * Defaults to true, including when no activity is on top. Screens are matched by simple class
     * name. A video needs no save when BBSVideoTaskActivity is in front and its SUB_TASK_ID equals
     * this non-zero subTaskId. An image needs none whenever BBSImgTaskActivity is in front,
     * whatever its sub-task. Any other type always needs a save.
     */
    private boolean needSaveTask(BBSUploadAttach attach) {
        boolean need = true;
        Context top = MyApplication.getInstance().getTopActivity();

        if (top != null) {
            String className = top.getClass().getSimpleName();

            if (attach.type.equals("video")) {
                if (BBSVideoTaskActivity.class.getSimpleName().equals(className) &&
                        attach.subTaskId != 0 && attach.subTaskId == BBSVideoTaskActivity.SUB_TASK_ID) {
                    need = false;
                }
            } else if (attach.type.equals("image")) {
                if (BBSImgTaskActivity.class.getSimpleName().equals(className)) {
                    need = false;
                }
            }
        }

        return need;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
    }
}
