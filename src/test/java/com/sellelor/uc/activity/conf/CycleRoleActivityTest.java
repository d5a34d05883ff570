/*
 * Checks the repeat-rule screen: it opens with only a start time, and for a monthly-by-week rule
 * its custom row shows that rule in words. Both activities are built from the same Intent object,
 * so the second build sees the first extras overwritten with a fixed start and a rule made from
 * it. setUp logs in against a stub server, which tearDown stops.
 */
package com.sellelor.uc.activity.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfProperty;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/**
 * 会议重复规则页。
 */
@RunWith(RobolectricTestRunner.class)
public class CycleRoleActivityTest {

    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@uc.local", "secret", "Me");
        peer = server.addUser("peer@uc.local", "secret", "Peer Wang");
        UcSession.logInThroughSdk(server, "me@uc.local");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opens() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CycleRoleActivity.class);
        // This screen takes the start time as a serializable Calendar rather than a long.
        intent.putExtra("extra_repeat_start_time", java.util.Calendar.getInstance());
        Activity a = Robolectric.buildActivity(CycleRoleActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The first screen only has to open with a start time and no rule, and keep its title
        // view.
        assertTrue(!a.isFinishing());
        assertNotNull(a.findViewById(R.id.common_title_tv));

        // 每月第二个周一重复的会议：自定义一行显示其规则
        java.util.Calendar start = java.util.Calendar.getInstance();
        // A fixed start keeps the expected text stable: this day is a Monday in the second week of
        // its month. Fields below seconds are not cleared, which the rule text ignores.
        start.set(2030, java.util.Calendar.JANUARY, 14, 10, 0, 0);
        intent.putExtra("extra_repeat_start_time", start);
        // The rule is built from the start in epoch seconds (milliseconds / 1000), so its weekday
        // and week-of-month come from that start.
        intent.putExtra("extra_recurrent_conf_property", RecurrentConfProperty.create(
                RecurrentConfProperty.TYPE_MONTHLY_BY_WEEK, start.getTimeInMillis() / 1000));
        Activity monthly = Robolectric.buildActivity(CycleRoleActivity.class, intent).setup().get();
        // Expected: every 1 month on the 2nd Monday, matching the start set above.
        assertEquals("每1个月的第2个周一",
                ((TextView) monthly.findViewById(R.id.customer_settings_desc)).getText().toString());
    }
}
