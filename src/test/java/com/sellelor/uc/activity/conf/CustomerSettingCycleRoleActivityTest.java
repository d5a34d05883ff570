/*
 * Checks the custom repeat screen in monthly mode: tapping a day marks it, and completing returns
 * a monthly rule that holds both the default day and the tapped day. The start time comes in
 * through an intent extra, and the rule comes back through the result intent as a serializable
 * extra. setUp logs in against a stub server, which tearDown stops.
 */
package com.sellelor.uc.activity.conf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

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
 * 自定义重复周期页。
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerSettingCycleRoleActivityTest {

    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@uc.local", "secret", "Me");
        UcSession.logInThroughSdk(server, "me@uc.local");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void monthlyRuleKeepsTheTappedDays() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerSettingCycleRoleActivity.class);
        // Unlike CycleRoleActivity, this screen gets the start time as a long in milliseconds.
        intent.putExtra("extra_repeat_start_time", System.currentTimeMillis());
        Activity a = Robolectric.buildActivity(CustomerSettingCycleRoleActivity.class, intent).setup().get();
        // Switches to monthly mode; idling lets the day grid be filled before it is used.
        a.findViewById(R.id.select_cycle_monthly_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // 默认选中1号，再点10号，10号画上选中圈
        GridView days = (GridView) a.findViewById(R.id.select_day_of_month_gv);
        // Position 9 in the grid is the 10th day of the month, since positions count from 0.
        days.performItemClick(null, 9, 9);
        // A fresh cell view for position 9 is built from the adapter, so its selected marker
        // reflects the adapter's state after the click.
        View cell = days.getAdapter().getView(9, null, days);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.click_bg_image_view).getVisibility());

        // The option button completes the screen and sets the result intent that is read back.
        a.findViewById(R.id.common_option_tv).performClick();
        Intent result = shadowOf(a).getResultIntent();
        RecurrentConfProperty rule = (RecurrentConfProperty) result.getSerializableExtra("extra_recurrent_conf_property");
        assertEquals("monthly", rule.frequency);
        // The size is 2: the day selected by default plus the tapped one. It would stay 1 if
        // tapping replaced the selection instead of adding to it.
        assertEquals(2, rule.monthDayList.size());
    }
}
