/*
 * Base for the app's screens, covering setup and teardown every subclass shares. onCreate
 * registers the screen with MyApplication and, for a top-level screen, creates a swipe-to-finish
 * layout; onPostCreate sets the status bar and attaches that layout, which closes the keyboard and
 * finishes on a swipe. onDestroy cancels unfinished AsyncTasks registered through addTask and then
 * unregisters the screen. Helpers show or hide the soft keyboard and toggle full screen, and
 * boolean hooks let subclasses turn off the status bar and swipe behavior.
 */
package com.sellelor.uc.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.base.widget.SildingFinishLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面基类：滑动关闭、输入法面板、全屏、任务管理，并登记到MyApplication的Activity列表
 */
public abstract class BaseActivity extends Activity {

    /**
     * 应用的Context
     */
    protected Context appContext;

    /**
     * Null when swiping is disabled or the screen is embedded in a parent, so
     * getSildingFinishLayout may return null.
     */
    private SildingFinishLayout mSildingFinishLayout;

    /**
     * 界面上正在执行的任务
     */
    private List<AsyncTask> taskList = new ArrayList<AsyncTask>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        // Paired with removeActivity in onDestroy.
        MyApplication.getInstance().addActivity(this);
        // 主界面页签中的界面不能滑动关闭
        if (getParent() == null && isEnableSildingFinishLayout()) {
            // Created here but attached in onPostCreate, after the subclass has set its content.
            mSildingFinishLayout = new SildingFinishLayout(this, null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setStatusBarBg(this);
        if (mSildingFinishLayout != null) {
            // onPostCreate runs after the subclass's onCreate, so the content view exists by now.
            mSildingFinishLayout.attachToActivity(this);
            mSildingFinishLayout.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {
                @Override
                public void onSildingFinish() {
                    // The keyboard is closed before finishing so it doesn't stay up over the next
                    // screen.
                    hideInputMethodPanel();
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Unfinished tasks are cancelled before the screen leaves MyApplication's list and before
        // platform teardown.
        cancelAllTasks();
        MyApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * 主界面页签中的界面把返回键交给主界面处理
     */
    @Override
    public void onBackPressed() {
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public View findViewById(int id) {
        View view = super.findViewById(id);
        // Falls back to the sliding layout only when the window lookup finds nothing; without a
        // sliding layout the plain result is returned.
        if (view == null && mSildingFinishLayout != null) {
            view = mSildingFinishLayout.findViewById(id);
        }
        return view;
    }

    /**
     * 设置状态栏背景色，子类可覆盖
     */
    protected void setStatusBarBg(Activity activity) {
        // A subclass returns false from isSetStatusBarTranslucent to leave the status bar
        // untouched.
        if (isSetStatusBarTranslucent()) {
            ViewUtil.setStatusBarBg(activity);
        }
    }

    /**
     * 是否设置状态栏颜色
     */
    public boolean isSetStatusBarTranslucent() {
        return true;
    }

    public boolean isEnableSildingFinishLayout() {
        return true;
    }

    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    public SildingFinishLayout getSildingFinishLayout() {
        return mSildingFinishLayout;
    }

    public void addTask(AsyncTask task) {
        taskList.add(task);
    }

    public void removeTask(AsyncTask task) {
        taskList.remove(task);
    }

    /**
     * 取消界面上所有未完成的任务
     */
    public void cancelAllTasks() {
        // Iterates a copy and clears the field first, so addTask or removeTask calls made while
        // cancelling can't disturb the loop.
        List<AsyncTask> tasks = new ArrayList<AsyncTask>(taskList);
        taskList.clear();
        for (AsyncTask task : tasks) {
            // Null entries and finished tasks are skipped; cancel(true) may interrupt the thread
            // running a task.
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
    }

    /**
     * 隐藏输入法面板
     */
    public void hideInputMethodPanel() {
        View view = getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view's window token still identifies this window.
            view = getWindow().getDecorView();
        }
        hideSoftInputPanel(view);
    }

    public void hideSoftInputPanel(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showSoftInputPanel(View view) {
        if (view == null) {
            return;
        }
        // Focus comes first because the input method only opens for a focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 输入框获取焦点，光标移到末尾并弹出输入法
     */
    public void requestFocus(View view) {
        if (view == null) {
            return;
        }
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            // Moves the cursor to the end of the existing text.
            editText.setSelection(editText.getText().length());
        }
        showSoftInputPanel(view);
    }

    /**
     * 禁止输入框弹出系统软键盘（保留光标）
     */
    public void hideSoftInputMethod(EditText ed) {
        // Keeps focus and cursor but stops the keyboard from opening on focus, then hides any
        // keyboard already shown.
        ed.setShowSoftInputOnFocus(false);
        hideSoftInputPanel(ed);
    }

    /**
     * 把应用退到后台
     */
    public void moveTaskToBack() {
        // true lets the move happen even when this is not the task's root activity.
        moveTaskToBack(true);
    }

    public void setFullScreen() {
        // FLAG_FULLSCREEN hides the status bar; cancelFullScreen clears the same flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void cancelFullScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
