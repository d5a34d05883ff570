/*
 * Tests the no-account join path under Robolectric. When joinConference is called without
 * conference info, it is expected to start FreeEntryActivity and set the login to free. That
 * screen's join button then refuses to continue until a pcode is entered, and afterwards hands off
 * to the QR scanner. The SDK is initialised against the Robolectric application before each test
 * and uninitialised after, so the LoginInfoData singleton read by the assertions reflects only the
 * current test's calls.
 */
package com.sellelor.sdk.control.freeEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.sellelor.sdk.control.LoginInfoData;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.scan.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FreeEntryActivityTest {
    private final QSRemoteControllerSDK sdk = new QSRemoteControllerSDK();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sdk.initSdk(app, "Control", null, "1.0");
    }

    @After
    public void tearDown() {
        sdk.unInitSdk();
    }

    @Test
    public void joinWithoutAccountNeedsAPcodeThenOpensTheScanner() {
        // No JoinConferenceInfo is passed here, so the join is expected to open the free-entry
        // screen rather than the scanner that CaptureActivityTest reaches by passing info.
        sdk.joinConference(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FreeEntryActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(LoginInfoData.getInstance().isFreeLogin());
        FreeEntryActivity activity = Robolectric.buildActivity(FreeEntryActivity.class, intent).setup().get();

        // First click with both fields empty: the screen must show the pcode prompt toast, start
        // nothing and stay open.
        activity.findViewById(R.id.btn_free_entry_join).performClick();
        assertEquals(app.getString(R.string.gsdk_control_please_enter_pcode), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.free_entry_nick_name)).setText("访客");
        ((EditText) activity.findViewById(R.id.free_entry_pcode)).setText(" 123456 ");
        // The pcode was typed with a space on each side, and the stored value is expected to be
        // "123456", so the click must trim the input before saving it.
        activity.findViewById(R.id.btn_free_entry_join).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("123456", LoginInfoData.getInstance().getPcode());
        assertEquals("访客", LoginInfoData.getInstance().getNickName());
        // A successful join both starts the scanner and finishes the free-entry screen.
        assertTrue(activity.isFinishing());
    }
}
