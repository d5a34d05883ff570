/*
 * A contract with a single method, so any presenter can be shut down without knowing its type.
 */
package com.cydelix.core.base;

/**
 * 界面关闭时由BaseToolbarActivity/BaseFragment通知Presenter
 */
public interface IPresenter {
    void onDestroy();
}
