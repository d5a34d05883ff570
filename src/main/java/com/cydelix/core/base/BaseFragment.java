package com.cydelix.core.base;

import android.app.Fragment;

/**
 * 会议界面Fragment的基类，界面销毁时通知Presenter
 */
public abstract class BaseFragment extends Fragment {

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

    @Override
    public void onDestroy() {
        super.onDestroy();
        IPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.onDestroy();
        }
    }
}
