/*
 * Tests the clear-cache screen, whose size figure comes from the platform StorageStatsManager, and
 * the clear-history menu on the settings screen. The first test writes a file under the internal
 * image folder and builds the activity without starting it. It registers 4096 code bytes for the
 * app on each storage volume and adds a removable card with a non-UUID id. Only then is the
 * activity started; the test checks the displayed size and that clearing deletes the file and
 * re-enables the button. It repeats the clear with the external app folder blocked. With no stats
 * registered, the screen closes with a toast. The history test receives one message and checks
 * that the menu deletes it.
 */
package com.sellelor.uc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.testing.UcSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.UUID;

import stubserver.uc.UcServer;

/**
 * 清除缓存：显示本应用占用的空间，清除后下载的图片等文件被删掉；读不到占用空间时提示并关闭；
 * 设置页的清空聊天记录菜单删掉本地消息。
 */
@RunWith(RobolectricTestRunner.class)
public class ClearLocalCacheActivityTest {

    @Test
    public void showsTheAppSizeAndClearsTheDownloads() throws Exception {
        // A 1 KB file in the downloaded-images folder that clearing must delete.
        File image = new File(Configuration.getInternalROOTPath() + "image/", "photo.jpg");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[1024]);
        }

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.clearcache).performClick();
        // The controller is kept without setup so storage stats can be registered before the
        // activity's creation reads them.
        ActivityController<ClearLocalCacheActivity> controller = Robolectric.buildActivity(ClearLocalCacheActivity.class,
                shadowOf(settings).getNextStartedActivity());
        ClearLocalCacheActivity activity = controller.get();
        // the device's storage figures for this app
        StorageStatsManager stats = (StorageStatsManager) activity.getSystemService(Context.STORAGE_STATS_SERVICE);
        StorageManager storage = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        // When Robolectric reports no volumes, one primary emulated volume over the files dir is
        // added, so the loop below has at least one volume to register stats on.
        if (storage.getStorageVolumes().isEmpty()) {
            shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated", activity.getFilesDir(), "内部存储",
                    Process.myUserHandle(), "mounted").setIsPrimary(true).build());
        }
        for (StorageVolume volume : storage.getStorageVolumes()) {
            // A volume whose UUID string is null is keyed by StorageManager.UUID_DEFAULT, and the
            // others parse their own UUID. Each gets 4096 code bytes for this package and user.
            shadowOf(stats).addStorageStats(volume.getUuid() == null ? StorageManager.UUID_DEFAULT : UUID.fromString(volume.getUuid()),
                    activity.getPackageName(), Process.myUserHandle(), storageStats(4096));
        }
        // a memory card whose volume id is a short FAT id, not a UUID, is left out
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("public:179,1", activity.getCacheDir(), "SD 卡",
                Process.myUserHandle(), "mounted").setIsRemovable(true).setFsUuid("1A2B-3C4D").build());
        // Runs create, start and resume now, after the stats and volumes are in place.
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        TextView appSize = (TextView) activity.findViewById(R.id.bee_text_info);
        assertEquals(StringUtil.getFileLength(activity.beeAppSize), appSize.getText().toString());
        // The size must be at least the 4096 code bytes registered for the app.
        assertTrue(activity.beeAppSize >= 4096);

        activity.findViewById(R.id.clear_cache_btn).performClick();
        // The button is disabled while clearing runs; 700 ms of looper time lets the clearing and
        // the re-enable run.
        assertFalse(activity.findViewById(R.id.clear_cache_btn).isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(image.exists());
        assertTrue(activity.findViewById(R.id.clear_cache_btn).isClickable());

        // on a memory card where the app folder cannot be made (a file stands in its place) while space is left
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The parent of the external root path is deleted and a plain file is created at that
        // path.
        File folder = new File(Configuration.getExternalROOTPath()).getParentFile();
        FileUtil.deleteDir(folder.getPath());
        assertTrue(folder.createNewFile());
        // The path reports 100000 blocks with 90000 free and available, so a free-space check
        // passes and only the folder creation fails.
        ShadowStatFs.registerStats(folder, 100000, 90000, 90000);
        activity.findViewById(R.id.clear_cache_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // The button must be clickable again after the failed clear, so the screen does not stay
        // locked.
        assertTrue(activity.findViewById(R.id.clear_cache_btn).isClickable());
    }

    @Test
    public void closesWithAMessageWhenTheSizeCannotBeRead() {
        // No storage stats are registered in this test, so reading the app size fails during setup
        // and the screen finishes at once.
        ClearLocalCacheActivity activity = Robolectric.buildActivity(ClearLocalCacheActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.setting_base_getapp_package_info_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearHistoryMenuDeletesTheStoredMessages() throws Exception {
        UcServer server = UcSession.startServer();
        try {
            int me = server.addUser("me@x", "secret", "Me");
            int peer = server.addUser("peer@x", "secret", "Peer");
            // Logs in with a channel so the text the server sends below ends up in the local
            // message store.
            UcSession.logInWithChannel("me@x");
            server.sendText(peer, me, false, "明天开会");
            // queryLastMsg(0) succeeds only once a message is stored; the wait makes sure there is
            // something to delete.
            UcSession.waitFor(() -> AppFactory.getMessageDAO().queryLastMsg(0).isSuccessFul());

            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findViewById(R.id.common_clear_btn).performClick();
            // On the confirmation dialog, common_menu_btn1 is the choice that deletes the history.
            ShadowDialog.getLatestDialog().findViewById(R.id.common_menu_btn1).performClick();
            assertEquals(settings.getString(R.string.setting_base_msg_logging_success), ShadowToast.getTextOfLatestToast());
            assertFalse(AppFactory.getMessageDAO().queryLastMsg(0).isSuccessFul());
        } finally {
            UcSession.stop(server);
        }
    }

    /**
     * Builds a StorageStats by reflection, since its constructor is not public, and sets only the
     * private codeBytes field, so data and cache bytes stay zero.
     */
    private static StorageStats storageStats(long appBytes) throws Exception {
        StorageStats s = StorageStats.class.getDeclaredConstructor().newInstance();
        java.lang.reflect.Field f = StorageStats.class.getDeclaredField("codeBytes");
        f.setAccessible(true);
        f.setLong(s, appBytes);
        return s;
    }
}
