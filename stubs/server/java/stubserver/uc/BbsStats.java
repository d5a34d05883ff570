/*
 * Stands in for the BBS server's read marks and counts (/stat/total_unread.json,
 * /stat/board_unread.json, /bbs/ackread_batch.json, /stat/task_todo_count.json,
 * /stat/bbs_comment_count.json, /stat/discuss_unhandled.json) and its removals and look-ups
 * (/comment/destroy.json, /comment/info.json, /bbs/destroy.json), over the boards, feeds and
 * comments the chat stand-in keeps.
 */
package stubserver.uc;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BbsStats {
    private final List<JSONObject> boards;
    private final List<JSONObject> feeds;
    private final List<JSONObject> comments;
    /** user id -> feed ids the user has read */
    private final Map<Integer, Set<Long>> read = new ConcurrentHashMap<>();

    BbsStats(List<JSONObject> boards, List<JSONObject> feeds, List<JSONObject> comments) {
        this.boards = boards;
        this.feeds = feeds;
        this.comments = comments;
    }

    private Set<Long> readBy(int userId) {
        return read.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet());
    }

    private int unread(int userId, int boardId) {
        int n = 0;
        for (JSONObject f : feeds) {
            if ((boardId <= 0 || f.optInt("board_id") == boardId) && !readBy(userId).contains(f.optLong("feed_id"))) {
                n++;
            }
        }
        return n;
    }

    private JSONObject board(int boardId) {
        for (JSONObject b : boards) {
            if (b.optInt("board_id") == boardId) {
                return b;
            }
        }
        return null;
    }

    /** Without a board: the user's unread count and the newest post; with one: the board and its unread count. */
    JSONObject totalUnread(int userId, int boardId) throws JSONException {
        if (boardId > 0) {
            JSONObject b = board(boardId);
            return b == null ? null : new JSONObject(b.toString()).put("unread_count", unread(userId, boardId));
        }
        JSONObject last = new JSONObject();
        if (!feeds.isEmpty()) {
            JSONObject f = feeds.get(feeds.size() - 1);
            JSONObject data = new JSONObject(f.optString("customizedData", "{}"));
            JSONObject b = board(f.optInt("board_id"));
            last.put("bbs_id", f.optInt("bbs_id")).put("board_id", f.optInt("board_id"))
                    .put("board_name", b == null ? "" : b.optString("board_name"))
                    .put("title", data.optString("title")).put("created_at", data.optLong("created_at"));
        }
        return new JSONObject().put("total_unread", unread(userId, 0)).put("last_bbs", last);
    }

    /** The unread count of each board asked about. */
    JSONArray boardUnread(int userId, List<Integer> boardIds) throws JSONException {
        JSONArray array = new JSONArray();
        for (int id : boardIds) {
            array.put(new JSONObject().put("board_id", id).put("unread_count", unread(userId, id)));
        }
        return array;
    }

    /** Marks every feed of the board (every feed when none is given) read by the user. */
    void ackRead(int userId, int boardId) {
        for (JSONObject f : feeds) {
            if (boardId <= 0 || f.optInt("board_id") == boardId) {
                readBy(userId).add(f.optLong("feed_id"));
            }
        }
    }

    /** How many feeds of the given type a board (or a group) holds. */
    int count(int boardId, int groupId, String type) {
        int n = 0;
        for (JSONObject f : feeds) {
            if ((boardId <= 0 || f.optInt("board_id") == boardId) && (groupId <= 0 || f.optInt("group_id") == groupId)
                    && (type == null || type.equals(f.optString("feed_type")))) {
                n++;
            }
        }
        return n;
    }

    /** The feeds shared into a group, in all and by type. */
    JSONObject discussCounts(int groupId) throws JSONException {
        return new JSONObject().put("total", count(0, groupId, null)).put("bbs", count(0, groupId, "bbs"))
                .put("task", count(0, groupId, "task")).put("form", count(0, groupId, "form"));
    }

    /** How many comments (replies included) a post has. */
    int commentCount(int bbsId) {
        int n = 0;
        for (JSONObject c : comments) {
            if (c.optInt("bbs_id") == bbsId) {
                n++;
            }
        }
        return n;
    }

    /** A comment by id, or null. */
    JSONObject comment(long id) {
        for (JSONObject c : comments) {
            if (c.optLong("id") == id) {
                return c;
            }
        }
        return null;
    }

    /** Removes the user's own comment with its replies; returns it, or null when it is not the user's. */
    JSONObject deleteComment(int userId, long id) {
        JSONObject c = comment(id);
        if (c == null || c.optInt("user_id") != userId) {
            return null;
        }
        comments.removeIf(o -> o.optLong("id") == id || o.optLong("root_id") == id);
        return c;
    }

    /** Removes a post's feeds and comments; false when there is no such post. */
    boolean deletePost(int bbsId) {
        boolean found = feeds.removeIf(f -> f.optInt("bbs_id") == bbsId);
        comments.removeIf(c -> c.optInt("bbs_id") == bbsId);
        return found;
    }
}
