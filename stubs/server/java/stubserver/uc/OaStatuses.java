/*
 * Stands in for the chat servers' store of app-centre (OA) message states
 * (/message/oastatuschangebyappid, /message/oastatusbyid): the state a user gave an app's message
 * (by app id and seq), answered back for the messages asked about.
 */
package stubserver.uc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OaStatuses {
    /** "user:app:seq" -> state */
    private final Map<String, Integer> states = new ConcurrentHashMap<>();

    private static String key(int userId, JSONObject item) {
        return userId + ":" + item.optInt("app_id") + ":" + item.optLong("seq");
    }

    /** Keeps the states of the items ({app_id, seq, status}); returns them as kept. */
    JSONArray change(int userId, JSONArray items) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.has("status")) {
                states.put(key(userId, item), item.getInt("status"));
                array.put(new JSONObject().put("app_id", item.optInt("app_id")).put("seq", item.optLong("seq"))
                        .put("status", item.getInt("status")));
            }
        }
        return array;
    }

    /** The kept states of the items asked about ({app_id, seq}); items without one are left out. */
    JSONArray states(int userId, JSONArray items) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            Integer state = item == null ? null : states.get(key(userId, item));
            if (state != null) {
                array.put(new JSONObject().put("app_id", item.optInt("app_id")).put("seq", item.optLong("seq"))
                        .put("status", state));
            }
        }
        return array;
    }
}
