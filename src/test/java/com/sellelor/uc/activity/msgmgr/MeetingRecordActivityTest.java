package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.biz.msgmgr.ConfVideoInfo;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.uc.UcServer;

/**
 * 会议录像：用移动网络时先询问，继续后播放录像地址。
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingRecordActivityTest {
    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@test", "secret", "Me");
        UcSession.logIn("me@test");
    }

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    @Test
    public void playsTheRecordingAfterAskingOnMobileData() {
        ConfVideoInfo info = new ConfVideoInfo();
        info.title = "周会录像";
        info.videoURL = "https://" + server.getServerDomain() + "/download/rec1.mp4";
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        IntentUtil.showConfVideoUI(from, info, null);
        Intent open = shadowOf(from).getNextStartedActivity();
        MeetingRecordActivity page = Robolectric.buildActivity(MeetingRecordActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("周会录像", ((TextView) page.findViewById(R.id.common_title_tv)).getText().toString());
        VideoView video = (VideoView) page.findViewById(R.id.meeting_record_videoview);
        assertNull(shadowOf(video).getVideoURIString());
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        tap(ask.getWindow().getDecorView(), page.getString(R.string.common_continue_btn_title));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(info.videoURL, shadowOf(video).getVideoURIString());
    }

    private static boolean tap(android.view.View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.performClick();
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (tap(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
