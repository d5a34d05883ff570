/*
 * Checks log upload when no network is active. uploadLog still returns the success code at once,
 * while the listener later gets the network-not-available code. The manager's last status records
 * that code, the temp folder beside the log folder holds no files, and the auto-upload flag stays
 * set in shared preferences. A latch waits up to 30 seconds for the listener, because its result
 * arrives only after uploadLog has returned.
 */
package com.ZalneTia.LogUploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QsLogUploaderManagerTest {

    @Test
    public void withoutNetworkTheUploadReportsItAndTheAutomaticUploadStaysDue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the condition the upload must detect.
        shadowOf(cm).setActiveNetworkInfo(null);
        File logDir = new File(context.getFilesDir(), "QSAppLogs/log");
        logDir.mkdirs();
        FileWriter writer = new FileWriter(new File(logDir, "app.log"));
        writer.write("started\n");
        writer.close();
        // The listener writes the code into this one-element array; -1 means it never ran.
        final int[] result = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        IQsLogUploaderListener listener = new IQsLogUploaderListener() {
            @Override
            public void onLogUploadDone(int code, String desc) {
                result[0] = code;
                done.countDown();
            }
        };

        // the manager is a process singleton: drop one another test's application started
        ReflectionHelpers.setStaticField(LogUploadTask.class, "isInit", false);
        // With the singleton cleared, getInstance builds a new manager, and start then initialises
        // it with this test's context.
        ReflectionHelpers.setStaticField(QsLogUploaderManager.class, "instance", null);
        QsLogUploaderManager manager = QsLogUploaderManager.getInstance();
        manager.start(context);
        // Turns automatic upload on for this folder before the manual upload; the flag this stores
        // in preferences is checked at the end.
        manager.autoUploadLogUpdate(logDir.getPath(), "box", "sn1", true, 0, "", listener);
        // The immediate return code only says the upload was accepted; the real outcome comes
        // through the listener.
        assertEquals(Constants.LOG_UPLOAD_SUCCESS, manager.uploadLog(logDir.getPath(), "box", "sn1", listener));

        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(Constants.LOG_UPLOAD_FAILED_NETWORK_NOT_AVAILABLE, result[0]);
        assertEquals(Constants.LOG_UPLOAD_FAILED_NETWORK_NOT_AVAILABLE, QsLogUploaderManager.lastUploadStatus());
        File[] zips = new File(logDir.getParentFile(), "temp").listFiles();
        // The temp folder is a sibling of the log folder; zero files there means no archive was
        // left behind after the failed upload.
        assertEquals(0, zips.length);
        assertTrue(context.getSharedPreferences(QsLogUploaderManager.SHAREDATA, 0)
                .getBoolean(QsLogUploaderManager.ISAUTOUPLOADLOG, false));
    }
}
