/*
 * Drives the access-type flow end to end against a stub server. The settings screen launches the
 * options screen and passes the current choice as a true boolean extra. The test picks call-in,
 * submits, and pumps the main looper until the screen finishes. It then checks the result intent,
 * the server's stored answer policy and the local settings store. Finally it hands the result back
 * to the settings screen and checks the label shown there.
 */
package com.sellelor.uc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.uc.UcServer;

/**
 * 接入方式：选择“拨入”并提交后服务器保存，设置页显示新的接入方式。
 */
@RunWith(RobolectricTestRunner.class)
public class AccessTypeOptionsActivityTest {

    private UcServer server;

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    @Test
    public void callInIsSavedAndShownOnTheSettingsScreen() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.access_type).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The settings screen passes the current access type as a boolean, true here; choosing
        // call-in must turn it into false in the result.
        assertTrue(intent.getBooleanExtra("access_type", false));

        AccessTypeOptionsActivity activity = Robolectric.buildActivity(AccessTypeOptionsActivity.class, intent).setup().get();
        // At start only the first option's marker image is visible; clicking call-in hides it and
        // shows the second one.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.common_right_imgone).getVisibility());
        activity.findViewById(R.id.call_in).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.common_right_imgone).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.common_right_imgtwo).getVisibility());
        activity.findViewById(R.id.common_complete_btn).performClick();
        // The save runs in the background, so each round sleeps for real and then advances the
        // main looper clock; 600 rounds of 50 ms cap the wall-clock wait near 30 seconds.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            // the success prompt closes the screen when it goes away
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertFalse(result.getBooleanExtra("access_type", true));
        // The server keeps call-in as the string "1" under answer_policy, while the app's local
        // boolean for the same choice is false.
        assertEquals("1", server.userSettings("me@x").getJSONObject("answer_policy").getString("access_type"));
        assertFalse(AppFactory.getSettingDAO().getAccessTypeValue("access_type"));

        // Delivers the result to the settings screen the way onActivityResult would, so its label
        // refresh can be checked.
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals(settings.getString(R.string.common_call_in_title),
                ((TextView) settings.findViewById(R.id.tv_access_type)).getText().toString());
    }
}
