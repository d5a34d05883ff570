/*
 * Shows a just-taken photo from the path in the extra_file_path extra and lets the user send it,
 * retake it or back out. Sending hands the path to MediaCompressTask on the shared thread pool. On
 * success the resulting MediaContent goes back to the caller with RESULT_OK and the original file
 * is deleted. Retake and back each ask for confirmation, delete the file and finish, with result
 * code 1 or RESULT_CANCELED, so the caller can tell them apart. Tapping the image shows or hides
 * the bottom bar.
 */
package com.sellelor.uc.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.sellelor.external.touchgallery.TouchView.FileTouchImageView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.thrift.MediaContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * shoot image preview
 */
@NBSInstrumented
public class ShootImagePreviewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ShootImagePreviewActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;

    FileTouchImageView imageIV;
    Button reTakeBtn;
    Button sendBtn;
    /**
     * Holds this activity as the Context for dialogs and the compress task. It is set in onCreate
     * before any dialog or task can use it.
     */
    Context instance;
    private View topBar;
    private View bottomBar;
    private String mPath;
    /**
     * True while the bottom bar is shown. It starts true and flips on each image tap.
     */
    private boolean showControlBar = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_image_preview);
        instance = this;

        findView();
        // The path is read after findView, and showMedia needs both the view and the path, so this
        // order must hold.
        mPath = getIntent().getStringExtra("extra_file_path");
        showMedia();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");

        imageIV = null;

        super.onDestroy();
    }

    private void findView() {
        imageIV = (FileTouchImageView) findViewById(R.id.common_touch_view);
        // Any tap on the image toggles the bottom bar and leaves the top bar unchanged.
        imageIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                showControlBar();
                NBSActionInstrumentation.onClickEventExit();
            }

        });

        reTakeBtn = (Button) findViewById(R.id.common_retake_btn);
        sendBtn = (Button) findViewById(R.id.common_send_btn);
        sendBtn.setOnClickListener(this);
        reTakeBtn.setOnClickListener(this);

        topBar = findViewById(R.id.common_top_bar);
        bottomBar = findViewById(R.id.common_select_bar);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int viewId = v.getId();
        if (viewId == R.id.common_send_btn) {
            sendMedia();
        } else if (viewId == R.id.common_retake_btn) {
            retakeMedia();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /*
     * asks before discarding the shot image and leaving
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The same listener handles both dialog buttons. Only the positive one acts, so the
        // negative one just closes the dialog and keeps the photo.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The unsent photo file is deleted before the screen closes, and
                        // RESULT_CANCELED tells the caller that nothing was sent.
                        FileUtil.deleteFile(mPath);
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };

        PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title), getString(R.string.chat_image_return_prompt_msg),
                instance, listener, listener, false);
    }

    private void showMedia() {
        LogUtil.d(TAG, "showMedia, mPath = %s", mPath);

        imageIV.setUrl(mPath, 1);
    }

    private void retakeMedia() {
        LogUtil.d(TAG, "retakeMedia");

        // As with back, only the positive button acts; declining keeps the photo and the screen.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        FileUtil.deleteFile(mPath);
                        // Result code 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so
                        // the caller can treat a retake apart from a cancel.
                        setResult(1);
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };

        PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title), getString(R.string.chat_image_retake_prompt_msg),
                instance, listener, listener, false);
    }

    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        // Answers true to the BaseActivity hook of this name.
        return true;
    }

    private void sendMedia() {
        LogUtil.d(TAG, "sendMedia->mPath = %s", mPath);

        OnTaskFinishListener<ReturnMessage> listener = new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage rm) {
                // On a failed compression nothing happens here: the activity stays open and the
                // original file is kept, so the user can send again or leave.
                if (!rm.isSuccessFul()) {
                    return;
                }

                MediaContent content = (MediaContent) rm.body;
                Intent intent = new Intent();
                intent.putExtra("extra_media_content", content);
                setResult(Activity.RESULT_OK, intent);
                // The original is deleted only after the result intent is set, because the
                // compressed MediaContent is what the caller receives.
                FileUtil.deleteFile(mPath);// delete origin image
                finish();
            }
        };
        // The task gets the image-path compress type and the listener above; mPath is its single
        // argument.
        new MediaCompressTask(instance, MediaCompressTask.COMPRESS_TYPE_IMAGEPATH, listener, true).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, mPath);
    }

    private void showErrorMsg(String msg) {
        LogUtil.i(TAG, "showErrorMsg->errorMsg: %s", msg);
        PromptUtil.showProgressResult(instance, msg, -1, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                LogUtil.d(TAG, "showErrorMsg->dialog dismiss");
                finish();
            }
        });
    }

    private void showControlBar() {
        // With the flag true the bar is hidden, and the flag is then inverted, so taps alternate
        // between hiding and showing it.
        if (showControlBar) {
            bottomBar.setVisibility(View.INVISIBLE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }

        showControlBar = !showControlBar;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

}
