package com.sellelor.uc.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * 群提醒闹钟：TimerUtil 发出的广播（带 gnet://com.sellelor.uc/remind/... 数据）能找到接收者。
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmAlertReceiverTest {

    @Test
    public void theRemindAlarmReachesTheReceiver() {
        Intent intent = new Intent("com.sellelor.uc.action.remind");
        intent.setData(Uri.parse("gnet://com.sellelor.uc/remind/7/42"));
        List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        assertEquals(AlarmAlertReceiver.class.getName(), receivers.get(0).activityInfo.name);
    }
}
