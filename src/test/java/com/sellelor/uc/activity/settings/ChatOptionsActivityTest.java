/*
 * Exercises the chat options screen and the two screens it opens for a result. In the font flow a
 * size is picked on ChatFontSizeOptionsActivity. Confirming it changes the global
 * Constants.CHAT_TEXTSIZE_RESID and the label, while backing out leaves both unchanged. In the
 * auto-reply flow the text is edited in AutoReplyActivity and returned, then the switch is
 * flipped; the change must reach the server's general settings and the local settings store. With
 * the server stopped, the switch flips back and a failure toast appears. Results are handed back
 * by hand with receiveResult, since Robolectric does not run started activities on its own.
 */
package com.sellelor.uc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.testing.UcSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.uc.UcServer;

/**
 * 聊天设置：选小号字体；写自动回复内容并打开自动回复，服务器保存开关和内容；连不上服务器时开关复原。
 */
@RunWith(RobolectricTestRunner.class)
public class ChatOptionsActivityTest {

    private UcServer server;

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    /**
     * Polls until the activity finishes. Each round sleeps 50 ms so background work can progress,
     * then runs all due main-looper tasks. It gives up after 600 rounds and then fails the test if
     * the activity is still open.
     */
    private static void waitFinish(Activity activity) throws InterruptedException {
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");
    }

    @Test
    public void autoReplySwitchGoesBackWhenTheServerCannotBeReached() throws Exception {
        ChatOptionsActivity options = Robolectric.buildActivity(ChatOptionsActivity.class).setup().get();
        final Switch autoReply = (Switch) options.findViewById(R.id.switch_auto_reply);
        // The server is stopped only after the screen is built, so the save request triggered by
        // the switch is what meets the dead server.
        server.stop();
        autoReply.setChecked(true);
        // On failure the app turns the switch back off, which is what this waits for; the stored
        // auto_response flag must stay false.
        UcSession.waitFor(() -> !autoReply.isChecked());
        assertEquals(options.getString(R.string.common_operate_failure_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(AppFactory.getSettingDAO().getValue("auto_response"));
    }

    @Test
    public void fontSizeTappedButNotSavedLeavesChatTextSize() throws Exception {
        ChatOptionsActivity options = Robolectric.buildActivity(ChatOptionsActivity.class).setup().get();
        options.findViewById(R.id.chat_font_size).performClick();
        Intent fontIntent = shadowOf(options).getNextStartedActivityForResult().intent;
        ChatFontSizeOptionsActivity font = Robolectric.buildActivity(ChatFontSizeOptionsActivity.class, fontIntent).setup().get();
        // CHAT_TEXTSIZE_RESID is a global holding the current size's dimen resource. The test taps
        // whichever size differs from it, so a size wrongly kept after backing out would show.
        // Example: if large is current, small is tapped; otherwise big is.
        int shown = Constants.CHAT_TEXTSIZE_RESID;
        int other = shown == R.dimen.ChatLargeTextSize ? R.id.small : R.id.big;
        font.findViewById(other).performClick();
        // Leaving with the back button rather than complete must discard the tapped size.
        font.findViewById(R.id.common_back_btn).performClick();
        assertTrue(font.isFinishing());
        assertEquals(shown, Constants.CHAT_TEXTSIZE_RESID);
    }

    @Test
    public void smallFontAndAutoReplyAreSaved() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.chatoptions).performClick();
        ChatOptionsActivity options = Robolectric.buildActivity(ChatOptionsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        options.findViewById(R.id.chat_font_size).performClick();
        Intent fontIntent = shadowOf(options).getNextStartedActivityForResult().intent;
        ChatFontSizeOptionsActivity font = Robolectric.buildActivity(ChatFontSizeOptionsActivity.class, fontIntent).setup().get();
        font.findViewById(R.id.small).performClick();
        font.findViewById(R.id.common_complete_btn).performClick();
        assertTrue(font.isFinishing());
        // Passes the font screen's result intent back, which updates the options screen's size
        // label and the global text size.
        shadowOf(options).receiveResult(fontIntent, Activity.RESULT_OK, shadowOf(font).getResultIntent());
        assertEquals(options.getString(R.string.setting_chatsetting_fontsize_small),
                ((TextView) options.findViewById(R.id.away_right)).getText().toString());
        assertEquals(R.dimen.ChatSmallTextSize, Constants.CHAT_TEXTSIZE_RESID);

        options.findViewById(R.id.auto_reply_ll).performClick();
        Intent replyIntent = shadowOf(options).getNextStartedActivityForResult().intent;
        AutoReplyActivity reply = Robolectric.buildActivity(AutoReplyActivity.class, replyIntent).setup().get();
        // The first tap on the title-bar option turns its label into the confirm text. The second
        // tap, made after the text is entered, submits and the screen finishes.
        reply.findViewById(R.id.common_option_tv).performClick();
        assertEquals(reply.getString(R.string.login_modify_password_confirm),
                ((TextView) reply.findViewById(R.id.common_option_tv)).getText().toString());
        ((EditText) reply.findViewById(R.id.auto_reply_edt)).setText("开会中，稍后回复");
        reply.findViewById(R.id.common_option_tv).performClick();
        waitFinish(reply);
        shadowOf(options).receiveResult(replyIntent, Activity.RESULT_OK, shadowOf(reply).getResultIntent());
        TextView replyText = (TextView) options.findViewById(R.id.auto_reply_tv);
        // Runs pending main-thread tasks so the label update from the returned result is applied
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The assertion message carries the reply screen's result code and whether the options
        // screen is finishing, to explain a mismatch.
        assertEquals("result " + shadowOf(reply).getResultCode() + ", options finishing " + options.isFinishing(),
                "开会中，稍后回复", replyText.getText().toString());

        ((Switch) options.findViewById(R.id.switch_auto_reply)).setChecked(true);
        // Polls up to 600 rounds of 50 ms, until both the server's general.auto_response reads 1
        // and the local stored flag reads true, because the save completes in the background.
        JSONObject general = null;
        for (int i = 0; i < 600; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            general = server.userSettings("me@x").getJSONObject("general");
            if (general.getInt("auto_response") == 1 && AppFactory.getSettingDAO().getValue("auto_response")) {
                break;
            }
        }
        assertEquals(1, general.getInt("auto_response"));
        // The text saved earlier through AutoReplyActivity is stored on the server as
        // auto_response_message.
        assertEquals("开会中，稍后回复", general.getString("auto_response_message"));
        assertTrue(AppFactory.getSettingDAO().getValue("auto_response"));
        assertTrue(((Switch) options.findViewById(R.id.switch_auto_reply)).isChecked());
    }
}
