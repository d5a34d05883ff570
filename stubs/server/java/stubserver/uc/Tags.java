/*
 * Stands in for the chat servers' contact tags (/tag/all, /tag/members, /tag/batchvalue,
 * /contact/tags and the user_tags of a profile): the company's tags with their values, the
 * department tag (its values are department ids), the value each user holds, and the profile
 * tags users filled in themselves.
 */
package stubserver.uc;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Tags {
    static final int DEPARTMENT_TAG = 1;
    static final String DEPARTMENT_CODE = "tag_u_g_department";

    /** tag id -> {tag_id, tag_name, tag_code, values: [{id, value}]} */
    private final Map<Integer, JSONObject> tags = new LinkedHashMap<>();
    /** user id -> tag id -> value id */
    private final Map<Integer, Map<Integer, Integer>> held = new LinkedHashMap<>();
    private int nextTagId = DEPARTMENT_TAG + 1;
    private int nextValueId = 1;

    Tags() {
        try {
            tags.put(DEPARTMENT_TAG, new JSONObject().put("tag_id", DEPARTMENT_TAG).put("tag_name", "部门")
                    .put("tag_code", DEPARTMENT_CODE).put("values", new JSONArray()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a tag with its values; returns its id. */
    synchronized int add(String name, String... values) throws JSONException {
        int id = nextTagId++;
        JSONArray array = new JSONArray();
        for (String v : values) {
            array.put(new JSONObject().put("id", nextValueId++).put("value", v));
        }
        tags.put(id, new JSONObject().put("tag_id", id).put("tag_name", name).put("tag_code", "tag_" + id)
                .put("values", array));
        return id;
    }

    /** Names a profile tag that users fill in with their own text. */
    synchronized void define(int tagId, String name) throws JSONException {
        if (!tags.containsKey(tagId)) {
            tags.put(tagId, new JSONObject().put("tag_id", tagId).put("tag_name", name).put("tag_code", "tag_" + tagId)
                    .put("values", new JSONArray()));
            nextTagId = Math.max(nextTagId, tagId + 1);
        }
    }

    /** Gives the user the value (by its text) of a tag; false when the tag has no such value. */
    synchronized boolean set(int userId, int tagId, String value) throws JSONException {
        JSONObject v = valueByText(tagId, value);
        if (v == null) {
            return false;
        }
        held.computeIfAbsent(userId, k -> new LinkedHashMap<>()).put(tagId, v.getInt("id"));
        return true;
    }

    private JSONObject valueByText(int tagId, String text) throws JSONException {
        JSONObject tag = tags.get(tagId);
        JSONArray values = tag == null ? new JSONArray() : tag.getJSONArray("values");
        for (int i = 0; i < values.length(); i++) {
            if (values.getJSONObject(i).getString("value").equals(text)) {
                return values.getJSONObject(i);
            }
        }
        return null;
    }

    /** Every tag with its values, the department tag first. */
    synchronized JSONArray all() throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject tag : tags.values()) {
            array.put(new JSONObject(tag.toString()));
        }
        return array;
    }

    /** Whether the user holds, for each tag of the filter ([{tag_id, tag_value: [ids]}]), one of its values. */
    synchronized boolean matches(Directory directory, Directory.User u, JSONArray filter) throws JSONException {
        for (int i = 0; i < filter.length(); i++) {
            JSONObject f = filter.getJSONObject(i);
            JSONArray ids = f.optJSONArray("tag_value");
            boolean any = false;
            for (int j = 0; ids != null && j < ids.length() && !any; j++) {
                if (f.optInt("tag_id") == DEPARTMENT_TAG) {
                    any = directory.allMembersOf(ids.optInt(j)).contains(u.id);
                } else {
                    Integer value = held.getOrDefault(u.id, new LinkedHashMap<>()).get(f.optInt("tag_id"));
                    any = value != null && value == ids.optInt(j);
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** The tags of a filter, each with just the picked values (department ids get their names). */
    synchronized JSONArray picked(Directory directory, JSONArray filter) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < filter.length(); i++) {
            JSONObject f = filter.getJSONObject(i);
            JSONObject tag = tags.get(f.optInt("tag_id"));
            JSONArray ids = f.optJSONArray("tag_value");
            if (tag == null || ids == null) {
                continue;
            }
            JSONArray values = new JSONArray();
            for (int j = 0; j < ids.length(); j++) {
                int id = ids.optInt(j);
                if (tag.getInt("tag_id") == DEPARTMENT_TAG) {
                    Directory.Department d = directory.department(id);
                    if (d != null) {
                        values.put(new JSONObject().put("id", id).put("value", d.name));
                    }
                }
                JSONArray own = tag.getJSONArray("values");
                for (int k = 0; k < own.length(); k++) {
                    if (own.getJSONObject(k).getInt("id") == id) {
                        values.put(own.getJSONObject(k));
                    }
                }
            }
            array.put(new JSONObject(tag.toString()).put("values", values));
        }
        return array;
    }

    /** The user's tags as a profile lists them: the held values, then the filled-in profile tags. */
    synchronized JSONArray userTags(Directory.User u) throws JSONException {
        JSONArray array = new JSONArray();
        int order = 0;
        for (Map.Entry<Integer, Integer> e : held.getOrDefault(u.id, new LinkedHashMap<>()).entrySet()) {
            JSONObject tag = tags.get(e.getKey());
            JSONArray values = tag.getJSONArray("values");
            for (int i = 0; i < values.length(); i++) {
                if (values.getJSONObject(i).getInt("id") == e.getValue()) {
                    array.put(row(u, tag, values.getJSONObject(i).getString("value"), 0, order++));
                }
            }
        }
        synchronized (u) {
            for (Map.Entry<Integer, String> e : u.tagValues.entrySet()) {
                JSONObject tag = tags.get(e.getKey());
                if (tag != null) {
                    array.put(row(u, tag, e.getValue(), 1, order++));
                }
            }
        }
        return array;
    }

    private static JSONObject row(Directory.User u, JSONObject tag, String value, int editable, int order)
            throws JSONException {
        return new JSONObject().put("tag_id", tag.getInt("tag_id")).put("tag_name", tag.getString("tag_name"))
                .put("tag_code", tag.getString("tag_code")).put("tag_value", value).put("user_id", u.id)
                .put("tag_scope", 1).put("is_edit", editable).put("tag_order", order)
                .put("tag_value_length", 64);
    }
}
