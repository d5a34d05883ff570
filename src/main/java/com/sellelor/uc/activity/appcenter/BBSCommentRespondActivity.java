/*
 * Lets the user write a reply to a forum comment received in the intent extra "extra_bbs_comment",
 * with an emoji panel that takes turns with the soft keyboard. On send, the text is capped and
 * trimmed, and a new BBSComment is built that links to the replied comment and its root. A
 * background DataLoadTask posts it through BBSManager and turns the outcome into an action string
 * ("insert", "delete", "update" or "deleteRoot") plus a comment body. After the result prompt is
 * dismissed, both go back to the caller with RESULT_OK and the activity finishes. The field
 * comment must be set by initData before any send, because sendComment and doInBackground both
 * read it.
 */
package com.sellelor.uc.activity.appcenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.chat.SmileyPanel;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ExpressionUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.widget.EmojiIconEditText;
import com.sellelor.uc.biz.appcenter.BBSComment;
import com.sellelor.uc.biz.appcenter.BBSManager;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class BBSCommentRespondActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "BBSCommentRespondActivity";
    public NBSTraceUnit _nbs_trace;
    /**
     * Set to this activity in onCreate and cleared in onDestroy; DataLoadTask uses it for strings,
     * the progress dialog and the result prompt.
     */
    private Context instance = null;
    // View
    private TextView titleTV;
    private ImageView backBtn;
    private Button sendBtn;    
    private EmojiIconEditText contentTV;//词条  
    private Button keyboardBtn;//键盘按钮
    private Button smileyBtn;//表情按钮
    private SmileyPanel smileyPanel;

    /**
     * The comment being replied to; its id, bbsId, rootId and userId seed every reply built in
     * sendComment.
     */
    private BBSComment comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uc_bbs_comment_respond);
        instance = this;
        // Order matters: initListener attaches to views looked up in initView, and initData opens
        // the keyboard on contentTV, so it runs last.
        initView();
        initListener();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        titleTV = (TextView)super.findViewById(R.id.common_title_tv);
        titleTV.setText(R.string.uc_bbs_comment_respond_title);

        backBtn = (ImageView)super.findViewById(R.id.common_back_btn);
        backBtn.setImageResource(R.drawable.head_cancel_black_btn);
        backBtn.setVisibility(View.VISIBLE);

        sendBtn = (Button)super.findViewById(R.id.common_complete_btn);//发送按钮
        sendBtn.setText(R.string.common_send_btn_title);
        sendBtn.setVisibility(View.VISIBLE);

        contentTV = (EmojiIconEditText)super.findViewById(R.id.uc_bbscmt_respond_content_tv);//词条
        
        keyboardBtn = (Button) super.findViewById(R.id.chat_keyboard_btn);
        smileyBtn = (Button) super.findViewById(R.id.chat_smiley_btn);
        smileyPanel = (SmileyPanel) super.findViewById(R.id.chat_smiley_panel);
        // Gives the panel the edit field so that chosen emoji are inserted into it.
        smileyPanel.setChatMsgTV(contentTV);        
    }

    private void initListener() {
        backBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
       
        smileyBtn.setOnClickListener(this);
        keyboardBtn.setOnClickListener(this);
        // Touching the text field hides the emoji panel and brings the keyboard back; returning
        // false lets the EditText still handle the touch, for example to place the cursor.
        contentTV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideBottomLayout();
                return false;
            }
        });
        
    }

    private void initData() {
        // The same key is used by setResult when the reply's outcome is sent back to the caller.
        comment = (BBSComment)getIntent().getSerializableExtra("extra_bbs_comment");

        showSoftKeyboard();
    }

    private void showSoftKeyboard() {
        // The keyboard is requested through TimerUtil after a 500 ms delay rather than at once.
        TimerUtil.execute(new Runnable() {
            @Override
            public void run() {
                showSoftInputPanel(contentTV);
            }
        }, 500);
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

    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Hides the input method before the default back handling finishes the activity.
        hideInputMethodPanel();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int viewId = v.getId();
        LogUtil.d(TAG, "onClick->v.id = %d", viewId);

        if(R.id.common_back_btn == viewId) {
            onBackPressed();
        } else if(R.id.common_complete_btn == viewId) {
            String content = contentTV.getText().toString();
            // Whitespace-only input such as "   " trims to empty and is ignored; the
            // instrumentation exit call comes before the early return so it stays paired with the
            // enter call.
            if(TextUtils.isEmpty(content.trim())) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // The untrimmed text is passed on; sendComment does the capping and trimming.
            sendComment(content);
        } else if(R.id.chat_smiley_btn == viewId) { // 表情／键盘切换
        	showSmileyPanel();
       } else if(R.id.chat_keyboard_btn == viewId) {
            hideBottomLayout();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    private void sendComment(String content) {
        // The cap is applied before trimming, so 510 characters with 20 leading spaces keep the
        // first 500 and then trim to 480.
        if(content.length() > 500) {
            content = content.substring(0, 500);
        }
        content = ExpressionUtil.replaceSpecialLetter(content.trim());

        BBSComment respondCmt = new BBSComment();
        respondCmt.userId = MyApplication.getInstance().getAppUserId();
        respondCmt.parentId = comment.id;
        respondCmt.isEditor = false;

        respondCmt.bbsId = comment.bbsId;
        // A reply to a root comment uses that comment's id as rootId; a reply to comment 12 whose
        // rootId is 7 also gets rootId 7, so every reply in a thread shares one root.
        respondCmt.rootId = comment.isRootComment() ? comment.id : comment.rootId;
        respondCmt.content = content;
        respondCmt.targetUId = comment.userId;

        // respondCmt becomes params[0] in doInBackground.
        executeTask(DataLoadTask.TASK_TYPE_SEND_COMMENT, respondCmt);
    }
    
    /**
     * Used by the keyboard button and by touches on the text field: closes the emoji panel, opens
     * the keyboard and swaps the toggle buttons.
     */
    private void hideBottomLayout() {
        smileyPanel.hidden();
        showSoftInputPanel(contentTV);
        updateSmileyBtnBg();
    }
    
    private void showSmileyPanel() {
        hideInputMethodPanel();
        smileyPanel.show();
        updateSmileyBtnBg();
    }
    
    /***
     * 根据当前底部菜单布局的状态，更新表情按钮的显示
     */
    private void updateSmileyBtnBg() {
        // Exactly one of the two toggle buttons is visible, chosen by whether the emoji panel is
        // showing.
        if(smileyPanel.getVisibility() == View.VISIBLE) {
        	keyboardBtn.setVisibility(View.VISIBLE);
        	smileyBtn.setVisibility(View.GONE);
        } else {
        	keyboardBtn.setVisibility(View.GONE);
        	smileyBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * RESULT_OK is used for both success and the deleted cases, so the caller must read
     * extra_action to learn what happened.
     */
    private void setResult(BBSComment cmt, String action) {
        Intent intent = new Intent();
        intent.putExtra("extra_bbs_comment", cmt);
        intent.putExtra("extra_action", action);
        setResult(RESULT_OK, intent);

        hideInputMethodPanel();
        finish();
    }

    private void executeTask(int taskType, Object... params) {
        // Runs on ThreadPool.COMMON_THREAD_POOL rather than AsyncTask's default executor.
        new DataLoadTask(taskType).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, params);
    }

    private class DataLoadTask extends AsyncTask<Object, Void, ReturnMessage> {
        public static final int TASK_TYPE_SEND_COMMENT = 1;

        private PopupWindow dialog;

        private int taskType;
        
        public DataLoadTask(int taskType) {
            this.taskType = taskType;
        }
        
        @Override
        protected void onPreExecute() {
            // Registers the task with the activity; onPostExecute and onCancelled both undo this.
            addTask(this);
            dialog = PromptUtil.showProgressMsg((Activity)instance,
                    instance.getString(R.string.common_sending_msg));
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(ReturnMessage rm) {
            removeTask(this);

            // The progress popup is dismissed before handleSendCommentResult shows the result
            // prompt.
            if(dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            switch(taskType) {
                case TASK_TYPE_SEND_COMMENT:
                    handleSendCommentResult(rm);
                    break;
            }
            
            super.onPostExecute(rm);
        }
        
        @Override
        protected ReturnMessage doInBackground(Object... params) {
            ReturnMessage rm = null;

            switch (taskType) {
                case TASK_TYPE_SEND_COMMENT:
                    rm = BBSManager.getInstance().sendComment((BBSComment)params[0]);
                    // errorMessage is reused to carry the action string for the caller, not a
                    // readable message.
                    if(rm.isSuccessFul()) {
                        rm.errorMessage = "insert";
                    } else if(rm.errorCode == 710704) {
                        if(comment.isRootComment()) {//回复的是一级评论，已被删除
                            rm.errorMessage = "delete";
                            rm.body = comment;
                        } else {//回复的是二级评论，先获取根评论，更新
                            // A second blocking request on this background thread checks whether
                            // the root still exists.
                            ReturnMessage rootRM = BBSManager.getInstance().getCommentInfo(comment.rootId);
                            if(rootRM.isSuccessFul()) {//根评论获取成功，表示回复的二级评论已被删除，更新根评论
                                // The root still exists, so its fresh copy is returned for the
                                // caller to refresh the thread.
                                rm.errorMessage = "update";
                                rm.body = rootRM.body;
                            } else if(rootRM.errorCode == 710704) {
                                //根评论须被删除
                                rm.errorMessage = "deleteRoot";
                                rm.body = comment;
                            } else {//获取根评论失败
                                LogUtil.e(TAG, "doInBackground->get cmt info failed, errorCode = %d", rootRM.errorCode);
                                //默认删掉该回复评论
                                rm.errorMessage = "delete";
                                rm.body = comment;
                            }
                        }
                    }
                    // Any other error code keeps errorMessage and body as sendComment returned
                    // them; handleSendCommentResult sends such codes to ErrorHandler.
                    break;
                default:
                    LogUtil.w(TAG,"doInBackground->invalid taskType = %d",taskType);
                    // A code of -1 falls into the default branch of handleSendCommentResult.
                    rm = new ReturnMessage(-1);
                    break;
            }
            
            return rm;
        }

        @Override
        protected void onCancelled() {
            // Same cleanup as onPostExecute but without handling a result.
            removeTask(this);
            if(this.dialog != null) {
                this.dialog.dismiss();
                this.dialog = null;
            }
            super.onCancelled();
        }

        private void handleSendCommentResult(ReturnMessage rm) {
            // errorCode is never changed in doInBackground, so every deleted variant reaches case
            // 710704 and only the action string tells them apart.
            switch (rm.errorCode) {
                case 0:
                    String resultOKMsg = instance.getString(R.string.common_sendok_msg);
                    showResult(resultOKMsg, true, rm.errorMessage, (BBSComment)rm.body);
                    break;

                case 710704:
                    String resultDelMsg = instance.getString(R.string.uc_bbs_comment_deleted_errormsg);
                    showResult(resultDelMsg, false, rm.errorMessage, (BBSComment)rm.body);
                    break;

                default:
                    // This branch never calls setResult, so the activity stays open and the user
                    // can try sending again.
                    ErrorHandler.handleErrorCode(instance, rm.errorCode, null);
                    LogUtil.e(TAG, "handleSendCommentResult->invalid rm.errorCode = %d", rm.errorCode);
                    break;
            }
        }

        private void showResult(String showMessage, boolean isResultOK, final String action,
                                         final BBSComment cmt) {
            // setResult, and with it finish, runs only when the prompt is dismissed, so the
            // activity stays visible until then.
            PromptUtil.showProgressResult(instance, showMessage, isResultOK,new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    setResult(cmt, action);
                }
            });
        }
    }

    /**
     * Reports each key press to the instrumentation before the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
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
}
