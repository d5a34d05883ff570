/*
 * Runs the common start-up for meeting screens. onCreate adds the activity to ActivityManager,
 * sets the layout when getContentLayoutID is not zero, registers with EventBus if the subclass
 * asks, and then calls initViewsAndEvents. onDestroy closes the dialog, removes the activity from
 * ActivityManager and tells the presenter.
 */
package com.cydelix.core.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cydelix.tangmeeting.util.ActivityManager;

import org.greenrobot.eventbus.EventBus;

/**
 * 会议界面的基类：设置布局、初始化界面，界面关闭时通知Presenter
 */
public abstract class BaseToolbarActivity extends AppCompatActivity {
    protected IPresenter mPresenter;
    private ProgressDialog mProgressDialog;

    protected abstract int getContentLayoutID();

    protected abstract void initViewsAndEvents();

    /**
     * 0：普通界面，1：承载Fragment的界面，2：带列表的界面
     */
    protected int getMode() {
        return 0;
    }

    protected IPresenter getPresenter() {
        return null;
    }

    /**
     * 子类返回true时由基类注册EventBus，子类在onDestroy中注销
     */
    protected boolean isBindEventBusHere() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().addActivity(this);
        // Zero is not a resource ID, so a subclass that returns 0 gets no content view from the
        // base class.
        if (getContentLayoutID() != 0) {
            setContentView(getContentLayoutID());
        }
        // The isRegistered check matters because EventBus throws when the same subscriber is
        // registered twice.
        if (isBindEventBusHere() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Runs last, after the layout is set, so views can be found here.
        initViewsAndEvents();
    }

    protected void hideInputMethodPanel() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * 显示等待框，cancelDialog关闭
     */
    protected void showDialog() {
        // A finishing activity gets no dialog, because showing a dialog on a closing window can
        // fail.
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    protected void cancelDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        cancelDialog();
        super.onDestroy();
        ActivityManager.getInstance().removeActivity(this);
        // The presenter is told after the activity leaves ActivityManager, so its onDestroy is the
        // last step.
        IPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.onDestroy();
        }
    }
}
