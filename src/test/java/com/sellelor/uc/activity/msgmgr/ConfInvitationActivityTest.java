/*
 * Checks that the conference invitation page can be created through its full lifecycle and is not
 * finishing right after setup.
 */
package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 会议邀请页（空壳）：登记在清单里，能打开。
 */
@RunWith(RobolectricTestRunner.class)
public class ConfInvitationActivityTest {

    @Test
    public void opens() {
        ConfInvitationActivity page = Robolectric.buildActivity(ConfInvitationActivity.class).setup().get();
        // A page that calls finish during setup would report isFinishing as true and fail here.
        assertFalse(page.isFinishing());
    }
}
