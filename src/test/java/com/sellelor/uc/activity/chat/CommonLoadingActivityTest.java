/*
 * Sends the external chat action with a raw peer id, resolves which activity the manifest gives
 * it, and checks that this loading screen then starts ChatRoomActivity with the session id derived
 * from that peer id and with the title passed through.
 */
package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.msgmgr.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Another module (tasks' UCExtAPI.showChatDetail) opens a one-to-one UC chat through the external chat action.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonLoadingActivityTest {

    @Test
    public void opensTheSingleChatAskedFor() {
        Intent external = new Intent("com.sellelor.uc.action.externalChat");
        external.putExtra("extra_session_id", 200L);
        external.putExtra("extra_chat_type", 1L);
        external.putExtra("extra_session_title", "Peer");

        // Resolving through the package manager checks the manifest's intent filter, not just the
        // class.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(external, 0);
        assertEquals(CommonLoadingActivity.class.getName(), handler.activityInfo.name);

        // An explicit component is set so Robolectric can build the resolved activity from this
        // intent.
        external.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), handler.activityInfo.name));
        Activity loading = Robolectric.buildActivity(CommonLoadingActivity.class, external).setup().get();

        Intent chat = shadowOf(loading).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), chat.getComponent().getClassName());
        // The raw id 200 arrives converted into a single-chat session id.
        assertEquals(Message.getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, 200), chat.getLongExtra("extra_session_id", 0));
        assertEquals("Peer", chat.getStringExtra("extra_session_title"));
    }
}
