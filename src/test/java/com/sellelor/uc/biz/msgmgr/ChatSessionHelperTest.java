/*
 * Builds a SessionInfo whose chat session id Message.getChatSessionID makes from a session type
 * and id. It hands that to ChatSessionHelper.showSessionRoom from a plain activity and returns the
 * class name of the activity that was started.
 */
package com.sellelor.uc.biz.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sellelor.uc.activity.conf.ConferenceMsgActivity;
import com.sellelor.uc.activity.msgmgr.CommonMsgListActivity;
import com.sellelor.uc.base.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A tapped conversation (from the session list screen) opens the screen of its session type.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSessionHelperTest {

    @Test
    public void otherSessionsOpenTheirOwnScreens() {
        // The identify values (500, 1, 0) are only combined with their type into the session id;
        // the asserted screen depends on the type.
        assertEquals(ConferenceMsgActivity.class.getName(), opened(Constants.SESSION_TYPE_CONFERENCE, 500));
        assertEquals(CommonMsgListActivity.class.getName(), opened(Constants.SESSION_TYPE_SYSTEM, 1));
        assertEquals(CommonMsgListActivity.class.getName(), opened(Constants.SESSION_TYPE_ORGANIZE, 0));
    }

    private static String opened(int sessionType, int identify) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SessionInfo sInfo = new SessionInfo();
        sInfo.setChatSessionID(Message.getChatSessionID(sessionType, identify));
        sInfo.sessionTitle = "title";
        ChatSessionHelper.showSessionRoom(caller, sInfo);
        // getNextStartedActivity returns null when nothing was started, so a type that opens no
        // screen fails on getComponent here.
        Intent started = shadowOf(caller).getNextStartedActivity();
        return started.getComponent().getClassName();
    }
}
