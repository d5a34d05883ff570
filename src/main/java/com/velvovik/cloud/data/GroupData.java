/*
 * Holds one group of an organization tree and builds it from three sources: a group object inside
 * a list response, a permission entry, or a single-group response carried in a Bundle. In the
 * Bundle, the JSON text is under "response" and the status is under "code". Each JSON factory
 * fills the object through its setters, so setPermissions sorts whatever list it is given.
 * Instances cross process boundaries as a Parcelable, and writeToParcel and the Parcel constructor
 * must keep the same field order. Equality and hashing use only the numeric ids, so groups with
 * different names but the same ids count as equal.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvovik.library.data.BaseData;
import com.velvovik.library.data.Selectable;
import com.velvovik.library.util.FirstLetterUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
@NBSInstrumented
public class GroupData extends BaseData implements Selectable, Parcelable {

    private static final String KEY_CHILd = "child";
    private static final String KEY_ENT_ID = "ent_id";
    private static final String KEY_PARENT_ID = "parent_id";
    private static final String KEY_STATE = "state";
    private static final String KEY_CODE = "code";
    private static final String KEY_COUNT = "count";
    private static final String KEY_NAME = "name";
    private static final String KEY_ID = "id";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_ERRORCODE = "error_code";
    private static final String KEY_ERRORMSG = "error_msg";
    private static final String KEY_MEMBER_IDS = "member_ids";

    public static final String KEY_GROUP_NAME = "group_name";
    public static final String KEY_PERMISSIONS = "permissions";
    /**
     * Required by the Parcelable contract; the platform uses it to rebuild instances through the
     * Parcel constructor and to allocate typed arrays.
     */
    public static final Creator<GroupData> CREATOR = new Creator<GroupData>() {
        @Override
        public GroupData createFromParcel(Parcel in) {
            return new GroupData(in);
        }

        @Override
        public GroupData[] newArray(int size) {
            return new GroupData[size];
        }
    };
    public static final String KEY_PERMISSION_STR = "permission_str";
    private int id;
    private int entId;                                                                                                          //自己的组织的id
    private String name;
    private String letter;
    private int parentId;
    /**
     * Set from the same "child" value as child: true only when that count is above zero.
     */
    private boolean hasChild;
    private int groupState;
    private String groupCode;
    private int count;
    private int child;
    private boolean isSelected;
    /**
     * Holds member entries that carry only a member id, as built from member_ids.
     */
    private ArrayList<MemberData> memberIds;
    private ArrayList<String> permissions;
    private int roleId;
    private ArrayList<String> permissionString;
    private int mountId;
    private String path;

    public GroupData() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering or adding a field on
     * one side shifts every later read. memberIds, letter and the selection flag are not in the
     * parcel, so they come back null or false.
     */
    protected GroupData(Parcel in) {
        id = in.readInt();
        entId = in.readInt();
        name = in.readString();
        parentId = in.readInt();
        groupState = in.readInt();
        hasChild = in.readByte() != 0;
        groupCode = in.readString();
        count = in.readInt();
        roleId = in.readInt();
        path = in.readString();
        mountId = in.readInt();
        child = in.readInt();
        permissions = in.readArrayList(ArrayList.class.getClassLoader());
        permissionString = in.readArrayList(ArrayList.class.getClassLoader());
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getGroupState() {
        return groupState;
    }

    public void setGroupState(int groupState) {
        this.groupState = groupState;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getChild() {
        return child;
    }

    public void setChild(int child) {
        this.child = child;
    }

    /**
     * Returns null for a null object. Missing keys fall back to 0 from optInt and the empty string
     * from optString, so a sparse object still gives a usable group.
     */
    public static GroupData create(JSONObject json) {
        GroupData data = null;

        if (!(json == null)) {
            data = new GroupData();
            data.setId(json.optInt(KEY_ID));
            // group_id wins over id when present: {"id":5,"group_id":9} gives id 9. has() only
            // checks that the key exists, so a non-numeric group_id still replaces id, with 0.
            if (json.has(KEY_GROUP_ID)) {
                data.setId(json.optInt(KEY_GROUP_ID));
            }
            data.setEntId(json.optInt(KEY_ENT_ID));
            data.setName(json.optString(KEY_NAME));
            data.setParentId(json.optInt(KEY_PARENT_ID));
            data.setGroupState(json.optInt(KEY_STATE));
            data.setGroupCode(json.optString(KEY_CODE));
            data.setCount(json.optInt(KEY_COUNT));
            data.setChild(json.optInt(KEY_CHILd));
            // Example: "child":3 gives child 3 and hasChild true; a missing key gives 0 and false.
            data.setHasChild(json.optInt(KEY_CHILd) > 0);
            // memberIds stays null when the key is absent but becomes an empty list for an empty
            // array; a non-numeric element becomes member id 0.
            JSONArray jsonArray = json.optJSONArray(KEY_MEMBER_IDS);
            if (jsonArray != null) {
                ArrayList<MemberData> list = new ArrayList<>();
                for (int i = 0, len = jsonArray.length(); i < len; i++) {
                    int id = jsonArray.optInt(i);
                    MemberData md = new MemberData();
                    md.setMemberId(id);
                    list.add(md);
                }
                data.setMemberDatas(list);
            }
        }

        return data;
    }

    /**
     * Reads the same three keys that getPermissionHashMap writes, so a map turned into JSON comes
     * back as the same group. A missing permissions array yields an empty list rather than null,
     * and setPermissions sorts the list.
     */
    public static GroupData createPermissionData(JSONObject json) {
        GroupData gd = null;
        if (json == null) {
            return gd;
        }

        gd = new GroupData();
        gd.setId(json.optInt(KEY_GROUP_ID));
        gd.setName(json.optString(KEY_GROUP_NAME));
        JSONArray permissionJsonArr = json.optJSONArray(KEY_PERMISSIONS);
        ArrayList<String> permissionArr = new ArrayList<String>();
        for (int i = 0; permissionJsonArr != null && i < permissionJsonArr.length(); i++) {
            permissionArr.add(permissionJsonArr.optString(i));
        }
        gd.setPermissions(permissionArr);
        return gd;
    }

    /**
     * Parse failures, including a null bundle, are swallowed and give null rather than an
     * exception. A parsed response always yields an object whose code comes from the bundle. Only
     * code 200 fills the group fields, and unlike create(JSONObject) this path ignores group_id
     * and member_ids.
     */
    public static GroupData create(Bundle bundle) {

        GroupData data = null;
        JSONObject json = null;
        try {
            json = NBSJSONObjectInstrumentation.init(bundle.getString("response"));
        } catch (Exception e) {
        }

        if (!(json == null)) {
            data = new GroupData();
            int code = bundle.getInt("code");
            data.setCode(code);
            if (code == 200) {
                data.setId(json.optInt(KEY_ID));
                data.setEntId(json.optInt(KEY_ENT_ID));
                data.setName(json.optString(KEY_NAME));
                data.setParentId(json.optInt(KEY_PARENT_ID));
                data.setGroupState(json.optInt(KEY_STATE));
                data.setGroupCode(json.optString(KEY_CODE));
                data.setCount(json.optInt(KEY_COUNT));
                data.setChild(json.optInt(KEY_CHILd));
                data.setHasChild(json.optInt(KEY_CHILd) > 0);
            } else {
                // Any other code leaves the group fields at their defaults and records the
                // response's error code and message instead.
                data.setErrorCode(json.optInt(KEY_ERRORCODE));
                data.setErrorMsg(json.optString(KEY_ERRORMSG));
            }
        }
        return data;
    }

    /**
     * Puts the permissions list itself into the map, not a copy, so later changes to the list show
     * in the map.
     */
    public HashMap<String, Object> getPermissionHashMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(KEY_GROUP_ID, id);
        map.put(KEY_GROUP_NAME, name);
        map.put(KEY_PERMISSIONS, permissions);
        return map;
    }

    @Override
    public void setSelected(boolean select) {
        isSelected = select;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Compares only id, entId, parentId and mountId; name, state, counts, permissions and
     * selection do not take part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupData)) {
            return false;
        }

        GroupData groupData = (GroupData) o;

        if (id != groupData.id) {
            return false;
        }
        if (entId != groupData.entId) {
            return false;
        }
        if (parentId != groupData.parentId) {
            return false;
        }
        if (mountId != groupData.mountId) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields as equals, so equal groups hash equally. Example: id 1, entId
        // 2, parentId 0, mountId 0 gives ((1*31+2)*31+0)*31+0 = 31713.
        int result = id;
        result = 31 * result + entId;
        result = 31 * result + parentId;
        result = 31 * result + mountId;
        return result;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format that the Parcel constructor reads back.
        dest.writeInt(id);
        dest.writeInt(entId);
        dest.writeString(name);
        dest.writeInt(parentId);
        dest.writeInt(groupState);
        // The flag is written as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte((byte) (hasChild ? 1 : 0));
        dest.writeString(groupCode);
        dest.writeInt(count);
        dest.writeInt(roleId);
        dest.writeString(path);
        dest.writeInt(mountId);
        dest.writeInt(child);
        dest.writeList(permissions);
        dest.writeList(permissionString);
    }

    public ArrayList<MemberData> getMemberDatas() {
        return memberIds;
    }

    public void setMemberDatas(ArrayList<MemberData> memberIds) {
        this.memberIds = memberIds;
    }

    public ArrayList<String> getPermissions() {
        return permissions;
    }

    /**
     * Sorts the given list in place with PermissionComparator before storing it, so the caller's
     * own list is reordered too. A null list is stored without sorting.
     */
    public void setPermissions(ArrayList<String> permissions) {
        if (permissions != null) {
            Collections.sort(permissions, new PermissionComparator());
        }
        this.permissions = permissions;
    }

    /**
     * Computed from name only on the first call and then cached, so a later setName leaves the
     * letter unchanged. A null result is recomputed on the next call.
     */
    public String getLetter() {
        if (letter == null) {
            letter = FirstLetterUtil.getFirstLetter(name);
        }
        return letter;
    }
}
