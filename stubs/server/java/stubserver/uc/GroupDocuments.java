/*
 * Stands in for the chat servers' shared-document service of groups: documents saved to a group
 * (/group/meetingSave), the group's document list, newest first and paged (/group/meeting), and
 * the comments on a document (/comments/submit, /comments/list), which count on the document; a
 * document's details (/group/fileInfo) and its removal (/group/fileDel).
 */
package stubserver.uc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GroupDocuments {
    private final List<JSONObject> documents = new ArrayList<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private long nextDocumentId = 3001;
    private long nextCommentId = 7001;

    /** Saves a document (the "data" object the client sends) to a group; returns it as stored. */
    synchronized JSONObject save(int groupId, int contentType, JSONObject data, int userId, String userName)
            throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject doc = new JSONObject(data.toString());
        doc.put("id", nextDocumentId++);
        doc.put("group_id", groupId);
        doc.put("user_id", userId);
        doc.put("user_name", userName);
        doc.put("content_type", contentType);
        doc.put("created", now);
        doc.put("modify", now);
        doc.put("comment_count", 0);
        documents.add(doc);
        return new JSONObject(doc.toString()).put("contentId", doc.getLong("id"));
    }

    /** The group's documents, newest first, page 1 holding the first count of them. */
    synchronized JSONArray list(int groupId, int page, int count) throws JSONException {
        List<JSONObject> ofGroup = new ArrayList<>();
        for (int i = documents.size() - 1; i >= 0; i--) {
            if (documents.get(i).getInt("group_id") == groupId) {
                ofGroup.add(documents.get(i));
            }
        }
        JSONArray array = new JSONArray();
        int from = Math.max(0, (page - 1) * count);
        for (int i = from; i < ofGroup.size() && i < from + count; i++) {
            array.put(new JSONObject(ofGroup.get(i).toString()));
        }
        return array;
    }

    /** The group of a document, or 0 when there is no such document. */
    synchronized int groupOf(long fileId) throws JSONException {
        JSONObject doc = document(fileId);
        return doc == null ? 0 : doc.getInt("group_id");
    }

    /** Adds a comment to a document and counts it there; returns the stored comment. */
    synchronized JSONObject comment(long fileId, int fileType, int userId, String userName, String content)
            throws JSONException {
        JSONObject comment = new JSONObject().put("comments_id", nextCommentId++).put("file_id", fileId)
                .put("file_type", fileType).put("from_commenter_id", userId).put("user_name", userName)
                .put("content", content).put("create_time", System.currentTimeMillis());
        comments.add(comment);
        JSONObject doc = document(fileId);
        if (doc != null) {
            doc.put("comment_count", doc.getInt("comment_count") + 1);
        }
        return comment;
    }

    /** A document's comments created after startTime (ms, 0: all) and before endTime (0: now), newest first. */
    synchronized JSONArray comments(long fileId, long startTime, long endTime, int count) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = comments.size() - 1; i >= 0 && (count <= 0 || array.length() < count); i--) {
            JSONObject c = comments.get(i);
            long at = c.getLong("create_time");
            if (c.getLong("file_id") == fileId && at > startTime && (endTime <= 0 || at < endTime)) {
                array.put(new JSONObject(c.toString()));
            }
        }
        return array;
    }

    /** A copy of the document, or null. */
    synchronized JSONObject info(long fileId) throws JSONException {
        JSONObject doc = document(fileId);
        return doc == null ? null : new JSONObject(doc.toString());
    }

    /** The id of a cloud file shared to a group (any group when groupId is 0), by mount and hash; 0 when none. */
    synchronized long find(int mountId, String hash, int groupId) throws JSONException {
        for (int i = documents.size() - 1; i >= 0; i--) {
            JSONObject doc = documents.get(i);
            if (doc.optInt("mount_id") == mountId && hash.equals(doc.optString("hash_code"))
                    && (groupId <= 0 || doc.getInt("group_id") == groupId)) {
                return doc.getLong("id");
            }
        }
        return 0;
    }

    /** Takes a document and its comments away. */
    synchronized void delete(long fileId) throws JSONException {
        documents.remove(document(fileId));
        comments.removeIf(c -> c.optLong("file_id") == fileId);
    }

    private JSONObject document(long fileId) throws JSONException {
        for (JSONObject doc : documents) {
            if (doc.getLong("id") == fileId) {
                return doc;
            }
        }
        return null;
    }
}
