/*
 * Sends events from the statistics client to a MeetingServer on a free port and reads back what
 * the server stored. The store must know the app key before the client uploads. The client's
 * static server url is pointed at the server before init, and the history file is cleared so that
 * only this test's events are sent. Both events are recorded and then uploaded with
 * postHistoryLog. The test waits until the store holds two events and expects them in recording
 * order.
 */
package com.sellelor.analytics.qsanalytics;

import static com.sellelor.uc.testing.UcSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.sellelor.analytics.util.path.PathUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.meeting.MeetingServer;

/**
 * The statistics part as an app would use it: init with the app key, record two events, upload
 * them; the statistics stand-in (MeetingServer's /statis/batchfeedback) keeps what it got.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExampleTest {

    @Test
    public void twoRecordedEventsReachTheStatisticsServer() throws Exception {
        MeetingServer server = new MeetingServer();
        server.start(0);
        try {
            server.getStore().addStatisApp("example-key");
            Constants.serverUrl = "http://localhost:" + server.getPort();
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Clears log.txt left from earlier runs, so exactly two events go up.
            new File(PathUtil.getInstance().init(app).getCachePath() + "log.txt").delete();

            QSAnalytics analytics = QSAnalytics.getInstance().init(app, "example-key");
            Map<String, String> params = new HashMap<String, String>();
            params.put("page", "会议列表");
            analytics.onEvent("open_page", params);
            // The same map is reused, so the first event's page value must already be captured
            // when onEvent returns; the server is expected to see both pages.
            params.put("page", "会议详情");
            analytics.onEvent("open_page", params);
            analytics.postHistoryLog();

            waitFor(() -> server.getStore().getStatisEvents().size() == 2);
            List<String> events = server.getStore().getStatisEvents();
            assertEquals("会议列表", new JSONObject(events.get(0)).getString("page"));
            assertEquals("会议详情", new JSONObject(events.get(1)).getString("page"));
        } finally {
            // The server is stopped in finally, so a failed wait still frees its port.
            server.stop();
        }
    }
}
