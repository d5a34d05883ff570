/*
 * Stands in for the file server ("fs") of the chat servers: uploads of a logged-in user kept in
 * memory under a file id, downloads by that id, and deletion, in the protocol the native
 * file-transfer stand-in speaks (POST /upload, GET /download?fid=, POST /hddel), and GET
 * /hddown?fid=&u= as the task part asks for its attachments. Uploads also take the sessions of
 * another server that shares this file server (acceptSessionsOf: the mounted task server's).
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
    private volatile SessionCheck otherSessions;

    /** Another server's session check: the user id of (user id, session id), or null. */
    interface SessionCheck {
        Long userOf(String userId, String sessionId);
    }

    FileStore(Directory directory) {
        this.directory = directory;
    }

    /** Takes the sessions of another server sharing this file server (u = user id, k = its session id). */
    void acceptSessionsOf(SessionCheck check) {
        otherSessions = check;
    }

    private Directory.Session session(Map<String, String> p) {
        Directory.Session s = directory.session(p.get("k"));
        if (s == null) {
            s = directory.sessionByToken(p.get("k"));
        }
        SessionCheck other = otherSessions;
        Long userId = s == null && other != null ? other.userOf(p.get("u"), p.get("k")) : null;
        if (userId != null) {
            s = new Directory.Session();
            s.userId = userId.intValue();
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
                    download(ex, ex.params().get("fid"));
                    return true;
                case "/hddown":
                    // the task part puts the fid into the query as it is (MediaUtil.getDownUrl)
                    download(ex, rawParam(ex.query, "fid"));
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

    private static String rawParam(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private void download(HttpServerCore.Exchange ex, String fid) throws IOException {
        byte[] data = files.get(String.valueOf(fid));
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
