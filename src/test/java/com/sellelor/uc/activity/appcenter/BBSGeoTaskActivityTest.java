/*
 * Robolectric tests drive BBSGeoTaskActivity for a location sub-task with id 31. The device
 * position comes from the "stub.location" system property, which setUp sets and tearDown clears so
 * it does not carry over to other tests in the same JVM. One test cancels the map pick and checks
 * that next posts nothing. The other runs the pick screen BBSGeoTaskLocActivity itself, hands its
 * result back to the task screen, and checks both the posted reply and the helper's copy.
 */
package com.sellelor.uc.activity.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.testing.UcSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.uc.UcServer;

/** A location sub-task takes the place picked on the map screen and saves it on the BBS server; no pick, no save. */
@RunWith(RobolectricTestRunner.class)
public class BBSGeoTaskActivityTest {
    private UcServer server;

    @After
    public void tearDown() {
        System.clearProperty("stub.location");
        UcSession.stop(server);
    }

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");
        // The value is latitude, longitude and address, comma separated, as the assertions on
        // 31.2304, 121.4737 and the address show.
        System.setProperty("stub.location", "31.2304,121.4737,上海市黄浦区人民广场");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BBSTaskHelper.getInstance().setDataSet(new JSONObject().put("bbs_id", 5).put("sub_task_list", new JSONArray()
                .put(new JSONObject().put("id", 31).put("title", "签到位置").put("type", "geo"))));
    }

    private static BBSGeoTaskActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSGeoTaskActivity.class);
        intent.putExtra("extra_bbs_sub_task_id", 31L);
        return Robolectric.buildActivity(BBSGeoTaskActivity.class, intent).setup().get();
    }

    @Test
    public void withoutAPickNothingIsSent() throws Exception {
        BBSGeoTaskActivity activity = open();
        activity.findViewById(R.id.rl_loc).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick comes back with no data intent.
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.btn_next).performClick();
        assertTrue(activity.isFinishing());
        // Waits 200 ms so a late request would have time to reach the server before checking that
        // none did.
        Thread.sleep(200);
        assertTrue(server.bbsReplies().isEmpty());
    }

    @Test
    public void pickedPlaceIsSaved() throws Exception {
        BBSGeoTaskActivity activity = open();
        // The map stays hidden until a place has been picked.
        assertEquals(View.GONE, activity.findViewById(R.id.fl_map).getVisibility());

        activity.findViewById(R.id.rl_loc).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BBSGeoTaskLocActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The pick screen is built from the very intent the task screen started, and the test
        // waits for it to show the stub address.
        final BBSGeoTaskLocActivity loc = Robolectric.buildActivity(BBSGeoTaskLocActivity.class, pick.intent).setup().get();
        UcSession.waitFor(() -> ((TextView) loc.findViewById(R.id.tv_addr)).getText().toString().contains("人民广场"));
        loc.findViewById(R.id.btn_confirm).performClick();
        assertTrue(loc.isFinishing());
        // Robolectric does not deliver one activity's result to another, so the pick screen's code
        // and data are passed on by hand.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(loc).getResultCode(), shadowOf(loc).getResultIntent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_map).getVisibility());
        assertEquals("上海市黄浦区人民广场", ((TextView) activity.findViewById(R.id.tv_addr)).getText().toString());

        activity.findViewById(R.id.btn_next).performClick();
        // Polls for up to 30 s in 50 ms steps while idling the main looper.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        JSONObject saved = server.bbsReplies().get(0);
        // The sub-task id is read back as the string "31".
        assertEquals("31", saved.getString("sub_task_id"));
        JSONObject item = saved.getJSONArray("data").getJSONObject(0);
        assertEquals("上海市黄浦区人民广场", item.getString("address"));
        assertEquals(31.2304, item.getJSONObject("location").getDouble("latitude"), 1e-6);
        // The helper's geo holds the stub longitude, 121.4737, to within 1e-6.
        assertEquals(121.4737, BBSTaskHelper.getInstance().getSubTaskByUid(31).geo.longitude, 1e-6);
    }
}
