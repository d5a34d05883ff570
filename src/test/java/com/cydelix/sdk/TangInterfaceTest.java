/*
 * Runs JoinConfUtil.joinConfFromInnerLib against a local stub meeting server that holds one
 * password-protected conference. With the right password the join reports error code 0, the server
 * records the attendee under user id 22, and the SDK's cached conference id and command line take
 * up the conference. With a wrong password the join reports -1 and no attendee is stored. Each
 * test starts a fresh server and points the app's saved server URL at it before joining.
 */
package com.cydelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cydelix.TangSdkApp;
import com.cydelix.tangnetwork.http.CacheData;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.conf.JoinConfUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.meeting.MeetingServer;

@RunWith(RobolectricTestRunner.class)
public class TangInterfaceTest {
    private MeetingServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new MeetingServer();
        // Port 0 lets the server take any free port; getServerUrl then reports the port it chose.
        server.start(0);
        server.getStore().addConference("1001", "周会", "11", 0, Long.MAX_VALUE);
        // The conference gets a password so the join's password check can pass or fail.
        server.getStore().getConference("1001").password = "8888";
        context = RuntimeEnvironment.getApplication();
        // The app reads its server address from this preference, so joins go to the stub server;
        // commit writes it synchronously, before the join runs.
        context.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.getServerUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void innerLibJoinRecordsTheAttendeeAndReportsSuccess() {
        // 应用启动时已初始化会议SDK
        assertNotNull(TangSdkApp.getAppContext());
        ReturnMessage rm = join("8888");
        assertEquals(0, rm.errorCode);
        assertEquals("张三", server.getStore().getConference("1001").attendees.get("22"));
        // The numeric id 1001 is cached as a long, while the command line carries the temporary
        // conference id the server issued.
        assertEquals(1001L, CacheData.m_lConferenceID);
        assertEquals(server.getStore().getConference("1001").tempConferenceId, TangSdkApp.getmCmdLine().getConfId());
    }

    @Test
    public void wrongPasswordIsRefused() {
        ReturnMessage rm = join("1234");
        assertEquals(-1, rm.errorCode);
        assertTrue(server.getStore().getConference("1001").attendees.isEmpty());
    }

    private ReturnMessage join(String confPwd) {
        final ReturnMessage[] result = new ReturnMessage[1];
        // Joins conference 1001 as user 22 with the password under test; the listener stores its
        // result for the polling loop below.
        JoinConfUtil.joinConfFromInnerLib(context, 1001, 22, "张三", 11, confPwd, "", false, "zs@example.com",
                new OnTaskFinishListener<ReturnMessage>() {
                    @Override
                    public void onFinish(ReturnMessage message) {
                        result[0] = message;
                    }
                });
        // Up to 600 rounds of idling the main looper with a 50 ms sleep between them give the join
        // about 30 seconds to call back on the main thread.
        for (int i = 0; i < 600 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (result[0] == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
            }
        }
        // A null here means the listener never ran within the wait.
        assertNotNull(result[0]);
        return result[0];
    }
}
