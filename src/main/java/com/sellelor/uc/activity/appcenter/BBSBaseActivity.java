/*
 * Base screen for one sub-task of a BBS task: a subclass shows the task, lets the user answer it
 * and saves the answer. onCreate registers a connectivity receiver, and subclasses are expected to
 * call initView, initListener and then initData, because initData writes into the views that
 * initView looks up. initData loads the sub-task named by the intent's id from the BBSTaskHelper
 * singleton, fills the header, builds the description blocks from a JSON array and decides
 * canEdit. The back button's tag switches the screen between edit (redo) mode and approval-record
 * mode; back presses and swipes in edit mode go to the subclass's executeTask. The subclass saves
 * through DataLoadTask, which updates subTask and then calls handleResult.
 */
package com.sellelor.uc.activity.appcenter;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sellelor.external.common.FSBitmapDownloader;
import com.sellelor.external.common.FSDownloader;
import com.sellelor.external.touchgallery.TouchView.InputStreamWrapper;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.chat.FileReceiveActivity;
import com.sellelor.uc.activity.chat.VideoPlayActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.widget.SildingFinishLayout;
import com.sellelor.uc.biz.appcenter.BBSConstants;
import com.sellelor.uc.biz.appcenter.BBSManager;
import com.sellelor.uc.biz.appcenter.BBSSubTask;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BBS 任务 baseactivity
 */
@NBSInstrumented
public abstract class BBSBaseActivity extends BaseActivity implements View.OnClickListener {
    protected static String TAG = BBSBaseActivity.class.getSimpleName();
    /**
     * The activity itself, kept as a Context; it is used for dialogs, intents and Glide, and cast
     * back to Activity in initData.
     */
    protected Context instance;
    protected BroadcastReceiver netReceiver;
    /**
     * Stays 0 until requestDescHeight measures llDesc after layout; it is the expanded end of the
     * collapse and expand animation.
     */
    private int descHeight;    //描述内容容器的高度
    /**
     * The description is collapsible only when its measured height reaches this value, and
     * collapsing animates its height down to this value.
     */
    private int MIN_HEIGHT = DimenUtil.dp2px(250);    //最小高度
    /**
     * Holds either "update" or "delete"; initData and setUpdateMode set "update", setDeleteMode
     * sets "delete".
     */
    protected String action;
    /**
     * Read from the "extra_bbs_sub_task_id" intent extra and defaults to 0 when the extra is
     * missing; DataLoadTask also sends it to the server.
     */
    protected long subTaskId;
    protected ImageView backBtn;
    protected TextView rightTV;
    protected View optionBtn;
    protected TextView titleTV;
    /**
     * The network-lost alert: it is created on first use and then reshown instead of being built
     * again.
     */
    protected Dialog dialog;
    protected BroadcastReceiver uploadReceiver;
    /**
     * Set in initData; ImageLoadTask scales downloaded description images to this width.
     */
    protected int screenWidth;

    // view start
    protected TextView tvNum;
    protected TextView tvTitle;
    protected TextView tvDate;
    protected TextView tvDesc;
    protected View auditView;
    protected View bottomBar;
    protected Button btnPre;
    protected Button btnNext;
    protected Button btnRedo;
    protected LinearLayout llDesc;

    protected View arrowView;
    /**
     * Looked up in initData; a null result finishes the activity; DataLoadTask changes its status
     * and reply id after a save.
     */
    protected BBSSubTask subTask;
    protected boolean isPreviewTask; //是否是预览态
    protected boolean canEdit;        //任务是否可编辑
    protected boolean isRedoing;        //当前是否是重新提交态
    protected boolean isSubmiting;        //当前是否在提交任务
    protected boolean isModified; //子任务内容是否修改过
    protected boolean hasImgDesc; //描述中是否有图片，需要特殊处理下
    protected FSDownloader downloader;    //图片downloader
    // view end

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps a Context reference for later calls; the receiver registered here is unregistered
        // in onDestroy.
        super.onCreate(savedInstanceState);
        instance = this;
        registerNetReceiver();
    }

    /**
     * 初始化各个view组建，同时初始化标题等默认值
     */
    protected void initView() {
        //头部导航栏
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        rightTV = (TextView) findViewById(R.id.common_option_tv);
        optionBtn = findViewById(R.id.common_option_btn);
        // INVISIBLE hides the option button but keeps its space in the header, unlike GONE.
        optionBtn.setVisibility(View.INVISIBLE);
        titleTV = (TextView) findViewById(R.id.common_title_tv);

        // Some layouts may lack tvDate, llDesc or arrowView; later code checks these for null
        // before using them.
        tvNum = (TextView) findViewById(R.id.tv_num);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvDesc = (TextView) findViewById(R.id.tv_desc);
        tvDate = (TextView) findViewById(R.id.tv_date);
        auditView = findViewById(R.id.ibroad_audit);
        bottomBar = findViewById(R.id.bottom_bar);
        btnPre = (Button) findViewById(R.id.btn_pre);
        btnNext = (Button) findViewById(R.id.btn_next);
        btnRedo = (Button) findViewById(R.id.btn_redo);
        llDesc = (LinearLayout) findViewById(R.id.ll_desc);

        arrowView = findViewById(R.id.arrow);

        // 设置初始值
        backBtn.setVisibility(View.VISIBLE);
        // The screen starts in edit mode: cancel icon on the left and the approval link hidden.
        rightTV.setVisibility(View.GONE);
        backBtn.setImageResource(R.drawable.head_cancel_black_btn);
        // The tag stores the drawable id; onClick and onBackPressed read it to tell edit mode
        // (cancel icon) from approval mode (common_backbtn).
        backBtn.setTag(R.drawable.head_cancel_black_btn);
        titleTV.setText(R.string.uc_bbs_task_feedback);
        rightTV.setTextColor(getResources().getColor(R.color.common_text_color));
        // Text of the link that switches to the approval record; redoTask makes it visible.
        rightTV.setText(R.string.bbs_show_approval);
        rightTV.setTextSize(15);
    }

    /**
     * 初始化listener
     */
    protected void initListener() {
        // Must run after initView, because the views would still be null before it; every click
        // lands in onClick.
        backBtn.setOnClickListener(this);
        btnPre.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnRedo.setOnClickListener(this);
        rightTV.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    protected void initData() {
        //初始化图片downloader
        screenWidth = DeviceUtil.getScreenWidth((Activity) instance);
        // Copies the width into a shared static field so other code can read it.
        BBSConstants.SCREEN_WIDTH = screenWidth;
        downloader = new FSBitmapDownloader();
        // Passes a 0.125 fraction of the app's memory size, as computed by DeviceUtil, as the
        // downloader's maximum file size.
        downloader.updateMaxFileSize(DeviceUtil.getMemorySizeOfApp(instance, 0.125f));

        action = "update";
        // A missing extra gives 0, which normally makes the lookup below return null and close the
        // screen.
        subTaskId = getIntent().getLongExtra("extra_bbs_sub_task_id", 0);
        subTask = BBSTaskHelper.getInstance().getSubTaskByUid(subTaskId);
        // finish() does not end this method; the else branch is what keeps the rest from
        // dereferencing a null subTask.
        if (subTask == null) { //读取不到子任务时直接关闭页面
            LogUtil.e(TAG, "initData -> get subTask error, this activity must finish. subTask id = " + subTaskId);
            finish();
        } else {
            LogUtil.i(TAG, "initData -> current subTask = " + subTask.toString());
            // Position in the helper's data set plus one. For example, the third sub-task has
            // index 2 and shows "3"; a sub-task not in the set gives -1 and shows "0".
            String index = String.valueOf(BBSTaskHelper.getInstance().getDataSet().indexOf(subTask) + 1);
            tvNum.setText(index);
            if (subTask.isRequired) {
                // Required titles get a "* " prefix and only the first character (span 0 to 1) is
                // colored red. For example, "Photo" shows as "* Photo" with a red asterisk.
                SpannableString ss = new SpannableString("* " + subTask.title);
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.delete_red)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvTitle.setText(ss);
            } else {
                tvTitle.setText(subTask.title);
            }
            // The description is built only when there is text to parse and the layout has a
            // container for it.
            if (!TextUtils.isEmpty(subTask.description) && llDesc != null) {
                initDescView(instance, llDesc, subTask.description);
            }

            isPreviewTask = BBSTaskHelper.getInstance().isPreview();
            canEdit = subTask.canEdit() && !isPreviewTask && this.subTask.canModify; //是否可编辑，根据子任务状态、是否在预览和是否可修改来判定，预览状态下不可编辑
            // The helper configures the previous, next and redo buttons and the audit result view
            // from the sub-task's state.
            BBSTaskHelper.getInstance().initBottomBar(btnPre, btnNext, btnRedo, subTask);
            BBSTaskHelper.getInstance().setAuditResult(auditView, subTask);
        }
    }

    private void registerNetReceiver() {
        netReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // info is null when no network is active; processNetworkChanged treats null as
                // disconnected.
                NetworkInfo info = cm.getActiveNetworkInfo();
                processNetworkChanged(info, context);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netReceiver, filter);
    }

    @Override
    public void onClick(View view) {
        // Each branch below, including the early return for expired tasks, calls onClickEventExit
        // before leaving.
        NBSActionInstrumentation.onClickEventEnter(view,this);
        int i = view.getId();
        if (i == R.id.common_back_btn) {    //处理顶部导航栏事件
            // In approval mode the header back button returns to edit mode instead of leaving the
            // screen.
            int tag = (Integer) backBtn.getTag();
            if (R.drawable.common_backbtn == tag) {
                redoTask();
            } else {
                onBackPressed();
            }
            NBSActionInstrumentation.onClickEventExit();
        } else if (i == R.id.common_option_tv) {
            showApproval();
            NBSActionInstrumentation.onClickEventExit();
        } else if (i == R.id.btn_redo) {
            // An expired task cannot be redone: the screen shows an alert and stays in its current
            // mode.
            if (BBSTaskHelper.getInstance().isExpired()) { //判断是否已过期
                PromptUtil.showCustomAlertMessage(null, getString(R.string.uc_bbs_task_delayed_cannot_commit_alert), getString(R.string.uc_common_ok), null, instance, null, null, true);
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            redoTask();
            NBSActionInstrumentation.onClickEventExit();
        } else if (i == R.id.btn_pre || i == R.id.btn_next) { //执行任务或重新提交任务
            // The clicked button id lets the subclass tell previous from next; back presses and
            // swipes pass 0 instead.
            executeTask(view.getId());
            NBSActionInstrumentation.onClickEventExit();
        } else {
            NBSActionInstrumentation.onClickEventExit();
        }
    }

    /**
     * 执行任务
     *
     * @param btnId btn id
     */
    protected abstract void executeTask(int btnId);

    /**
     * 重新提交
     */
    protected void redoTask() {
        // Switches to edit mode: it shows the bottom bar, hides the audit and redo views and sets
        // the cancel icon back, so the next back press goes to executeTask(0). initTaskData runs
        // last, so the subclass already sees isRedoing set to true.
        isRedoing = true;
        bottomBar.setVisibility(View.VISIBLE);
        auditView.setVisibility(View.GONE);
        rightTV.setVisibility(View.VISIBLE);
        optionBtn.setVisibility(View.INVISIBLE);
        btnRedo.setVisibility(View.GONE);
        if (tvDate != null) tvDate.setVisibility(View.GONE);
        titleTV.setText(R.string.uc_bbs_task_feedback);
        backBtn.setImageResource(R.drawable.head_cancel_black_btn);
        backBtn.setTag(R.drawable.head_cancel_black_btn);
        if (tvDate != null) tvDate.setVisibility(View.GONE);
        initTaskData();
    }

    /**
     * 显示审批记录
     */
    protected void showApproval() {
        // Mirror of redoTask: it shows the audit result and redo button, hides the bottom bar and
        // sets the common_backbtn tag, so that back returns to edit mode.
        isRedoing = false;
        bottomBar.setVisibility(View.GONE);
        auditView.setVisibility(View.VISIBLE);
        rightTV.setVisibility(View.GONE);
        btnRedo.setVisibility(View.VISIBLE);
        titleTV.setText(R.string.bbs_approval_record);
        backBtn.setImageResource(R.drawable.common_backbtn);
        backBtn.setTag(R.drawable.common_backbtn);
        if (tvDate != null) {
            tvDate.setVisibility(View.VISIBLE);
            // English uses a numeric dash pattern; every other language uses the year, month and
            // day characters; both patterns format subTask.auditAt to minutes.
            boolean isEn = "en".equals(DeviceUtil.getLanguage(instance));
            String pattern;
            if (isEn) {
                pattern = "yyyy-MM-dd HH:mm";
            } else {
                pattern = "yyyy年MM月dd日 HH:mm";
            }
            String date = DateUtil.formatTimeByUnix(pattern, subTask.auditAt);
            tvDate.setText(getString(R.string.bbs_task_approval_time, date));
            // In English the option button is GONE and takes no space; otherwise it stays
            // INVISIBLE and keeps its space.
            optionBtn.setVisibility(isEn ? View.GONE : View.INVISIBLE);
        }
        initTaskData();
    }

    /**
     * 初始化数据，根据 status 来显示可否编辑等信息
     */
    protected void initTaskData() {
    }

    /**
     * 初始化箭头图标
     */
    protected void initArrowView() {
    }

    /**
     * 设置动作为删除
     */
    protected void setDeleteMode() {
        action = "delete";
    }

    /**
     * 设置动作为更新
     */
    protected void setUpdateMode() {
        action = "update";
    }

    /**
     * 判断动作是否为更新
     *
     * @return true, 更新； false, 删除
     */
    protected boolean isUpdateMode() {
        return action == "update";
    }

    /**
     * 判断动作是否为删除
     *
     * @return true, 删除；false, 更新
     */
    protected boolean isDeleteMode() {
        return action == "delete";
    }

    /**
     * Called by DataLoadTask.onPostExecute on the main thread, for both successful and failed
     * saves, with the button id that started the save.
     */
    protected abstract void handleResult(ReturnMessage rm, int btnId);

    /**
     * 网络状态变化时，进行处理
     *
     * @param info    NetworkInfo
     * @param context Context
     */
    protected void processNetworkChanged(NetworkInfo info, Context context) {
        if (canEdit) { //接收网络状态广播，任务不可编辑时不处理广播
            boolean isConnected = false;
            // A null NetworkInfo leaves isConnected false, so it shows the alert the same way a
            // disconnected network does.
            if (info != null) {
                isConnected = info.isConnected();
            }
            if (isConnected) { //网络畅通，隐藏网络断开提示框
                hideNetChangeDialog();
            } else { //网络不通，显示网络断开提示框
                showNetChangeDialog(context);
            }
            LogUtil.i(TAG, "onReceive -> network state changed, is connected = " + isConnected);
        }
    }

    private void hideNetChangeDialog() {
        // Dismisses only a dialog that exists and is showing; otherwise it does nothing.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    private void showNetChangeDialog(final Context context) {
        // Dismissing first and then showing the cached dialog keeps it to one visible alert even
        // when several disconnect broadcasts arrive.
        hideNetChangeDialog();
        if (dialog != null) {
            dialog.show();
        } else
            dialog = PromptUtil.showCustomAlertMessage(null, getString(R.string.uc_bbs_audio_task_no_net_tip), getString(R.string.uc_common_ok), null, instance, null, null, true);
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same tag rule as the header button: approval mode goes
        // back to edit mode, and edit mode hands off to executeTask(0).
        int tag = (Integer) backBtn.getTag();
        if (R.drawable.common_backbtn == tag) {
            redoTask();
        } else {
            executeTask(0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A swipe to finish hides the keyboard, clears the layout's finish flag and goes through
        // executeTask(0), the same path as a back press in edit mode.
        this.getSildingFinishLayout().setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {

            @Override
            public void onSildingFinish() {
                //隐藏输入面板
                hideInputMethodPanel();
                getSildingFinishLayout().setFinish(false);
                executeTask(0);
            }
        });
    }

    /**
     * 初始化描述内容
     *
     * @param context Context
     * @param ll      内容容器
     * @param desc    所要填充的内容的 json 字符串
     */
    private void initDescView(final Context context, final LinearLayout ll, String desc) {
        try {
            // The description is an array of blocks, each with a "type" and a "data" object.
            // Unknown types and blocks without data or src add no view. A JSONException skips the
            // remaining blocks and the arrow setup, but the views already added stay.
            final JSONArray array = new JSONArray(desc);
            if (array.length() == 0) {
                // An empty array hides the container and never sets up the collapse arrow.
                ll.setVisibility(View.GONE);
                return;
            } else {
                ll.setVisibility(View.VISIBLE);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String type = obj.optString("type");
                    if (type != null) {
                        if (type.equals("text")) {
                            JSONObject data = obj.optJSONObject("data");
                            if (data != null) {
                                String text = data.optString("text");
                                TextView textView = new TextView(context);
                                textView.setText(text);
                                textView.setTextSize(15);
                                textView.setTextColor(context.getResources().getColor(R.color.doc_comment_content_color));
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                // Every block except the last gets a 15dp bottom margin. For
                                // example, a three-block array puts margins under the first two.
                                if (i != array.length() - 1)
                                    params.bottomMargin = DimenUtil.dp2px(15);
                                textView.setLayoutParams(params);
                                ll.addView(textView);
                            }
                        } else if (type.equals("audio")) {
                            JSONObject data = obj.optJSONObject("data");
                            if (data != null) {
                                final String src = data.optString("src");
                                if (!TextUtils.isEmpty(src)) {
                                    // The duration comes in milliseconds and is shown in whole
                                    // seconds: 12500 becomes 12 because integer division
                                    // truncates.
                                    final int duration = data.optInt("duration");
                                    final BBSAudioBar audioBar = new BBSAudioBar(context);
                                    audioBar.setUrl(src);
                                    audioBar.setDuration(duration / 1000);
                                    audioBar.setOnAudioBarListener(new BBSAudioBar.OnAudioBarListener() {
                                        @Override
                                        public void onAudioPlay(boolean isPlaying, boolean isEnd) {
                                            // Tags this bar with its src so releaseAudio stops
                                            // every other bar but leaves this one; when playback
                                            // ends, the duration label is set back to the full
                                            // length.
                                            audioBar.setTag(src);
                                            releaseAudio(src, ll);
                                            if (isEnd) {
                                                audioBar.setDuration(duration / 1000);
                                            }
                                        }

                                        @Override
                                        public void onAudioProgressUpdate(int totalMillis, int currentMillis, int progress) {
                                        }
                                    });
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    if (i != array.length() - 1)
                                        params.bottomMargin = DimenUtil.dp2px(15);
                                    audioBar.setLayoutParams(params);
                                    ll.addView(audioBar);
                                }
                            }
                        } else if (type.equals("file")) {
                            JSONObject data = obj.optJSONObject("data");
                            if (data != null) {
                                final String src = data.optString("src");
                                if (!TextUtils.isEmpty(src)) {
                                    final String fileType = data.optString("type");
                                    final String fileName = data.optString("file_name");
                                    final long size = data.optLong("size");
                                    View spanView = View.inflate(context, R.layout.bbs_file_listview_item, null);
                                    ImageView avatarIV = (ImageView) spanView.findViewById(R.id.summary_document_iv);
                                    TextView titleTV = (TextView) spanView.findViewById(R.id.summary_item_title_tv);
                                    TextView sizeTV = (TextView) spanView.findViewById(R.id.summary_item_size_tv);
                                    TextView formatTV = (TextView) spanView.findViewById(R.id.summary_document_format_tv);
                                    ImageView moreTV = (ImageView) spanView.findViewById(R.id.iv_more);
                                    LinearLayout llContainer = (LinearLayout) spanView.findViewById(R.id.ll_container);
                                    // The font is loaded from assets again for each file block.
                                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DIN Condensed Bold.ttf");
                                    formatTV.setTypeface(typeface);
                                    moreTV.setVisibility(View.GONE);
                                    AvatarUtil.setFileIcon(avatarIV, formatTV, fileName);
                                    titleTV.setText(fileName);
                                    sizeTV.setText(StringUtil.getFileLength(size));
                                    llContainer.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            NBSActionInstrumentation.onClickEventEnter(view,this);
                                            // A "local" file opens the file receive screen with
                                            // its url, name and size; any other type passes src as
                                            // the argument to CloudFileManager.previewFile.
                                            if ("local".equals(fileType)) {
                                                previewFsFile(src, fileName, size);
                                            } else {
                                                previewCloudFile(src.toString());
                                            }
                                            NBSActionInstrumentation.onClickEventExit();
                                        }
                                    });
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    if (i != array.length() - 1)
                                        params.bottomMargin = DimenUtil.dp2px(15);
                                    spanView.setLayoutParams(params);
                                    ll.addView(spanView);
                                }
                            }
                        } else if (type.equals("image")) {
                            // An image counts as the last one only if no later block has type
                            // "image". For example, with types image, text, image the first is not
                            // last and the third is last. getJSONObject here can throw, which
                            // jumps to the catch below.
                            hasImgDesc = true; //有图片后，需要调整下箭头显示状态，默认始终为显示
                            boolean isLastImage = true;
                            for (int j = i + 1; j < array.length(); j++) {
                                JSONObject tempObj = array.getJSONObject(j);
                                String tempType = tempObj.optString("type");
                                if (tempType != null && tempType.equals("image")) {
                                    isLastImage = false;
                                }
                            }
                            final JSONObject data = obj.optJSONObject("data");
                            if (data != null) {
                                final String src = data.optString("src");
                                if (!TextUtils.isEmpty(src)) {
                                    final ImageView imageView = new ImageView(context);
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    // The image gets a fixed 190dp height and a default
                                    // placeholder bitmap until ImageLoadTask swaps in the real
                                    // image and resizes the view.
                                    ll.addView(imageView);
                                    int dp2px = DimenUtil.dp2px(190);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px);
                                    if (i != array.length() - 1)
                                        params.bottomMargin = DimenUtil.dp2px(15);
                                    imageView.setLayoutParams(params);
                                    Bitmap bitmap = AvatarUtil.getDefaultBBSImgBitmap();
                                    imageView.setImageBitmap(bitmap);
                                    // The argument order must match the casts in doInBackground:
                                    // url String, ImageView, Boolean.
                                    new ImageLoadTask().execute(src, imageView, isLastImage);
                                }
                            }
                        } else if (type.equals("video")) {
                            JSONObject data = obj.optJSONObject("data");
                            if (data != null) {
                                final String src = data.optString("src");
                                if (!TextUtils.isEmpty(src)) {
                                    final String thumb = data.optString("thumb");
                                    final int duration = data.optInt("duration");
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    if (i != array.length() - 1)
                                        params.bottomMargin = DimenUtil.dp2px(15);
                                    View spanView = View.inflate(context, R.layout.bbs_video_desc, null);
                                    ImageView ivThumb = (ImageView) spanView.findViewById(R.id.iv_thumb);
                                    ImageView ivPlay = (ImageView) spanView.findViewById(R.id.iv_play);
                                    ivPlay.setVisibility(View.VISIBLE);
                                    // thumb is base64 image data; when it can't be decoded into a
                                    // bitmap, the default album icon is shown.
                                    Bitmap bitmap = ImageUtil.getThumbFromBase64Data(thumb);
                                    if (bitmap != null) {
                                        ivThumb.setImageBitmap(bitmap);
                                    } else {
                                        ivThumb.setImageResource(R.drawable.albums_default_icon);
                                    }
                                    final MediaContent mediaContent = new MediaContent();
                                    mediaContent.media_down_url = src;
                                    mediaContent.media_thumb = thumb;
                                    // The video duration is also converted from milliseconds to
                                    // whole seconds.
                                    mediaContent.media_duration = duration / 1000;
                                    mediaContent.media_type = ChatMediaType.MediaTypeVideo;
                                    ivPlay.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            NBSActionInstrumentation.onClickEventEnter(view,this);
                                            // A null tag matches no bar, so every audio bar is
                                            // stopped before the video player opens.
                                            releaseAudio(null, ll);
                                            playVideo(mediaContent, null);
                                            NBSActionInstrumentation.onClickEventExit();
                                        }
                                    });

                                    spanView.setLayoutParams(params);
                                    ll.addView(spanView);
                                }
                            }
                        }
                    }
                }
                // The arrow starts in the expanded state (up icon, pack-up text);
                // requestDescHeight later measures the container and may click it to collapse.
                if (arrowView != null) {
                    final ImageView ivArrow = (ImageView) arrowView.findViewById(R.id.iv_arrow);
                    final TextView tvArrow = (TextView) arrowView.findViewById(R.id.tv_arrow);
                    ivArrow.setImageResource(R.drawable.bbs_arrow_up);
                    ivArrow.setTag(R.drawable.bbs_arrow_up);
                    tvArrow.setText(R.string.bbs_task_click_to_pack_up);
                    arrowView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            NBSActionInstrumentation.onClickEventEnter(view, this);
                            // The drawable id in the tag records the state. Up collapses by
                            // animating from descHeight to MIN_HEIGHT; down expands by animating
                            // back. Each frame of the 300ms animation writes the new height into
                            // llDesc's layout params.
                            int tag = (Integer) ivArrow.getTag();
                            final ViewGroup.LayoutParams params = ll.getLayoutParams();
                            ValueAnimator ani = null;
                            if (tag == R.drawable.bbs_arrow_up) {
                                ivArrow.setImageResource(R.drawable.bbs_arrow_down);
                                ivArrow.setTag(R.drawable.bbs_arrow_down);
                                tvArrow.setText(R.string.bbs_task_click_to_spread);
                                ani = ValueAnimator.ofInt(descHeight, MIN_HEIGHT);
                            } else {
                                ivArrow.setImageResource(R.drawable.bbs_arrow_up);
                                ivArrow.setTag(R.drawable.bbs_arrow_up);
                                tvArrow.setText(R.string.bbs_task_click_to_pack_up);
                                ani = ValueAnimator.ofInt(MIN_HEIGHT, descHeight);
                            }
                            ani.setDuration(300);
                            ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    params.height = (Integer) animation.getAnimatedValue();
                                    ll.setLayoutParams(params);
                                }
                            });
                            ani.start();
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });

                    // Measured after posting, so the newly added block views have been laid out.
                    requestDescHeight(ll);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            LogUtil.e(TAG, "initDescView -> JSONException, desc = %s", desc);
        }
    }

    private void releaseAudio(String tag, LinearLayout ll) {
        // Stops each audio bar whose tag is not a String equal to tag. A bar that has never played
        // has no tag and is stopped too, and a null tag stops all of them.
        int childCount = ll.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = ll.getChildAt(i);
            if (childView instanceof BBSAudioBar) {
                BBSAudioBar bar = (BBSAudioBar) childView;
                if (!(bar.getTag() instanceof String) || !bar.getTag().equals(tag))
                    bar.stopVoice();
            }
        }
    }

    private void requestDescHeight(final LinearLayout ll) {
        if (arrowView != null) {
            // Posting defers the read until after layout, so getHeight returns the measured height
            // instead of 0.
            ll.post(new Runnable() {

                @Override
                public void run() {
                    descHeight = ll.getHeight();
                    // The arrow is shown only when the content reaches MIN_HEIGHT. For example,
                    // with MIN_HEIGHT at 750px, a 900px description shows the arrow and a 600px
                    // one hides it.
                    if (descHeight >= MIN_HEIGHT) {
                        arrowView.setVisibility(View.VISIBLE);
                    } else {
                        arrowView.setVisibility(View.GONE);
                    }
                    // A description without images is collapsed right away by clicking the arrow.
                    // With images, the collapse waits until the last image finishes loading,
                    // because image loads change the height.
                    if (!hasImgDesc && arrowView.getVisibility() == View.VISIBLE) {
                        arrowView.performClick();
                    }
                }
            });
        }
    }

    protected void updateRedoState() {
        // Maps status 2 to 9 and leaves any other status as it is; DataLoadTask calls this when
        // the save response carries no status.
        if (subTask.status == 2) {
            subTask.status = 9;
        }
    }

    private void destroyDescView(LinearLayout ll) {
        // Resets each audio bar in the container; onDestroy calls this so that playback does not
        // outlive the screen.
        int childCount = ll.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = ll.getChildAt(i);
            if (childView instanceof BBSAudioBar) {
                BBSAudioBar tempAudioBar = (BBSAudioBar) childView;
                tempAudioBar.reset();
            }
        }
    }

    public void previewCloudFile(String fileJson) {
        // fileJson is the description's src string, passed through unchanged.
        CloudFileManager.getInstance().previewFile(instance, fileJson);
    }

    public void previewFsFile(String src, String fileName, long size) {
        // Wraps the file's size, name and url in a DocumentInfo and opens FileReceiveActivity with
        // a flag marking it as coming from the BBS screen.
        DocumentInfo doc = new DocumentInfo();
        doc.size = size;
        doc.title = fileName;
        doc.url = src;
        Intent intent = new Intent(instance, FileReceiveActivity.class);
        intent.putExtra("extra_from_bbs", true);
        intent.putExtra("extra_data", doc);
        startActivity(intent);
    }

    @NBSInstrumented
    private class ImageLoadTask extends AsyncTask<Object, Integer, Bitmap> {
        private String url;
        private String localPath;
        private ImageView imageView;
        private boolean isLastImage;

        @Override
        protected Bitmap doInBackground(Object... params) {
            url = (String) params[0];

            // An empty url returns before imageView is assigned; onPostExecute ignores the null
            // result, so the placeholder stays.
            if (TextUtils.isEmpty(url)) {
                return null;
            } else {
                imageView = (ImageView) params[1];
                isLastImage = (boolean) params[2];
                Bitmap bm = null;
                // An absolute path is decoded directly. Any other url maps to a local cache path
                // and is downloaded only when that file does not exist yet.
                if (url.startsWith("/")) { //以/开头的是本地路径，直接加载本地文件
                    bm = loadBitmapFromURL("file://" + url, ImageUtil.getBitmapOptions(url, 2073600));
                    localPath = url;
                } else {
                    localPath = ImageUtil.getImageLocalPath(url);
                    if (FileUtil.fileExists(localPath)) { //文件已存在本地，直接加载本地文件
                        bm = loadBitmapFromURL("file://" + localPath, ImageUtil.getBitmapOptions(localPath, 2073600));
                    } else {
                        // A failed download returns null, so the placeholder image stays in place.
                        ReturnMessage rm = downloadBitmap(url, localPath);
                        if (rm.isSuccessFul()) {
                            bm = loadBitmapFromURL("file://" + localPath, ImageUtil.getBitmapOptions(localPath, 2073600));
                        } else {
                            return null;
                        }
                    }
                }

                // Rotation is derived from the file at localPath, which is the url itself for
                // absolute paths.
                bm = ImageUtil.rotaingImageView(localPath, bm);
                return bm;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) { // 下载成功时，刷新imageview
                // The bitmap is scaled to the screen width first. The post then waits until the
                // view has its laid-out width before it resizes the view.
                final Bitmap newBitmap = AvatarUtil.getScaledBitmap(bitmap, screenWidth);
                imageView.setImageBitmap(newBitmap);
                imageView.post(new Runnable() {

                    @Override
                    public void run() {
                        LinearLayout.LayoutParams oldParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                        int width = imageView.getWidth();
                        // The height keeps the bitmap's aspect ratio at the view's width. For
                        // example, a 1080x720 bitmap in a 540px wide view gives 720*540/1080 =
                        // 360px.
                        int height = newBitmap.getHeight() * width / newBitmap.getWidth();
                        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(width, height);
                        // Keeps the 15dp gap that initDescView set for blocks that are not last.
                        newParams.bottomMargin = oldParams.bottomMargin;
                        imageView.setLayoutParams(newParams);

                        // The image changed the container height, so it is measured again and the
                        // arrow may be shown or hidden.
                        requestDescHeight(llDesc);
                        initArrowView();

                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        // Glide loads the url into the view again, using the current drawable as
                        // both placeholder and error image, so the view does not flash empty.
                        Glide.with(instance).load(url).placeholder(imageView.getDrawable()).error(imageView.getDrawable()).into(imageView);
                        // Only the last image triggers the deferred collapse. It is posted again
                        // so it runs after the new height is laid out, and it clicks only if the
                        // arrow is visible.
                        if (isLastImage) {
                            if (arrowView != null) {
                                initArrowView();
                                llDesc.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (arrowView.getVisibility() == View.VISIBLE)
                                            arrowView.performClick();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }

        private Bitmap loadBitmapFromURL(String url, BitmapFactory.Options bitmapOptions) {
            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                URLConnection conn = NBSInstrumentation.openConnection(aURL.openConnection());
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.connect();
                InputStream is = conn.getInputStream();
                int totalLen = conn.getContentLength();
                InputStreamWrapper bis = new InputStreamWrapper(is, 8192, totalLen);
                bis.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {

                    @Override
                    public void onProgress(float progressValue, long bytesLoaded, long bytesTotal) {
                        int progress = (int) (progressValue * 100);
                        publishProgress(progress);
                    }
                });
                bm = NBSBitmapFactoryInstrumentation.decodeStream(bis, null, bitmapOptions);
                bis.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bm;
        }

        private ReturnMessage downloadBitmap(String downUrl, String localPath) {
            // Without a downloader the code stays -1, and the resulting ReturnMessage makes the
            // caller give up.
            int errorCode = -1;
            if (downloader != null) {
                errorCode = downloader.download(downUrl, localPath);
            }
            return new ReturnMessage(errorCode);
        }
    }

    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        // Only a swipe from the left edge finishes this screen through the sliding layout.
        return true;
    }

    /**
     * 回滚到初始位置
     */
    protected void scrollBack() {
        // Moves the sliding layout back to its original position.
        this.getSildingFinishLayout().scrollOrigin();
    }

    /**
     * 播放视频消息
     */
    public void playVideo(MediaContent mediaContent, String localPath) {
        // A null content only logs; a non-empty localPath takes precedence over the download url.
        if (mediaContent == null) {
            LogUtil.e(TAG, "playVideo -> error, mediaContent is null!");
            return;
        }

        Message msg = new Message();
        // Only the url and the video type are copied into the new MediaContent; the thumbnail and
        // duration are not passed to the player.
        MediaContent tempContent = new MediaContent();
        tempContent.media_down_url = TextUtils.isEmpty(localPath) ? mediaContent.media_down_url : localPath;
        tempContent.media_type = ChatMediaType.MediaTypeVideo;
        msg.content = tempContent;
        Intent intent = new Intent(instance, VideoPlayActivity.class);
        intent.putExtra("extra_message", msg);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Unregisters the receiver registered in onCreate and resets the description's audio bars
        // before the base class cleans up.
        if (netReceiver != null)
            unregisterReceiver(netReceiver);

        if (llDesc != null) {
            destroyDescView(llDesc);
        }
        super.onDestroy();
    }

    /**
     * Saves one answer, passed as the first JSONArray parameter. isSubmiting is true for the
     * duration of the save. On success the sub-task takes the server's status (or
     * updateRedoState's mapping) and reply id; on failure it is left as it was. handleResult runs
     * in both cases.
     */
    public class DataLoadTask extends AsyncTask<JSONArray, Integer, ReturnMessage> {
        int btnId;

        public DataLoadTask(int btnId) {
            this.btnId = btnId;
        }

        @Override
        protected void onPreExecute() {
            isSubmiting = true;
        }

        @Override
        protected ReturnMessage doInBackground(JSONArray... params) {
            // Only the first array is sent; any extra arrays are ignored.
            return BBSManager.getInstance().saveBBSSubTask(subTask.taskId, subTaskId, subTask.replyId, subTask.subTaskReplyId, params[0]);
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            isSubmiting = false;
            if (rm.isSuccessFul()) {
                // On success the body is read as a JSONObject.
                JSONObject obj = (JSONObject) rm.body;
                if (obj.has("status")) {
                    subTask.status = obj.optInt("status");
                } else {
                    updateRedoState();
                }
                // The returned reply id is stored on the sub-task so later saves send it; optLong
                // gives 0 when "id" is missing.
                subTask.subTaskReplyId = obj.optLong("id");
            }
            handleResult(rm, btnId);
        }
    }
}
