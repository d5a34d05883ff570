/*
 * Holds a folder's member and group permission entries parsed from a JSON reply with a "list"
 * array. Callers can change one entry's permission names and serialise the lists back into
 * {"list":[...]} JSON with Gson. The usual order is to build it with a create method, call
 * setMemberPermission or setGroupPermission, then call the matching generate method, which reads
 * the same MemberData or GroupData objects that were edited. The raw reply is kept in jsonString
 * on success, and the object can pass between Android components as a Parcelable.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvovik.library.data.BaseData;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@NBSInstrumented
public class FolderPermissionListData extends BaseData implements Parcelable {

    public static final String KEY_LIST = "list";

    private ArrayList<MemberData> memberList;
    private ArrayList<GroupData> groupList;
    /**
     * Raw response text, set only when the code is 200; it stays null on error results.
     */
    private String jsonString;

    /**
     * Reads in the same order writeToParcel writes: members, then groups, then the string.
     * Changing one order without the other misreads the parcel.
     */
    protected FolderPermissionListData(Parcel in) {
        memberList = in.createTypedArrayList(MemberData.CREATOR);
        groupList = in.createTypedArrayList(GroupData.CREATOR);
        jsonString = in.readString();
    }

    public FolderPermissionListData() {
    }

    public static FolderPermissionListData createMemberPermission(Bundle bundle) {
        return createMemberPermission(bundle.getString("response"), bundle.getInt("code"));
    }

    /**
     * The String overloads treat the text as a successful reply and pass code 200.
     */
    public static FolderPermissionListData createMemberPermission(String jsonString) {
        return createMemberPermission(jsonString, 200);
    }

    /**
     * The Bundle path passes getList false, so only the code, error fields and jsonString are
     * filled and groupList stays null. The String overload passes true and parses the groups.
     */
    public static FolderPermissionListData createGroupPermission(Bundle bundle) {
        return createGroupPermission(bundle.getString("response"), bundle.getInt("code"), false);
    }

    public static FolderPermissionListData createGroupPermission(String jsonString) {
        return createGroupPermission(jsonString, 200, true);
    }

    private static FolderPermissionListData createGroupPermission(String jsonString, int code, boolean getList) {
        JSONObject jsonObject = null;
        try {
            jsonObject = NBSJSONObjectInstrumentation.init(jsonString);
        } catch (Exception e) {
        }
        // Returns null when the text cannot be parsed as JSON, whatever the code.
        if (jsonObject == null) return null;

        FolderPermissionListData data = new FolderPermissionListData();
        data.setCode(code);

        if (code == 200) {
            if (getList) {
                JSONArray jsonArray = jsonObject.optJSONArray(KEY_LIST);
                // An empty list is set even when "list" is absent. Entries are added as
                // GroupData.createPermissionData returns them, with no null filter, so the list
                // length equals the JSON array length.
                ArrayList<GroupData> list = new ArrayList<>();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        GroupData groupData = GroupData.createPermissionData(jsonArray.optJSONObject(i));
                        list.add(groupData);
                    }
                }
                data.setGroupList(list);
            }
            data.setJsonString(jsonString);
        } else {
            data.setErrorCode(jsonObject.optInt("error_code"));
            data.setErrorMsg(jsonObject.optString("error_msg"));
        }

        return data;
    }

    private static FolderPermissionListData createMemberPermission(String jsonString, int code) {
        JSONObject jsonObject = null;
        try {
            jsonObject = NBSJSONObjectInstrumentation.init(jsonString);
        } catch (Exception e) {
        }
        if (jsonObject == null) return null;

        FolderPermissionListData data = new FolderPermissionListData();
        data.setCode(code);

        if (code == 200) {

            JSONArray jsonArray = jsonObject.optJSONArray(KEY_LIST);
            // Same shape as the group case, with the same empty-list default and no null filter;
            // here the list is always built on a 200 code.
            ArrayList<MemberData> list = new ArrayList<>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    MemberData groupData = MemberData.createPermissionData(jsonArray.optJSONObject(i));
                    list.add(groupData);
                }
            }
            data.setMemberList(list);
            data.setJsonString(jsonString);
        } else {
            data.setErrorCode(jsonObject.optInt("error_code"));
            data.setErrorMsg(jsonObject.optString("error_msg"));
        }

        return data;
    }

    /**
     * Only the first member with a matching id is updated. Nothing happens when memberList is null
     * or no id matches. The permission list is stored on the held MemberData, so the next generate
     * call includes it.
     */
    public void setMemberPermission(int memberId, ArrayList<String> permission) {
        if (memberList != null) {
            for (MemberData data : memberList) {
                if (data.getMemberId() == memberId) {
                    data.setPermissions(permission);
                    break;
                }
            }
        }
    }

    public String generateMemberPermissionJsonString() {
        return generateMemberPermissionJsonString(memberList);
    }

    /**
     * Static, so any member list can be serialised; memberDatas must not be null. Each member
     * contributes the map from getPermissionHashMap, in list order, so two members give
     * {"list":[map1,map2]}.
     */
    public static String generateMemberPermissionJsonString(ArrayList<MemberData> memberDatas) {
        HashMap<String, ArrayList<HashMap<String, Object>>> permisson = new HashMap<>();
        ArrayList<HashMap<String, Object>> listHash = new ArrayList<>();
        for (MemberData memberData : memberDatas) {
            HashMap<String, Object> hash = memberData.getPermissionHashMap();
            listHash.add(hash);
        }
        permisson.put(KEY_LIST, listHash);
        Gson gson = new Gson();
        String jsonPermission = NBSGsonInstrumentation.toJson(gson, permisson);

        return jsonPermission;
    }

    /**
     * Matches groups by getId and stops after the first hit, in the same way as
     * setMemberPermission.
     */
    public void setGroupPermission(int groupId, ArrayList<String> permission) {
        if (groupList != null) {
            for (GroupData data : groupList) {
                if (data.getId() == groupId) {
                    data.setPermissions(permission);
                    break;
                }
            }
        }
    }

    /**
     * Iterates groupList directly, so it needs a group list set through
     * createGroupPermission(String) or setGroupList.
     */
    public String generateGroupPermissionJsonString() {
        HashMap<String, ArrayList<HashMap<String, Object>>> permisson = new HashMap<>();
        ArrayList<HashMap<String, Object>> listHash = new ArrayList<>();
        for (GroupData groupData : groupList) {
            HashMap<String, Object> hashLeader = groupData.getPermissionHashMap();
            listHash.add(hashLeader);
        }
        permisson.put(KEY_LIST, listHash);
        Gson gson = new Gson();
        String jsonPermission = NBSGsonInstrumentation.toJson(gson, permisson);

        return jsonPermission;
    }

    public ArrayList<MemberData> getMemberList() {
        return memberList;
    }

    public void setMemberList(ArrayList<MemberData> memberList) {
        this.memberList = memberList;
    }

    public String getJsonString() {
        return jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    public ArrayList<GroupData> getGroupList() {
        return groupList;
    }

    public void setGroupList(ArrayList<GroupData> groupList) {
        this.groupList = groupList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList accepts a null list, and createTypedArrayList then reads back null, so
        // unset lists come back as null after the round trip.
        dest.writeTypedList(memberList);
        dest.writeTypedList(groupList);
        dest.writeString(jsonString);
    }

    public static final Parcelable.Creator<FolderPermissionListData> CREATOR = new Parcelable.Creator<FolderPermissionListData>() {
        @Override
        public FolderPermissionListData createFromParcel(Parcel in) {
            return new FolderPermissionListData(in);
        }

        @Override
        public FolderPermissionListData[] newArray(int size) {
            return new FolderPermissionListData[size];
        }
    };
}
