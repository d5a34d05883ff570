/*
 * Checks the Exchange calendar binding screen against a stub server. One test only opens it. The
 * other registers an Exchange account with the device account manager, then taps the title-bar
 * option and the bind view of the first list row. It waits until the server records a binding
 * naming that account and the screen shows it. setUp gives each test a fresh server, two users and
 * an SDK-level login, and tearDown stops the server.
 */
package com.sellelor.uc.activity.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;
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
 * Exchange日历绑定页：选中本机的 Exchange 账户绑定，服务器记下绑定，页面显示已绑定的账户。
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSettingActivityTest {

    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@uc.local", "secret", "Me");
        peer = server.addUser("peer@uc.local", "secret", "Peer Wang");
        UcSession.logInThroughSdk(server, "me@uc.local");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opens() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarSettingActivity.class);
        Activity a = Robolectric.buildActivity(CalendarSettingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!a.isFinishing());
        assertNotNull(a.getWindow().getDecorView());
    }

    @Test
    public void bindsAnExchangeAccount() throws Exception {
        // The account is added before the activity is built, so it already exists when the screen
        // fills its list during setup.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("me@corp.local", "com.android.exchange"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarSettingActivity.class);
        Activity a = Robolectric.buildActivity(CalendarSettingActivity.class, intent).setup().get();
        // The title-bar option is tapped before the bind view of row 0 is clicked.
        a.findViewById(R.id.common_option_tv).performClick();
        // PullToRefreshListView wraps the real ListView; getRefreshableView returns that inner
        // list, whose adapter builds the row view directly here.
        android.widget.ListView list = ((PullToRefreshListView) a.findViewById(R.id.list_view)).getRefreshableView();
        list.getAdapter().getView(0, null, list).findViewById(R.id.bind_view).performClick();

        // The binding reaches the server asynchronously, so the test polls until a record exists;
        // reading it earlier could return null.
        UcSession.waitFor(() -> server.exchangeBinding("me@uc.local") != null);
        assertTrue(server.exchangeBinding("me@uc.local").getString("bindingData").contains("me@corp.local"));
        // After the server records the binding, the screen must come to display the bound account
        // address.
        assertTrue(UcSession.waitShows(a, "me@corp.local"));
    }
}
