/*
 * Checks that the conference dial pad enters keys into the focused number field and hands back the
 * full number when dialling. The area code is typed directly, the digits come from key button
 * clicks with one delete, and the call button finishes the screen with RESULT_OK and the composed
 * number as a result extra. No server or login is needed.
 */
package com.sellelor.uc.activity.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sellelor.uc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 会议拨号盘：在号码栏按键输入后拨号，把国家码、去掉前导0的区号、号码拼好交回。
 */
@RunWith(RobolectricTestRunner.class)
public class DialpadActivityTest {

    @Test
    public void dialsTheKeyedNumber() {
        DialpadActivity pad = Robolectric.buildActivity(DialpadActivity.class).setup().get();
        ((TextView) pad.findViewById(R.id.conf_meeting_dialpad_areacode_et)).setText("010");
        // Key clicks go to the focused field, so the number field must have focus before any keys
        // are pressed.
        pad.findViewById(R.id.conf_meeting_dialpad_phoneNumber_et).requestFocus();
        // 6, 2, 8, delete, 9 leaves 629 in the number field: the delete removes the 8.
        for (int id : new int[] {R.id.conf_meeting_dialpad_six, R.id.conf_meeting_dialpad_two,
                R.id.conf_meeting_dialpad_eight, R.id.conf_meeting_dialpad_del, R.id.conf_meeting_dialpad_nine}) {
            pad.findViewById(id).performClick();
        }
        pad.findViewById(R.id.conf_meeting_dialpad_call).performClick();

        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        String country = ((TextView) pad.findViewById(R.id.conf_meeting_dialpad_country_tv)).getText().toString();
        Intent result = shadowOf(pad).getResultIntent();
        // Area code 010 loses its leading 0 to become 10, so the result is the shown country code
        // + 10 + 629.
        assertEquals(country + "10629", result.getStringExtra("extra_dialpad_number"));
    }
}
