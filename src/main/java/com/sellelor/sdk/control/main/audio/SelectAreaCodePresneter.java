/*
 * Presenter for the area-code picker. It attaches itself to the view and passes a selected code
 * and name to the listener set through setmListener. start and stop do nothing, because it
 * registers no box sink.
 */
package com.sellelor.sdk.control.main.audio;

import android.content.Context;

public class SelectAreaCodePresneter implements AreaCodeContract.Presenter {
    private ISelectAreaCode mListener;

    public SelectAreaCodePresneter(AreaCodeContract.View view, Context context) {
        view.setPresenter(this);
    }

    public void setmListener(ISelectAreaCode listener) {
        mListener = listener;
    }

    @Override
    public void selectedAreaCode(String areaCode, String areaName) {
        // Without a listener the selection is dropped.
        if (mListener != null) {
            mListener.selectAreaCode(areaCode, areaName);
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
