/*
 * Runs uploads and downloads through the file transport manager against a loopback HTTP server.
 * The server keeps uploaded bodies in memory in stored. An accepted upload is answered with a new
 * fid and a download url that points back at the same server. An upload whose file name starts
 * with refused gets code 10101 instead. startServer gives FTConfig the server url, user id and
 * session before initFT. stopServer clears the manager before stopping the server. Results reach
 * the test through the main looper, so every transfer ends with awaitOnMainLooper.
 */
package com.sellelor.base.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class FileTransportManagerTest {

    private HttpServer server;
    private String serverUrl;
    /**
     * A concurrent map because the server's handler thread writes it while the test thread reads
     * it.
     */
    private final Map<String, byte[]> stored = new ConcurrentHashMap<String, byte[]>();
    /**
     * volatile because the handler thread writes it and the test thread reads it.
     */
    private volatile String uploadQuery;

    /** A file server speaking the native library's protocol: POST /upload, GET /download?fid=. */
    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                uploadQuery = ex.getRequestURI().getRawQuery();
                // The n parameter holds the file name, so refused.txt matches. Its body is still
                // read fully before the error reply.
                if (uploadQuery.contains("n=refused")) {
                    readAll(ex.getRequestBody());
                    reply(ex, 200, "{\"code\":10101,\"msg\":\"session timeout\"}".getBytes("UTF-8"));
                    return;
                }
                // fids count up from the map size, so the first stored upload in a test is f1 and
                // the next is f2. A refused upload is never stored and takes no number.
                String fid = "f" + (stored.size() + 1);
                stored.put(fid, readAll(ex.getRequestBody()));
                reply(ex, 200, ("{\"code\":0,\"fid\":\"" + fid + "\",\"download_url\":\"" + serverUrl
                        + "/download?fid=" + fid + "\",\"cvt_download_url\":\"\"}").getBytes("UTF-8"));
            }
        });
        server.createContext("/download", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The fid is the decoded query after fid=. An unknown fid, such as none, gets 404
                // and an empty body.
                byte[] data = stored.get(ex.getRequestURI().getQuery().substring("fid=".length()));
                reply(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
            }
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        FTConfig.configServerUrl(serverUrl);
        FTConfig.configUserId(5);
        FTConfig.configLoginSessionId("session-1");
        FTConfig.initFT();
    }

    @After
    public void stopServer() {
        // The manager is cleared while the server is still up, then the server is stopped at once.
        FileTransportManager.clear();
        server.stop(0);
    }

    @Test
    public void uploadsAFileAndDownloadsItAgainThroughTheNativeLibrary() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // 200 KiB of bytes from a fixed seed gives the same content on every run for the
        // byte-for-byte compare.
        byte[] content = new byte[200 * 1024];
        new Random(7).nextBytes(content);
        File source = new File(dir, "report.bin");
        FileOutputStream out = new FileOutputStream(source);
        out.write(content);
        out.close();

        // The callback fills the result code, download url and local key; a non-null slot 0 is
        // what the wait looks for.
        final Object[] upload = new Object[3];
        final boolean[] uploadProgress = new boolean[1];
        int started = FileTransportManager.instance().fsUpload(source.getAbsolutePath(), "up-1", new UploadCallBack() {
            @Override
            public void onResultCallBack(Object localKey, String localSavePath, int result, String downURL,
                    String cvtDownloadURL, String fid) {
                upload[0] = result;
                upload[1] = downURL;
                upload[2] = localKey;
            }

            @Override
            public void onPercentCallBack(Object localKey, int percent) {
                uploadProgress[0] = true;
            }
        });
        // fsUpload returns 0 once the transfer starts, and the key stays marked as uploading until
        // the result has been delivered.
        assertEquals(0, started);
        assertTrue(FileTransportManager.instance().isFileUploading("up-1"));
        awaitOnMainLooper(upload);

        assertEquals(0, upload[0]);
        assertEquals("up-1", upload[2]);
        assertEquals(serverUrl + "/download?fid=f1", upload[1]);
        assertTrue(uploadProgress[0]);
        // The upload query carries the FTConfig user id as u, the session as k and the file name
        // as n.
        assertTrue(uploadQuery.contains("u=5") && uploadQuery.contains("k=session-1")
                && uploadQuery.contains("n=report.bin"));
        assertArrayEquals(content, stored.get("f1"));
        assertFalse(FileTransportManager.instance().isFileUploading("up-1"));

        File target = new File(dir, "downloaded/report.bin");
        final Object[] download = new Object[2];
        started = FileTransportManager.instance().fsDownload((String) upload[1], null, target.getAbsolutePath(),
                "down-1", new DownloadCallBack() {
                    @Override
                    public void onResultCallBack(Object localKey, String downURL, String localSavePath,
                            int result) {
                        download[0] = result;
                        download[1] = localSavePath;
                    }

                    @Override
                    public void onPercentCallBack(Object localKey, int percent) {
                    }
                });
        assertEquals(0, started);
        assertTrue(FileTransportManager.instance().isFileDownloading("down-1"));
        awaitOnMainLooper(download);

        assertEquals(0, download[0]);
        // The callback reports the save path the caller asked for.
        assertEquals(target.getAbsolutePath(), download[1]);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertFalse(FileTransportManager.instance().isFileDownloading("down-1"));
    }

    @Test
    public void aMissingFileOnTheServerReachesTheCallerAsTheHttpStatus() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.bin");
        final Object[] download = new Object[1];
        int started = FileTransportManager.instance().fsDownload(serverUrl + "/download?fid=none", null,
                target.getAbsolutePath(), "down-2", new DownloadCallBack() {
                    @Override
                    public void onResultCallBack(Object localKey, String downURL, String localSavePath,
                            int result) {
                        download[0] = result;
                    }

                    @Override
                    public void onPercentCallBack(Object localKey, int percent) {
                    }
                });
        assertEquals(0, started);
        awaitOnMainLooper(download);

        // The server's 404 reaches the callback as the result code, and no file is left at the
        // target path.
        assertEquals(404, download[0]);
        assertFalse(target.exists());
        assertFalse(FileTransportManager.instance().isFileDownloading("down-2"));
    }

    /**
     * Writes 1000 zero bytes to a cache file with the given name and uploads it with that name as
     * key. It returns the result code and the conversion url once the callback has run.
     */
    private Object[] upload(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[1000]);
        out.close();
        final Object[] result = new Object[2];
        assertEquals(0, FileTransportManager.instance().fsUpload(file.getAbsolutePath(), name, new UploadCallBack() {
            @Override
            public void onResultCallBack(Object localKey, String localSavePath, int code, String downURL,
                    String cvtDownloadURL, String fid) {
                result[0] = code;
                result[1] = cvtDownloadURL;
            }

            @Override
            public void onPercentCallBack(Object localKey, int percent) {
            }
        }));
        awaitOnMainLooper(result);
        return result;
    }

    @Test
    public void anUploadedPictureGetsAThumbnailAddressAndARefusedUploadReportsTheServersCode() throws Exception {
        Object[] picture = upload("photo.jpg");
        assertEquals(0, picture[0]);
        // The .jpg upload gets a conversion url built from its download url: fid f1 gives
        // /download?fid=f1&cvt=1, even though the server sent an empty cvt_download_url.
        assertEquals(serverUrl + "/download?fid=f1&cvt=1", picture[1]);

        Object[] document = upload("notes.txt");
        assertEquals(0, document[0]);
        // The .txt upload, stored as f2, keeps the empty conversion url.
        assertEquals("", document[1]);

        Object[] refused = upload("refused.txt");
        // The refused upload reports the server's own code 10101 and is no longer marked as
        // uploading.
        assertEquals(10101, refused[0]);
        assertFalse(FileTransportManager.instance().isFileUploading("refused.txt"));
    }

    /** Callbacks come from the transfer thread and are posted to the main looper. */
    private static void awaitOnMainLooper(Object[] result) throws InterruptedException {
        // Sleeps 20 ms and idles the main looper on each pass for up to 30 seconds, then fails if
        // slot 0 is still empty.
        long end = System.currentTimeMillis() + 30000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no result callback", result[0]);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            data.write(buffer, 0, n);
        }
        return data.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        // With HttpServer, a length of -1 means no body follows; any other value is sent as a
        // fixed content length.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
