/*
 * Sends the push SDK's notification-opened broadcast to the app and checks two effects.
 * MainActivity is started with the push's JSON extra unchanged, and a further broadcast carries
 * the same JSON under the "oapush" extra.
 */
package cn.com.pelvoto.oa.jpush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.com.pelvoto.oa.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * 极光推送：点开通知时打开应用并带上推送内容，同时转发给页面（"oapush"）。
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Test
    public void openingANotificationStartsTheAppAndForwardsThePush() {
        Application app = RuntimeEnvironment.getApplication();
        // Built like the SDK's opened-notification intent: its action, the app's category, an
        // explicit package, and a title plus a JSON extra.
        Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .addCategory("cn.com.pelvoto.oa").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "审批")
                .putExtra("cn.jpush.android.EXTRA", "{\"type\":\"approve\",\"id\":9}");
        app.sendBroadcast(opened);
        // Robolectric delivers the broadcast on the main looper, so idling it runs the receiver
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("{\"type\":\"approve\",\"id\":9}", start.getStringExtra("cn.jpush.android.EXTRA"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The forwarded broadcast is the last one recorded; the opened intent sent above is among
        // the earlier entries.
        Intent forwarded = sent.get(sent.size() - 1);
        assertEquals("com.mengniuoa.cn.notification.oapush", forwarded.getAction());
        assertEquals("{\"type\":\"approve\",\"id\":9}", forwarded.getStringExtra("oapush"));
    }
}
