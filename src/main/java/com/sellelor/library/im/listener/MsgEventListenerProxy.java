/*
 * Single click and long-click handler that can be shared by many chat message views, turning each
 * event into a call on a MsgEventListener. The item position is read from the view's tag under
 * common_item_position_tag, and the view ID selects the callback. Each return and throw path first
 * closes the instrumentation enter call made at the top, so enter and exit stay paired.
 */
package com.sellelor.library.im.listener;

import android.view.View;

import com.sellelor.base.log.LogUtil;
import com.sellelor.library.im.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * MsgEventListener proxy class
 */
@NBSInstrumented
public class MsgEventListenerProxy implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = MsgEventListenerProxy.class.getSimpleName();

    private MsgEventListener eventListener;

    public MsgEventListenerProxy(MsgEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public MsgEventListener getEventListener() {
        return eventListener;
    }

    public void setEventListener(MsgEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void onClick(View v) {
        // The matching exit call must come before every return or throw below; any new early exit
        // needs one as well.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int viewId = v.getId();
        // Views must carry an Integer position under this tag key; a missing or non-Integer tag is
        // logged and the event is ignored.
        Object position = v.getTag(R.id.common_item_position_tag);
        if (!(position instanceof Integer)) {
            LogUtil.w(TAG, "onClick->invalid position tag of viewId = %d, tag = %s", viewId, position);
            NBSActionInstrumentation.onClickEventExit();
            return;
        }

        // A null listener is treated as a programming error and throws, but only after the
        // position tag has been checked.
        if (eventListener == null) {
            NullPointerException e = new NullPointerException("invalid MsgEventListener null");
            NBSActionInstrumentation.onClickEventExit();
            throw e;
        }

        int pos = (Integer) position;
        // Click routing: content area, avatar, resend button, cancel button and unread label each
        // get their own callback.
        if (viewId == R.id.im_chat_msg_content_area) {
            eventListener.onMsgClick(v, pos);
        } else if (viewId == R.id.im_common_avatar_iv) {
            eventListener.onAvatarClick(v, pos);
        } else if (viewId == R.id.chat_resend_btn) {
            eventListener.onResendClick(v, pos);
        } else if (viewId == R.id.im_chat_msg_cancel_btn) {
            eventListener.onCancelSendClick(v, pos);
        } else if (viewId == R.id.im_chat_unread_tv) {
            eventListener.onUnreadClick(v, pos);
        } else {
            //invoke the default onMsgClick()
            eventListener.onMsgClick(v, pos);
            // An unrecognized view ID still counts as a message click, so any extra clickable view
            // inside a message item behaves like the content area.
            LogUtil.i(TAG, "onClick->unknown viewId = %d, position = %d, will call default onMsgClick method",
                    viewId, pos);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean onLongClick(View v) {
        NBSActionInstrumentation.onLongClickEventEnter(v, this);
        // Long clicks are routed only for the content area and the avatar; every other case
        // returns false, so the event is not consumed.
        int viewId = v.getId();
        Object position = v.getTag(R.id.common_item_position_tag);
        if (!(position instanceof Integer)) {
            LogUtil.w(TAG, "onLongClick->invalid position tag of viewId = %d, tag = %s", viewId, position);
            NBSActionInstrumentation.onLongClickEventExit();
            return false;
        }

        if (eventListener == null) {
            NullPointerException e = new NullPointerException("invalid MsgEventListener null");
            NBSActionInstrumentation.onLongClickEventExit();
            throw e;
        }

        int pos = (Integer) position;
        if (viewId == R.id.im_chat_msg_content_area) {
            // Returning true marks the long click as handled.
            eventListener.onMsgLongClick(v, pos);
            NBSActionInstrumentation.onLongClickEventExit();
            return true;
        } else if (viewId == R.id.im_common_avatar_iv) {
            eventListener.onAvatarLongClick(v, pos);
            NBSActionInstrumentation.onLongClickEventExit();
            return true;
        }

        LogUtil.w(TAG, "onLongClick->unknown viewId = %d, position = %d", viewId, pos);
        NBSActionInstrumentation.onLongClickEventExit();
        return false;
    }
}
