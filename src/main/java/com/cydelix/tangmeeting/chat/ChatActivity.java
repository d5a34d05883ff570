/*
 * Hosts ChatFragment in the content frame and wires a new ChatPresenter to it each time the views
 * are initialized.
 */
package com.cydelix.tangmeeting.chat;

import android.app.Fragment;

import com.cydelix.core.base.BaseToolbarActivity;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.util.ActivityUtils;

/**
 * 会议中的聊天页，allowChat、accountApplyTipClosed由调用方传入（ChatFragment读取）
 */
public class ChatActivity extends BaseToolbarActivity {

    @Override
    protected int getContentLayoutID() {
        return R.layout.gnet_activity_chat;
    }

    @Override
    protected void initViewsAndEvents() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
        // A fragment already in the frame, for example after the activity is recreated, is reused
        // rather than added a second time.
        if (!(fragment instanceof ChatFragment)) {
            fragment = ChatFragment.newInstance();
            ActivityUtils.addFragmentToActivity(getFragmentManager(), fragment, R.id.content_frame);
        }
        // The presenter is not kept here; its constructor registers itself with the fragment
        // through setPresenter.
        new ChatPresenter((ChatFragment) fragment);
    }
}
