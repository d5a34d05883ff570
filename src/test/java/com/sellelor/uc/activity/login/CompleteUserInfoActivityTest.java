/*
 * Covers the profile-completion step after first login. The stub server marks tag 11, labelled 工号,
 * as pending for the user; the screen shows one row per pending tag, and submitting sends the
 * value and opens MainActivity. A second test feeds a complete-info system message for the same
 * tag into SystemMsgProcessor. It checks that the pending list does not grow and that the
 * processor opens the complete-info screen from the registered top activity.
 */
package com.sellelor.uc.activity.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.MainActivity;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.mq.msgprocessor.SystemMsgProcessor;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.CompleteInfoContent;
import com.sellelor.uc.thrift.InfoCell;
import com.sellelor.uc.thrift.SystemProtoMessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import stubserver.uc.UcServer;

/**
 * 首次登录后完善资料：服务器要求补录的标签逐行显示，填写提交后进入主界面。
 */
@RunWith(RobolectricTestRunner.class)
public class CompleteUserInfoActivityTest {

    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@uc.local", "secret", "Me");
        // The pending tag is added before logging in, so the logged-in user reports
        // needCompleteInfo.
        server.addTagToComplete("me@uc.local", 11, "工号");
        UcSession.logIn("me@uc.local");
    }

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    @Test
    public void theFilledInTagGoesToTheServerAndTheMainScreenOpens() throws Exception {
        assertEquals(true, MyApplication.getInstance().getCurLoginUser().needCompleteInfo());
        CompleteUserInfoActivity screen = Robolectric.buildActivity(CompleteUserInfoActivity.class,
                new Intent().putExtra("extra_flag", true)).setup().get();
        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.init_complete_container);
        assertEquals(1, rows.getChildCount());
        assertEquals("工号", ((TextView) rows.getChildAt(0).findViewById(R.id.init_complete_info_label)).getText().toString());
        ((EditText) rows.getChildAt(0).findViewById(R.id.init_complete_info_tv)).setText(" A1024 ");
        screen.findViewById(R.id.common_complete_btn).performClick();

        // Each poll runs 3 s of simulated main-looper time, letting the submit round trip and the
        // finish run, until the screen is finishing.
        UcSession.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return screen.isFinishing();
        });
        assertEquals("A1024", server.tagValue("me@uc.local", 11));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRepeatedRequestForThePendingTagIsKeptOnce() throws Exception {
        // An Activity registered with the application gives the processor a top activity from
        // which to start the complete-info screen.
        android.app.Activity top = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        MyApplication.getInstance().addActivity(top);
        InfoCell cell = new InfoCell();
        cell.setTagId(11);
        cell.setLabel("工号");
        Message msg = new Message();
        msg.protocoltype = (byte) SystemProtoMessageType.CompleteInfoType.getValue();
        msg.content = new CompleteInfoContent().setInfo_cell_list(new ArrayList<>(Collections.singletonList(cell)));
        // Tag 11 is already pending from login, so after processing the list must still hold a
        // single entry.
        SystemMsgProcessor.getInstance().processMessage(msg);
        assertEquals(1, MyApplication.getInstance().getUserInfo().toCompleteTagList.size());
        assertEquals(CompleteUserInfoActivity.class.getName(),
                shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }
}
