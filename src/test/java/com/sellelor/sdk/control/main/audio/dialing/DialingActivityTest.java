/*
 * Checks that DialingActivity builds a phone number from an area code picked in
 * SelectAreaCodeActivity plus digits typed on its keypad, and returns it through setResult. The
 * activity-for-result round trip is wired by hand. The pick intent captured from the dialing
 * screen builds the real selector, the selector's result intent is fed back with receiveResult,
 * and then the keypad and dial button are clicked. The dialing screen must finish with RESULT_OK,
 * action "dialing" and the combined number.
 */
package com.sellelor.sdk.control.main.audio.dialing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.main.audio.SelectAreaCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DialingActivityTest {
    private final QSRemoteControllerSDK sdk = new QSRemoteControllerSDK();

    @Before
    public void setUp() {
        sdk.initSdk(RuntimeEnvironment.getApplication(), "Control", null, "1.0");
    }

    @After
    public void tearDown() {
        sdk.unInitSdk();
    }

    @Test
    public void pickedAreaCodeAndTypedNumberAreHandedBack() {
        ActivityController<DialingActivity> controller = Robolectric.buildActivity(DialingActivity.class).setup();
        DialingActivity activity = controller.get();
        // Drains work posted during setup so the title and keypad are ready before any click.
        shadowOf(Looper.getMainLooper()).idle();

        // 选择国家区号
        activity.findViewById(R.id.title_tv).performClick();
        // The captured request intent is used twice: to build the selector and as the request key
        // when the result is delivered back.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectAreaCodeActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectAreaCodeActivity select = Robolectric.buildActivity(SelectAreaCodeActivity.class, pick.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) select.findViewById(R.id.id_area_code_lv);
        // More than one row proves the code list has loaded. Row 0 is picked and its code is read
        // from the "country_code" extra rather than hard-coded, so the test does not depend on
        // list contents.
        assertTrue(list.getAdapter().getCount() > 1);
        list.performItemClick(null, 0, 0);
        assertTrue(select.isFinishing());
        Intent picked = shadowOf(select).getResultIntent();
        String code = picked.getStringExtra("country_code");
        assertNotNull(code);
        // receiveResult pairs the result with the original request intent, so the dialing screen's
        // onActivityResult sees RESULT_OK with the picked code.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);

        // Eleven presses spell 13800138000. The phone expected at the end is the picked code
        // joined directly to these digits with no separator, for example a code "+86" would give
        // "+8613800138000".
        int[] keys = {R.id.tv_num1, R.id.tv_num3, R.id.tv_num8, R.id.tv_num0, R.id.tv_num0, R.id.tv_num1,
                R.id.tv_num3, R.id.tv_num8, R.id.tv_num0, R.id.tv_num0, R.id.tv_num0};
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        // The dial button must finish the screen with the result set, with no further
        // confirmation.
        activity.findViewById(R.id.image_dailing).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("dialing", result.getStringExtra("action"));
        assertEquals(code + "13800138000", result.getStringExtra("phone"));
    }
}
