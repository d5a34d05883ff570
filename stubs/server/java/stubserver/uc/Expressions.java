/*
 * Stands in for the chat server's store of each user's custom expressions (/expression/save,
 * /expression/list, /expression/delete): a saved picture gets the user's next index; a delete
 * marks the expression removed (status 0); the list gives every live one (type 1) or everything
 * changed after the timestamp the client last got (type 0), removals included.
 */
package stubserver.uc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Expressions {
    private final List<JSONObject> all = new ArrayList<>();
    private long clock;

    /** A time later than any handed out before, so a client's timestamp never hides a change. */
    synchronized long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    /** Saves a live expression of the user; returns it. */
    synchronized JSONObject save(int userId, String name, String describe, String url, String thumbnail, int type)
            throws JSONException {
        int index = 0;
        for (JSONObject e : all) {
            if (e.getInt("user_id") == userId) {
                index = Math.max(index, e.getInt("index"));
            }
        }
        long now = tick();
        JSONObject e = new JSONObject().put("user_id", userId).put("index", index + 1).put("name", name)
                .put("describe", describe).put("url", url).put("thumbnail", thumbnail).put("type", type)
                .put("status", 1).put("created", now).put("modified", now);
        all.add(e);
        return e;
    }

    /** type 1: the user's live expressions; else those changed after since (removed ones with status 0). */
    synchronized JSONArray list(int userId, long since, int type) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject e : all) {
            if (e.getInt("user_id") != userId) {
                continue;
            }
            if (type == 1 ? e.getInt("status") == 1 : e.getLong("modified") > since) {
                array.put(new JSONObject(e.toString()));
            }
        }
        return array;
    }

    /** Marks the user's live expressions of the given indexes removed; returns how many were. */
    synchronized int delete(int userId, JSONArray indexes) throws JSONException {
        int n = 0;
        long now = tick();
        for (JSONObject e : all) {
            for (int i = 0; i < indexes.length(); i++) {
                if (e.getInt("user_id") == userId && e.getInt("status") == 1 && e.getInt("index") == indexes.getInt(i)) {
                    e.put("status", 0).put("modified", now);
                    n++;
                }
            }
        }
        return n;
    }

    /** The user's live expressions, oldest first. */
    synchronized List<JSONObject> live(int userId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : all) {
            if (e.getInt("user_id") == userId && e.getInt("status") == 1) {
                list.add(new JSONObject(e.toString()));
            }
        }
        return list;
    }
}
