/*
 * Tests the contact card screen against a stub UC server. Before each test, setUp starts the
 * server and registers three users. It points the SDK at the server's domain and logs in as the
 * first user, and tearDown stops the server. One test opens a colleague's card by user id and
 * polls until the name from the server appears. The other reaches the user's own card from the Me
 * screen and follows the avatar change through a chooser dialog to an image pick intent.
 */
package com.sellelor.uc.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.os.Looper;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.settings.MeActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.sdk.UCConfig;
import com.sellelor.uc.sdk.UCSDK;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.uc.UcServer;

/**
 * 名片：从通讯录点开同事，显示服务器上的姓名；从“我”打开我的名片，从名片开始换头像。
 */
@RunWith(RobolectricTestRunner.class)
public class ContacterCardActivityTest {

    private UcServer server;
    /**
     * User id returned by the server for the colleague whose card the first test opens.
     */
    private int peer;

    @Before
    public void setUp() throws Exception {
        server = new UcServer();
        server.trustInThisJvm();
        server.start(0);
        server.addUser("me@card", "secret", "Me");
        server.addUser("other@card", "secret", "Other");
        peer = server.addUser("peer@card", "secret", "Peer Wang");
        UcSession.keepJvmOnStrayErrors();
        UCConfig config = new UCConfig();
        config.setServerDomain(server.getServerDomain());
        UCSDK.init(config);
        // The login must return error code 0 here, so a failed login stops the test in setup
        // rather than in a later wait.
        assertEquals(0, AppFactory.getUserMgr().loginProxy("me@card", "secret", 1, false).errorCode);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsPeerCardFromServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContacterCardActivity.class);
        intent.putExtra("extra_contacter_id", peer);
        intent.putExtra("extra_cardversion", 0L);
        // setup() runs the activity through create, start and resume, so the card's load from the
        // server is already under way when the view is looked up.
        ContacterCardActivity card = Robolectric.buildActivity(ContacterCardActivity.class, intent).setup().get();
        TextView name = (TextView) card.findViewById(R.id.contacter_card_name_tv);
        // Polls up to 600 times with 50 ms sleeps, about 30 seconds in all, and drains the main
        // looper each round so work posted from the background load can reach the view. The loop
        // stops early once the text matches, and the assertion below fails if it never does.
        for (int i = 0; i < 600 && !"Peer Wang".contentEquals(name.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Peer Wang", name.getText().toString());
    }

    @Test
    public void myCardOpensFromMeAndStartsTheAvatarChange() throws Exception {
        Intent tab = new Intent(RuntimeEnvironment.getApplication(), MeActivity.class);
        tab.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        MeActivity me = Robolectric.buildActivity(MeActivity.class, tab).setup().get();
        me.findViewById(R.id.avatar_layout).performClick();
        // Robolectric records started activities without launching them, so the intent from the
        // avatar click is replayed into a new controller to build the card.
        ContacterCardActivity card = Robolectric.buildActivity(ContacterCardActivity.class,
                shadowOf(me).getNextStartedActivity()).setup().get();
        View edit = card.findViewById(R.id.edit_avatar_btn);
        assertEquals(View.VISIBLE, edit.getVisibility());

        edit.performClick();
        // The most recent dialog is the one the edit button just opened, and its choose button
        // leads to the picker.
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.choose_btn).performClick();
        // The picker is started for a result, so it is read from the for-result queue and not from
        // getNextStartedActivity.
        Intent pick = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
    }
}
