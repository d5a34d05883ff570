/*
 * Tests QSRemoteControllerSDK against a local MeetingServer stub. setUp starts the stub on a free
 * port and stores its uniform URL and log upload URL in shared preferences. It then starts the SDK
 * and waits for GetServerList to finish fetching. tearDown shuts the SDK down before stopping the
 * stub. The tests cover zipping local logs and uploading them to the stub, and how join parameters
 * end up in LoginInfoData.
 */
package com.sellelor.sdk.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.ZalneTia.LogCatAdapter.CommonBase.CLogCatConfig;
import com.ZalneTia.LogUploader.Constants;
import com.ZalneTia.LogUploader.QsLogUploaderManager;
import com.sellelor.sdk.control.sdk.JoinConferenceInfoImpl;
import com.sellelor.sdk.control.service.GetServerList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.meeting.MeetingServer;
import stubserver.meeting.MeetingStore;

@RunWith(RobolectricTestRunner.class)
public class QSRemoteControllerSDKTest {
    private MeetingServer server;
    private Application app;
    private final QSRemoteControllerSDK sdk = new QSRemoteControllerSDK();

    @Before
    public void setUp() throws Exception {
        server = new MeetingServer();
        // Port 0 lets the system pick a free port; the URLs below are read back from the running
        // server.
        server.start(0);
        app = RuntimeEnvironment.getApplication();
        // Both preference entries are written before initSdk so the stub's addresses are in place
        // when the SDK starts.
        app.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("uniform_url", server.getUniformUrl()).commit();
        app.getSharedPreferences(QsLogUploaderManager.SHAREDATA, 0).edit()
                .putString(QsLogUploaderManager.UPLOADURL, server.getServerUrl() + "log/formhandle.php?yhy_p=c").commit();
        sdk.initSdk(app, "Control", "e", "1.0");
        // Waits up to 600 rounds of 50 ms, about 30 seconds, idling the main looper each round,
        // while the server list is still being fetched.
        for (int i = 0; i < 600 && GetServerList.getInstance().isGetting(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() {
        // The SDK is shut down while the stub is still running, and only then is the server
        // stopped.
        sdk.unInitSdk();
        server.stop();
    }

    @Test
    public void localLogsAreZippedAndUploadedToTheConfiguredServer() throws Exception {
        // The log is written into the root directory that CLogCatConfig reports, which is where
        // the upload collects files from.
        File logDir = new File(CLogCatConfig.getExternalRootDir());
        logDir.mkdirs();
        byte[] log = "remote control started\n".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(logDir, "control.log").toPath(), log);

        // uploadLocalLog reports success right away, but the upload itself finishes later, so the
        // stub's store is polled below.
        assertEquals(Constants.LOG_UPLOAD_SUCCESS, sdk.uploadLocalLog());

        for (int i = 0; i < 600 && server.getStore().getLogUploads().isEmpty(); i++) {
            Thread.sleep(50);
        }
        MeetingStore.LogUpload upload = server.getStore().getLogUploads().get(0);
        // The file name is passed as the assertion message, so a failure shows the name that was
        // actually uploaded.
        assertTrue(upload.fileName, upload.fileName.startsWith("QSAndroidControl_") && upload.fileName.endsWith(".zip"));
        assertTrue(upload.fileName, upload.fileName.contains("_O_"));
        // 压缩包的目录区里有该日志文件的条目
        assertTrue(new String(upload.file, StandardCharsets.ISO_8859_1).contains("log/control.log"));
        // Waits for the last upload status to leave RUNNING before checking that it ended as
        // success.
        for (int i = 0; i < 600 && QsLogUploaderManager.lastUploadStatus() == Constants.LOG_UPLOAD_RUNNING; i++) {
            Thread.sleep(50);
        }
        assertEquals(Constants.LOG_UPLOAD_SUCCESS, QsLogUploaderManager.lastUploadStatus());
    }

    @Test
    public void joiningKeepsTheSourceDomainAndUserGivenBeforeIt() {
        // The user id and the source and domain are set before joining, and both join calls must
        // keep them.
        sdk.setUserId(42);
        sdk.setJoinConferenceParam("uc", "uc.test");
        sdk.joinConference(app, new JoinConferenceInfoImpl("Me", "123456", ""));
        assertEquals("uc", LoginInfoData.getFrom());
        assertEquals("uc.test", LoginInfoData.getUcDomain());
        assertEquals(42, LoginInfoData.getInstance().getUserId());

        JoinConferenceInfoImpl byBox = new JoinConferenceInfoImpl("Me", "123456", "");
        // Joining with a box id sets its own flag but keeps the domain and user id from before.
        byBox.setBoxId("1234567");
        sdk.joinConferenceWithBoxId(app, byBox);
        assertTrue(LoginInfoData.isJoinConferenceWithBoxId());
        assertEquals("uc.test", LoginInfoData.getUcDomain());
        assertEquals(42, LoginInfoData.getInstance().getUserId());
    }
}
