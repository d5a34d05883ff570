/*
 * Starts a local test UC server, adds users and logs in with a channel, then launches
 * MainActivity, whose tabs are child activities run by its LocalActivityManager. One test checks
 * that the messages tab is the default, that a peer's message appears with the sender's name and
 * an unread badge of "1", that a tab button swaps the content, and that a new intent with
 * extra_target_tab selects the Me tab. The other checks that an id which is not a tab button falls
 * back to messages, and that back on a tab moves the task to the back without finishing anything.
 * setUp replaces the static sandbox feature flags and tearDown restores the captured original so
 * later tests see it unchanged.
 */
package com.sellelor.uc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.appcenter.AppListActivity;
import com.sellelor.uc.activity.contact.AddressBookActivity;
import com.sellelor.uc.activity.msgmgr.SessionListActivity;
import com.sellelor.uc.activity.settings.MeActivity;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.uc.UcServer;

/**
 * 主界面：登录后显示消息页签和会话，点页签按钮切换页签，带extra_target_tab再次进入时显示指定页签。
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private UcServer server;
    /**
     * Holds the original static FEATURE_FLAGS so tearDown can put the same object back.
     */
    private FeatureFlags sandboxFlags;

    @Before
    public void setUp() {
        // 页签由LocalActivityManager经ActivityThread.performLaunchActivity启动；SDK 35在沙箱活动开关打开时
        // 要用ActivityThread.mSystemContext判断是否沙箱活动，Robolectric的ActivityThread没有这个系统Context
        sandboxFlags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(sandboxFlags);
        // Only this one flag is set off on the replacement object built from the original flags.
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", sandboxFlags);
        UcSession.stop(server);
    }

    @Test
    public void showsTheMessagesTabAndSwitchesTabs() throws Exception {
        server = UcSession.startServer();
        int me = server.addUser("me@x", "secret", "Me");
        int peer = server.addUser("peer@x", "secret", "Peer");
        UcSession.logInWithChannel("me@x");

        // 登录页、启动页进入主界面的方式
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Intent flags do not drive a Robolectric controller; the intent only mirrors how other
        // screens open the main screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        View content = main.findViewById(R.id.main_tab_content);
        assertTrue(((RadioButton) main.findViewById(R.id.home_message_radiobtn)).isChecked());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof SessionListActivity);

        server.sendText(peer, me, false, "see you at ten");
        assertTrue(UcSession.waitShows(main, "see you at ten"));
        assertTrue(UcSession.shows(content, "Peer"));
        TextView newMsgNum = (TextView) main.findViewById(R.id.main_tab_newmsg_num_tv);
        // The badge must be both shown and read "1" for the single message sent.
        UcSession.waitFor(() -> newMsgNum.isShown() && "1".equals(newMsgNum.getText().toString()));

        main.findViewById(R.id.home_addressbook_radiobtn).performClick();
        assertEquals(R.id.home_addressbook_radiobtn, main.getCurTabId());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof AddressBookActivity);
        assertTrue(UcSession.shows(content, main.getString(R.string.home_addressbook_label)));
        // The message text is no longer under the tab content, so switching replaces the previous
        // tab's view rather than stacking on it.
        assertFalse(UcSession.shows(content, "see you at ten"));

        // 再次进入（singleTask + CLEAR_TOP）并指定页签
        controller.newIntent(new Intent(main, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("extra_target_tab", R.id.home_me_radiobtn));
        assertTrue(((RadioButton) main.findViewById(R.id.home_me_radiobtn)).isChecked());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MeActivity);
        assertTrue(UcSession.shows(content, main.getString(R.string.me)));
    }

    @Test
    public void unknownTargetTabShowsMessagesAndBackOnATabKeepsTheMainScreen() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logInWithChannel("me@x");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("extra_target_tab", R.id.main_tab_content);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(((RadioButton) main.findViewById(R.id.home_message_radiobtn)).isChecked());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof SessionListActivity);

        main.findViewById(R.id.home_app_radiobtn).performClick();
        Activity apps = main.getLocalActivityManager().getCurrentActivity();
        assertTrue(apps instanceof AppListActivity);
        // Robolectric的getParent()只返回setParent给的值，不是LocalActivityManager启动时attach给的父Activity
        shadowOf(apps).setParent(main);
        // Back on a tab's child moves the whole task to the back. Neither the child nor the main
        // screen finishes, and the current tab stays the app tab.
        apps.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
        assertFalse(apps.isFinishing());
        assertEquals(R.id.home_app_radiobtn, main.getCurTabId());
    }
}
