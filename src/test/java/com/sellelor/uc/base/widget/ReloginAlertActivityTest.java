/*
 * Builds the alert with a "message" extra and checks that message_tv shows it. It then clicks the
 * last button in buttonLayout and expects the activity to be finishing. setup() takes the activity
 * through create, start and resume, so its views exist before findViewById.
 */
package com.sellelor.uc.base.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.uc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 重新登录提示：显示传入的消息，点确定关闭。
 */
@RunWith(RobolectricTestRunner.class)
public class ReloginAlertActivityTest {

    @Test
    public void showsTheMessageAndClosesOnConfirm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReloginAlertActivity.class);
        intent.putExtra("message", "您的账号已在其他设备登录");
        ReloginAlertActivity activity = Robolectric.buildActivity(ReloginAlertActivity.class, intent).setup().get();
        assertEquals("您的账号已在其他设备登录", ((TextView) activity.findViewById(R.id.message_tv)).getText().toString());
        LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.buttonLayout);
        // The confirm button is found by position, as the last child of the row. The label check
        // that follows makes a reordered row fail on the text instead of silently clicking another
        // button.
        Button confirm = (Button) buttons.getChildAt(buttons.getChildCount() - 1);
        assertEquals(activity.getString(R.string.setting_base_status_confirm), confirm.getText().toString());
        confirm.performClick();
        assertTrue(activity.isFinishing());
    }
}
