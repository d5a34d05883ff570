/*
 * Gives meeting fragments empty hook methods, one progress dialog the user cannot cancel, and
 * toasts. A subclass overrides getPresenter so that its presenter is told when the fragment is
 * destroyed. The dialog and toast calls do nothing while the fragment has no activity.
 */
package com.cydelix.core.base;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.widget.Toast;

/**
 * 会议界面Fragment的基类，界面销毁时通知Presenter
 */
public abstract class BaseFragment extends Fragment {
    protected LayoutInflater mInflater;
    private ProgressDialog mProgressDialog;


    protected void initData() {
    }

    protected void getViews() {
    }

    protected void setViewsValue() {
    }

    protected void setListeners() {
    }

    protected int getMode() {
        return 0;
    }

    protected IPresenter getPresenter() {
        return null;
    }

    /**
     * 显示等待框，cancelDialog关闭
     */
    protected void showDialog() {
        if (getActivity() == null) {
            return;
        }
        // The dialog is created once and reused, and the isShowing check keeps repeated calls from
        // showing it more than once.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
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

    public void showToast(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is closed before the fragment is destroyed, and the presenter gets onDestroy
        // last.
        cancelDialog();
        super.onDestroy();
        IPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.onDestroy();
        }
    }
}
