/*
 * Drives EnterConferenceUtil.enterConference after a login to a stub server and checks what
 * happens around dialing a conference access number: the call intent, the password saved under
 * enterPwd, the outgoing-call broadcast, and the warning when a phone call is already off-hook.
 * Each test logs in through UcSession first and stops the channel and server afterwards. The first
 * test advances the main looper clock past the dial check; the second sets the telephony call
 * state before entering.
 */
package com.sellelor.uc.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.EnterConferenceUtil;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubserver.uc.UcServer;

/**
 * 拨会议接入号入会：拨出后接收器取消“未拨号”提示；拨号未接通时清掉保存的会议密码；通话中再入另一场会议时提示已在会议中。
 */
@RunWith(RobolectricTestRunner.class)
public class EnterConferenceReceiverTest {
    /**
     * Started fresh for each test and kept so the teardown can release the channel and stop it.
     */
    private UcServer server;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@test", "secret", "Me");
        UcSession.logIn("me@test");
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void aFailedDialOfTheAccessNumberForgetsThePassword() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Conference conf = new Conference();
        conf.hosterID = -1;
        conf.hosterName = "Host";
        conf.confPwd = "123456";
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        // "4008" is the access number. Entering must start a CALL activity and save this
        // conference's password before any broadcast arrives.
        EnterConferenceUtil.enterConference(detail, conf, detail.getClass().getName(), "4008");
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals("android.intent.action.CALL", dial.getAction());
        assertEquals("123456", PreferenceMgr.getUserInstance().getStringConfigValue("enterPwd"));

        // 系统拨出电话时的有序广播，号码以接入号开头
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        outgoing.putExtra(Intent.EXTRA_PHONE_NUMBER, "4008,,,123456#");
        // The number is also passed as the initial result data of the ordered broadcast, so it is
        // available both as the extra and as result data.
        app.sendOrderedBroadcast(outgoing, null, null, null, 0, "4008,,,123456#", null);
        // Delivers the broadcast before the clock is moved, so the receiver has seen the dial
        // before the delayed checks run.
        shadowOf(Looper.getMainLooper()).idle();

        // 13秒后手机并未在通话中：拨号失败
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        // The failure path must clear both the saved password, to an empty string, and the cached
        // global_access_conference entry.
        assertEquals("", PreferenceMgr.getUserInstance().getStringConfigValue("enterPwd"));
        assertNull(MyApplication.getInstance().pullFromCache("global_access_conference"));
        // 已拨号，3秒后的“未拨号”提示被取消
        assertFalse(ShadowToast.showedToast(app.getString(R.string.nodailpermissionnote)));
    }

    @Test
    public void enteringAnotherConferenceDuringTheCallWarnsAndKeepsThePassword() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceMgr.getUserInstance().setStringConfigValue("enterPwd", "123456");
        // An off-hook state means a call is in progress when the second conference is entered.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Conference other = new Conference();
        other.hosterID = -1;
        other.hosterName = "Host";
        other.confPwd = "654321";
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        EnterConferenceUtil.enterConference(detail, other, detail.getClass().getName(), "4008");

        // Instead of dialing, an alert activity is started; its extra_alert_from object holds the
        // message in a field named dialogMessage, which is read by reflection.
        Intent note = shadowOf(detail).getNextStartedActivity();
        assertEquals(app.getString(R.string.hasmeetingnote),
                ReflectionHelpers.getField(note.getSerializableExtra("extra_alert_from"), "dialogMessage"));
        // The earlier password 123456 must survive, so the second conference's 654321 was never
        // stored.
        assertEquals("123456", PreferenceMgr.getUserInstance().getStringConfigValue("enterPwd"));
    }
}
