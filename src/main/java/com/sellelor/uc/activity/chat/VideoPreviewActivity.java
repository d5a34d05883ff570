/*
 * Plays the file named by extra_file_path in a VideoView, with a play overlay that shows before
 * playback and again after a pause or completion. In capture mode, sending first pauses playback.
 * It then compresses the file with MediaCompressTask on the common thread pool and finishes with
 * the compressed MediaContent. Retake and back each ask for confirmation through a shared dialog
 * listener, delete the file, and then finish. Play-only mode hides both action buttons and leaves
 * back handling to the superclass.
 */
package com.sellelor.uc.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.thrift.MediaContent;

/**
 * 视频预览：extra_video_preview_type为1时只播放（相册中预览），为2时是拍摄后的预览，可重拍或发送。
 * 发送时返回RESULT_OK和extra_media_content，重拍返回1。
 */
public class VideoPreviewActivity extends BaseActivity implements View.OnClickListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = VideoPreviewActivity.class.getSimpleName();

    /**
     * Holds the activity as a Context for dialogs and the compress task, so anonymous listeners
     * need not write VideoPreviewActivity.this.
     */
    private Context instance;
    private VideoView mPreview;
    private Button reTakeBtn;
    private Button sendBtn;
    private ImageView videoCtlBtn;
    private String mPath;
    private int previewType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_video_preview);
        instance = this;

        mPreview = (VideoView) findViewById(R.id.common_media_surface);
        reTakeBtn = (Button) findViewById(R.id.common_retake_btn);
        sendBtn = (Button) findViewById(R.id.common_send_btn);
        videoCtlBtn = (ImageView) findViewById(R.id.video_play_control_btn);
        reTakeBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        videoCtlBtn.setOnClickListener(this);
        mPreview.setOnCompletionListener(this);
        mPreview.setOnErrorListener(this);

        // The default of 1 means an intent without the extra gets the play-only layout. Any other
        // value keeps the send and retake buttons.
        previewType = getIntent().getIntExtra("extra_video_preview_type", 1);
        mPath = getIntent().getStringExtra("extra_file_path");
        if (previewType == 1) {
            // 相册中预览只播放
            reTakeBtn.setVisibility(View.GONE);
            sendBtn.setVisibility(View.GONE);
        }
        // Only sets the source. Playback waits until the user taps the control button.
        mPreview.setVideoPath(mPath);
        videoCtlBtn.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing when leaving the screen and showing the control again lets the user resume with
        // a tap.
        if (mPreview.isPlaying()) {
            mPreview.pause();
            videoCtlBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_send_btn) {
            sendMedia();
        } else if (id == R.id.common_retake_btn) {
            retakeMedia();
        } else if (id == R.id.video_play_control_btn) {
            // start() resumes from the paused position after onPause, or plays again from the
            // beginning after completion.
            mPreview.start();
            videoCtlBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        videoCtlBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled. VideoView then shows no dialog of its own and
        // does not call onCompletion, so this alert is the only feedback.
        LogUtil.e(TAG, "onError->what = %d, extra = %d", what, extra);
        PromptUtil.showAlertMessage(null, getString(R.string.video_invalid_videofile_hint), instance);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Play-only previews leave normally, with no prompt and no file deletion.
        if (previewType == 1) {
            super.onBackPressed();
            return;
        }
        // One listener serves both dialog buttons, so only the positive button acts. The captured
        // file is deleted before the activity finishes.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    FileUtil.deleteFile(mPath);
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        };
        PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title),
                getString(R.string.chat_video_return_prompt_msg), instance, listener, listener, false);
    }

    private void retakeMedia() {
        // The file is deleted only after the user confirms. A negative answer leaves both the file
        // and the screen as they were.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    FileUtil.deleteFile(mPath);
                    setResult(1);
                    finish();
                }
            }
        };
        PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title),
                getString(R.string.chat_video_retake_prompt_msg), instance, listener, listener, false);
    }

    private void sendMedia() {
        LogUtil.i(TAG, "sendMedia->mPath = %s", mPath);
        // Pausing keeps the video from playing on while compression runs in the background.
        if (mPreview.isPlaying()) {
            mPreview.pause();
        }
        // The compress task runs on ThreadPool.COMMON_THREAD_POOL with mPath as its only argument.
        // On success, its body is taken as the MediaContent to return.
        new MediaCompressTask(instance, MediaCompressTask.COMPRESS_TYPE_VIDEOPATH, new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage rm) {
                // On failure only a log entry is written and the screen stays open, so the user
                // can press send again.
                if (!rm.isSuccessFul()) {
                    LogUtil.e(TAG, "sendMedia->compress failed, errorCode = %d", rm.errorCode);
                    return;
                }
                Intent data = new Intent();
                // Copying all incoming extras back lets the caller receive its own request extras
                // alongside the media content.
                if (getIntent().getExtras() != null) {
                    data.putExtras(getIntent().getExtras());
                }
                data.putExtra("extra_media_content", (MediaContent) rm.body);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }, true).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, mPath);
    }
}
