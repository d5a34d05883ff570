/*
 * Base for control screens. onCreate runs the four abstract setup hooks in a fixed order: views,
 * values, listeners, data. Subclasses can therefore rely on fields set in getViews during the
 * later hooks. onDestroy dismisses the shared loading dialog and stops the subclass presenter, if
 * there is one, before the platform teardown. The class also provides fragment switching, a return
 * to the scan screen, keyboard hiding and guarded loading and alert dialogs.
 */
package com.sellelor.sdk.control.core.base;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.sellelor.sdk.control.scan.CaptureActivity;
import com.sellelor.sdk.control.view.LoadingDialog;

/**
 * 会控界面的基类:依次调用getViews、setViewsValue、setListeners、initData
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Created lazily by startProgressDialog and reset to null by stopProgressDialog, so the next
     * start builds a fresh dialog.
     */
    protected LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getViews();
        setViewsValue();
        setListeners();
        initData();
    }

    @Override
    protected void onDestroy() {
        stopProgressDialog();
        // getPresenter may return null for screens that have none; the check keeps stop from being
        // called on null.
        if (getPresenter() != null) {
            getPresenter().stop();
        }
        super.onDestroy();
    }

    protected abstract void getViews();

    protected abstract void setViewsValue();

    protected abstract void setListeners();

    protected abstract void initData();

    /**
     * 界面模式:0 全屏扫码类,1 选择类,2 会控操作类
     */
    protected abstract int getMode();

    protected abstract IPresenter getPresenter();

    protected abstract View getSnackbarOfParentView();

    /**
     * 在指定容器中显示Fragment,已添加过的直接显示
     */
    public void openFragment(Fragment fragment, int containerId) {
        if (fragment == null) {
            return;
        }
        // A fragment that is already added is only shown again, which keeps its state; otherwise
        // replace first removes whatever the container holds. commitAllowingStateLoss lets the
        // switch run even after state was saved, but the transaction can then be lost on restore.
        if (fragment.isAdded()) {
            getFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
        } else {
            getFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * 与盒子的连接已失效,回到扫码界面重新连接
     */
    public void reOpenApp() {
        Intent intent = new Intent(this, CaptureActivity.class);
        // CLEAR_TOP closes any activities above an existing scan screen in the task.
        // NO_USER_ACTION keeps this launch from counting as the user leaving.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
        // This activity finishes too, so pressing back on the scan screen does not return here.
        finish();
    }

    /**
     * 隐藏软键盘
     */
    public void hideInputMethodPanel() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void startProgressDialog(String message, boolean cancelable) {
        // Skipped while the activity is finishing, since its window is going away.
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        // Message and cancelable are also updated on an open dialog, so a second call only changes
        // the text.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void stopProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Dropping the reference makes the next start build a new dialog for this activity.
            progressDialog = null;
        }
    }

    public void showAlertDialog(String title, String message, int buttonTextId) {
        if (isFinishing()) {
            return;
        }
        // The dialog is not cancelable, so only the positive button closes it. The null click
        // listener means that button just dismisses.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonTextId, null)
                .setCancelable(false)
                .show();
    }
}
