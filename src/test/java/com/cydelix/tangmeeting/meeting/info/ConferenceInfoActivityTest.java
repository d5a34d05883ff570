/*
 * Checks ConferenceInfoActivity against meeting info produced by a real join to a local
 * MeetingServer, and then checks its copy button. The join stores a MeetingInfoResp through
 * SpfUtil. The test re-reads that object on every poll round and hands it to the activity as the
 * "meetingInfo" extra, so the screen shows exactly what the join produced. A second case starts
 * the activity without that extra and expects the copy click to leave the clipboard empty.
 */
package com.cydelix.tangmeeting.meeting.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydelix.sdk.BaseResp;
import com.cydelix.sdk.ConferenceReq;
import com.cydelix.sdk.TangCallback;
import com.cydelix.sdk.TangInterface;
import com.cydelix.net.http.resp.bean.MeetingInfoResp;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.util.SharedUtil.SpfUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.meeting.MeetingServer;

@RunWith(RobolectricTestRunner.class)
public class ConferenceInfoActivityTest {
    private MeetingServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new MeetingServer();
        server.start(0);
        // Added with host "11", while the join below uses user "22", so the joining user is not
        // the host.
        server.getStore().addConference("1001", "周会", "11", 1700000000000L, 1700003600000L);
        // Set on the stored conference after it is added; the copied invitation is later expected
        // to contain this value.
        server.getStore().getConference("1001").pcode2 = "5566";
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.getServerUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheJoinedMeetingAndCopiesItsInvitation() throws Exception {
        ConferenceReq req = new ConferenceReq("22", "张三", "", "");
        req.setConferenceId("1001");
        // A one-element array lets the anonymous callback pass the response out of its scope.
        final BaseResp[] joined = new BaseResp[1];
        TangInterface.joinConference(context, req, new TangCallback<String>() {
            @Override
            public void onCallback(BaseResp<String> resp) {
                joined[0] = resp;
            }
        });
        MeetingInfoResp info = SpfUtil.getInstance(context).getMeetingInfoData();
        // Both conditions must hold: the stored title shows the info was saved, and joined[0]
        // shows the callback ran; at most 600 rounds of 50 ms.
        for (int i = 0; i < 600 && (info.getConferenceTitle() == null || joined[0] == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Read again on each round so the object passed to the activity reflects the latest
            // stored data.
            info = SpfUtil.getInstance(context).getMeetingInfoData();
            Thread.sleep(50);
        }
        assertNotNull(joined[0]);

        Intent intent = new Intent(context, ConferenceInfoActivity.class).putExtra("meetingInfo", info);
        ConferenceInfoActivity activity = Robolectric.buildActivity(ConferenceInfoActivity.class, intent).setup().get();
        LinearLayout title = (LinearLayout) activity.findViewById(R.id.conference_info_title);
        assertEquals("周会", ((TextView) title.getChildAt(0)).getText().toString());
        // 不是自己的会议时不显示主持人密码
        assertEquals(View.GONE, activity.findViewById(R.id.conference_info_host_pwd).getVisibility());

        // Copying goes through the system ClipboardManager, which Robolectric keeps in memory for
        // the read below.
        activity.findViewById(R.id.gnet_btn_copy_meeting_info).performClick();
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = cm.getPrimaryClip().getItemAt(0).getText().toString();
        // The clip must contain the title, the pcode2 value and a join path ending in the
        // conference id; on failure, the message argument prints the whole clip.
        assertTrue(copied, copied.contains("周会") && copied.contains("5566") && copied.contains("/j/1001"));
    }

    @Test
    public void copyingWithoutMeetingInfoDoesNotCrash() {
        // The intent carries no "meetingInfo" extra, so the activity starts with nothing to show
        // or copy.
        ConferenceInfoActivity activity = Robolectric.buildActivity(ConferenceInfoActivity.class,
                new Intent(context, ConferenceInfoActivity.class)).setup().get();
        activity.findViewById(R.id.gnet_btn_copy_meeting_info).performClick();
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // No primary clip shows that the click wrote nothing, and reaching this line shows that
        // the click threw nothing.
        assertFalse(cm.hasPrimaryClip());
    }
}
