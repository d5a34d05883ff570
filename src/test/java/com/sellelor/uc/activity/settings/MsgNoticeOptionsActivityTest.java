/*
 * Drives the new-message notification screen and its tone picker with no server involved. Turning
 * vibration off must update the setting store and the static flag in Constants at once. Choosing a
 * tone runs the real picker activity and then hands the picker's result intent back to the options
 * screen. The options screen must then update its label, the stored tone value and the sound
 * resource held in Constants.
 */
package com.sellelor.uc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * 新消息提醒：默认提示音、关闭振动、选择另一个提示音。
 */
@RunWith(RobolectricTestRunner.class)
public class MsgNoticeOptionsActivityTest {

    @Test
    public void vibrationAndToneAreSaved() {
        MsgNoticeOptionsActivity options = Robolectric.buildActivity(MsgNoticeOptionsActivity.class).setup().get();
        TextView voice = (TextView) options.findViewById(R.id.away_right);
        assertEquals("默认", voice.getText().toString());

        ((Switch) options.findViewById(R.id.switch_shake)).setChecked(false);
        // The switch listener writes at once; the default true is passed so that a missing key
        // would fail the check.
        assertFalse(AppFactory.getSettingDAO().getValue("msgnotice_vibrate_switch", true));
        assertFalse(Constants.CHATNOTICE_VIBRATE_SWITCH);

        options.findViewById(R.id.prompt_voice_RL).performClick();
        ShadowActivity.IntentForResult request = shadowOf(options).getNextStartedActivityForResult();
        // The options screen passes its current tone setting to the picker under extra_voice.
        assertEquals(11, request.intent.getIntExtra("extra_voice", -1));
        MsgNoticePromptActivity prompt = Robolectric.buildActivity(MsgNoticePromptActivity.class, request.intent).setup().get();
        ListView list = (ListView) prompt.findViewById(R.id.list);
        // Position 2 is the third row: the label must become 提示音3, the stored value 3, and the
        // resource entry 2 of sound_res_id.
        list.performItemClick(list.getChildAt(2), 2, 2);
        prompt.findViewById(R.id.common_complete_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());

        // The picker's own result intent is replayed, so the options screen parses exactly what
        // the picker produced.
        shadowOf(options).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(prompt).getResultIntent());
        assertEquals("提示音3", voice.getText().toString());
        assertEquals(Integer.valueOf(3), AppFactory.getSettingDAO().getVoiceValue("msgnotice_sound", true));
        assertEquals(Constants.sound_res_id[2], Constants.CHATNOTICE_SOUND_RESID);
    }
}
