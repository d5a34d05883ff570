/*
 * Robolectric test of AddConferAndTimeActivity against a stub server with one logged-in user. It
 * presses the option button to reach the contact picker, returns a picked list through
 * receiveResult and counts the rows in the participant list's adapter.
 */
package com.sellelor.uc.activity.conf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import stubserver.uc.UcServer;

/**
 * 添加参会人和时间（旧版）：点添加进选人页，选回的人列在头像列表里，自己不列入。
 */
@RunWith(RobolectricTestRunner.class)
public class AddConferAndTimeActivityTest {
    /**
     * A new server is started before each test and stopped through UcSession.stop after it.
     */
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
    public void listsThePickedParticipants() throws Exception {
        AddConferAndTimeActivity page = Robolectric.buildActivity(AddConferAndTimeActivity.class).setup().get();
        // The option button is the add action. It must start SelectContacterActivity for a result,
        // or the returned list below has no request to answer.
        page.findViewById(R.id.common_option_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(SelectContacterActivity.class.getName(), pick.intent.getComponent().getClassName());

        Contacter chosen = new Contacter();
        chosen.userID = server.addUser("peer@test", "secret", "Peer Wang");
        chosen.realName = "Peer Wang";
        Contacter self = new Contacter();
        // Gives self the logged-in user's own id. The two-entry list therefore yields a single
        // row, the count of 1 asserted below.
        self.userID = server.userId("me@test");
        ArrayList<Contacter> list = new ArrayList<>();
        list.add(self);
        list.add(chosen);
        Intent result = new Intent();
        result.putParcelableArrayListExtra("extra_contacter_list", list);
        shadowOf(page).receiveResult(pick.intent, android.app.Activity.RESULT_OK, result);
        // Idling lets any adapter update posted by the result handler run before the rows are
        // counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) page.findViewById(R.id.add_confer_time_listview)).getAdapter().getCount());
    }
}
