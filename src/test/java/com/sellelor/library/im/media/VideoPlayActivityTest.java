/*
 * Robolectric test that a received video message is downloaded, played and then saved to the
 * phone's camera folder. A local HTTP server serves a fixed byte pattern as the file service. The
 * media player shadow is given a duration, and a listener records each player that gets created.
 * After the activity is opened, the test polls until the single player starts, then checks that
 * its data source is a downloaded "meeting…mp4" file with exactly the served bytes. Clicking save
 * with mounted external storage must copy that file into DCIM/Camera and show a toast naming the
 * folder.
 */
package com.sellelor.library.im.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.sellelor.library.im.R;
import com.sellelor.library.im.data.VideoData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void aVideoMessageIsDownloadedThroughTheFileServiceThenPlayedAndSavedToThePhone() throws Exception {
        // The 50 KiB payload repeats the byte values 0 to 255, so a truncated or reordered copy
        // fails the byte comparison.
        final byte[] video = new byte[50 * 1024];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        // Port 0 on the loopback address makes the system pick a free port, which is read back
        // when the URL is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/download", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                // The Content-Length header is set to the exact payload size, so the client knows
                // when the body ends.
                ex.sendResponseHeaders(200, video.length);
                OutputStream out = ex.getResponseBody();
                out.write(video);
                out.close();
            }
        });
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source reports a duration of 5000 ms and a preparation delay of 0, so
                // the player can prepare and start as soon as it is set up.
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // The listener records each player shadow as it is created, so the test can inspect the
        // player the activity builds.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });

        VideoData message = new VideoData();
        message.localId = "video-msg-1";
        message.mediaFileName = "meeting.mp4";
        // The declared media size matches the served length.
        message.mediaSize = video.length;
        // The download URL points at the local server on the port it was given, with a query that
        // the handler ignores.
        message.mediaDownUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/download?fid=v1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class);
        intent.putExtra("extra_media_data", message);
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();

        // Opening the screen must create exactly one player.
        assertEquals(1, players.size());
        ShadowMediaPlayer player = players.get(0);
        long end = System.currentTimeMillis() + 30000;
        // The download runs in the background, so the test keeps idling the main looper until the
        // player reaches STARTED or 30 s pass.
        while (player.getState() != ShadowMediaPlayer.State.STARTED && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        DataSource source = player.getDataSource();
        assertNotNull(source);
        // The path of the played file is read by reflection from the data source's "dataSource"
        // field.
        File played = new File((String) ReflectionHelpers.getField(source, "dataSource"));
        // The played file keeps the message's file name as its prefix and its .mp4 extension.
        assertTrue(played.getName().startsWith("meeting") && played.getName().endsWith(".mp4"));
        assertArrayEquals(video, Files.readAllBytes(played.toPath()));

        // 保存到手机相册
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is registered with free space because saving checks for it.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        activity.findViewById(R.id.video_save_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The copy is expected under DCIM/Camera on external storage, with the same name as the
        // played file.
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + played.getName());
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
        // The toast text is the save message formatted with the folder that now holds the copy.
        assertEquals(activity.getString(R.string.chat_video_savetophone_msg, saved.getParent()), ShadowToast.getTextOfLatestToast());
    }
}
