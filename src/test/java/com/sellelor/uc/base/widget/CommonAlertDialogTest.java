/*
 * Tests the quit alert shown when the password was changed elsewhere. PromptUtil.showQuitDialog
 * starts CommonAlertDialog as an activity through the application, so the test reads its intent
 * from the application shadow and builds it. With a settings screen open, the alert shows the
 * message with no cancel button. Confirming finishes the alert and the settings screen and sends a
 * logout call. With no screen open, no alert is started.
 */
package com.sellelor.uc.base.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.settings.SettingsActivity;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/**
 * 通用提示框：密码在别处修改后弹出退出提示，确定后注销并关闭界面；没有打开的界面时不弹。
 */
@RunWith(RobolectricTestRunner.class)
public class CommonAlertDialogTest {

    /**
     * Set only by the first test, so tearDown stops it only when it exists.
     */
    private UcServer server;

    @After
    public void tearDown() {
        if (server != null) {
            UcSession.stop(server);
        }
    }

    @Test
    public void quitAlertLogsOutOnConfirm() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // the next read sees only the alert.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop what the settings screen started
        }

        String msg = RuntimeEnvironment.getApplication().getString(R.string.password_updated_afterlogin_msg);
        PromptUtil.showQuitDialog(msg);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CommonAlertDialog.class.getName(), intent.getComponent().getClassName());
        CommonAlertDialog dialog = Robolectric.buildActivity(CommonAlertDialog.class, intent).setup().get();
        assertEquals(msg, ((TextView) dialog.findViewById(R.id.common_alert_msg)).getText().toString());
        // The quit alert offers only a confirm button.
        assertEquals(View.GONE, dialog.findViewById(R.id.common_cancel_btn).getVisibility());

        dialog.findViewById(R.id.common_confirm_btn).performClick();
        assertTrue(dialog.isFinishing());
        // Closing the open screen and sending the logout happen after the click returns, so both
        // are polled.
        UcSession.waitFor(() -> settings.isFinishing() && server.calls().toString().contains("/user/logout"));
    }

    @Test
    public void noAlertWhenNoScreenIsOpen() throws Exception {
        // This test builds no activity, so no screen is open and the call must start nothing.
        PromptUtil.showQuitDialog("a");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNull(intent);
    }
}
