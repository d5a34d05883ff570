/*
 * Base for tab pages that fill their views lazily. isViewBinded records whether bindView has done
 * its work, and each subclass decides how binding, rebinding and refreshing use it.
 */
package com.velvovik.cloud.fragmentitem;

import com.velvovik.library.fragment.BaseFragment;

/**
 * 标签页：页面第一次显示时 bindView 绑定数据，之后由 refreshView / reBindView 刷新
 */
public abstract class TabFragment extends BaseFragment {

    protected boolean isViewBinded;

    public abstract void bindView();

    public abstract void reBindView();

    public abstract void refreshView();

    /**
     * 下次显示时重新绑定
     */
    public void reSetBindedState() {
        isViewBinded = false;
    }
}
