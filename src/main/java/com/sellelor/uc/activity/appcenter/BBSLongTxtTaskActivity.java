/*
 * Edits and submits a long-text task answer, either as plain text with an optional character
 * counter or, when subTask.textType is 2, as rich text that mixes typed text with image, video,
 * audio and cloud-file items. Each finished media item lives in the EditText as a marker string
 * wrapped in <bbs.media> and covered by a TaskSpan. parseContent turns a saved JSON array into
 * such markers, and getFinalContent splits the text on <bbs.media> to rebuild that JSON array for
 * submission. UploadTask and DownloadTask run on ThreadPool.COMMON_THREAD_POOL and swap spans in
 * place as uploads and image loads progress. onCreate must run initView, initData, initListener
 * and initTaskData in that order.
 */
package com.sellelor.uc.activity.appcenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.external.touchgallery.TouchView.InputStreamWrapper;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.AlbumsActivity;
import com.sellelor.uc.activity.chat.ChatEditText;
import com.sellelor.uc.activity.chat.MediaCompressTask;
import com.sellelor.uc.activity.chat.VideoCaptureActivity;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.base.util.VoiceUtil;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.sellelor.uc.biz.yunku.CloudFileUtil;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.MediaContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ingroup UICOMMON
 * @brief task_longtxt页面
 */
@NBSInstrumented
public class BBSLongTxtTaskActivity extends BBSBaseActivity implements BBSMediaBar.OnMediaIconClickListener,
    BBSAudioPanel.OnAudioPanelListener, ChatEditText.OnPasteListener, TaskSpan.OnTaskSpanClickListener,
    BBSAudioBar.OnAudioBarListener, TextWatcher, View.OnFocusChangeListener {

    public NBSTraceUnit _nbs_trace;

    /**
     * Selects which placeholder, progress handling and final marker UploadTask uses; AUDIO shows a
     * popup over the audio panel instead of an inline placeholder.
     */
    public enum SpanType {
        IMAGE, VIDEO, AUDIO,
    }

    private ChatEditText etInfo; // 输入框
    private View space; // 略缩图输入框底部占位视图
    private TextView tvTxtNum; // 字数统计提示框

    private BBSMediaBar mediaBar; // 媒体栏
    private BBSAudioBar audioBar; // 音频条

    private LinearLayout panelPic; // 图片面板
    private RelativeLayout icChoosePic; // 选择照片按钮
    private RelativeLayout icShootPic; // 拍摄照片按钮
    private LinearLayout panelVideo; // 视频面板
    private RelativeLayout icShootVideo; // 拍摄视频按钮
    private RelativeLayout icChooseVideo; // 选择视频按钮
    private BBSAudioPanel panelAudio; // 拍摄音频面板

    private String redoContent; // 存储重做输入内容，只用于重做保存还原
    private String url; // 获取的图片url
    private String photoPath; // 获取的拍照图片url

    /**
     * Popup shared by audio uploads: onPreExecute sets it to the progress popup, and the success
     * or failure branch swaps it for a result popup that a delayed runnable dismisses after 1000
     * ms.
     */
    private PopupWindow pop = null;
    /**
     * The EditText's own key listener, captured in initListener before initTaskData may set it to
     * null, so read-only mode can be undone by putting it back.
     */
    private KeyListener keyListener;
    /**
     * Both fields are kept so the call-state listener can be unregistered when onStart registers a
     * new one and in onDestroy.
     */
    private TelephonyManager telManager;
    private PhoneStateListener phoneStateListener;

    /**
     * The init order matters: initListener attaches the counter watcher before initTaskData fills
     * the text, so parseContent's insertions already update the counter, and initTaskData needs
     * the keyListener captured in initListener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_long_txt_task);

        TAG = BBSLongTxtTaskActivity.class.getSimpleName();
        LogUtil.i(TAG, "onCreate");

        initView();
        initData();
        initListener();
        initTaskData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onStart() {
        // A call-state listener is registered on every start; initTelManager drops any earlier one
        // first.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        initTelManager();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void initView() {
        super.initView();
        // The window resizes for the keyboard so the media bar and panels stay above it, and the
        // keyboard stays closed when the page opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        etInfo = (ChatEditText) findViewById(R.id.et_info);
        space = (View) findViewById(R.id.space);
        tvTxtNum = (TextView) findViewById(R.id.tv_txt_num);
        mediaBar = (BBSMediaBar) findViewById(R.id.media_bar);
        panelPic = (LinearLayout) findViewById(R.id.panel_pic);
        panelVideo = (LinearLayout) findViewById(R.id.panel_video);
        panelAudio = (BBSAudioPanel) findViewById(R.id.panel_audio);
        icChoosePic = (RelativeLayout) findViewById(R.id.rl_choose_pic);
        icShootPic = (RelativeLayout) findViewById(R.id.rl_shoot_pic);
        icChooseVideo = (RelativeLayout) findViewById(R.id.rl_choose_video);
        icShootVideo = (RelativeLayout) findViewById(R.id.rl_shoot_video);
        // The audio bar is built in code, hidden until used, and added to llDesc, a container from
        // the base class; its progress update period is 1000.
        audioBar = new BBSAudioBar(instance);
        audioBar.setProUpdatePeriod(1000);
        audioBar.setVisibility(View.GONE);
        llDesc.addView(audioBar);

        panelAudio.setMaxRecTime(7200000); // 任务与汇报的音频录制时间时长为：2小时
    }

    @Override
    protected void initData() {
        super.initData();

        // The media bar starts hidden in both modes; showMediaBar only reveals it for rich text.
        mediaBar.setVisibility(View.GONE);
        // Rich-text mode installs TaskMovementMethod on the field and shows the rich-text hint.
        if (isRTF()) {
            etInfo.setMovementMethod(new TaskMovementMethod());
            etInfo.setHint(R.string.bbs_txt_task_input_rtf_tip);
        }
    }

    // 是否富文本类型的长文本任务
    private boolean isRTF() {
        // Any textType other than 2 is handled as plain text.
        return subTask.textType == 2;
    }

    @Override
    protected void initListener() {
        super.initListener();

        // Captured here because initTaskData may remove the key listener for read-only tasks and
        // needs this one to restore editing later.
        keyListener = etInfo.getKeyListener();
        if (!isRTF()) {
            // Plain text gets the character counter only when maxSize is positive; with 0 or less
            // the counter keeps its layout visibility and no watcher is added.
            if (subTask.maxSize > 0) {
                tvTxtNum.setVisibility(View.VISIBLE);
                etInfo.addTextChangedListener(this); // 如果为纯文本类型，加入输入框内容变化监听
            }
        } else { // 富文本类型，设置点击及媒体相关监听
            // Rich text routes field taps, panel buttons, audio recording and playback, span taps
            // and paste events back to this activity.
            etInfo.setOnClickListener(this);
            mediaBar.setOnMediaIconClickListener(this);
            icChoosePic.setOnClickListener(this);
            icShootPic.setOnClickListener(this);
            icChooseVideo.setOnClickListener(this);
            icShootVideo.setOnClickListener(this);
            panelAudio.setOnAudioPanelListener(this);
            audioBar.setOnAudioBarListener(this);

            // The span click listener is set through a static TaskSpan method and cleared again in
            // onDestroy.
            TaskSpan.setOnTaskSpanClickListener(this);
            etInfo.setOnPasteListener(this);
        }
    }

    @Override
    protected void initTaskData() {
        // Starts the counter at zero; when the watcher is attached, afterTextChanged corrects it
        // as parseContent inserts text.
        tvTxtNum.setText("0/" + subTask.maxSize);

        // A task is editable when canEdit is set or a redo is in progress; otherwise the key
        // listener is removed so typing is blocked, the cursor is hidden and the tap-below and
        // focus handlers are detached.
        if (canEdit) {
            etInfo.setKeyListener(keyListener);
            etInfo.setCursorVisible(true);
            space.setOnClickListener(this);
            etInfo.setOnFocusChangeListener(this);
        } else {
            if (isRedoing) {
                etInfo.setKeyListener(keyListener);
                etInfo.setCursorVisible(true);
                space.setOnClickListener(this);
                etInfo.setOnFocusChangeListener(this);
            } else {
                etInfo.setKeyListener(null);
                etInfo.setCursorVisible(false);
                space.setOnClickListener(null);
                etInfo.setOnFocusChangeListener(null);
            }
        }

        // During a redo, or when the task has no saved content, the text comes from redoContent,
        // which showApproval fills; if that is null or empty, parseContent just clears the field.
        // The field is emptied first in both branches so parseContent appends to nothing.
        if (isRedoing || TextUtils.isEmpty(subTask.content)) {
            etInfo.setText(null);
            parseContent(redoContent);
        } else {
            etInfo.setText(null);
            parseContent(subTask.content);
        }
    }

    @Override
    protected void showApproval() {
        // Any open media panel and the media bar are closed before the approval view is shown.
        hideMediaPanel();
        hideMediaBar();

        // 在重做之前将当前输入内容保存，重做后直接还原
        redoContent = getFinalContent();
        super.showApproval();
    }

    private void initTelManager() {
        // Called from onStart each time; unregistering the previous listener first keeps a
        // restarted activity from having two listeners pausing and resuming the recorder.
        telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneStateListener != null) {
            telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing pauses an audio recording and returning to idle resumes it; answering
                // leaves the recorder in whatever state ringing put it in.
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE: // 无任何状态时
                        LogUtil.i(TAG, "onCallStateChanged -> CALL_STATE_IDLE");
                        panelAudio.recContinue();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK: // 接听电话时
                        break;
                    case TelephonyManager.CALL_STATE_RINGING: // 电话响铃时
                        LogUtil.i(TAG, "onCallStateChanged -> CALL_STATE_RINGING");
                        panelAudio.recPause();
                        break;
                    default:
                        break;
                }
            }
        };

        telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE); // 注册电话状态监听
    }

    /**
     * @brief 隐藏媒体面板
     */
    private void hideMediaPanel() {
        // Passing all false hides the three panels and the keyboard; nothing happens when no panel
        // is open, so the keyboard is left alone then.
        if (isMediaPanelShowing()) {
            showPanel(false, false, false, false, false); // 隐藏所有非输入框媒体框
        }
    }

    /**
     * @brief 判断媒体提示框是否显示
     */
    private boolean isMediaPanelShowing() {
        // The file option has no panel of its own, so only the picture, video and audio panels
        // count.
        return panelPic.getVisibility() == View.VISIBLE || panelVideo.getVisibility() == View.VISIBLE
            || panelAudio.getVisibility() == View.VISIBLE;
    }

    /**
     * @brief 拆分字段串，生成图片、视频的略缩图、文字、音频以及文件的内容显示
     */
    private void parseContent(String jsonStr) {
        // Input is a JSON array of {type, data} objects, and each known type becomes one item
        // inserted at the cursor through insert; unknown types, missing data objects and empty src
        // values are skipped. Example: [{"type":"text","data":{"text":"hi"}}] inserts the plain
        // text hi.
        if (TextUtils.isEmpty(jsonStr)) {
            etInfo.setText(null);
        }else {
            try {
                // A malformed string or a non-object element stops parsing at that point; items
                // already inserted stay in the field and the error is only logged.
                JSONArray jsonArray = new JSONArray(jsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String type = jsonObject.optString("type");
                    if (type.equals("text")) { // 文字
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            String text = data.optString("text");
                            SpannableString spannableString = new SpannableString(text);
                            // Text goes in without a span, so getFinalContent later finds no JSON
                            // in it and wraps it back into a text entry.
                            insert(spannableString);
                        }
                    }else if (type.equals("audio")) { // 音频
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            String src = data.optString("src");
                            if (!TextUtils.isEmpty(src)) {
                                int duration = data.optInt("duration");
                                // The audio marker is rebuilt with a fixed file name plus the
                                // saved src and duration; the span stores this whole marker
                                // string, which onTaskSpanClick later splits to find src.
                                String tempUrl = String.format("<bbs.media>{\"type\":\"audio\",\"data\":{\"file_name\":\"1.amr\",\"src\":\"%1$s\",\"duration\":%2$d}}<bbs.media>",
                                    src, duration);
                                SpannableString spanString = TaskSpan.getSpannableString(
                                    TaskSpan.getAudioSpan(instance, TaskSpan.AUDIO_PLAY_NONE, tempUrl, null, 0),
                                    tempUrl);
                                insert(spanString);
                            }
                        }
                    }else if (type.equals("file")) { // 文件
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            String src = data.optString("src");
                            if (!TextUtils.isEmpty(src)) {
                                String fileName = data.optString("file_name");
                                long size = data.optLong("size");
                                // src is inserted without quotes, so it stays the JSON value the
                                // saved entry held; for a nested object optString returned its
                                // JSON text, and the marker embeds it back as an object.
                                // JSONObject.quote keeps quotes in file names from breaking the
                                // marker.
                                String tempUrl = String.format("<bbs.media>{\"type\":\"file\",\"data\":{\"type\":\"cloud\",\"src\":%1$s,\"file_name\":%2$s,\"size\":%3$d}}<bbs.media>",
                                    src, JSONObject.quote(fileName), size);
                                SpannableString spanString = TaskSpan.getSpannableString(
                                    TaskSpan.getFileSpan(instance, tempUrl), tempUrl);
                                insert(spanString);
                            }
                        }
                    }else if (type.equals("image")) { // 图片
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            String url = data.optString("src");
                            if (!TextUtils.isEmpty(url)) {
                                // Images are not inlined here: DownloadTask receives the entry's
                                // full JSON, puts a loading span in place at once and swaps in the
                                // bitmap once the file is read.
                                String json = !(jsonObject instanceof JSONObject) ? jsonObject.toString()
                                    : NBSJSONObjectInstrumentation.toString(jsonObject);
                                new DownloadTask(json, TaskSpan.IMAGE_DN_ING).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, url);
                            }
                        }
                    }else if (type.equals("video")) { // 视频
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            String url = data.optString("src");
                            String thumb = data.optString("thumb");
                            int duration = data.optInt("duration");
                            // A video needs both src and thumb; either one missing skips the
                            // entry.
                            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(thumb)) {
                                MediaContent mediaContent = new MediaContent();
                                mediaContent.media_thumb = thumb;
                                // MediaContent holds the duration in whole seconds while the
                                // marker keeps the saved milliseconds; e.g. 15500 ms gives
                                // media_duration 15 and the marker still says 15500.
                                mediaContent.media_duration = duration / 1000;
                                mediaContent.media_down_url = url;
                                String tempUrl = String.format("<bbs.media>{\"type\":\"video\",\"data\":{\"file_name\":\"1.mp4\",\"src\":\"%1$s\",\"thumb\":\"%2$s\",\"duration\":%3$d}}<bbs.media>",
                                    url, mediaContent.media_thumb, duration);
                                // Saved videos are shown as already uploaded, so a tap on them
                                // plays the video through onTaskSpanClick.
                                SpannableString spanString = TaskSpan.getSpannableString(
                                    TaskSpan.getVideoSpan(instance, TaskSpan.VIDEO_UP_SUC, mediaContent, 0),
                                    tempUrl);
                                insert(spanString);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e(TAG, "parseContent error, invalid json: %s", jsonStr);
            }
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        super.onClick(v);

        int id = v.getId();
        // A tap on the area below the text focuses the field, puts the cursor at the end and
        // leaves only the keyboard open.
        if (id == R.id.space) { // 点击输入框以下位置
            etInfo.requestFocus();
            etInfo.setCursorVisible(true);
            etInfo.setSelection(etInfo.getText().toString().length());
            showMediaBar();
            showPanel(false, false, false, false, true); // 仅显示软键盘，其余皆隐藏
        } else if (id == R.id.et_info) { // 输入框点击事件
            // Read-only tasks ignore taps on the field; editable or redo tasks get the media bar
            // and keyboard.
            if (canEdit || isRedoing) {
                showMediaBar();
                showPanel(false, false, false, false, true);
            }
        } else if (id == R.id.rl_choose_pic) { // 选择照片按钮，最多可选择9张图片
            choosePic();
        } else if (id == R.id.rl_shoot_pic) { // 拍摄照片按钮
            shootPic();
        } else if (id == R.id.rl_choose_video) {// 选择视频按钮
            chooseVideo();
        } else if (id == R.id.rl_shoot_video) {// 拍摄视频按钮
            shootVideo();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus shows the media bar (rich text only) and the keyboard, closing any media
        // panel; losing focus changes nothing.
        if (hasFocus) {
            showMediaBar();
            showPanel(false, false, false, false, true); // 仅显示软键盘，其余皆隐藏
        }
    }

    /**
     * @brief 隐藏媒体栏
     */
    private void hideMediaBar() {
        if (isRTF()) {
            mediaBar.setVisibility(View.GONE);
        }
    }

    /**
     * @brief 显示媒体栏
     */
    private void showMediaBar() {
        if (isRTF()) {
            mediaBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editable) {
        // Counts every character, whitespace included; e.g. hello with maxSize 100 shows 5/100.
        // The count can pass the limit while typing, since only executeTask truncates.
        tvTxtNum.setText(editable.toString().length() + "/" + subTask.maxSize);
    }

    @Override
    public void onMediaIconClick(boolean isPic, boolean isVideo, boolean isAudio, boolean isFile, boolean isKeyboard) {
        // The flags from the media bar decide which panels are visible and whether the keyboard
        // opens.
        showPanel(isPic, isVideo, isAudio, isFile, isKeyboard);
    }

    /**
     * @brief 如果复制的文本里面包含<bbs.media>，则在该方法中自己处理粘贴，处理后不把这段文本copy到控件中；
     *        如果复制的文本里面不包含<bbs.media>，就不处理，由系统自己处理
     * @param clipText 获取的要复制内容
     * @return true:自己实现粘贴功能，false:由系统来实现粘贴功能
     */
    @Override
    public boolean onPasteEvent(CharSequence clipText) {
        String clip = clipText.toString();

        if (clip.startsWith("<bbs.media>") && clip.endsWith("<bbs.media>")) {
            // Splitting a clip such as <bbs.media>{A}<bbs.media>, newline,
            // <bbs.media>{B}<bbs.media> yields an empty piece, {A}, a newline piece and {B};
            // pieces that are not JSON objects fail to parse and are dropped, so only A and B are
            // inserted and plain text between markers is lost.
            String[] texts = clip.split("<bbs.media>");
            JSONArray jsonArray = new JSONArray();
            for(int i = 0; i < texts.length; i++) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(texts[i]);
                    jsonArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The surviving objects go through parseContent, which inserts each one at the cursor;
            // returning true stops the default paste.
            parseContent(!(jsonArray instanceof JSONArray) ? jsonArray.toString()
                : NBSJSONArrayInstrumentation.toString(jsonArray)); // 解析JSONArray对象，并在页面显示
            return true;
        }else if (clip.contains("<bbs.media>")) {
            // 不做任何粘贴处理，不把clip粘贴到etInfo中
            return true;
        }

        // 如果clip中不包含<bbs.media>，则clip为普通文字，此时返回false，直接用系统粘贴功能进行粘贴
        return false;
    }

    @SuppressWarnings("unused")
    @Override
    public void onTaskSpanClick(int type, Object obj) {
        // An early return here also skips the keyboard hiding at the end of the method.
        if (obj == null) {
            LogUtil.w(TAG, "onTaskSpanClick -> span's obj is null, span type = %d", type);
            return;
        }

        switch (type) {
            // A tap on an IMAGE_DN_FAIL span reruns the download with that span's JSON.
            // DownloadTask then replaces that span instead of adding a new one.
            case TaskSpan.IMAGE_DN_FAIL: {
                String json = (String) obj;
                try {
                    String url = new JSONObject(json).optJSONObject("data").optString("src");
                    // obj is the image entry JSON that DownloadTask stored; an empty src returns
                    // early, again without hiding the keyboard.
                    if (!TextUtils.isEmpty(url)) {
                        new DownloadTask(json, TaskSpan.IMAGE_DN_ING).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, url);
                    } else {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                break;
            case TaskSpan.VIDEO_UP_SUC: {
                // 视频点击，可以播放视频, obj类型为MediaContent
                MediaContent mediaContent = (MediaContent) obj;
                playVideo(mediaContent, null);
            }
                break;
            case TaskSpan.AUDIO_PLAY_NONE: {
                // The audio bar is reset and tagged with the span's marker string;
                // onAudioProgressUpdate and onAudioPlay find the span to redraw by comparing each
                // span's obj with this tag.
                audioBar.reset();
                audioBar.setTag(obj);

                String tempUrl = (String) obj;
                // The marker starts with <bbs.media>, so splitting gives an empty first piece and
                // the JSON at index 1; e.g. <bbs.media>{"type":"audio",...}<bbs.media> gives ""
                // and the object.
                String[] urls = tempUrl.split("<bbs.media>");
                if (urls.length >= 1) {
                    try {
                        JSONObject data = new JSONObject(urls[1]).optJSONObject("data");
                        String src = data.optString("src");
                        audioBar.play(src);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
                break;
            case TaskSpan.AUDIO_PLAY_ING: {
                // Tapping a playing span stops playback; its span is redrawn by the audio
                // callbacks.
                audioBar.stopVoice();
            }
                break;
            case TaskSpan.FILE_UP_SUC: {
                // 云端附件点击操作
                String tempUrl = (String) obj;
                String[] urls = tempUrl.split("<bbs.media>");
                if (urls.length >= 1) {
                    try {
                        JSONObject data = new JSONObject(urls[1]).optJSONObject("data");
                        String fileName = data.optString("file_name");
                        long size = data.optLong("size");
                        String fileType = data.optString("type");
                        String src = data.optString("src");
                        // Entries whose data.type is local open through previewFsFile with name
                        // and size; any other type, including the cloud entries built in
                        // parseContent and onActivityResult, passes src to previewCloudFile, where
                        // src is the embedded file JSON read back as text by optString.
                        if ("local".equals(fileType)) {
                            previewFsFile(src, fileName, size);
                        } else {
                            previewCloudFile(src);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
                break;
            default:
                break;
        }

        // Hiding the keyboard is posted to the view's message queue, so it runs after the current
        // tap has been handled rather than inside it.
        mediaBar.post(new Runnable() {
            @Override
            public void run() {
                hideSoftInputPanel(etInfo);
            }
        });
    }

    @Override
    public void onAudioPlay(boolean isPlaying, boolean complete) {
        // When playback starts, every AUDIO_PLAY_ING span, the kind onAudioProgressUpdate installs,
        // goes back to AUDIO_PLAY_NONE, the kind parseContent and the audio upload insert.
        if (isPlaying) {// 改变图像为播放中，下次可暂停
            Editable editable = etInfo.getText();
            int length = editable.length();
            if (length > 0) {
                // Spans are read from a copy of the text so the live Editable can be edited inside
                // the loop; start and end positions come from that copy.
                SpannableString spannableString = new SpannableString(editable);
                TaskSpan[] spans = spannableString.getSpans(0, length, TaskSpan.class);
                for (TaskSpan span : spans) {
                    if (span.obj != null && (span.obj instanceof String)) {
                        if (span.type == TaskSpan.AUDIO_PLAY_ING) {
                            int start = spannableString.getSpanStart(span);
                            int end = spannableString.getSpanEnd(span);
                            String tempUrl = (String) span.obj;
                            SpannableString spanStr = new SpannableString(tempUrl);
                            TaskSpan taskSpan = TaskSpan.getAudioSpan(instance, TaskSpan.AUDIO_PLAY_NONE,
                                tempUrl, null, 0);
                            spanStr.setSpan(taskSpan, 0, tempUrl.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            replaceSpan(span, editable, start, end, spanStr);
                        }
                    }
                }
            }
        }else {
            // On completion only the span whose obj equals the audio bar's tag goes back to
            // AUDIO_PLAY_NONE; a stop without completion changes no span here.
            if (complete) {// 改变图像为可播放，下次可播放
                Editable editable = etInfo.getText();
                int length = editable.length();
                if (length > 0) {
                    SpannableString spannableString = new SpannableString(editable);
                    TaskSpan[] spans = spannableString.getSpans(0, length, TaskSpan.class);
                    for (TaskSpan span : spans) {
                        if (span.obj != null && (span.obj instanceof String)) {
                            if (audioBar.getTag().equals(span.obj)) {
                                int start = spannableString.getSpanStart(span);
                                int end = spannableString.getSpanEnd(span);
                                String tempUrl = (String) span.obj;
                                SpannableString spanStr = new SpannableString(tempUrl);
                                TaskSpan taskSpan = TaskSpan.getAudioSpan(instance, TaskSpan.AUDIO_PLAY_NONE,
                                    tempUrl, null, 0);
                                spanStr.setSpan(taskSpan, 0, tempUrl.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                replaceSpan(span, editable, start, end, spanStr);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAudioProgressUpdate(int totalTime, int currentTime, int progress) {
        Editable editable = etInfo.getText();
        int length = editable.length();
        if (length > 0) {
            SpannableString spannableString = new SpannableString(editable);
            TaskSpan[] spans = spannableString.getSpans(0, length, TaskSpan.class);
            for (TaskSpan span : spans) {
                if (span.obj != null && (span.obj instanceof String)) {
                    // Only the span tagged by the last AUDIO_PLAY_NONE tap is redrawn, and the
                    // loop stops at the first match.
                    if (audioBar.getTag().equals(span.obj)) {
                        int start = spannableString.getSpanStart(span);
                        int end = spannableString.getSpanEnd(span);
                        String tempUrl = (String) audioBar.getTag();
                        SpannableString spanStr = new SpannableString(tempUrl);
                        // Times arrive in milliseconds and are cut to whole seconds before
                        // formatting; e.g. 3900 and 65400 give 3 and 65 seconds, shown as
                        // current/total.
                        String totalTimeStr = DateUtil.getDurationTime(totalTime / 1000, false);
                        String currentTimeStr = DateUtil.getDurationTime(currentTime / 1000, false);
                        String state = currentTimeStr + "/" + totalTimeStr;
                        TaskSpan taskSpan = TaskSpan.getAudioSpan(instance, TaskSpan.AUDIO_PLAY_ING,
                            tempUrl, state, progress);
                        spanStr.setSpan(taskSpan, 0, tempUrl.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The marker text is unchanged, so the item keeps its place and
                        // getFinalContent sees the same JSON; only the drawn state and progress
                        // differ.
                        replaceSpan(span, editable, start, end, spanStr);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onAudioSave(File audioFile) {
        // A missing recording file is logged and no upload starts.
        if (audioFile == null || !audioFile.exists()) {
            LogUtil.e(TAG, "->onAudioSave: audioFile not exist!");
            return;
        }

        // The audio upload inserts nothing until it succeeds; a progress popup covers the audio
        // panel meanwhile.
        new UploadTask(SpanType.AUDIO, audioFile.getAbsolutePath()).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * @brief 显示对应的panel
     * @param isPicPanel 图片选择框
     * @param isVideoPanel 视频选择框
     * @param isAudioPanel 音频选择框
     * @param isFilePanel 文件选择框
     * @param isKeyboard 键盘
     */
    private void showPanel(boolean isPicPanel, boolean isVideoPanel, boolean isAudioPanel, boolean isFilePanel,
        boolean isKeyboard) {
        // Each of the three panels is visible only when its flag is set, so one call can also hide
        // all of them.
        panelPic.setVisibility(isPicPanel ? View.VISIBLE : View.GONE);
        panelVideo.setVisibility(isVideoPanel ? View.VISIBLE : View.GONE);
        panelAudio.setVisibility(isAudioPanel ? View.VISIBLE : View.GONE);
        if (isFilePanel) {
            // The file option opens cloud file selection through CloudFileManager instead of
            // showing a panel.
            CloudFileManager.getInstance().selectFile((Activity) instance);
        }
        if (isKeyboard) {
            showSoftInputPanel(etInfo);
            // updateIconStyle receives only the keyboard flag set while the keyboard is open.
            mediaBar.updateIconStyle(false, false, false, false, true);
        } else {
            hideSoftInputPanel(etInfo);
        }
    }

    /**
     * @brief 判断是否还有在上传附件
     */
    private boolean isUploading() {
        boolean flag = false;
        String content = etInfo.getText().toString();
        // Pending uploads are found by the placeholder text UploadTask puts in the field:
        // src="loading" before the first progress update and src="uploading" during it. A failed
        // upload becomes a single space, so it no longer counts.
        if (content.contains("src=\"uploading\" />") || content.contains("src=\"loading\" />")) {
            flag = true;
        }
        return flag;
    }

    @Override
    protected void executeTask(final int btnId) {
        hideSoftInputPanel(etInfo);

        // isSubmiting is set in confirmSubmit when a request goes out; after that, further calls
        // do nothing here.
        if (!isSubmiting) {
            String content = etInfo.getText().toString();
            // Whitespace-only content switches to delete mode; anything else, media markers
            // included, is an update.
            if (TextUtils.isEmpty(content.trim())) {
                setDeleteMode();
            }else {
                setUpdateMode();
            }

            if (!isRTF()) { // 如果不是富文本
                if (subTask.maxSize > 0) { // 内容大小有限制
                    String etText = etInfo.getText().toString();
                    // Text over the limit is cut to its first maxSize characters before content is
                    // collected; e.g. 14 characters with maxSize 10 keep the first 10.
                    if (etText.length() > subTask.maxSize) { // 输入内容大小大于限制，则显示前面限定的内容
                        String tempTxt = etText.substring(0, subTask.maxSize);
                        etInfo.setText(tempTxt);
                    }
                }
            }

            // With an upload pending, confirming the dialog proceeds through handleIntent without
            // sending the text; cancelling only closes the dialog.
            if (isRTF() && isUploading()) { // 上传还没完成
                scrollBack();
                PromptUtil.showAlertMessage(null, instance.getString(R.string.uc_bbs_upload_img_or_video_tip),
                    instance, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, true);
                return;
            }

            // 录音还没结束
            if (panelAudio.isInRecord()) {
                // Confirming discards the unfinished recording through panelAudio.destroy and then
                // submits; cancelling only closes the dialog.
                scrollBack();
                PromptUtil.showAlertMessage(null, instance.getString(R.string.uc_bbs_audio_not_saved_alert), instance,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            panelAudio.destroy();
                            confirmSubmit(btnId);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, true);
                return;
            }

            confirmSubmit(btnId);
        }
    }

    /**
     * @brief 确认提交并执行任务动作
     */
    private void confirmSubmit(final int btnId) {
        String finalContent = getFinalContent();

        boolean needSubmit = false; // 是否需要将执行动作提交给服务器
        // 重做的情况
        if (isRedoing) {
            needSubmit = true;
        }else {
            // 编辑情况，且内容发生变化
            if (canEdit) {
                // Content is compared as the exact JSON string from getFinalContent against the
                // stored content.
                if (!finalContent.equals(subTask.content)) {
                    needSubmit = true;
                }
            }
        }

        // When nothing needs sending, the button action proceeds through handleIntent with no
        // request.
        if (!needSubmit) {
            BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
        }else {
            isSubmiting = true;

            // The request body is a one-element array holding the attachment id when there is one,
            // the content JSON string and the action field from the base class; DataLoadTask
            // receives it with the button id.
            JSONArray jsonArray = new JSONArray();
            JSONObject obj = new JSONObject();
            try {
                if (!TextUtils.isEmpty(subTask.attachId)) {
                    obj.put("id", subTask.attachId);
                }
                obj.put("content", finalContent);
                obj.put("action", action);
                jsonArray.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new DataLoadTask(btnId).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, jsonArray);
        }
    }

    @SuppressWarnings("unused")
    @Override
    protected void handleResult(ReturnMessage rm, int btnId) {
        if (rm.isSuccessFul()) {
            BBSTaskHelper.getInstance().notifyRefreshWebView();
            
            // 设置attachId和content到子任务中
            JSONObject json = (JSONObject)rm.body;
            LogUtil.i(TAG, "handleResult-> success, json = ", !(json instanceof JSONObject) ? json.toString()
                : NBSJSONObjectInstrumentation.toString(json));
            // Each element of data overwrites attachId and content, so with several elements the
            // last one is kept; a missing data array leaves the task unchanged.
            JSONArray jsonArray = json.optJSONArray("data");
            if (jsonArray != null) {
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    subTask.attachId = jsonObject.optString("id");
                    subTask.content = jsonObject.optString("content");
                }
            }

            // After a delete, the stored attachment and content are cleared whatever the server
            // returned.
            if (isDeleteMode()) {// 若为删除，则内容重置
                subTask.attachId = "";
                subTask.content = "";
            }
            BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
        }else {// 失败
            LogUtil.e(TAG, "handleResult->dataLoad failure, invalid resultCode= %d", rm.errorCode);
            ErrorHandler.handleBBSTaskErrorCode(instance, rm.errorCode, null);

            // A failed request on button id 0 closes the page; with other buttons the page stays
            // after the error is shown.
            if (btnId == 0) {
                finish();
            }
        }
    }

    @Nullable
    private String getFinalContent() {
        // Empty or whitespace-only text returns "" rather than an empty array; the result is what
        // confirmSubmit sends and compares and what showApproval saves for a redo.
        String finalContent = etInfo.getText().toString().trim();//获取Content内容
        String[] texts = null;
        if (TextUtils.isEmpty(finalContent)) {
            finalContent = "";
        }else {
            // Splitting on the marker separates media JSON from typed text; e.g.
            // hi<bbs.media>{A}<bbs.media>, newline, bye yields hi, {A} and the newline with bye.
            texts = finalContent.split("<bbs.media>");
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (int i = 0; i < texts.length; i++) {
                String text = texts[i];
                // A piece that parses as a JSON object is kept as written; any other piece becomes
                // {"type":"text","data":{"text":...}} with its text trimmed, so the example gives
                // [text hi, A, text bye]. Upload placeholders and the empty piece before a leading
                // marker also become text entries, the latter with empty text.
                try {
                    new JSONObject(text);
                } catch (JSONException e) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("type", "text");

                        JSONObject data = new JSONObject();
                        String tempText = text.trim();
                        data.put("text", tempText);

                        obj.put("data", data);
                        texts[i] = !(obj instanceof JSONObject) ? obj.toString()
                            : NBSJSONObjectInstrumentation.toString(obj);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        texts[i] = "";
                    }
                }

                sb.append(texts[i]);
                if (i != texts.length - 1) {
                    sb.append(",");
                }
            }
            sb.append("]");

            finalContent = sb.toString().replace("<bbs.media()>", "");
            LogUtil.i(TAG, "getFinalContent-> %s", finalContent);
        }
        return finalContent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Camera result: shootPic chose photoPath as the output file; a good shot opens the
            // preview page with request 0x20, which is 32 and comes back through case 32.
            case 2: { // 拍照
                if (resultCode == RESULT_OK && !TextUtils.isEmpty(photoPath) && FileUtil.fileExists(photoPath)) {
                    Intent intent = new Intent(instance, BBSShootImagePreviewActivity.class);
                    intent.putExtra("extra_file_path", photoPath);
                    startActivityForResult(intent, 0x20);
                }else {
                    LogUtil.e(TAG, "onActivityResult -> shoot photo failed, resultCode: %d", resultCode);
                }
            }
                break;
            case 4: { // 摄像
                // Video capture: OK uploads the returned MediaContent, result 1 opens the capture
                // page again, and result 2 shows the camera permission alert.
                if (resultCode == RESULT_OK && data != null) {
                    MediaContent mediaContent = (MediaContent) data
                        .getSerializableExtra("extra_media_content");
                    new UploadTask(SpanType.VIDEO, mediaContent).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                }else if (resultCode == 1) {
                    shootVideo();
                }else if (resultCode == 2) {
                    PromptUtil.showAlertMessage(getString(R.string.uc_camera_shoot_start_failed),
                        getString(R.string.no_camera_open_permission_operation_tip), instance);
                }
            }
                break;
            case 9: {// 更换视频
                // Only the first picked video is uploaded; a cancelled pick returns before the
                // super call at the end.
                if (resultCode == RESULT_OK && data != null) {
                    @SuppressWarnings("unchecked")
                    ArrayList<MediaContent> list = (ArrayList<MediaContent>) data
                        .getSerializableExtra("picture_picken_media_content");
                    if (list != null && !list.isEmpty()) {
                        MediaContent video = list.get(0);
                        new UploadTask(SpanType.VIDEO, video).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    }
                }else {
                    return;
                }
            }
                break;
            case 100: { // 从相册选择的视图
                if (resultCode == RESULT_OK && data != null) {
                    String picUrls[] = data.getStringArrayExtra("picture_picken_data"); // 获得图片访问路径
                    if (picUrls == null) {
                        LogUtil.e(TAG, "onActivityResult -> get photo from gallery success, but url list = null");
                        return;
                    }
                    // Each picked image path gets its own UploadTask, whose placeholder is
                    // inserted at the cursor in pick order because onPreExecute runs during
                    // executeOnExecutor.
                    for (String url : picUrls) {
                        new UploadTask(SpanType.IMAGE, url).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    }
                }else {
                    LogUtil.e(TAG, "onActivityResult -> get photo from gallery failed, resultCode: %d", resultCode);
                    return;
                }
            }
                break;
            case 32: {// 预览拍摄的图片
                // Preview OK: the photo goes through MediaCompressTask, and the media_down_url of
                // its result is uploaded as an image; result 1 retakes the photo and cancel only
                // logs.
                if (resultCode == RESULT_OK) {
                    photoPath = data.getStringExtra("extra_media_content");
                    if (!TextUtils.isEmpty(photoPath) && FileUtil.fileExists(photoPath)) {
                        OnTaskFinishListener listener = new OnTaskFinishListener<ReturnMessage>() {
                            @Override
                            public void onFinish(ReturnMessage returnMessage) {
                                if (returnMessage.isSuccessFul()) {
                                    MediaContent mediaContent = (MediaContent) returnMessage.body;
                                    new UploadTask(SpanType.IMAGE, mediaContent.media_down_url)
                                        .executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                                }
                            }
                        };
                        new MediaCompressTask(this, MediaCompressTask.COMPRESS_TYPE_IMAGEPATH, listener, true).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL,
                            photoPath);
                    }else {
                        LogUtil.e(TAG, "onActivityResult->preview image: content is null");
                    }
                }else if (resultCode == 1) {
                    LogUtil.i(TAG, "onActivityResult->preview image: retake");
                    shootPic(); // 重拍
                }else if (resultCode == RESULT_CANCELED) {
                    LogUtil.i(TAG, "onActivityResult->preview image: canceled");
                }
            }
                break;

            case 1014: { // 选择云文件并插入到到输入框
                if (resultCode == RESULT_OK) {
                    // The picked cloud file's JSON is embedded as the src object of a file marker,
                    // with name and size read through CloudFileUtil, and the marker is inserted at
                    // the cursor.
                    String fileJson = data.getStringExtra("file_data_jsonstring");
                    CloudFileContent cloudFileContent = CloudFileUtil.getCloudFileContentByFileJson(fileJson);
                    try {
                        String finalUrl = String
                            .format("<bbs.media>{\"type\":\"file\",\"data\":{\"type\":\"cloud\",\"src\":%1$s,\"file_name\":%2$s,\"size\":%3$d}}<bbs.media>",
                                new JSONObject(fileJson).toString(), JSONObject.quote(cloudFileContent.fileName),
                                cloudFileContent.size);
                        SpannableString spanStr = TaskSpan.getSpannableString(TaskSpan.getFileSpan(instance, finalUrl),
                            finalUrl);
                        insert(spanStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "onActivityResult -> parse cloud file json failed, fileJson: %s", fileJson);
                    }
                }else {
                    LogUtil.e(TAG, "onActivityResult -> select cloud file failed, resultCode: %d", resultCode);
                }
            }
                break;
            default:
                break;
        }

        // The base class sees every result except those that returned early above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @brief 将获取到的内容加入到输入框中
     * @param spannableString 获取到的SpannableString
     */
    private void insert(SpannableString spannableString) {
        // Inside the text, the item goes in at the cursor followed by a newline; at the end, or
        // with no cursor, a newline is appended first when the field is not empty. E.g. with abc
        // and the cursor at 1: a, item, newline, bc; with the cursor at 3: abc, newline, item.
        int index = etInfo.getSelectionStart();// 获取光标所在位置
        Editable editable = etInfo.getEditableText();
        if (index >= 0 && index < editable.length()) {
            editable.insert(index, spannableString);
            editable.insert(spannableString.length() + index, "\n");
        }else {
            if (!TextUtils.isEmpty(etInfo.getText())) {
                editable.append("\n");
            }
            editable.append(spannableString);
        }
    }

    private void shootPic() {
        // Storage is checked first, then camera permission; each failure shows its own denial
        // toast and no camera opens.
        if (!DeviceUtil.hasSDCard()) {
            UCPermission.showDeniedToast(7);
        }else if (!DeviceUtil.checkDeviceCameraPermission()) { // 检测相机权限
            UCPermission.showDeniedToast(6);
        }else {
            // 重置VmPolicy，以便使用Uri.fromFile(file)传递拍照输出路径
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // photoPath is kept in the field because the camera result in case 2 is checked
            // against it rather than against the returned intent.
            photoPath = Configuration.getTempDirectoryPath() + UniqueKeyUtil.generateRandomUUID() + ".jpg";
            File file = new File(photoPath);
            try {
                // The empty file is created before the camera starts; if creation fails only a log
                // is written and no camera opens.
                file.createNewFile();
                Uri filePath = Uri.fromFile(file);
                intent.putExtra("orientation", 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, filePath);
                startActivityForResult(intent, 2);
            } catch (IOException e) {
                LogUtil.e(TAG, "shootPic->io exception: %s", e.getMessage());
            }
        }
    }

    // 选择图片
    private void choosePic() {
        // Opens the album for up to 9 compressed images with videos hidden; results come back as
        // request 100.
        Intent albumIntent = new Intent(instance, AlbumsActivity.class);
        albumIntent.putExtra("extra_media_type", 1);
        albumIntent.putExtra("extra_media_size_type", AlbumsActivity.MediaSizeType.COMPRESSED.getValue());
        albumIntent.putExtra("extra_media_count", 9);
        albumIntent.putExtra("extra_albums_is_load_video", false);
        albumIntent.putExtra("extra_albums_show_num", true);
        albumIntent.putExtra("picture_picken_action_name",
            AlbumsActivity.PicturePickenAction.CHOOSE_IMG.getValue());
        startActivityForResult(albumIntent, 100);
    }

    // 拍摄视频
    private void shootVideo() {
        // 检测录音权限
        boolean hasAudioPermission = DeviceUtil.checkAudioPermission(instance);
        // Video capture needs the audio permission; without it only an alert is shown. Results
        // come back as request 4.
        if (!hasAudioPermission) {
            PromptUtil.showAlertMessage(getString(R.string.uc_camera_shoot_start_failed),
                getString(R.string.uc_camera_shoot_no_record_permission), instance);
        }else {
            // 启动摄像页面
            Intent videoCaptureIntent = new Intent(instance, VideoCaptureActivity.class);
            startActivityForResult(videoCaptureIntent, 4);
        }
    }

    // 选择视频
    private void chooseVideo() {
        // The album is limited to one video; the result comes back as request 9.
        Intent albumIntent = new Intent(instance, AlbumsActivity.class);
        albumIntent.putExtra("extra_media_size_type", AlbumsActivity.MediaSizeType.COMPRESSED.getValue());
        albumIntent.putExtra("extra_media_count", 1);
        albumIntent.putExtra("picture_picken_action_name",
            AlbumsActivity.PicturePickenAction.TAKE_VIDEO.getValue());
        albumIntent.putExtra("extra_albums_only_load_video", true);
        startActivityForResult(albumIntent, 9);
    }

    @Override
    public void onBackPressed() {
        // Back first closes any open media panel and only leaves the page when none is showing.
        if (isMediaPanelShowing()) {
            showPanel(false, false, false, false, false); // 隐藏所有非输入框媒体框
        }else {
            super.onBackPressed();
        }
    }

    // 图片/视频上传任务
    public class UploadTask extends AsyncTask<Object, Object, ReturnMessage> {
        /**
         * Each task uploads one file and finds its own span again by filePath for images or by
         * media_down_url for videos; audio has no span until it succeeds.
         */
        private SpanType spanType;
        private MediaContent mediaContent; // 视频时使用
        private String filePath; // 上传文件存储路径

        public UploadTask(SpanType spanType, String filePath) {// 上传图片时使用
            this.spanType = spanType;
            this.filePath = filePath;
        }

        public UploadTask(SpanType spanType, MediaContent mediaContent) {// 上传视频时使用
            this.spanType = spanType;
            this.mediaContent = mediaContent;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the caller's thread during executeOnExecutor, so the placeholder is in the
            // field before any progress arrives. Images get a marker-wrapped loading text, videos
            // a bare loading text; both are what isUploading looks for.
            TaskSpan taskSpan = null;
            String tempUrl = null;
            switch (spanType) {
                case IMAGE: {
                    taskSpan = TaskSpan.getImageSpan(instance, TaskSpan.IMAGE_UP_ING, filePath, 0);
                    tempUrl = "<bbs.media><img src=\"loading\" /><bbs.media>";
                }
                    break;
                case VIDEO: {
                    taskSpan = TaskSpan.getVideoSpan(instance, TaskSpan.VIDEO_UP_ING, mediaContent, 0);
                    tempUrl = "<video src=\"loading\" />";
                }
                    break;
                case AUDIO: {
                    pop = PromptUtil.showProgressMsg(instance, panelAudio, getString(R.string.bbs_uploading));
                    pop.setOutsideTouchable(false);
                }
                    break;
            }
            if (taskSpan != null && tempUrl != null) {
                LogUtil.i(TAG, "UploadTask -> onPreExecute(), span = %s", taskSpan.toString());
                insert(TaskSpan.getSpannableString(taskSpan, tempUrl));
            }
        }

        @Override
        protected ReturnMessage doInBackground(Object... params) {
            // For video the path to upload is taken from the MediaContent's media_down_url.
            if (spanType == SpanType.VIDEO) {
                // 上传视频
                filePath = mediaContent.media_down_url;
            }

            // 上传文件
            return FileTransportManager.instance()
                .fsUpload(filePath, 0, 8, new FileTransportFS.FSUploadCallBack() {
                    @Override
                    public void callBack(long transportTaskId, String serverURLPath, String localFileAbsolutePath,
                        int state, int progressPercent, String addtionInfo, String postId) {
                        // State 0 reports progress and, at completion, the server path in
                        // addtionInfo; any other state is published as a failure.
                        if (state == 0) {
                            publishProgress(0, progressPercent, addtionInfo);
                        }else {
                            publishProgress(1);
                        }
                    }
                });
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // values are (0, percent, addtionInfo) for progress or (1) for failure, as published
            // from doInBackground.
            int taskState = (Integer) values[0];
            switch (taskState) {
                case 0: {// 传输成功&传输中
                    int progress = (Integer) values[1];
                    String tempUrl = (String) values[2];

                    // At 100 or above the upload is done, and addtionInfo becomes the src in the
                    // final marker.
                    if (progress >= 100) {// 传输成功
                        progress = 100;

                        // Audio finishes by swapping the progress popup for a success popup that
                        // closes after 1000 ms, resetting the recorder panel and inserting a new
                        // AUDIO_PLAY_NONE span whose duration is read from the local file.
                        if (spanType == SpanType.AUDIO) {
                            pop.dismiss();
                            pop = PromptUtil.showSuccessMsg(instance, panelAudio,
                                getString(R.string.uc_common_upload_success));
                            panelAudio.reset();
                            etInfo.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pop.dismiss();
                                }
                            }, 1000);

                            int duration = VoiceUtil.getVoiceDuration(filePath);
                            String finalUrl = String
                                .format("<bbs.media>{\"type\":\"audio\",\"data\":{\"file_name\":\"1.amr\",\"src\":\"%1$s\",\"duration\":%2$d}}<bbs.media>",
                                    tempUrl, duration);
                            SpannableString spanStr = new SpannableString(finalUrl);
                            TaskSpan span = TaskSpan.getAudioSpan(instance, TaskSpan.AUDIO_PLAY_NONE, finalUrl,
                                null, 0);
                            spanStr.setSpan(span, 0, finalUrl.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            insert(spanStr);
                        }else {
                            Editable editable = etInfo.getText();
                            int length = editable.length();
                            if (length > 0) {
                                SpannableString spannableString = new SpannableString(editable);
                                TaskSpan[] spans = spannableString.getSpans(0, length, TaskSpan.class);
                                for (TaskSpan span : spans) {
                                    switch (spanType) {
                                        case IMAGE: {
                                            // The image placeholder is found by comparing its obj
                                            // with filePath; its text becomes a full image marker
                                            // and the span shows a thumbnail read from the local
                                            // file.
                                            if (span.obj != null && filePath.equals(span.obj.toString())) {
                                                int start = spannableString.getSpanStart(span);
                                                int end = spannableString.getSpanEnd(span);

                                                String finalUrl = String
                                                    .format("<bbs.media>{\"type\":\"image\",\"data\":{\"file_name\":\"1.jpg\",\"src\":\"%1$s\"}}<bbs.media>",
                                                        tempUrl);
                                                SpannableString spanStr = new SpannableString(finalUrl);
                                                Bitmap bitmap = ImageUtil
                                                    .getImgThumb(filePath, 2073600);
                                                TaskSpan taskSpan = TaskSpan.getImageSpan(instance,
                                                    TaskSpan.IMAGE_UP_SUC, bitmap, 0);
                                                spanStr.setSpan(taskSpan, 0, finalUrl.length(),
                                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                replaceSpan(span, editable, start, end, spanStr);
                                            }
                                        }
                                            break;
                                        case VIDEO: {
                                            if (span.obj != null && (span.obj instanceof MediaContent)) {
                                                if (mediaContent.media_down_url
                                                    .equals(((MediaContent) span.obj).media_down_url)) {
                                                    int start = spannableString.getSpanStart(span);
                                                    int end = spannableString.getSpanEnd(span);

                                                    // The final video marker stores the duration in
                                                    // milliseconds, e.g. media_duration 15 becomes
                                                    // 15000.
                                                    String finalUrl = String
                                                        .format("<bbs.media>{\"type\":\"video\",\"data\":{\"file_name\":\"1.mp4\",\"src\":\"%1$s\",\"thumb\":\"%2$s\",\"duration\":"
                                                            + "%3$d}}<bbs.media>", tempUrl, mediaContent.media_thumb,
                                                            mediaContent.media_duration * 1000);
                                                    SpannableString spanStr = new SpannableString(finalUrl);
                                                    TaskSpan taskSpan = TaskSpan.getVideoSpan(instance,
                                                        TaskSpan.VIDEO_UP_SUC, mediaContent, progress);
                                                    spanStr.setSpan(taskSpan, 0, finalUrl.length(),
                                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    replaceSpan(span, editable, start, end, spanStr);
                                                }
                                            }
                                        }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }else {// 传输中
                        // Below 100, a video or image placeholder is replaced by an uploading span
                        // carrying the percentage; audio progress is not shown inline.
                        if (SpanType.VIDEO == spanType) {
                            Editable editable = etInfo.getText();
                            int length = editable.length();
                            if (length > 0) {
                                SpannableString spannableString = new SpannableString(editable);
                                TaskSpan[] spans = spannableString.getSpans(0, length, TaskSpan.class);
                                for (TaskSpan span : spans) {
                                    if (span.obj != null && (span.obj instanceof MediaContent)) {
                                        if (mediaContent.media_down_url
                                            .equals(((MediaContent) span.obj).media_down_url)) {
                                            int start = spannableString.getSpanStart(span);
                                            int end = spannableString.getSpanEnd(span);

                                            String finalUrl = "<video src=\"uploading\" />";
                                            SpannableString spanStr = new SpannableString(finalUrl);
                                            TaskSpan taskSpan = TaskSpan.getVideoSpan(instance,
                                                TaskSpan.VIDEO_UP_ING, mediaContent, progress);
                                            spanStr.setSpan(taskSpan, 0, finalUrl.length(),
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            replaceSpan(span, editable, start, end, spanStr);
                                        }
                                    }
                                }
                            }
                        }else {
                            if (SpanType.IMAGE == spanType) {
                                Editable editable = etInfo.getText();
                                int length = editable.length();
                                if (length > 0) {
                                    SpannableString spannableString = new SpannableString(editable);
                                    TaskSpan[] spans = spannableString.getSpans(0, length, TaskSpan.class);
                                    for (TaskSpan span : spans) {
                                        if (span.obj != null && filePath.equals(span.obj.toString())) {
                                            int start = spannableString.getSpanStart(span);
                                            int end = spannableString.getSpanEnd(span);

                                            String finalUrl = "<img src=\"uploading\" />";
                                            SpannableString spanStr = new SpannableString(finalUrl);
                                            TaskSpan taskSpan = TaskSpan.getImageSpan(instance,
                                                TaskSpan.IMAGE_UP_ING, filePath, progress);
                                            spanStr.setSpan(taskSpan, 0, finalUrl.length(),
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            replaceSpan(span, editable, start, end, spanStr);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                    break;
                case 1: {// 传输失败
                    // Failed audio shows a failure popup for 1000 ms and resets the panel; the
                    // break skips the span handling below.
                    if (spanType == SpanType.AUDIO) {
                        pop.dismiss();
                        pop = PromptUtil.showFailMsg(instance, panelAudio,
                            getString(R.string.uc_common_upload_failed));
                        panelAudio.reset();
                        etInfo.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pop.dismiss();
                            }
                        }, 1000);
                        break;
                    }

                    Editable editable = etInfo.getText();
                    int length = editable.length();
                    if (length > 0) {
                        SpannableString spannableString = new SpannableString(editable);
                        TaskSpan[] spans = spannableString.getSpans(0, length, TaskSpan.class);
                        for (TaskSpan span : spans) {
                            switch (spanType) {
                                case IMAGE: {
                                    if (span.obj != null && filePath.equals(span.obj.toString())) {
                                        int start = spannableString.getSpanStart(span);
                                        int end = spannableString.getSpanEnd(span);

                                        // A failed image or video keeps a failure span over a
                                        // single space, so isUploading no longer sees it and
                                        // getFinalContent turns that space into an empty text
                                        // entry.
                                        String finalUrl = " ";
                                        SpannableString spanStr = new SpannableString(finalUrl);
                                        TaskSpan taskSpan = TaskSpan.getImageSpan(instance,
                                            TaskSpan.IMAGE_UP_FAIL, filePath, 0);
                                        spanStr.setSpan(taskSpan, 0, finalUrl.length(),
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        replaceSpan(span, editable, start, end, spanStr);
                                    }
                                }
                                    break;
                                case VIDEO: {
                                    if (span.obj != null && (span.obj instanceof MediaContent)) {
                                        if (mediaContent.media_down_url
                                            .equals(((MediaContent) span.obj).media_down_url)) {
                                            int start = spannableString.getSpanStart(span);
                                            int end = spannableString.getSpanEnd(span);

                                            String finalUrl = " ";
                                            SpannableString spanStr = new SpannableString(finalUrl);
                                            TaskSpan taskSpan = TaskSpan.getVideoSpan(instance,
                                                TaskSpan.VIDEO_UP_FAIL, mediaContent, 0);
                                            spanStr.setSpan(taskSpan, 0, finalUrl.length(),
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            replaceSpan(span, editable, start, end, spanStr);
                                        }
                                    }
                                }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                    break;
            }
        }
    }

    // 替换原来的span
    private void replaceSpan(ImageSpan span, Editable editable, int start, int end, SpannableString spannableString) {
        // The new text and its span replace the old range; removing the old span object afterwards
        // leaves only the new span over the item.
        editable.replace(start, end, spannableString);
        editable.removeSpan(span);
    }

    /**
     * @ingroup UICOMMON
     * @brief 异步获取图片并显示，并处理显示过程中的失败重试
     */
    @NBSInstrumented
    private class DownloadTask extends AsyncTask<Object, Integer, Bitmap> {

        /**
         * Set in doInBackground from the first execute parameter; data is the image entry JSON
         * that marks this task's span, type is the span state, and localPath is the file the
         * bitmap was read from.
         */
        private String url;
        private String data;
        private int type;
        private String localPath;

        public DownloadTask(String obj, int downType) {
            this.data = obj;
            this.type = downType;
        }

        /**
         * If an IMAGE_DN_FAIL span already carries this same JSON, it is swapped in place; this is
         * the retry tapped in onTaskSpanClick. Otherwise a new loading span is inserted at the
         * cursor. Because this runs synchronously inside executeOnExecutor, images from parseContent
         * keep their order in the text even when their downloads finish out of order.
         */
        @Override
        protected void onPreExecute() {
            boolean isDownloading = false;
            Editable editable = etInfo.getText();
            int length = editable.length();
            SpannableString spannableString = new SpannableString(editable);
            TaskSpan[] spans = spannableString.getSpans(0, length, TaskSpan.class);
            for (TaskSpan span : spans) {
                if (span.type == TaskSpan.IMAGE_DN_FAIL && span.obj != null) {
                    if (data.equals(span.obj.toString())) {
                        isDownloading = true;
                        int start = spannableString.getSpanStart(span);
                        int end = spannableString.getSpanEnd(span);
                        TaskSpan taskSpan = TaskSpan.getDownloadSpan(instance, type, data);
                        // The span text is the entry JSON between markers, so getFinalContent
                        // later saves the same JSON back.
                        String url = "<bbs.media>" + data + "<bbs.media>";
                        SpannableString spanStr = new SpannableString(url);
                        spanStr.setSpan(taskSpan, 0, url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        replaceSpan(span, editable, start, end, spanStr);
                        break;
                    }
                }
            }

            if (!isDownloading) {
                TaskSpan imageSpan = TaskSpan.getDownloadSpan(instance, type, data);
                String url = "<bbs.media>" + data + "<bbs.media>";
                SpannableString spanStr = new SpannableString(url);
                spanStr.setSpan(imageSpan, 0, url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                insert(spanStr);
            }
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bitmap = null;
            // An empty URL yields null, which onPostExecute turns into a failed-download span.
            url = (String) params[0];
            if (TextUtils.isEmpty(url)) {
                return bitmap;
            }

            // A leading slash marks a local file path, read directly through a file URL.
            if (url.startsWith("/")) {// 本地原图
                bitmap = loadBitmapFromURL("file://" + url, ImageUtil.getBitmapOptions(url,
                    2073600));
                localPath = url;
            }else {
                // Remote images are cached at the path ImageUtil derives from the URL; a cached
                // file is read without downloading again.
                localPath = ImageUtil.getImageLocalPath(url);
                if (FileUtil.fileExists(localPath)) {
                    bitmap = loadBitmapFromURL("file://" + localPath,
                        ImageUtil.getBitmapOptions(localPath, 2073600));
                }else {
                    // downloader comes from the base class; without it the result code is -1, and
                    // an unsuccessful download returns null.
                    ReturnMessage rm = downloadBitmap(url, localPath);
                    if (!rm.isSuccessFul()) {
                        return null;
                    }
                    bitmap = loadBitmapFromURL("file://" + localPath,
                        ImageUtil.getBitmapOptions(localPath, 2073600));
                }
            }

            // The bitmap is rotated using the file at localPath before it is shown.
            return ImageUtil.rotaingImageView(localPath, bitmap);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {}

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Only IMAGE_DN_ING is handled. A null bitmap turns the span into the type returned by
            // getDownloadResultType(type, false), and the marker text stays the same.
            if (bitmap == null) {
                if (type == TaskSpan.IMAGE_DN_ING) {
                    Editable editable = etInfo.getText();
                    int length = editable.length();
                    if (length > 0) {
                        SpannableString spannableString = new SpannableString(editable);
                        TaskSpan[] spans = spannableString.getSpans(0, length, TaskSpan.class);
                        for (TaskSpan span : spans) {
                            // The span is found by its obj matching data, and only the first match
                            // is changed.
                            if (span.obj != null && data.equals(span.obj.toString())) {
                                int start = spannableString.getSpanStart(span);
                                int end = spannableString.getSpanEnd(span);
                                TaskSpan taskSpan = TaskSpan.getDownloadSpan(instance,
                                    TaskSpan.getDownloadResultType(type, false), data);
                                String url = "<bbs.media>" + data + "<bbs.media>";
                                SpannableString spanStr = TaskSpan.getSpannableString(taskSpan, url);
                                replaceSpan(span, editable, start, end, spanStr);
                                break;
                            }
                        }
                    }
                }
            }else {
                Editable editable = etInfo.getText();
                int length = editable.length();
                if (length > 0) {
                    SpannableString spannableString = new SpannableString(editable);
                    TaskSpan[] spans = spannableString.getSpans(0, length, TaskSpan.class);
                    for (TaskSpan span : spans) {
                        if (type == TaskSpan.IMAGE_DN_ING && span.obj != null && data.equals(span.obj.toString())) {
                            int start = spannableString.getSpanStart(span);
                            int end = spannableString.getSpanEnd(span);
                            String tempUrl = "<bbs.media>" + data + "<bbs.media>";
                            SpannableString spanStr = new SpannableString(tempUrl);
                            // The bitmap is scaled to screenWidth and shown as an IMAGE_UP_SUC
                            // span, while the text keeps the entry JSON.
                            Bitmap scaledBitmap = AvatarUtil.getScaledBitmap(bitmap, screenWidth);
                            TaskSpan taskSpan = TaskSpan.getImageSpan(instance, TaskSpan.IMAGE_UP_SUC,
                                scaledBitmap, 0);
                            spanStr.setSpan(taskSpan, 0, tempUrl.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            replaceSpan(span, editable, start, end, spanStr);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Used with file URLs here; connect and read timeouts are 10000 ms each, the stream is
         * wrapped with an 8 KB buffer that reports progress, and any exception leaves the result
         * null.
         */
        private Bitmap loadBitmapFromURL(String url, BitmapFactory.Options options) {
            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                URLConnection connection = NBSInstrumentation.openConnection(aURL.openConnection());
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();
                InputStream is = connection.getInputStream();
                int totalLength = connection.getContentLength();
                InputStreamWrapper wrapper = new InputStreamWrapper(is, 8 * 1024, totalLength);
                wrapper.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {
                    @Override
                    public void onProgress(float progress, long bytesLoaded, long bytesTotal) {
                        publishProgress((int) (progress * 100));
                    }
                });

                bm = NBSBitmapFactoryInstrumentation.decodeStream(wrapper, null, options);

                wrapper.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bm;
        }

        private ReturnMessage downloadBitmap(String url, String localPath) {
            int resultCode = -1;
            if (downloader != null) {
                resultCode = downloader.download(url, localPath);
            }
            return new ReturnMessage(resultCode);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each finger-down, ViewUtil decides from the focused view and touch point whether to
        // close the keyboard; the event is then dispatched normally either way.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (ViewUtil.isShouldHideInput(v, ev)) {
                hideInputMethodPanel();
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        // Stops call-state callbacks, releases the audio panel, and clears the static span
        // listener set in initListener.
        if (telManager != null && phoneStateListener != null) {
            telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        panelAudio.destroy();
        TaskSpan.setOnTaskSpanClickListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key press is recorded by the instrumentation before the normal handling.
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
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
