/*
 * Stands in for the meeting-room manager records of the uniform platform (/uniform/rs/adin):
 * each user's records of room bookings and approvals, paged newest first (/record/list), marked
 * read (/record/ackread) and counted while unread (/record/unread).
 */
package stubserver.uc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RoomRecords {
    private final List<JSONObject> records = new ArrayList<>();

    /** Adds an unread record for userId; returns its id. */
    synchronized int add(int userId, int initiatorId, String initiatorName, int roomId, String roomName, long eventId,
            int type, int approvalStatus) throws JSONException {
        int id = records.size() + 1;
        records.add(new JSONObject().put("recordId", id).put("userId", userId).put("siteId", Directory.SITE_ID)
                .put("initiateUserId", initiatorId).put("initiateName", initiatorName).put("roomId", roomId)
                .put("roomName", roomName).put("eventId", eventId).put("type", type).put("opType", 1)
                .put("approvalStatus", approvalStatus).put("status", 0)
                .put("timestamp", (int) (System.currentTimeMillis() / 1000)));
        return id;
    }

    /** The user's records, newest first, page 1 holding the first count of them. */
    synchronized JSONArray list(int userId, int page, int count) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).getInt("userId") == userId) {
                mine.add(records.get(i));
            }
        }
        JSONArray array = new JSONArray();
        int from = Math.max(0, (page - 1) * count);
        for (int i = from; i < mine.size() && i < from + count; i++) {
            array.put(new JSONObject(mine.get(i).toString()));
        }
        return array;
    }

    /** Marks the user's records of the given ids read. */
    synchronized void read(int userId, JSONArray ids) throws JSONException {
        for (JSONObject r : records) {
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (r.getInt("recordId") == ids.optInt(i) && r.getInt("userId") == userId) {
                    r.put("status", 1);
                }
            }
        }
    }

    synchronized int unread(int userId) throws JSONException {
        int n = 0;
        for (JSONObject r : records) {
            if (r.getInt("userId") == userId && r.getInt("status") == 0) {
                n++;
            }
        }
        return n;
    }
}
