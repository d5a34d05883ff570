/*
 * Builds the form for creating one task: a name field plus buttons for choosing an executor, a
 * deadline and tags, and a button that submits the task to the task service. The host activity
 * must call setActivity before initData, because initData resets the form and opens the keyboard
 * through that activity; the host also passes in the keyboard height, lifecycle calls and activity
 * results. Typing '@' or tapping the executor button swaps the soft keyboard for a member panel,
 * the deadline controls swap in a date panel, and '#' input or the tag button opens a tag bar.
 * Picking an item returns to the keyboard through switchToInputMode. Executor choices go straight
 * into the shared Task draft, while the deadline stays on the deadline button until submit.
 * onTaskCreate, received through the registered task listener, either resets the form for another
 * task or returns the created task and finishes.
 */
package com.sellelor.tasksdk.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.Tag;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.event.TaskEvent;
import com.sellelor.tasksdk.ui.view.DateSelectView;
import com.sellelor.tasksdk.ui.view.MemberSelectView;
import com.sellelor.tasksdk.ui.view.TagEditText;
import com.sellelor.tasksdk.ui.view.TagListView;
import com.sellelor.tasksdk.ui.view.TaskDeadlineBtn;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * One instance handles clicks, tag input, tag picks, create results, date and member picks, IME
 * actions and key events; each listener is wired up in initListener or registerEvent.
 */
@NBSInstrumented
public class TaskCreateView extends LinearLayout implements View.OnClickListener, TagEditText.OnTagInputListener,
    TagListView.OnTagItemSelectedListener, TaskEvent.ITaskCreateEvent, DateSelectView.OnDateSelectListener,
    MemberSelectView.OnItemSelectListener, TextView.OnEditorActionListener, View.OnKeyListener {

    private static final String TAG = TaskCreateView.class.getSimpleName();
    private View actionBar;
    private ImageView tagBtn;
    private ImageView executorBtn;
    private TaskDeadlineBtn deadlineBtn;
    private TextView deadlineTv;
    private Button completeBtn;
    private TagEditText nameEdit;
    private View bottomContainer;
    private MemberSelectView memSelectView;
    private DateSelectView dateSelectView;
    private TagListView tagSelectBar;
    /**
     * Set by the host; when positive, the member and date panels are resized to it so they take
     * the keyboard's place, and zero leaves their layout height unchanged.
     */
    private int keyboardHeight;
    private Manifest manifest;
    /**
     * Host activity, null until setActivity; initData and most handlers use it, so it must be set
     * first.
     */
    private Activity instance;
    /**
     * Built once on first use; later calls refresh only the default member and background colour,
     * so the other flags keep the values from that first build.
     */
    private MemberSelectView.MemberSelectConfig memConfig;
    private Member executor; // must be bind fellow variable task.executorID
    /**
     * Draft of the task being created; initUIAndData replaces it after every reset.
     */
    private Task task;
    /**
     * Id returned by the last createTask call; onTaskCreate ignores results that carry any other
     * id.
     */
    private int createCallId;
    private int extraCreateType;
    /**
     * True when submit came from the IME Next action; it decides whether a successful create
     * resets the form or finishes the activity.
     */
    private boolean actionNext;
    /**
     * True while the member panel was opened by typing '@', so picking a member also removes that
     * '@'.
     */
    private boolean isAtInput;
    private boolean isOnlyMe = false; // 任务关注隐藏配置项
    public TaskCreateView(Context context) {
        super(context);
        init(null, 0);
    }

    public TaskCreateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TaskCreateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // attachToRoot is true, so the inflated children become children of this LinearLayout and
        // initView can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.ts_task_create_view, this, true);
        initView();
        initListener();
        registerEvent();
    }

    private void initView() {
        actionBar = findViewById(R.id.ts_task_create_action_bar);
        tagSelectBar = (TagListView) findViewById(R.id.ts_task_taglist_bar);
        tagSelectBar.setBackBtnVisible(true);
        tagSelectBar.setVisibility(View.GONE);
        nameEdit = (TagEditText) findViewById(R.id.ts_common_input_et);
        tagBtn = (ImageView) actionBar.findViewById(R.id.ts_task_action_tag_btn);
        executorBtn = (ImageView) actionBar.findViewById(R.id.ts_task_action_executor_btn);
        deadlineBtn = (TaskDeadlineBtn) actionBar.findViewById(R.id.ts_task_action_deadline_btn);
        deadlineTv = (TextView) actionBar.findViewById(R.id.ts_task_action_deadline_tv);
        completeBtn = (Button) findViewById(R.id.ts_common_complete_btn);

        bottomContainer = findViewById(R.id.ts_common_container);

        memSelectView = (MemberSelectView) findViewById(R.id.ts_task_member_select_view);
        dateSelectView = (DateSelectView) findViewById(R.id.ts_task_date_select_view);

        // Both panels start hidden and are only shown in place of the keyboard.
        memSelectView.setVisibility(View.GONE);
        dateSelectView.setVisibility(View.GONE);
    }

    private void initListener() {
        tagBtn.setOnClickListener(this);
        completeBtn.setOnClickListener(this);
        executorBtn.setOnClickListener(this);
        nameEdit.setTagInputListener(this);
        nameEdit.setOnEditorActionListener(this);
        deadlineBtn.setOnClickListener(this);
        deadlineTv.setOnClickListener(this);

        memSelectView.setSelectListener(this);
        dateSelectView.setSelectListener(this);
        tagSelectBar.setOnItemSelectedListener(this);
        // The tag bar's back button only hides the bar and leaves the typed text alone.
        tagSelectBar.setBackClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                LogUtil.d(TAG, "user hide tag select bar");
                hideTagListBar();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Routes key events to onKey, where Back finishes the host activity.
        nameEdit.setKeyListener(this);

        // 实时监控输入框字符输入
        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the newly inserted text is checked. Typing '@' after "buy" gives start 3
                // and count 1, so key is "@"; pasting "a@" gives "a@", which does not match, so
                // only a single typed '@' opens the panel.
                String key = s.subSequence(start, start + count).toString();
                if (TxtUtil.isEmpty(key) == false) {
                    if (key.equalsIgnoreCase("@")) { // 输入@，出现选择人员列表
                        isAtInput = true;
                        showMemberSelectView();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text disables the complete button and sets the IME action to NONE, so
                // neither the button nor Next can submit. Whitespace-only text enables both, but
                // attemptSubmit trims it and returns.
                boolean canSubmit = TextUtils.isEmpty(s.toString()) ? false : true;
                completeBtn.setEnabled(canSubmit);
                if (canSubmit) {
                    nameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                } else {
                    nameEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);
                }
                // Length is measured with TxtUtil.getChineseLength. Past 100, a popup names the
                // limit and the text is replaced by its cut-down form, which re-enters this
                // watcher with the shorter text.
                int maxWordLength = 100;
                int length = TxtUtil.getChineseLength(s.toString());
                if (length > maxWordLength) {
                    DialogUtil.showRectanglePopupMsg(instance, nameEdit,
                        instance.getString(R.string.ts_task_name_too_long_error, maxWordLength),
                        5);
                    nameEdit.setText(TxtUtil.subStringChinese(s.toString(), maxWordLength));
                }
            }

        });
        nameEdit.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                LogUtil.d(TAG, "name.top: %d, y: %f, action: %d", nameEdit.getTop(),
                    event.getY(), event.getAction());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 软键盘显示时点击上方部分空白区域隐藏.超过指定距离则不隐藏
                    if (Math.abs(nameEdit.getTop() - event.getY()) < DimenUtil.dip2px(instance, 145)) {
                        processKeyboardShown();
                        isAtInput = false;
                    }
                    // 标签快捷栏目前为软键盘上方弹出的状态，故可能查询不到focus view，采用屏幕触摸事件来查找并处理栏目隐藏
                    if (tagSelectBar.getVisibility() != View.VISIBLE && !ViewUtil.isEventInTargetView(tagBtn, event)
                        && !ViewUtil.isEventInTargetView(deadlineBtn, event) && !ViewUtil.isEventInTargetView(executorBtn, event)
                        && !ViewUtil.isEventInTargetView(completeBtn, event)) {
                        processKeyboardShown();
                        isAtInput = false;
                    }
                }
                // Returns false so the EditText still handles the touch itself, for example cursor
                // placement.
                return false;
            }
        });
    }

    public TagEditText getEditTextView() {
        return nameEdit;
    }

    public void setActivity(Activity context) {
        instance = context;
    }

    private void registerEvent() {
        // onTaskCreate only arrives after this registration; onDestroy removes it.
        ServiceFactory.instance().getTaskListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getTaskListener().unregisterEvent(this);
    }

    public void initData(Intent data) {
        // The manifest extra must be present, because initUIAndData reads manifest.uid. isOnlyMe
        // must be known before the first member panel, because the config is cached.
        extraCreateType = data.getIntExtra("extra_task_create_type", 1);
        manifest = (Manifest) data.getParcelableExtra("extra_manifest");
        isOnlyMe = data.getBooleanExtra("task_attention_only_me_config", false);
        initUIAndData();
    }

    private void initUIAndData() {
        // init data
        executor = null;
        task = new Task();
        task.mfId = manifest.uid;

        // init UI: bottom views
        deadlineBtn.setVisibility(View.VISIBLE);
        deadlineBtn.setDeadlineTime(0);
        deadlineTv.setVisibility(View.GONE);
        resetExecutorImage();
        hideTagListBar();

        // init UI: editor input view
        nameEdit.setText(""); // clear old data
        nameEdit.requestFocus();
        completeBtn.setEnabled(false);
        nameEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);

        // show keyboard
        ViewUtil.showSoftInputPanel(instance, nameEdit);
    }

    private MemberSelectView.MemberSelectConfig createMemberSelectConfig() {
        if (memConfig == null) {
            memConfig = new MemberSelectView.MemberSelectConfig();
            memConfig.mfUid = manifest.uid;
            memConfig.isShowMe = true;
            memConfig.isMultiSelect = false;
            // Single selection that also lists the current user and a no-assign entry;
            // organization browsing is turned off when isOnlyMe is set.
            memConfig.isShowNoAssign = true;
            if (isOnlyMe) {
                memConfig.isSupportOrganization = false;
            } else {
                memConfig.isSupportOrganization = true;
            }
        }
        // Preselects the current executor, or nothing when executor is null.
        memConfig.defaultSelectMember = this.executor;
        memConfig.backgroundColor = instance.getResources().getColor(R.color.ts_common_grey_color);
        return memConfig;
    }

    public void onStart() {
        ViewUtil.showSoftInputPanel(instance, nameEdit);
        LogUtil.d(TAG, "onStart");
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back finishes the activity and consumes the event; without an activity it returns false,
        // so default handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK && instance != null) {
            instance.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        LogUtil.d(TAG, "onClick->v.uid = %d", v.getId());
        int id = v.getId();
        if (id == R.id.ts_task_action_tag_btn) {
            onTagBtnClick();
        } else if (id ==R.id.ts_task_action_executor_btn) {
            showMemberSelectView();
        } else if (id == R.id.ts_common_complete_btn) {
            // Submit from the button clears actionNext, so a successful create finishes the
            // activity.
            actionNext = false;
            attemptSubmit();
        } else if (id == R.id.ts_task_action_deadline_btn) {
            showDateSelectView();
        } else if (id == R.id.ts_task_action_deadline_tv) {
            showDateSelectView();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void showMemberSelectView() {
        // The config needs manifest.uid and the activity's resources, so the panel is not opened
        // without them.
        if (manifest == null || instance == null) {
            LogUtil.w(TAG, "invalid manifest %s or instace %s", manifest, instance);
            return;
        }
        memSelectView.initData(createMemberSelectConfig());
        memSelectView.setVisibility(View.VISIBLE);
        dateSelectView.setVisibility(View.GONE);
        // Runs after the panel is made visible, because resetExecutorImage picks the highlighted
        // image only while the member panel is visible.
        resetExecutorBtnBg();
        resetDeadlineBtnBg();
        ViewUtil.hideSoftInputPanel(instance, nameEdit);
        // The panel takes the keyboard's height so the layout keeps its size when the keyboard is
        // hidden.
        if (keyboardHeight > 0) {
            ViewUtil.updateViewHeight(memSelectView, keyboardHeight);
        }
        LogUtil.d(TAG, "showDateSelectView->keyboard height = %d", keyboardHeight);
    }

    private void resetDeadlineBtnBg() {
        // With a deadline set, the icon is hidden and the date text shows instead; otherwise the
        // icon returns with its normal image.
        if (deadlineBtn.getDeadlineTime() > 0) {
            deadlineBtn.setVisibility(View.GONE);
            deadlineBtn.setDeadlineImage(R.mipmap.ts_task_deadline_selected);
            deadlineTv.setVisibility(View.VISIBLE);
        } else {
            deadlineBtn.setVisibility(View.VISIBLE);
            deadlineBtn.setDeadlineImage(R.mipmap.ts_task_deadline_normal);
            deadlineTv.setVisibility(View.GONE);
        }
    }

    private void resetExecutorBtnBg() {
        // executorId 0 or below means no executor, so the placeholder image is restored; an
        // executor's avatar is left in place.
        if (task.executorId <= 0) {
            resetExecutorImage();
        }
    }

    private void showDateSelectView() {
        // Opens at the current deadline, which is 0 when none is set.
        dateSelectView.initData(deadlineBtn.getDeadlineTime());
        dateSelectView.setVisibility(View.VISIBLE);
        memSelectView.setVisibility(View.GONE);
        deadlineBtn.setDeadlineImage(R.mipmap.ts_task_deadline_selected);
        resetExecutorBtnBg();
        ViewUtil.hideSoftInputPanel(instance, nameEdit);
        if (keyboardHeight > 0) {
            ViewUtil.updateViewHeight(dateSelectView, keyboardHeight);
        }
        // Ends '@' mode so a later member pick does not delete a character.
        isAtInput = false;
        LogUtil.d(TAG, "showDateSelectView->keyboard height = %d", keyboardHeight);
    }

    public void setKeyboardHeight(int height) {
        this.keyboardHeight = height;
    }

    public void showTagListBar(String tagKeyword) {
        // tagKeyword is null when the bar is opened from the tag button; the bar shows above the
        // keyboard, so the panels are closed and the keyboard is shown again.
        tagSelectBar.show(tagKeyword);
        switchToInputMode();
    }

    public void hideTagListBar() {
        tagSelectBar.hide();
    }

    public void setExecutorImage(Member member) {
        AvatarUtil.setMemberAvatar(executorBtn, member);
    }

    public void resetExecutorImage() {
        // Highlighted image while the member panel is open, otherwise the default drawable.
        if (memSelectView.getVisibility() == View.VISIBLE) {
            executorBtn.setImageResource(R.mipmap.ts_task_executor_selected);
        } else {
            executorBtn.setImageResource(R.drawable.ts_task_executor_btn);
        }
    }

    private void attemptSubmit() {
        // Trimmed whitespace-only names return without submitting; longer names are cut to the
        // same 100 limit the watcher uses.
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            return;
        } else {
            name = TxtUtil.subStringChinese(name, 100);
        }

        // initialize task data
        task.taskName = name;
        // orderNum reuses the creation time, so tasks order by when they were created.
        task.createTime = System.currentTimeMillis();
        task.orderNum = task.createTime;
        task.deadline = deadlineBtn.getDeadlineTime();

        // Each call overwrites createCallId, so only the latest call's result is acted on when it
        // arrives in onTaskCreate.
        createCallId = ServiceFactory.instance().getTaskService().createTask(task);
        LogUtil.i(TAG, "attemptSubmit->callId: %d", createCallId);
    }

    @Override
    public void onTaskCreate(int callId, ReturnData<Task> result) {
        LogUtil.i(TAG, "onTaskCreate, callId = %d, result = %s", callId, result);
        if (callId == createCallId) {
            // On failure the form is kept unchanged so the user can submit again.
            if (!result.isOK()) {
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
                ErrHandler.toastTimeout(instance);
                return;
            }

            // After Next, the form resets and the keyboard stays up for the next task; actionNext
            // is cleared here because initUIAndData does not touch it.
            if (actionNext) {
                // reset data
                initUIAndData();
                actionNext = false;
                LogUtil.i(TAG, "task create success, continue next");
            } else {
                // Returns the created task under "extra_task" with RESULT_OK, then closes.
                Intent intent = new Intent();
                intent.putExtra("extra_task", result.getData());
                instance.setResult(Activity.RESULT_OK, intent);
                instance.finish();
            }
        }
    }

    @Override
    public void onDateSelect(long timeInMillis) {
        // The time is stored on the button and only copied into the task at submit; the text shows
        // it as month and day.
        deadlineBtn.setVisibility(View.GONE);
        deadlineBtn.setDeadlineTime(timeInMillis);
        deadlineTv.setVisibility(View.VISIBLE);
        deadlineTv.setText(DateUtil.formatSimpleMonthDay(instance, timeInMillis));
        switchToInputMode();
    }

    @Override
    public void onDateClear() {
        // Setting 0 lets switchToInputMode, through resetDeadlineBtnBg, show the icon again in
        // place of the date text.
        deadlineBtn.setDeadlineTime(0);
        switchToInputMode();
    }

    @Override
    public void onMemberSelect(Member item) {
        LogUtil.i(TAG, "executor change: %s", item);
        // When the panel came from '@', that character is removed before the executor is recorded.
        if (isAtInput) {
            removeAtChar();
            isAtInput = false;
        }
        processExecutorChanage(item);
        switchToInputMode();
    }

    private void removeAtChar() {
        // Deletes one character left of the cursor only when it is '@'. For "call @" with the
        // cursor at 6, index 5 is removed; with the cursor at 0 or after anything else, nothing
        // changes.
        int pos = nameEdit.getSelectionStart();
        if (pos != 0) {
            Editable editable = nameEdit.getText();
            if (editable.subSequence(0, pos).toString().endsWith("@")) {
                editable.delete(pos - 1, pos);
            }
        }
    }

    private void onTagBtnClick() {
        isAtInput = false;
        // With the cursor at 0, "#" is inserted and the cursor moves to 1. Otherwise " #" is
        // inserted unless the previous character is already '#'. For example, "buy milk" with the
        // cursor at 8 becomes "buy milk #" with the cursor at 10.
        int pos = nameEdit.getSelectionStart();
        // 最前面
        if (pos == 0) {
            nameEdit.getText().insert(0, "#");
            nameEdit.setSelection(1);
        } else {
            char prevChar = nameEdit.getText().charAt(pos - 1);
            if (prevChar != '#') {
                nameEdit.getText().insert(pos, " #");
                nameEdit.setSelection(pos + 2);
            }
        }

        showTagListBar(null);
        checkTagUseGuide();
    }

    private void checkTagUseGuide() {
        // first use guide
        if (CacheManager.instance().getUserPref().getBoolean("u_key_already_guide_tag_use") == false) {
            DialogUtil.showPopupMsg(instance, nameEdit,
                    instance.getString(R.string.ts_task_firstuse_tag_msg), 5);
            CacheManager.instance().getUserPref().setBoolean("u_key_already_guide_tag_use", true);// 已引导过标签功能使用
        }
    }

    @Override
    public void onTagItemSelected(Tag tag) {
        LogUtil.i(TAG, "onTagItemSelected->tag = %s", tag);
        if (tag != null) {
            // insert tag into input editor view
            String tagName = tag.tagName + " ";
            if (!tag.tagName.startsWith("#")) {
                tagName = "#" + tagName;
            }
            nameEdit.onTagSelected(tagName);
            hideTagListBar();
        } else {
            LogUtil.e(TAG, "unexpected param of tag null");
        }
    }

    @Override
    public void onTagInputStart(String inputTagPrefix) {
        LogUtil.i(TAG, "onTagInputStart->inputTagPrefix = %s", inputTagPrefix);

        // Strips a leading '#' and trims before filtering the tag bar: "#wo" becomes "wo".
        int removePos = inputTagPrefix.startsWith("#") ? 1 : 0;
        showTagListBar(inputTagPrefix.substring(removePos).trim());
        checkTagUseGuide();
    }

    @Override
    public void onTagInputEnd() {
        LogUtil.d(TAG, "tag input end");
        hideTagListBar();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The watcher only sets Next for non-empty text, so this submits only then; returning true
        // consumes the action.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            actionNext = true;
            attemptSubmit();
            return true;
        }
        return false;
    }

    private void processExecutorChanage(Member member) {
        // null clears the executor, storing 0 in the task; otherwise the member's userId goes into
        // the task and the member is kept for the next preselection.
        if (member == null) {
            executor = null;
            task.executorId = 0;
            resetExecutorImage();
            LogUtil.d(TAG, "clear task executor");
        } else {
            executor = member;
            task.executorId = member.userId;
            setExecutorImage(member);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle member selection result
        if (requestCode == 8) {
            memSelectView.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void switchToInputMode() {
        // Closes the panels and restores the button images before showing the keyboard.
        processKeyboardShown();
        ViewUtil.showSoftInputPanel(instance, nameEdit);
    }

    public void processKeyboardShown() {
        // Public so the host can call it when the keyboard appears; it hides both panels and
        // restores the deadline and executor images.
        memSelectView.setVisibility(View.GONE);
        dateSelectView.setVisibility(View.GONE);

        resetDeadlineBtnBg();
        resetExecutorBtnBg();
        LogUtil.d(TAG, "processKeyboardShown");
    }

    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // The host should call this when it is destroyed, so the view stops receiving create
        // results and its child views are released.
        tagSelectBar.recycle();
        memSelectView.onDestroy();
        unregisterEvent();
    }
}
