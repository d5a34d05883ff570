/*
 * Follows the log service from app start to file writes. The test takes LogService's start intent
 * from the services the application queued, creates a ten-day-old and a one-day-old log file in
 * the app's log folder, and then runs the service's create and start command. It waits for today's
 * file to hold text and for the old file to be deleted. Then it caches fifty lines, waits for them
 * to be flushed, and calls save. Last, it checks the order of the lines, that the file does not
 * begin with a cached line, and that today's file-transport log exists.
 */
package com.sellelor.uc.base.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.testing.UcSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/**
 * 日志服务：应用启动时开启，写当天的日志文件（先写设备信息），删除3天前的日志，缓存满50条写入文件。
 */
@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {

    @Test
    public void theAppStartsTheLogServiceWhichKeepsTodaysLogAndDropsOldOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted before the service runs so it can write to the log
        // folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent start;
        // Drains started services until it reaches LogService's intent, skipping any other service
        // the app started first.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!LogService.class.getName().equals(start.getComponent().getClassName()));

        File dir = new File(MyApplication.getInstance().getLogPath());
        dir.mkdirs();
        // Milliseconds in a day; ten days back falls outside the three-day window and one day back
        // falls inside it.
        long day = 24L * 3600 * 1000;
        // Every file name is built with the same formatDate style, so these names follow the same
        // pattern as today's file.
        File old = new File(dir, "UC_Android_" + DateUtil.formatDate(new Date(System.currentTimeMillis() - 10 * day), 2) + ".log");
        File recent = new File(dir, "UC_Android_" + DateUtil.formatDate(new Date(System.currentTimeMillis() - day), 2) + ".log");
        assertTrue(old.createNewFile() && recent.createNewFile());
        File today = new File(dir, "UC_Android_" + DateUtil.formatDate(new Date(), 2) + ".log");

        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(LogService.class, start).create().startCommand(0, 1);
        // More than 10 bytes shows that the file holds more than an empty write.
        UcSession.waitFor(() -> today.length() > 10 && !old.exists());
        assertTrue(recent.exists());

        // Fifty cached lines reach the flush threshold, counting any lines the app has cached
        // itself.
        for (int i = 0; i < 50; i++) {
            LogService.cacheLog("line " + i);
        }
        // 满50条（连同应用自己的日志）即写入；其余的在save时写入（崩溃、退出时）
        UcSession.waitFor(() -> read(today).contains("line 0"));
        LogService.save();
        UcSession.waitFor(() -> read(today).contains("line 49"));
        String text = read(today);
        assertTrue(text.indexOf("line 0") < text.indexOf("line 49"));
        // The device information is written first, so the file cannot start with a cached line.
        assertFalse(text.startsWith("line 0"));
        assertEquals(true, new File(dir, "UC_FileTransport_" + DateUtil.formatDate(new Date(), 2) + ".log").exists());
    }

    /**
     * Returns an empty string while the file is missing or unreadable, so waitFor keeps polling
     * instead of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
