package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.settings.UserMgr;
import com.sellelor.uc.mq.UCACClient;
import com.sellelor.uc.service.NotifyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/**
 * The group chat's options show the group and its members, and mute it on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiChatOptionsActivityTest {
    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void logIn() throws Exception {
        server = new UcServer();
        server.trustInThisJvm();
        server.start(0);
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        Constants.UC_CURRENT_ENV_SERVER = server.getServerDomain();

        assertTrue(UserMgr.getInstance().login("me@test", "secret", 0, "test", false).isSuccessFul());
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.getBooleanExtra(NotifyService.ACTION_START_UCAC, false));
        Robolectric.buildService(NotifyService.class, start).create().startCommand(0, 1);
        waitFor(() -> UCACClient.getChannelState() == 2);
    }

    @After
    public void stop() {
        UCACClient.releaseUCAC();
        server.stop();
    }

    @Test
    public void showsTheGroupAndMutesIt() throws Exception {
        int group = server.addGroup(me, "Project team", me, peer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiChatOptionsActivity.class)
                .putExtra("extra_group_id", group).putExtra("extra_session_top", false);
        MultiChatOptionsActivity activity = Robolectric.buildActivity(MultiChatOptionsActivity.class, intent)
                .setup().get();
        Switch mute = (Switch) activity.findViewById(R.id.notdisturb_switch);
        waitFor(() -> mute.isEnabled());

        assertEquals("Project team", ((TextView) activity.findViewById(R.id.multichat_name_tv)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.multi_chat_name_tv)).getText().toString().contains("2"));

        mute.setChecked(true);
        waitFor(() -> server.calls().stream().anyMatch(c -> c.contains("disturb")));
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
