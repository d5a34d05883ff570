package com.sellelor.uc.biz.appcenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sellelor.uc.base.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A chat's task entry hands the task part the source type it takes for that kind of chat.
 */
@RunWith(RobolectricTestRunner.class)
public class TudouManagerTest {

    /** The source type of the task entry a message of this kind of chat opens (through the task part's loading screen). */
    private static long sourceTypeOf(int conversationType) {
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        TudouManager.getInstance().createChatTask(chat, 3001L, conversationType, "发布计划");
        Intent entry = shadowOf(chat).getNextStartedActivity().getParcelableExtra("extra_intent");
        return entry.getLongExtra("extra_task_source_type", -1);
    }

    @Test
    public void eachKindOfChatBecomesItsTaskSourceType() {
        assertEquals(1L, sourceTypeOf(Constants.SESSION_TYPE_SINGLECHAT));
        assertEquals(2L, sourceTypeOf(Constants.SESSION_TYPE_CLUCHAT));
        assertEquals(3L, sourceTypeOf(Constants.SESSION_TYPE_GRPCHAT));
        assertEquals(4L, sourceTypeOf(Constants.SESSION_TYPE_CONFERENCE));
        // a cloud library's group opens as a group
        assertEquals(2L, sourceTypeOf(Constants.SESSION_TYPE_CLOUDCHAT));
    }
}
