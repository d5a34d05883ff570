/*
 * Turns contact, workmate, organization and tag responses into Contacter, Department and
 * HighLevelTag objects. Contact parsing goes through the inherited two-argument
 * parseContacterListResponse. parseContacterArray wraps a bare array as {data: array} so that
 * nested arrays reuse the same path. An organization response yields the current department plus
 * its staff and sub-departments. Staff take the current department's id, and sub-departments
 * without a parent id take it as their parent. Envelopes may carry data as an object or as an
 * array, and absent keys fall back to 0, empty strings or empty lists.
 */
package com.sellelor.uc.rest.contacter;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.biz.contact.HighLevelTag;
import com.sellelor.uc.rest.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人、组织、标签相关接口的返回解析
 */
public class ContacterResponseParser extends ResponseParser {

    private static final String TAG = ContacterResponseParser.class.getSimpleName();

    /**
     * 联系人列表，带删除标记
     */
    public List<Contacter> parseContacterListResponse(JSONObject jsonObj) throws JSONException {
        // Parses through the inherited overload with true, then copies is_delete by position: list
        // entry i gets the flag of array element i, bounded by both sizes. When data is not an
        // array, no flag is set.
        List<Contacter> list = parseContacterListResponse(jsonObj, true);
        JSONArray array = jsonObj.optJSONArray("data");
        if (array != null) {
            for (int i = 0; i < array.length() && i < list.size(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    list.get(i).isDelete = obj.optInt("is_delete");
                }
            }
        }
        return list;
    }

    private List<Contacter> parseContacterArray(JSONArray array) throws JSONException {
        JSONObject wrapper = new JSONObject();
        // A null array becomes an empty one, so a missing nested array yields an empty list
        // instead of failing. The wrapper is passed with false, where the public list parser
        // passes true.
        wrapper.put("data", array == null ? new JSONArray() : array);
        return parseContacterListResponse(wrapper, false);
    }

    /**
     * 单个联系人（按号码查询等）
     */
    public Contacter parseContacterInfoResponse(JSONObject jsonObj) throws JSONException {
        // data may be an array or a single object; a single object is put into a one-element
        // array. The method returns null when data is missing or nothing parses.
        JSONArray array = jsonObj.optJSONArray("data");
        if (array == null) {
            JSONObject obj = jsonObj.optJSONObject("data");
            if (obj == null) {
                return null;
            }
            array = new JSONArray().put(obj);
        }
        List<Contacter> list = parseContacterArray(array);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 用户自己的信息
     */
    public Contacter parseUserInfoResponse(JSONObject jsonObj) throws JSONException {
        // A user info response has the same shape as a single contact, so it is parsed the same
        // way.
        return parseContacterInfoResponse(jsonObj);
    }

    /**
     * 同事列表：colleague_count同事总数，colleague同事
     */
    public Map<String, Object> parseWorkmateResponse(JSONObject jsonObj) throws JSONException {
        Map<String, Object> result = new HashMap<String, Object>();
        JSONObject data = getDataObject(jsonObj);
        // An empty map is returned when there is no data object, so callers find neither key.
        if (data == null) {
            return result;
        }
        result.put("colleague_count", data.optInt("colleague_count"));
        // A missing colleague array yields an empty list through parseContacterArray.
        result.put("colleague", parseContacterArray(data.optJSONArray("colleague")));
        return result;
    }

    /**
     * Same envelope rule as in the other parsers: the data object, else the first element of a
     * data array, else null.
     */
    private JSONObject getDataObject(JSONObject jsonObj) {
        JSONObject data = jsonObj.optJSONObject("data");
        if (data == null) {
            JSONArray array = jsonObj.optJSONArray("data");
            if (array != null && array.length() > 0) {
                data = array.optJSONObject(0);
            }
        }
        return data;
    }

    private Department parseDepartment(JSONObject obj) {
        Department dept = new Department();
        dept.deptID = obj.optInt("org_id");
        dept.deptName = obj.optString("org_name");
        dept.parentID = obj.optInt("parent_id");
        dept.totalNum = obj.optInt("staff_number");
        // Only the value 1 counts as boss; 0, 2 or a missing key give false.
        dept.isBoss = obj.optInt("is_boss") == 1;
        // Cache time is the parse moment in whole seconds; for example 5123 ms becomes 5.
        dept.cacheTime = System.currentTimeMillis() / 1000;
        return dept;
    }

    /**
     * 组织架构：org_current_info当前部门，org_child_list下级人员和部门（mergeDepandStaff为false时只有部门），
     * need_cache_stafflist/need_cache_deptlist需要缓存的人员和部门
     */
    public Map<String, Object> parseOrganizationListResponse(JSONObject jsonObj, boolean mergeDepandStaff)
            throws JSONException {
        Map<String, Object> result = new HashMap<String, Object>();
        JSONObject data = getDataObject(jsonObj);
        List<Object> childList = new ArrayList<Object>();
        List<Contacter> staffList = new ArrayList<Contacter>();
        List<Department> deptList = new ArrayList<Department>();
        if (data != null) {
            // The data object itself describes the current department, and its staffs and depts
            // arrays describe the children.
            Department current = parseDepartment(data);
            result.put("org_current_info", current);
            staffList = parseContacterArray(data.optJSONArray("staffs"));
            // Every staff entry gets the current department id, which replaces any parsed id. A
            // parsed department name is kept, and only a null or empty name is filled from the
            // current department.
            for (Contacter staff : staffList) {
                staff.deptID = current.deptID;
                if (staff.deptName == null || staff.deptName.length() == 0) {
                    staff.deptName = current.deptName;
                }
            }
            JSONArray depts = data.optJSONArray("depts");
            if (depts != null) {
                for (int i = 0; i < depts.length(); i++) {
                    JSONObject obj = depts.optJSONObject(i);
                    if (obj != null) {
                        Department dept = parseDepartment(obj);
                        // A parent id of 0, whether missing or explicit, is read as a child of the
                        // current department.
                        if (dept.parentID == 0) {
                            dept.parentID = current.deptID;
                        }
                        deptList.add(dept);
                    }
                }
            }
            // Staff come before departments in the child list. With mergeDepandStaff false the
            // list holds departments only, yet the staff list is still returned for caching.
            if (mergeDepandStaff) {
                childList.addAll(staffList);
            }
            childList.addAll(deptList);
        }
        // These three keys are always present, holding empty lists when data is missing;
        // org_current_info is absent in that case.
        result.put("org_child_list", childList);
        result.put("need_cache_stafflist", staffList);
        result.put("need_cache_deptlist", deptList);
        LogUtil.i(TAG, "parseOrganizationListResponse->staff: %d, dept: %d, merge: %b", staffList.size(), deptList.size(),
                mergeDepandStaff);
        return result;
    }

    /**
     * 生态企业列表，格式同组织架构
     */
    public Map<String, Object> parseEcosystemListResponse(JSONObject jsonObj) throws JSONException {
        // Ecosystem responses are parsed as an organization with staff and departments merged.
        return parseOrganizationListResponse(jsonObj, true);
    }

    /**
     * 高级标签列表
     */
    public List<HighLevelTag> parseTag(JSONObject jsonObj) throws JSONException {
        // Returns an empty list when data is not an array; null entries are skipped.
        List<HighLevelTag> tags = new ArrayList<HighLevelTag>();
        JSONArray array = jsonObj.optJSONArray("data");
        if (array == null) {
            return tags;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            HighLevelTag tag = new HighLevelTag();
            tag.id = obj.optInt("tag_id");
            tag.name = obj.optString("tag_name");
            tag.code_name = obj.optString("tag_code");
            tag.valueList = new ArrayList<HighLevelTag.Value>();
            JSONArray values = obj.optJSONArray("values");
            if (values != null) {
                for (int j = 0; j < values.length(); j++) {
                    JSONObject v = values.optJSONObject(j);
                    if (v != null) {
                        // Value is an inner class, so it is created through the tag instance, and
                        // parent also points back to that tag.
                        HighLevelTag.Value value = tag.new Value();
                        value.id = v.optInt("id");
                        value.value = v.optString("value");
                        value.parent = tag;
                        tag.valueList.add(value);
                    }
                }
            }
            tags.add(tag);
        }
        return tags;
    }

    /**
     * 标签下的成员
     */
    public List<Contacter> parseMembers(JSONObject jsonObj) throws JSONException {
        // Members may come as a data array or as data.members; any other shape gives an empty list
        // through parseContacterArray.
        JSONArray array = jsonObj.optJSONArray("data");
        if (array == null) {
            JSONObject data = jsonObj.optJSONObject("data");
            array = data != null ? data.optJSONArray("members") : null;
        }
        return parseContacterArray(array);
    }
}
