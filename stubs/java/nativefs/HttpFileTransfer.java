// Part of the stand-in for the native file transfer libraries (libfiletransport, libfs): the
// HTTP upload and download they hand on to, reporting to the static callbacks of the class that
// declared the native method.
//
// File server calls (the server address is the one the caller passes):
//   upload:   POST {server}/upload?a={app id}&u={user id}&k={session id}&n={file name}
//             body: the file's bytes (application/octet-stream)
//             reply: {"code":0,"fid":"...","download_url":"...","cvt_download_url":"..."}
//   download: GET {download url}; the body is saved to the local path
//   file url: {server}/download?fid={fid}
// Results: result 0 with percent 0..99 while running and percent 100 at the end; on failure
// result and percent both hold the error code (the HTTP status, the reply's code, or an
// ERROR_* value below).
package nativefs;

import android.content.ContentValues;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each upload or download takes an id from one shared counter and stays in uploads or downloads
 * while a daemon pool thread runs it. That thread removes it when done, which is all isUploading
 * and isDownloading report. Cancelling only sets a flag that the worker checks between buffers,
 * and a task canceled mid-transfer stops without a final report. Reports reach the owner's static
 * fsUploadCallBack or fsDownloadCallBack through reflection, and a task's first report waits until
 * the owner package's FileTransportManager knows the task.
 */
public class HttpFileTransfer {

    public static final int ERROR_FILE = 2;
    public static final int ERROR_NETWORK = 3;
    public static final int ERROR_REPLY = 4;
    public static final int ERROR_CHECKSUM = 5;
    public static final int ERROR_CANCELED = 6;

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int REGISTER_WAIT = 3000;

    private static final AtomicLong nextTaskId = new AtomicLong(1);
    private static final Map<Long, Task> uploads = new ConcurrentHashMap<Long, Task>();
    private static final Map<Long, Task> downloads = new ConcurrentHashMap<Long, Task>();
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "file-transfer");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static class Task {
        final long id;
        volatile boolean canceled;
        /**
         * Only the task's own worker thread reads and writes this, so unlike canceled it needs no
         * volatile. awaitRegistered sets it before waiting, so only a task's first report waits.
         */
        boolean registered;

        Task(long id) {
            this.id = id;
        }
    }

    /** Starts an upload; the reply holds error_code and task_id. */
    public static ContentValues upload(final Class<?> owner, final String serverUrl, final String localPath,
            final long userId, final String sessionId, final int appId, int tryCount) {
        final File file = localPath == null ? null : new File(localPath);
        if (file == null || !file.isFile() || !file.canRead()) {
            return result(ERROR_FILE, 0);
        }
        if (serverUrl == null || serverUrl.length() == 0) {
            return result(ERROR_NETWORK, 0);
        }
        // A tryCount of zero or less still gives one attempt.
        final int attempts = Math.max(1, tryCount);
        final Task task = new Task(nextTaskId.getAndIncrement());
        uploads.put(task.id, task);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runUpload(owner, task, serverUrl, file, userId, sessionId, appId, attempts);
                } finally {
                    uploads.remove(task.id);
                }
            }
        });
        return result(0, task.id);
    }

    /** Starts a download to localPath; the reply holds error_code and task_id. */
    public static ContentValues download(final Class<?> owner, final String downUrl, final String fileMd5,
            final String localPath) {
        if (downUrl == null || downUrl.length() == 0) {
            return result(ERROR_NETWORK, 0);
        }
        if (localPath == null || localPath.length() == 0) {
            return result(ERROR_FILE, 0);
        }
        final Task task = new Task(nextTaskId.getAndIncrement());
        downloads.put(task.id, task);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runDownload(owner, task, downUrl, fileMd5, new File(localPath));
                } finally {
                    downloads.remove(task.id);
                }
            }
        });
        return result(0, task.id);
    }

    public static long cancelUpload(long taskId) {
        return cancel(uploads.get(taskId));
    }

    public static long cancelDownload(long taskId) {
        return cancel(downloads.get(taskId));
    }

    public static void cancelAll() {
        for (Task task : uploads.values()) {
            task.canceled = true;
        }
        for (Task task : downloads.values()) {
            task.canceled = true;
        }
    }

    public static ContentValues isUploading(long taskId) {
        ContentValues values = result(0, taskId);
        values.put("is_uploading", uploads.containsKey(taskId) ? 1 : 0);
        return values;
    }

    public static ContentValues isDownloading(long taskId) {
        ContentValues values = result(0, taskId);
        values.put("is_downloading", downloads.containsKey(taskId) ? 1 : 0);
        return values;
    }

    /** The download address of an uploaded file, by its fid. */
    public static ContentValues downloadUrl(String serverUrl, String fid) {
        ContentValues values = new ContentValues();
        if (serverUrl == null || serverUrl.length() == 0 || fid == null || fid.length() == 0) {
            values.put("error_code", String.valueOf(ERROR_REPLY));
            return values;
        }
        values.put("error_code", "0");
        values.put("download_url", join(serverUrl, "/download?fid=" + encode(fid)));
        return values;
    }

    public static ContentValues result(int errorCode, long taskId) {
        ContentValues values = new ContentValues();
        values.put("error_code", String.valueOf(errorCode));
        values.put("task_id", String.valueOf(taskId));
        return values;
    }

    private static long cancel(Task task) {
        if (task == null) {
            return 1;
        }
        task.canceled = true;
        return 0;
    }

    private static void runUpload(Class<?> owner, Task task, String serverUrl, File file, long userId,
            String sessionId, int appId, int attempts) {
        String localPath = file.getAbsolutePath();
        String url = join(serverUrl, "/upload?a=" + appId + "&u=" + userId + "&k=" + encode(sessionId)
                + "&n=" + encode(file.getName()));
        int error = ERROR_NETWORK;
        // Only an IOException leads to another attempt; an HTTP error status, a nonzero reply code
        // or an unreadable reply ends the loop at once with that error.
        for (int attempt = 0; attempt < attempts && !task.canceled; attempt++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                long total = file.length();
                conn.setFixedLengthStreamingMode(total);
                reportUpload(owner, task, serverUrl, localPath, 0, 0, null, null, null);
                OutputStream out = conn.getOutputStream();
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long sent = 0;
                    int lastPercent = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (task.canceled) {
                            return;
                        }
                        out.write(buffer, 0, n);
                        sent += n;
                        // Example: for a 50 000-byte file, after the first 16 384-byte buffer
                        // percent is 1 638 400 / 50 000 = 32; the cap of 99 leaves 100 to the
                        // success report alone.
                        int percent = total > 0 ? (int) Math.min(99, sent * 100 / total) : 99;
                        if (percent > lastPercent) {
                            lastPercent = percent;
                            reportUpload(owner, task, serverUrl, localPath, 0, percent, null, null, null);
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
                int status = conn.getResponseCode();
                if (status < 200 || status > 299) {
                    error = status;
                    break;
                }
                JSONObject reply = new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
                int code = reply.optInt("code", ERROR_REPLY);
                if (code != 0) {
                    error = code;
                    break;
                }
                if (!task.canceled) {
                    reportUpload(owner, task, serverUrl, localPath, 0, 100, reply.optString("download_url", ""),
                            reply.optString("cvt_download_url", ""), reply.optString("fid", ""));
                }
                return;
            } catch (IOException e) {
                error = ERROR_NETWORK;
            } catch (org.json.JSONException e) {
                error = ERROR_REPLY;
                break;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        if (!task.canceled) {
            reportUpload(owner, task, serverUrl, localPath, error, error, null, null, null);
        }
    }

    private static void runDownload(Class<?> owner, Task task, String downUrl, String fileMd5, File target) {
        String localPath = target.getAbsolutePath();
        // The body goes to a .part file, which is renamed onto the target only after the checksum
        // passes, so the target never holds a partial or mismatched download; failure paths after
        // it is created delete it.
        File temp = new File(localPath + ".part");
        HttpURLConnection conn = null;
        int error;
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                reportDownload(owner, task, downUrl, localPath, ERROR_FILE, ERROR_FILE);
                return;
            }
            conn = (HttpURLConnection) new URL(downUrl).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            int status = conn.getResponseCode();
            if (status < 200 || status > 299) {
                reportDownload(owner, task, downUrl, localPath, status, status);
                return;
            }
            reportDownload(owner, task, downUrl, localPath, 0, 0);
            long total = conn.getContentLength();
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                long received = 0;
                int lastPercent = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (task.canceled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    md5.update(buffer, 0, n);
                    received += n;
                    // When the server sends no length, getContentLength gives -1 and percent stays
                    // at lastPercent, so only the 0 and 100 reports go out.
                    int percent = total > 0 ? (int) Math.min(99, received * 100 / total) : lastPercent;
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        reportDownload(owner, task, downUrl, localPath, 0, percent);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (task.canceled) {
                temp.delete();
                return;
            }
            if (fileMd5 != null && fileMd5.length() > 0 && !fileMd5.equalsIgnoreCase(hex(md5.digest()))) {
                temp.delete();
                reportDownload(owner, task, downUrl, localPath, ERROR_CHECKSUM, ERROR_CHECKSUM);
                return;
            }
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                reportDownload(owner, task, downUrl, localPath, ERROR_FILE, ERROR_FILE);
                return;
            }
            reportDownload(owner, task, downUrl, localPath, 0, 100);
            return;
        } catch (IOException e) {
            error = ERROR_NETWORK;
        } catch (java.security.NoSuchAlgorithmException e) {
            error = ERROR_CHECKSUM;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        temp.delete();
        if (!task.canceled) {
            reportDownload(owner, task, downUrl, localPath, error, error);
        }
    }

    private static void reportUpload(Class<?> owner, Task task, String serverUrl, String localPath, int result,
            int percent, String downUrl, String cvtDownloadUrl, String fid) {
        awaitRegistered(owner, task, "getFsUploadTask");
        try {
            Method full = find(owner, "fsUploadCallBack", long.class, String.class, String.class, int.class,
                    int.class, String.class, String.class, String.class);
            if (full != null) {
                full.invoke(null, task.id, serverUrl, localPath, result, percent, downUrl, cvtDownloadUrl, fid);
                return;
            }
            Method plain = find(owner, "fsUploadCallBack", long.class, String.class, String.class, int.class,
                    int.class, String.class, String.class);
            if (plain != null) {
                plain.invoke(null, task.id, serverUrl, localPath, result, percent, downUrl, cvtDownloadUrl);
            }
        } catch (Exception e) {
            // a failing listener must not stop the transfer thread
        }
    }

    private static void reportDownload(Class<?> owner, Task task, String downUrl, String localPath, int result,
            int percent) {
        awaitRegistered(owner, task, "getFsDownloadTask");
        try {
            Method method = find(owner, "fsDownloadCallBack", long.class, String.class, String.class, int.class,
                    int.class);
            if (method != null) {
                method.invoke(null, task.id, downUrl, localPath, result, percent);
            }
        } catch (Exception e) {
            // a failing listener must not stop the transfer thread
        }
    }

    /**
     * The caller registers its listener under the task id only after the native call has
     * returned it, so the first report waits (up to REGISTER_WAIT ms) until the owner package's
     * FileTransportManager knows the task.
     */
    private static void awaitRegistered(Class<?> owner, Task task, String lookup) {
        if (task.registered) {
            return;
        }
        task.registered = true;
        try {
            Class<?> manager = Class.forName(owner.getPackage().getName() + ".FileTransportManager", true,
                    owner.getClassLoader());
            Object instance = manager.getMethod("instance").invoke(null);
            Method get = manager.getDeclaredMethod(lookup, long.class);
            get.setAccessible(true);
            // Polls every 10 ms for up to REGISTER_WAIT ms and stops early on cancel; any
            // reflection failure, such as a missing FileTransportManager or lookup method, skips
            // the wait.
            long end = System.currentTimeMillis() + REGISTER_WAIT;
            while (get.invoke(instance, task.id) == null && System.currentTimeMillis() < end && !task.canceled) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // no registry to wait for; report at once
        }
    }

    private static Method find(Class<?> owner, String name, Class<?>... types) {
        try {
            Method method = owner.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                data.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return data.toByteArray();
    }

    private static String join(String serverUrl, String path) {
        String base = serverUrl;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + path;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
