/*
 * MVP contract for the area-code picker: the view receives its presenter, and the presenter passes
 * on the chosen code and name.
 */
package com.sellelor.sdk.control.main.audio;

import com.sellelor.sdk.control.core.base.IPresenter;

/**
 * 选择国家/地区码
 */
public interface AreaCodeContract {

    interface View {
        void setPresenter(Presenter presenter);
    }

    interface Presenter extends IPresenter {
        void selectedAreaCode(String areaCode, String areaName);
    }
}
