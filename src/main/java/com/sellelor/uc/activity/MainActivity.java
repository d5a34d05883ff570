/*
 * Hosts the main screen as an ActivityGroup, where a RadioGroup of tab buttons picks which
 * embedded activity's window fills a FrameLayout. A tab is chosen in one of two ways: a user tap
 * goes through onCheckedChanged, and an incoming intent goes through showTargetTab. Both paths end
 * in showTab, which maps the button id to an activity class through getTabActivity and starts that
 * class with the LocalActivityManager. A broadcast receiver, registered in onCreate and removed in
 * onDestroy, updates the unread-message badge. onCreate also starts a QueryNewMsgNumTask.
 */
package com.sellelor.uc.activity;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.appcenter.AppListActivity;
import com.sellelor.uc.activity.call.PhoneCallRecordActivity;
import com.sellelor.uc.activity.chat.task.QueryNewMsgNumTask;
import com.sellelor.uc.activity.conf.ConferenceCalendarActivity;
import com.sellelor.uc.activity.contact.AddressBookActivity;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.activity.msgmgr.SessionListActivity;
import com.sellelor.uc.activity.settings.MeActivity;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;

/**
 * 主界面：底部页签切换消息、通讯录、电话、会议、应用、我，各页签是内嵌的Activity。
 * extra_target_tab指定要显示的页签（页签按钮的id），默认显示消息页签。
 */
public class MainActivity extends ActivityGroup implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "MainActivity";

    private FrameLayout contentLayout;
    private RadioGroup tabGroup;
    private TextView newMsgNumTV;
    /**
     * Id of the tab last shown by showTab. It is 0 until the first valid tab is shown and is only
     * ever set to an id that maps to an activity class.
     */
    private int curTabId;

    /**
     * Puts the extra_newmsg_num count from each broadcast into the badge view, using 0 when the
     * extra is missing.
     */
    private BroadcastReceiver newMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MsgHolder.setContentForNewNumTV(newMsgNumTV, intent.getIntExtra("extra_newmsg_num", 0), true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_tab);
        MyApplication.getInstance().addActivity(this);

        contentLayout = (FrameLayout) findViewById(R.id.main_tab_content);
        tabGroup = (RadioGroup) findViewById(R.id.main_tab_group);
        newMsgNumTV = (TextView) findViewById(R.id.main_tab_newmsg_num_tv);
        // The listener must be set before showTargetTab runs below, because showTargetTab relies
        // on check() firing onCheckedChanged to display the tab.
        tabGroup.setOnCheckedChangeListener(this);

        BroadcastUtil.registerReceiver(newMsgReceiver, "com.sellelor.uc.action.newmsgnumber");
        showTargetTab(getIntent());
        new QueryNewMsgNumTask().execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this newest intent instead of the one
        // that first created the activity.
        setIntent(intent);
        showTargetTab(intent);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before the superclass teardown so no badge update reaches a
        // destroyed view.
        BroadcastUtil.unregisterReceiver(newMsgReceiver);
        MyApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    private void showTargetTab(Intent intent) {
        // Falls back to the message tab when the intent is null, has no extra_target_tab, or names
        // an id that getTabActivity does not know. For example, an extra of 0 maps to no class and
        // becomes the message tab.
        int target = intent != null ? intent.getIntExtra("extra_target_tab", R.id.home_message_radiobtn)
                : R.id.home_message_radiobtn;
        if (getTabActivity(target) == null) {
            target = R.id.home_message_radiobtn;
        }
        // RadioGroup.check returns without notifying listeners when the id is already checked, so
        // this case calls showTab directly to still reload the tab.
        if (tabGroup.getCheckedRadioButtonId() == target) {
            showTab(target);
        } else {
            tabGroup.check(target);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        showTab(checkedId);
    }

    /**
     * Maps a tab button id to the activity class for that tab. Any other id returns null, which
     * both callers treat as an unknown tab.
     */
    private Class<?> getTabActivity(int tabId) {
        if (tabId == R.id.home_message_radiobtn) {
            return SessionListActivity.class;
        } else if (tabId == R.id.home_addressbook_radiobtn) {
            return AddressBookActivity.class;
        } else if (tabId == R.id.home_call_radiobtn) {
            return PhoneCallRecordActivity.class;
        } else if (tabId == R.id.home_conference_radiobtn) {
            return ConferenceCalendarActivity.class;
        } else if (tabId == R.id.home_app_radiobtn) {
            return AppListActivity.class;
        } else if (tabId == R.id.home_me_radiobtn) {
            return MeActivity.class;
        }
        return null;
    }

    private void showTab(int tabId) {
        Class<?> clz = getTabActivity(tabId);
        if (clz == null) {
            LogUtil.w(TAG, "showTab->unknown tab id: %d", tabId);
            return;
        }
        curTabId = tabId;
        LocalActivityManager manager = getLocalActivityManager();
        Intent intent = new Intent(this, clz);
        // With SINGLE_TOP, the LocalActivityManager hands the intent to an already-running tab
        // activity of the same class through onNewIntent instead of recreating it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The embedded activity is keyed by its class name, so each tab class has at most one
        // instance in the group.
        Window window = manager.startActivity(clz.getName(), intent);
        View view = window.getDecorView();
        // Clearing the frame first ensures only one tab's decor view is ever a child of it.
        contentLayout.removeAllViews();
        contentLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns the id of the tab shown last, or 0 if no tab has been shown yet.
     */
    public int getCurTabId() {
        return curTabId;
    }

    /**
     * 页签中按返回键时退到后台，不结束主界面
     */
    @Override
    public void onBackPressed() {
        // Passing true moves the whole task back even when this activity is not the task root.
        moveTaskToBack(true);
    }
}
