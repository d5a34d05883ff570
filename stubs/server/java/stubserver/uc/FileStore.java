/*
 * Stands in for the file server ("fs") of the chat servers: uploads of a logged-in user kept in
 * memory under a file id, downloads by that id, and deletion, in the protocol the native
 * file-transfer stand-in speaks (POST /upload, GET /download?fid=, POST /hddel).
 */
package stubserver.uc;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

final class FileStore {
    private final Directory directory;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> owners = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    FileStore(Directory directory) {
        this.directory = directory;
    }

    private Directory.Session session(Map<String, String> p) {
        Directory.Session s = directory.session(p.get("k"));
        if (s == null) {
            s = directory.sessionByToken(p.get("k"));
        }
        return s;
    }

    /** Answers /upload, /download and /hddel; false for any other path. */
    boolean handle(HttpServerCore.Exchange ex, String path) throws IOException {
        try {
            switch (path) {
                case "/upload":
                    upload(ex);
                    return true;
                case "/download":
                    download(ex);
                    return true;
                case "/hddel":
                    delete(ex);
                    return true;
                default:
                    return false;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void upload(HttpServerCore.Exchange ex) throws IOException, JSONException {
        Map<String, String> p = ex.params();
        Directory.Session s = session(p);
        if (s == null) {
            ex.respondJson(new JSONObject().put("code", 10101).put("msg", "session timeout").toString());
            return;
        }
        String name = p.get("n") == null || p.get("n").isEmpty() ? "file" : p.get("n");
        long id = nextId.getAndIncrement();
        // the client reads the file name back from the fid: Base64("<dir>/<name>^^^<rest>")
        String fid = Base64.getEncoder().encodeToString((s.userId + "/" + name + "^^^" + id)
                .getBytes(StandardCharsets.UTF_8));
        files.put(fid, ex.body);
        owners.put(fid, s.userId);
        String url = "https://" + ex.baseUrl().replaceFirst("^https?://", "") + "/download?fid="
                + URLEncoder.encode(fid, "UTF-8");
        ex.respondJson(new JSONObject().put("code", 0).put("fid", fid).put("download_url", url)
                .put("cvt_download_url", "").toString());
    }

    /** Keeps a file of a user as an upload of that user's client would; returns its fid. */
    String put(int userId, String name, byte[] data) {
        String fid = Base64.getEncoder().encodeToString((userId + "/" + name + "^^^" + nextId.getAndIncrement())
                .getBytes(StandardCharsets.UTF_8));
        files.put(fid, data);
        owners.put(fid, userId);
        return fid;
    }

    private void download(HttpServerCore.Exchange ex) throws IOException {
        byte[] data = files.get(String.valueOf(ex.params().get("fid")));
        if (data == null) {
            ex.respond(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.respond(200, "application/octet-stream", data);
    }

    private void delete(HttpServerCore.Exchange ex) throws IOException, JSONException {
        Map<String, String> p = ex.params();
        Directory.Session s = session(p);
        String fid = p.get("fid");
        if (s == null) {
            ex.respond(401, "text/plain", "session timeout".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Integer owner = fid == null ? null : owners.get(fid);
        if (owner == null || owner != s.userId) {
            ex.respond(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        files.remove(fid);
        owners.remove(fid);
        ex.respondJson(new JSONObject().put("code", 0).toString());
    }
}
