/*
 * Runs the screen for a video sub-task. The user shoots or picks one video, the video is handed to
 * BBSUploadService, and its progress comes back through a broadcast. The user can then save the
 * video record to the server or delete it. Once permissions are answered, onCreate calls initData,
 * initTaskData and registerReceiver in that order. initTaskData rebuilds the screen from the saved
 * server video or from a pending upload. Capture and album results fill the shared mediaContent
 * and localPath, which upload, packParam and the receiver all read. The text of tvState doubles as
 * the "saved" flag that executeTask checks. The same class also serves as a read-only approval
 * view when started with the approval extra.
 */
package com.sellelor.uc.activity.appcenter;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.AlbumsActivity;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.activity.chat.VideoCaptureActivity;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.GisUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.biz.appcenter.BBSConstants;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传视频任务
 */
@NBSInstrumented
public class BBSVideoTaskActivity extends BBSBaseActivity implements GisUtil.OnLocateActionListener {

    public NBSTraceUnit _nbs_trace;
    private ImageView ivThumb;
    private LinearLayout llShoot;
    private ImageView ivPlay;
    private EditText etInfo;
    private TextView tvTip;
    private TextView tvState;
    private LinearLayout icRe;
    private LinearLayout icDel;
    private LinearLayout llContainer;
    private ImageView ivEmpty;
    /**
     * The current video. Its media_down_url holds the server URL once an upload finishes, but a
     * local file path straight after capture or picking. media_duration is in seconds.
     */
    private MediaContent mediaContent;
    /**
     * Local file path of the video being uploaded. The receiver compares it with each broadcast to
     * tell whether a new upload has started.
     */
    private String localPath;
    /**
     * True while an upload is deferred until the device is on Wi-Fi. processNetworkChanged
     * consumes it.
     */
    private boolean isWaitWifi;
    private GisUtil gisUtil;
    private View tipView;
    /**
     * Records whether the last location request succeeded, set by the GisUtil callbacks.
     */
    private boolean islocated;
    /**
     * Holds the sub-task id while this screen is alive. It is set in initData and cleared to 0 in
     * onDestroy.
     */
    public static long SUB_TASK_ID;
    /**
     * True when the screen was opened as an approval record. In that mode it is read-only, ignores
     * pending uploads and never registers the upload receiver.
     */
    private boolean showApproval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_video_task);

        TAG = BBSVideoTaskActivity.class.getSimpleName();
        LogUtil.i(TAG, "onCreate");

        initView();
        initListener();
        // The views and listeners exist before the permission answer arrives, but task data and
        // the receiver are set up only in the callback. The callback ignores the granted flag, so
        // setup runs whether or not the permissions were granted.
        final RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        initData();
                        initTaskData();
                        registerReceiver();
                    }
                });

        NBSAppInstrumentation.activityCreateEndIns();
    }

    protected void initView() {
        super.initView();

        ivThumb = (ImageView) findViewById(R.id.iv_thumb);
        llShoot = (LinearLayout) findViewById(R.id.ll_shoot);
        ivPlay = (ImageView) findViewById(R.id.iv_play);
        etInfo = (EditText) findViewById(R.id.et_info);
        tvTip = (TextView) findViewById(R.id.tv_tip);
        tvState = (TextView) findViewById(R.id.tv_state);
        icRe = (LinearLayout) findViewById(R.id.ll_re_upload);
        icDel = (LinearLayout) findViewById(R.id.ll_del);
        llContainer = (LinearLayout) findViewById(R.id.ll_container);
        ivEmpty = (ImageView) findViewById(R.id.iv_empty);
        tipView = findViewById(R.id.rl_tips);
    }

    protected void initListener() {
        super.initListener();

        ivPlay.setOnClickListener(this);
        llShoot.setOnClickListener(this);
        icDel.setOnClickListener(this);
        icRe.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        SUB_TASK_ID = subTaskId;

        // In approval mode the bottom bar and title button are swapped for the audit view. The
        // approval time is then shown in a pattern that depends on the device language.
        showApproval = getIntent().getBooleanExtra("extra_show_approval", false);
        if (showApproval) {
            bottomBar.setVisibility(View.GONE);
            auditView.setVisibility(View.VISIBLE);
            rightTV.setVisibility(View.GONE);
            titleTV.setText(R.string.bbs_approval_record);
            backBtn.setImageResource(R.drawable.common_backbtn);
            if (tvDate != null) {
                tvDate.setVisibility(View.VISIBLE);
                boolean isEn = "en".equals(DeviceUtil.getLanguage(instance));
                String pattern = isEn ? "yyyy-MM-dd HH:mm" : "yyyy年MM月dd日 HH:mm";
                String timeStr = DateUtil.formatTimeByUnix(pattern, subTask.auditAt);
                tvDate.setText(getString(R.string.bbs_task_approval_time, timeStr));
                // In English the option button is removed from layout. Otherwise INVISIBLE keeps
                // its space while hiding it.
                optionBtn.setVisibility(isEn ? View.GONE : View.INVISIBLE);
            }
        }

        // Shooting is allowed only outside preview and when the sub-task permits modification. The
        // description box is editable when the task is editable or being redone.
        llShoot.setEnabled(!isPreviewTask && subTask.canModify);
        ViewUtil.setVisible(etInfo, subTask.isDesc);
        etInfo.setEnabled(canEdit || isRedoing);
        // Location tracking starts here so that upload and packParam can read a position later.
        // onDestroy stops it.
        gisUtil = new GisUtil(this);
        gisUtil.start();
        gisUtil.setLocateListener(this);
    }

    protected void initTaskData() {
        super.initTaskData();

        // A redo always starts from an empty form and ignores both the saved video and any pending
        // upload.
        if (isRedoing) {
            reset();
        } else {
            if (subTask.video == null) {
                reset();
            } else {
                mediaContent = new MediaContent();
                mediaContent.media_down_url = subTask.video.src;
                mediaContent.media_thumb = subTask.video.thumb;
                // The server duration is divided by 1000 here, and packParam multiplies by 1000
                // before sending. For example, 15000 becomes 15 and is sent back as 15000.
                mediaContent.media_duration = subTask.video.duration / 1000;
                mediaContent.media_type = ChatMediaType.MediaTypeVideo;
                setVideoThumb(mediaContent.media_thumb);
                llContainer.setVisibility(View.VISIBLE);
                ivPlay.setVisibility(View.VISIBLE);
                ivEmpty.setVisibility(View.GONE);
                llShoot.setVisibility(View.GONE);
                tipView.setVisibility(View.VISIBLE);
                // Only an editable task offers delete. Retry is hidden because this video is
                // already on the server.
                icDel.setVisibility(canEdit ? View.VISIBLE : View.GONE);
                icRe.setVisibility(View.GONE);
                etInfo.setText(subTask.video.description);
                if (canEdit) {
                    // Marking the state as saved lets executeTask see a submittable video. A
                    // read-only task only clears the hint.
                    setStateSaved();
                } else {
                    etInfo.setHint(null);
                }
            }

            // 获取上传任务列表
            ArrayList<BBSUploadAttach> attachList = BBSUploadService.getAttachList(subTaskId);
            // A queued or in-flight upload for this sub-task replaces the server video on screen.
            // Only the first entry is used. The description comes from the value executeTask
            // stored in BBSConstants when the user left without submitting.
            if (!showApproval && !VerifyUtil.isNullOrEmpty(attachList)) {
                BBSUploadAttach attach = attachList.get(0);
                onPreUpload();
                setVideoThumb(attach.thumb);
                etInfo.setText(BBSConstants.EXTRA_VIDEO_DESC);
                localPath = attach.localPath;
                mediaContent = new MediaContent();
                mediaContent.media_thumb = attach.thumb;
                mediaContent.media_duration = attach.duration;
                mediaContent.media_filesize = attach.size;
                mediaContent.media_type = ChatMediaType.MediaTypeVideo;
                // Shows the progress recorded in the attach until the next broadcast updates it.
                uploadProgress(attach);
            }
        }
    }

    private void registerReceiver() {
        // 注册上传广播
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other sub-tasks, or broadcasts without an attach, are ignored.
                BBSUploadAttach attach = (BBSUploadAttach) intent.getSerializableExtra("extra_bbs_upload_attach");
                if (attach == null || attach.subTaskId != subTaskId) {
                    return;
                }
                // A different local path means a new upload has started, possibly from another
                // screen. The view switches to uploading and mediaContent is rebuilt without a
                // server URL.
                if (!TextUtils.equals(localPath, attach.localPath)) {
                    onPreUpload();
                    setVideoThumb(attach.thumb);
                    localPath = attach.localPath;
                    mediaContent = new MediaContent();
                    mediaContent.media_thumb = attach.thumb;
                    mediaContent.media_duration = attach.duration;
                    mediaContent.media_filesize = attach.size;
                    mediaContent.media_type = ChatMediaType.MediaTypeVideo;
                }

                switch (attach.resultCode) {
                    case 0:  // 上传中
                        uploadProgress(attach);
                        // At 100 percent the server URL is stored and the state is marked saved,
                        // and that saved state is what executeTask treats as a change to submit.
                        // mediaContent is null-checked because reset may have cleared it
                        // mid-upload.
                        if (attach.percent >= 100 && mediaContent != null) {
                            mediaContent.media_down_url = attach.downUrl;
                            tvTip.setVisibility(View.GONE);
                            ivPlay.setVisibility(View.VISIBLE);
                            ivEmpty.setVisibility(View.GONE);
                            tipView.setVisibility(View.VISIBLE);
                            setStateSaved();
                            icDel.setVisibility(View.VISIBLE);
                            icRe.setVisibility(View.GONE);
                        }
                        break;
                    // On failure, retry and delete are offered, and the state text is set to
                    // failed, so executeTask will not submit.
                    case 1:  // 上传失败
                        ivPlay.setVisibility(View.GONE);
                        ivEmpty.setVisibility(View.VISIBLE);
                        tvTip.setVisibility(View.VISIBLE);
                        tvTip.setTextColor(getResources().getColor(R.color.grape_fruit));
                        tvTip.setText(R.string.bbs_video_upload_fail);
                        tipView.setVisibility(View.VISIBLE);
                        setStateFailed();
                        icDel.setVisibility(View.VISIBLE);
                        icRe.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        };
        // The approval screen never receives upload progress, because the receiver is not
        // registered there.
        if (!showApproval) {
            BroadcastUtil.registerReceiver(uploadReceiver, "action_bbs_upload");
        }
    }

    private void uploadProgress(BBSUploadAttach attach) {
        // Converts the percentage into uploaded bytes. For example, 40 percent of 5,000,000 bytes
        // gives 0.4 and 2,000,000, shown as uploaded over total.
        float percent = attach.percent / 100.0F;
        long fs = (long) (attach.size * percent);
        String length = StringUtil.getFileLength(fs, 2) + "/" + StringUtil.getFileLength(attach.size, 2);
        tvTip.setTextColor(getResources().getColor(R.color.white));
        tvTip.setText(getString(R.string.bbs_uploading_with_progress, length));
    }

    private void setStateFailed() {
        // executeTask reads tvState's visibility and text as status, so changing these strings or
        // colours' companion texts changes submit behaviour.
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(R.string.uc_common_upload_failed);
        tvState.setTextColor(getResources().getColor(R.color.grape_fruit));
    }

    private void setStateSaved() {
        tvState.setVisibility(View.VISIBLE);
        // executeTask compares tvState's text with uc_common_saved, so this exact string marks a
        // finished upload.
        tvState.setText(R.string.uc_common_saved);
        tvState.setTextColor(getResources().getColor(R.color.base_text_color_blue));
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        super.onClick(view);

        int id = view.getId();
        if (id == R.id.iv_play) {
            // Passes both the current media and the local path for playback.
            playVideo(mediaContent, localPath);
        } else if (id == R.id.ll_shoot) {
            showMenuDialog();
        } else if (id == R.id.ll_re_upload) {
            // Retry builds a fresh upload from mediaContent and the local path kept in localPath.
            onPreUpload();
            upload();
        } else if (id == R.id.ll_del) {
            showDelDialog();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void showDelDialog() {
        PromptUtil.showAlertMessage(null, instance.getString(R.string.bbs_task_attach_delete_tip), instance, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // During a redo nothing has been saved on the server yet, so deleting only clears
                // the form.
                if (isRedoing) {
                    reset();
                    LogUtil.i(TAG, "delete video on UI. isRedoing = true");
                } else {
                    // The delete request goes through executeTask with button id -1. When
                    // handleResult succeeds in non-update mode, it clears subTask.video and resets
                    // the form.
                    setDeleteMode();
                    executeTask(-1);
                    LogUtil.i(TAG, "delete video on Server. isRedoing = false");
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }, false);
    }

    private void reset() {
        // Clearing mediaContent and hiding tvState makes executeTask see no change until a new
        // upload finishes.
        mediaContent = null;
        localPath = null;
        etInfo.setEnabled(canEdit || isRedoing);
        etInfo.setText("");
        etInfo.setHint(R.string.bbs_video_task_input_desc_tip);
        llContainer.setVisibility(View.GONE);
        llShoot.setVisibility(View.VISIBLE);
        icRe.setVisibility(View.GONE);
        icDel.setVisibility(View.GONE);
        tvState.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
    }

    @Override
    protected void executeTask(int btnId) {
        // While a request is in flight, a second call only restores update mode and returns, so
        // requests are not sent twice.
        if (isSubmiting) {
            setUpdateMode();
            return;
        }

        boolean hasChanged = false;
        if (isRedoing) {
            // During a redo, a change needs a server URL and the saved state, meaning an upload
            // that has finished.
            if (mediaContent != null && !TextUtils.isEmpty(mediaContent.media_down_url) && tvState.getVisibility() == View.VISIBLE && tvState.getText().equals(getString(R.string.uc_common_saved))) {
                hasChanged = true;
            }
        } else {
            // Outside a redo, a change needs an editable task with media in the saved state.
            if (canEdit && mediaContent != null && tvState.getVisibility() == View.VISIBLE && tvState.getText().equals(getString(R.string.uc_common_saved))) {
                hasChanged = true;
            }

            if (hasChanged && subTask.video != null && isUpdateMode()) {
                // When the server already holds a video, the same src plus the same trimmed
                // description count as no change. Editing only the description from "a" to "b"
                // fails the equality check, so the change is still submitted.
                if ((mediaContent == null || subTask.video.src.equals(mediaContent.media_down_url)) && etInfo.getText().toString().trim().equals(subTask.video.description)) {
                    hasChanged = false;
                }
            }
        }

        if (!hasChanged) {
            // The unsent description is kept in BBSConstants so that initTaskData can refill it if
            // a pending upload is shown again.
            if (subTask.isDesc) {
                BBSConstants.EXTRA_VIDEO_DESC = etInfo.getText().toString().trim();
            }

            // 有上传失败或正在上传的
            ArrayList<BBSUploadAttach> attachList = BBSUploadService.getAttachList(subTaskId);
            // With uploads still pending, the user must confirm before leaving through
            // handleIntent. Cancelling stays on this screen.
            if (!VerifyUtil.isNullOrEmpty(attachList) && isUpdateMode()) {
                PromptUtil.showAlertMessage(null, instance.getString(R.string.uc_bbs_upload_video_tip), instance, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }, false);
            } else {
                BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
                setUpdateMode();
            }
        } else {
            // The flag blocks re-entry until the request is handled. The packed body goes to
            // DataLoadTask on the shared pool with the same button id.
            isSubmiting = true;
            JSONArray body = packParam();
            new DataLoadTask(btnId).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, body);
        }
    }

    @Override
    protected void handleResult(ReturnMessage rm, int btnId) {
        // On success the web view is refreshed first. In update mode, the response is parsed into
        // subTask.video before handleIntent moves on.
        if (rm.isSuccessFul()) {
            // 刷新页面
            BBSTaskHelper.getInstance().notifyRefreshWebView();

            if (isUpdateMode()) {
                JSONObject json = (JSONObject) rm.body;
                LogUtil.i(TAG, "handleResult-> success, json = ", json.toString());
                subTask.video = BBSTaskHelper.parseVideoResp(json);
                BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
                LogUtil.i(TAG, "handleResult -> submit task success");
            } else {
                subTask.video = null;
                reset();
                LogUtil.i(TAG, "handleResult -> delete video success");
            }
        } else {
            LogUtil.e(TAG, "handleResult -> failure, invalid resultCode= %d", rm.errorCode);
            ErrorHandler.handleBBSTaskErrorCode(instance, rm.errorCode, null);
            // Only button id 0 closes the screen on failure. Other ids stay so the user can retry.
            if (btnId == 0) {
                finish();
            }
        }

        // Update mode is restored after every result, so a delete applies to that request only.
        setUpdateMode();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 4 comes from shootVideo.
            case 4:
                if (resultCode == RESULT_OK && data != null) {
                    mediaContent = (MediaContent) data.getSerializableExtra("extra_media_content");
                    isWaitWifi = data.getBooleanExtra("extra_show_no_wifi_alert", false);
                    if (mediaContent == null) {
                        LogUtil.e(TAG, "onActivityResult -> shoot video -> mediaContent is null");
                        return;
                    }
                    llContainer.setVisibility(View.VISIBLE);
                    setVideoThumb(mediaContent.media_thumb);
                    // Straight after capture the media URL field holds the local file path, so it
                    // is copied into localPath for upload and playback.
                    localPath = mediaContent.media_down_url;
                    onPreUpload();

                    // The capture screen can ask to wait for Wi-Fi. In that case "0/size" is shown
                    // and processNetworkChanged starts the upload later.
                    if (isWaitWifi) {
                        String length = "0/" + StringUtil.getFileLength(mediaContent.media_filesize, 2);
                        tvTip.setTextColor(getResources().getColor(R.color.white));
                        tvTip.setText(getString(R.string.bbs_uploading_wait_wifi, length));
                        LogUtil.i(TAG, "onActivityResult -> is waiting wifi to upload video");
                    } else {
                        upload();
                    }
                } else if (resultCode == 1) {
                    shootVideo();
                } else if (resultCode == 2) {
                    PromptUtil.showAlertMessage(getString(R.string.uc_camera_shoot_start_failed), getString(R.string.no_camera_open_permission_operation_tip), instance);
                }
                break;
            // Request code 9 comes from chooseVideo. With data, the break leaves the switch and
            // super still runs. Without data, the return skips super, and so do the early returns
            // inside.
            case 9:
                if (data != null) {
                    ArrayList<MediaContent> mediaContents = (ArrayList<MediaContent>) data.getSerializableExtra("picture_picken_media_content");
                    if (mediaContents != null && !mediaContents.isEmpty()) {
                        mediaContent = mediaContents.get(0);
                        if (null == mediaContent) {
                            LogUtil.e(TAG, "onActivityResult->choose video->mediaContent is null");
                            return;
                        }
                        llContainer.setVisibility(View.VISIBLE);
                        setVideoThumb(mediaContent.media_thumb);
                        localPath = mediaContent.media_down_url;

                        // One listener serves both buttons. Positive uploads now on mobile data;
                        // negative defers the upload until Wi-Fi and shows zero progress.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: // 确定
                                        isWaitWifi = false;
                                        onPreUpload();
                                        upload();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // 取消
                                        isWaitWifi = true;
                                        onPreUpload();
                                        String length = "0/" + StringUtil.getFileLength(mediaContent.media_filesize, 2);
                                        tvTip.setTextColor(getResources().getColor(R.color.white));
                                        tvTip.setText(getString(R.string.bbs_uploading_wait_wifi, length));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        // 根据网络状态做相应的提示
                        if (!NetworkUtil.isWifi(instance)) {
                            PromptUtil.showAlertMessage(null, getString(R.string.uc_upload_video_no_wifi_tip), instance, listener, listener, false);
                            return;
                        }
                        isWaitWifi = false;
                        onPreUpload();
                        upload();
                    }
                    break;
                }
                return;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void processNetworkChanged(NetworkInfo netInfo, Context context) {
        super.processNetworkChanged(netInfo, context);
        // The flag is cleared on the first network change, whatever the network type. Upload
        // starts only if that change is to Wi-Fi.
        if (isWaitWifi) {
            isWaitWifi = false;
            if (NetworkUtil.isWifi(instance)) {
                LogUtil.i(TAG, "upload -> now is wifi network, prepare upload video...");
                upload();
            }
        }
    }

    /**
     * Requires a non-null mediaContent and localPath holding the local file path. Progress
     * and the final server URL come back through the upload broadcast.
     */
    private void upload() {
        // The attach is final because the permission callback fills in its location before handing
        // it to the service.
        final BBSUploadAttach attach = new BBSUploadAttach();
        attach.type = "video";
        attach.thumb = mediaContent.media_thumb;
        attach.localPath = localPath;
        attach.size = mediaContent.media_filesize;
        attach.duration = mediaContent.media_duration;
        attach.subTaskId = subTaskId;
        attach.subTask = subTask;

        final RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // The position is read at upload time from GisUtil using the coordinate
                        // type shown. On denial a toast is shown, nothing is uploaded and the
                        // screen stays in its uploading layout.
                        if (aBoolean) {
                            Location loc = gisUtil.getLocationByType("bd09ll");
                            attach.latitude = loc.getLatitude();
                            attach.longitude = loc.getLongitude();
                            attach.address = gisUtil.getLocationAddr();
                            BBSUploadService.upload(instance, attach);
                            LogUtil.i(TAG, "upload -> start to upload video, video path = %s", attach.localPath);
                        } else {
                            // 权限没有授予
                            UCPermission.showDeniedToast(2);
                            LogUtil.w(TAG, "upload -> failed, no location permission");
                        }
                    }
                });
    }

    private void onPreUpload() {
        // Switches to the uploading layout. Hiding tvState means executeTask will not treat the
        // video as saved until the broadcast reports completion.
        llContainer.setVisibility(View.VISIBLE);
        ivPlay.setVisibility(View.GONE);
        tvTip.setVisibility(View.VISIBLE);
        llShoot.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
        icDel.setVisibility(View.GONE);
        icRe.setVisibility(View.GONE);
        tvState.setVisibility(View.GONE);
        ivEmpty.setVisibility(View.VISIBLE);
    }

    private void showMenuDialog() {
        // String resource ids serve both as menu labels and as the ids returned to the listener.
        // Cancel matches neither branch and only dismisses.
        List<Integer> menuIdList = new ArrayList<>(2);
        menuIdList.add(R.string.chatmedia_shoot_label);
        menuIdList.add(R.string.chatmedia_video_capture_label);
        menuIdList.add(R.string.msg_cancel_menu_title);
        PromptUtil.showMsgMenu(null, menuIdList, instance, new OnMenuClickListener() {
            @Override
            public void onClick(Dialog dialog, int menuId) {
                if (menuId == R.string.chatmedia_shoot_label) {
                    shootVideo();
                } else if (menuId == R.string.chatmedia_video_capture_label) {
                    chooseVideo();
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }, false);
    }

    private void shootVideo() {
        // Recording audio is checked here because the permissions requested in onCreate do not
        // include it.
        boolean hasAudioPermission = DeviceUtil.checkAudioPermission(instance);
        if (!hasAudioPermission) {
            PromptUtil.showAlertMessage(getString(R.string.uc_camera_shoot_start_failed), getString(R.string.uc_camera_shoot_no_record_permission), instance);
        } else {
            Intent intent = new Intent(instance, VideoCaptureActivity.class);
            // 录制时长最大为int最大值
            intent.putExtra("extra_record_time", Integer.MAX_VALUE);
            // Request code 4 must match the case in onActivityResult.
            startActivityForResult(intent, 4);
        }
    }

    private void chooseVideo() {
        Intent intent = new Intent(instance, AlbumsActivity.class);
        // Asks the album for a single compressed video from a video-only list. The result returns
        // under request code 9.
        intent.putExtra("extra_media_size_type", AlbumsActivity.MediaSizeType.COMPRESSED.getValue());
        intent.putExtra("extra_media_count", 1);
        intent.putExtra("picture_picken_action_name", AlbumsActivity.PicturePickenAction.TAKE_VIDEO.getValue());
        intent.putExtra("extra_albums_only_load_video", true);
        startActivityForResult(intent, 9);
    }

    private void setVideoThumb(String base64Data) {
        // Thumbnails travel as base64 strings in media_thumb. If decoding fails, only an error is
        // logged and the previous image stays.
        Bitmap thumb = ImageUtil.getThumbFromBase64Data(base64Data);
        if (thumb == null) {
            LogUtil.e(TAG, "setVideoThumb->getThumbFromBase64Data -> thumb is null");
        } else {
            ivThumb.setImageBitmap(thumb);
        }
    }

    private JSONArray packParam() {
        JSONArray array = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            // The id is sent only when the server video has a uid, so a first save goes without
            // one.
            if (subTask.video != null && !TextUtils.isEmpty(subTask.video.uid)) {
                obj.put("id", subTask.video.uid);
            }
            obj.put("action", action);

            // Only the update action carries the file fields. Any other action sends just the id
            // and the action.
            if (action == "update") {
                // A random UUID with an .mp4 suffix is used as the attachment name on each save.
                String fileName = UniqueKeyUtil.generateRandomUUID() + ".mp4";
                obj.put("file_name", fileName);  // 视频附件名称
                obj.put("src", mediaContent.media_down_url);  // 视频路径
                // Seconds are converted back to the server's unit, for example 15 becomes 15000.
                obj.put("duration", mediaContent.media_duration * 1000); // 时长
                obj.put("description", etInfo.getText().toString().trim());  // 任务描述

                // Location and shoot_time are taken when the record is saved, not when the video
                // was shot or uploaded.
                Location loc = gisUtil.getLocationByType("bd09ll");
                JSONObject locObj = new JSONObject();
                locObj.put("latitude", loc.getLatitude());
                locObj.put("longitude", loc.getLongitude());
                obj.put("location", locObj);
                obj.put("shoot_time", System.currentTimeMillis());
                obj.put("address", gisUtil.getLocationAddr());
                obj.put("thumb", mediaContent.media_thumb);
            }
            array.put(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }


    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On touch down, if ViewUtil decides the touch falls outside the focused input, focus is
        // cleared and the keyboard hidden. The event is still passed to super, so the touch is not
        // consumed.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (ViewUtil.isShouldHideInput(v, ev)) {
                v.clearFocus();
                hideInputMethodPanel();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onLocateStart() {
    }

    @Override
    public void onLocateOK(BDLocation location) {
        islocated = true;
    }

    @Override
    public void onLocateFail() {
        islocated = false;
    }

    @Override
    protected void showApproval() {
        // Opens a new instance of this same activity, which initData switches into approval mode
        // through the extra.
        Intent intent = new Intent(this, BBSVideoTaskActivity.class);
        intent.putExtra("extra_bbs_sub_task_id", subTaskId);
        intent.putExtra("extra_show_approval", true);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // SUB_TASK_ID is cleared so nothing reads this sub-task after the screen is gone.
        SUB_TASK_ID = 0;

        if (gisUtil != null) {
            gisUtil.stop();
        }
        // The upload receiver is released along with the location tracking started in initData.
        if (uploadReceiver != null) {
            BroadcastUtil.unregisterReceiver(uploadReceiver);  // 解除注册上传广播
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The monitoring agent's hooks wrap each lifecycle call. Keeping the super call between
        // the begin and end hooks keeps the timings accurate.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
