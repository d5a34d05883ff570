/*
 * Hosts the session list view as the activity's whole content and passes each lifecycle step on to
 * that view. Start and resume reach the view after the superclass runs, while stop and destroy
 * reach it before the superclass runs. Both BaseActivity display flags are reported as false. The
 * static pinned-session helpers forward to SessionListView, so callers can use them without an
 * activity instance.
 */
package com.sellelor.uc.activity.msgmgr;

import android.os.Bundle;

import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.biz.msgmgr.SessionInfo;

import java.util.List;

/**
 * 主界面的消息页签：显示会话列表
 */
public class SessionListActivity extends BaseActivity {

    private SessionListView sessionListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is created here and every later lifecycle callback uses it, so onCreate must
        // run before any of them.
        sessionListView = new SessionListView(this);
        setContentView(sessionListView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        sessionListView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sessionListView.onResume();
    }

    @Override
    protected void onStop() {
        sessionListView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        sessionListView.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean isEnableSildingFinishLayout() {
        return false;
    }

    @Override
    public boolean isSetStatusBarTranslucent() {
        return false;
    }

    /**
     * 置顶的会话
     */
    public static List<SessionInfo> getTopSessions() {
        return SessionListView.getTopSessions();
    }

    public static void clearTopSessions() {
        SessionListView.clearTopSessions();
    }
}
