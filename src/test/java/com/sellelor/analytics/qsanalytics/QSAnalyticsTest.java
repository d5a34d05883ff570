/*
 * Checks that events recorded with no active network are kept in log.txt under the cache path. The
 * test removes the active network and clears old history, then records the same event twice. It
 * polls the file for up to 30 seconds until it splits into at least two records on
 * Constants.fileSep. Finally it checks the first record's activityInfo for the given fields and
 * for the os and package name the client adds.
 */
package com.sellelor.analytics.qsanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sellelor.analytics.util.path.PathUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QSAnalyticsTest {

    @Test
    public void eventsRecordedOfflineAreKeptInTheHistoryFileForTheNextUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device report itself offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        QSAnalytics analytics = QSAnalytics.getInstance().init(app, "key-1");
        File history = new File(PathUtil.getInstance().init(app).getCachePath() + "log.txt");
        // Removes history from earlier runs so the count can be exactly two.
        history.delete();
        Map<String, String> params = new HashMap<String, String>();
        params.put("event", "open_task");
        params.put("user_id", "u7");
        analytics.onEvent("open_task", params);
        analytics.onEvent("open_task", params);

        long end = System.currentTimeMillis() + 30000;
        String text = "";
        while (System.currentTimeMillis() < end) {
            text = history.exists() ? new String(Files.readAllBytes(history.toPath()), StandardCharsets.UTF_8) : "";
            if (text.split(Constants.fileSep).length >= 2) {
                break;
            }
            Thread.sleep(20);
        }
        String[] records = text.split(Constants.fileSep);
        // String.split drops trailing empty strings, so a separator after the last record still
        // gives two.
        assertEquals(2, records.length);
        JSONObject event = new JSONObject(records[0]).getJSONObject("activityInfo");
        assertEquals("open_task", event.getString("event"));
        assertEquals("u7", event.getString("user_id"));
        assertEquals("android", event.getString("os"));
        assertTrue(event.getString("package_name").length() > 0);
    }
}
