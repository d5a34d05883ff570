/*
 * Attaches itself to the view when constructed; once started, all box-event forwarding comes from
 * BasePresenter.
 */
package com.sellelor.sdk.control.main.audio.dialing;

import com.sellelor.sdk.control.core.base.BasePresenter;

/**
 * 拨号界面只接收盒子的会议消息,拨号结果由界面返回给会控主界面
 */
public class DialingPresenter extends BasePresenter<DialingContract.View> implements DialingContract.Presenter {

    public DialingPresenter(DialingContract.View view) {
        super(view);
        view.setPresenter(this);
    }
}
