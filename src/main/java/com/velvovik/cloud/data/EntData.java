/*
 * Holds one enterprise as seen by the current user. It can be built four ways: from a server reply
 * bundle, from one JSON object inside a list reply, locally through the long constructor, or from
 * a Parcel. The two create methods read different key sets. The bundle form fills the member and
 * org counts, the space totals and the member_creates mount map. The JSON form fills the user's
 * display name, join time, permission flags, the property string and the roles string. Setting
 * roles or property also keeps a parsed copy in step through generateEntRoleList and
 * EntPropertyData.create, so those copies are only as current as the last setter or constructor
 * call.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.library.data.BaseData;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class EntData extends BaseData implements Parcelable{

    private static final String KEY_ENT_ID = "ent_id";          //企业id
    private static final String KEY_ENT_NAME = "ent_name";      //企业名称
    private static final String KEY_NAME = "name";              //企业名称
    private static final String KEY_ENT_MEMBER_NAME = "member_name";    //该用户在该企业的显示名
    private static final String KEY_ENT_MEMBER_COUNT = "member_count";    //该企业成员数
    private static final String KEY_ADD_TIME = "addtime";       //第一次加入该企业时间
    private static final String KEY_ADD_DATELINE = "add_dateline";  //第一次加入该企业的时间戳

    private static final String KEY_PROPERTY = "property";    //用于记录用户在当前企业的权限(字符串)
    private static final String KEY_ROLES = "roles";    //企业内角色列表

    /**
     * Flag keys whose values are read as ints, where only 1 counts as true.
     */
    private static final String KEY_ENABLE_MANAGE_MEMBER = "enable_manage_member";
    private static final String KEY_ENABLE_CREATE_ORG = "enable_create_org";
    private static final String KEY_ENABLE_PUBLISH_NOTICE = "enable_publish_notice";
    private static final String KEY_ENT_ADMIN = "ent_admin";
    private static final String KEY_ENT_SUPER_ADMIN = "ent_super_admin";
    /**
     * These four keys are read only by the bundle form of create.
     */
    private static final String KEY_MEMBER_CREATES = "member_creates";
    private static final String KEY_ORG_COUNT = "org_count";
    private static final String KEY_USED_SPACE = "used_space";
    private static final String KEY_TOTAL_SPACE = "total_space";

    private int entId;
    private String entName;

    private String memberName;
    private int memberCount;
    private String addTime;
    private int addDateline;

    /**
     * Raw JSON array text of the roles; the list field below holds its parsed form.
     */
    private String roles;
    /**
     * Raw JSON object text whose keys are integers; only the bundle form of create parses it into
     * createMountArray.
     */
    private String memberCreates;
    private long usedSpace;
    private int orgCount;
    /**
     * Raw JSON object text of the user's permissions in this enterprise; entPropertyData holds its
     * parsed form.
     */
    private String property;
    private boolean enablePublishNotice;
    private boolean enableCreateOrg;
    private boolean enableManageMember;
    private boolean entAdmin;
    private boolean entSuperAdmin;
    private long totalSpace;


    /**
     * One entry per key of the member_creates object, in the order the keys were iterated; null
     * until the bundle form of create parses that object successfully.
     */
    private ArrayList<EntMountCreateData> createMountArray;

    /**
     * Parsed form of roles, rebuilt by setRoles and the local constructor; null when roles is
     * empty or is not a JSON array.
     */
    private ArrayList<EntRoleData> list;
    /**
     * Parsed form of property, rebuilt by setProperty and the local constructor.
     */
    private EntPropertyData entPropertyData;

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public String getProperty() {
        return property;
    }

    /**
     * Empty or null text keeps whatever entPropertyData already holds instead of clearing it, so
     * an object made by create(JSONObject) with no property key keeps a null entPropertyData.
     */
    public void setProperty(String property) {
        this.property = property;
        if (!TextUtils.isEmpty(property)) {
            entPropertyData = EntPropertyData.create(property);
        }
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public int getAddDateline() {
        return addDateline;
    }

    public void setAddDateline(int addDateline) {
        this.addDateline = addDateline;
    }

    public String getEntName() {
        return entName;
    }

    public void setEntName(String entName) {
        this.entName = entName;
    }

    public ArrayList<EntMountCreateData> getCreateMountArray() {
        return createMountArray;
    }

    public void setCreateMountArray(ArrayList<EntMountCreateData> createMountArray) {
        this.createMountArray = createMountArray;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    /**
     * 用于本地生产一个EntData对象
     */
    public EntData(int entId, String entName, String property, String addTime, int addDateline, String roles, boolean enableManageMember,
                   boolean enableCreateOrg, boolean enablePublishNotice, boolean entAdmin, boolean entSuperAdmin, int membercount){
        this.entId = entId;
        this.property = property;
        this.addTime = addTime;
        this.addDateline = addDateline;
        this.entName = entName;
        this.roles = roles;
        // The role list is derived at once, so getRoleList matches roles right after construction;
        // memberName is not set by this constructor.
        list = generateEntRoleList(roles);
        // Unlike setProperty, this parses even empty text, so null or unparseable property sets
        // entPropertyData to null.
        entPropertyData = EntPropertyData.create(property);

        this.enableManageMember = enableManageMember;
        this.enableCreateOrg = enableCreateOrg;
        this.enablePublishNotice = enablePublishNotice;
        this.entAdmin = entAdmin;
        this.entSuperAdmin = entSuperAdmin;
        this.memberCount = membercount;
    }

    /**
     * Turns JSON array text into role entries. Empty or null text, or text that is not a JSON
     * array, gives null rather than an empty list, while a valid empty array gives an empty list.
     * Elements for which EntRoleData.create returns null are skipped, so the result can be shorter
     * than the array. It is static so that EntRoleListData can reuse it for its reply.
     */
    public static ArrayList<EntRoleData> generateEntRoleList(String roles){
        ArrayList<EntRoleData> list;
        if (TextUtils.isEmpty(roles)) {
            list = null;
        } else {
            try {
                JSONArray jsonArray = NBSJSONArrayInstrumentation.init(roles);
                list = new ArrayList<EntRoleData>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    EntRoleData format = EntRoleData.create(jsonArray.optJSONObject(i));
                    if (format != null) {
                        list.add(format);
                    }
                }
            } catch (JSONException e) {
                list = null;
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Used by both create methods, which then fill the fields through setters.
     */
    public EntData() {}

    /**
     * Reads a reply bundle carrying an int "code" and JSON text under "response". Any failure
     * getting or parsing that text is swallowed and yields null instead of an object. On code 200
     * it fills the enterprise-wide figures; on any other code it copies only error_code and
     * error_msg. A bundle without a code reads as 0, which takes the error branch.
     */
    public static EntData create(Bundle skyDriverBundle) {

        JSONObject jsonRoot = null;
        try {
            String jsonString = skyDriverBundle.getString("response");
            jsonRoot = NBSJSONObjectInstrumentation.init(jsonString);
        } catch (Exception e) {
        }

        if(jsonRoot == null){
            return null;
        }

        EntData entData = new EntData();
        int code = skyDriverBundle.getInt("code");
        entData.setCode(code);

        if (code == 200) {
            entData.setEntId(jsonRoot.optInt(KEY_ENT_ID));
            // This reply names the enterprise under name, not ent_name.
            entData.setEntName(jsonRoot.optString(KEY_NAME));
            entData.setMemberCount(jsonRoot.optInt(KEY_ENT_MEMBER_COUNT));
            entData.setOrgCount(jsonRoot.optInt(KEY_ORG_COUNT));
            entData.setUsedSpace(jsonRoot.optLong(KEY_USED_SPACE));
            entData.setTotalSpace(jsonRoot.optLong(KEY_TOTAL_SPACE));
            entData.setMemberCreates(jsonRoot.optString(KEY_MEMBER_CREATES));

            // optString returns an empty string for a missing key, so the mount map is parsed only
            // when member_creates carried text.
            if (!TextUtils.isEmpty(entData.getMemberCreates())) {
                try {
                    JSONObject memberCreatesObject = NBSJSONObjectInstrumentation.init(entData.getMemberCreates());
                    Iterator iterator = memberCreatesObject.keys();
                    ArrayList<String> keysArray = new ArrayList<>();
                    ArrayList<EntMountCreateData> entMountCreateDataArray = new ArrayList<>();
                    // Keys are copied out first and then looked up one by one. Each key is turned
                    // into an int with Integer.parseInt and passed to EntMountCreateData.create
                    // with its object; for example {"12": {...}} gives one entry built with 12.
                    while (iterator.hasNext()) {
                        // 获得key
                        String key = (String) iterator.next();
                        keysArray.add(key);
                    }
                    for (int i = 0; i < keysArray.size(); i++) {
                        String key = keysArray.get(i);
                        JSONObject jsonObject = memberCreatesObject.optJSONObject(key);
                        EntMountCreateData entMountCreateData = EntMountCreateData.create(jsonObject, Integer.parseInt(key));
                        if (entMountCreateData != null) {
                            entMountCreateDataArray.add(entMountCreateData);
                        }
                    }
                    // Null results from EntMountCreateData.create were left out above, so the list
                    // may hold fewer entries than there were keys.
                    entData.setCreateMountArray(entMountCreateDataArray);
                } catch (JSONException e) {
                    // A JSONException anywhere in this block leaves createMountArray null while
                    // the fields set above are kept.
                    e.printStackTrace();
                }
            }
        } else {
            entData.setErrorCode(jsonRoot.optInt("error_code"));
            entData.setErrorMsg(jsonRoot.optString("error_msg"));
        }

        return entData;

    }

    /**
     * Builds one entry of a list reply; null input gives null. Flags are stored as ints, so 0, 2
     * or a missing key all give false and only 1 gives true. This form reads member_count but none
     * of the org count, space or member_creates keys.
     */
    public static EntData create(JSONObject jsonObject){
        if (jsonObject == null){
            return null;
        }
        EntData entData = new EntData();
        entData.setEntId(jsonObject.optInt(KEY_ENT_ID));
        entData.setEntName(jsonObject.optString(KEY_ENT_NAME));
        // When both keys are present, name wins: {"ent_name":"A","name":"B"} gives "B". Because
        // has() only checks presence, even an empty name overrides ent_name.
        if(jsonObject.has(KEY_NAME)){
            entData.setEntName(jsonObject.optString(KEY_NAME));
        }
        entData.setAddDateline(jsonObject.optInt(KEY_ADD_DATELINE));
        entData.setAddTime(jsonObject.optString(KEY_ADD_TIME));
        // Going through the setters matters here: setProperty builds entPropertyData and setRoles
        // builds the role list.
        entData.setProperty(jsonObject.optString(KEY_PROPERTY));
        entData.setRoles(jsonObject.optString(KEY_ROLES));
        entData.setEnableManageMember(jsonObject.optInt(KEY_ENABLE_MANAGE_MEMBER) == 1);
        entData.setEnableCreateOrg(jsonObject.optInt(KEY_ENABLE_CREATE_ORG) == 1);
        entData.setEnablePublishNotice(jsonObject.optInt(KEY_ENABLE_PUBLISH_NOTICE) == 1);
        entData.setEntAdmin(jsonObject.optInt(KEY_ENT_ADMIN) == 1);
        entData.setEntSuperAdmin(jsonObject.optInt(KEY_ENT_SUPER_ADMIN) == 1);
        entData.setMemberName(jsonObject.optString(KEY_ENT_MEMBER_NAME));
        entData.setMemberCount(jsonObject.optInt(KEY_ENT_MEMBER_COUNT));
        return entData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EntData)) return false;

        EntData entData = (EntData) o;

        if (entId != entData.entId) return false;
        if (addDateline != entData.addDateline) return false;
        if (addTime != null ? !addTime.equals(entData.addTime) : entData.addTime != null)
            return false;
        if (entName != null ? !entName.equals(entData.entName) : entData.entName != null)
            return false;
        if (property != null ? !property.equals(entData.property) : entData.property != null)
            return false;
        if (roles != null ? !roles.equals(entData.roles) : entData.roles != null)
            return false;
        if (enableManageMember != entData.enableManageMember)
            return false;
        if (enableCreateOrg != entData.enableCreateOrg)
            return false;
        if (enablePublishNotice != entData.enablePublishNotice)
            return false;
        if (entAdmin != entData.entAdmin)
            return false;
        if (entSuperAdmin != entData.entSuperAdmin)
            return false;
        if (memberName != null ? !memberName.equals(entData.memberName) : entData.memberName != null)
            return false;
        return memberCount == entData.memberCount;

    }

    @Override
    public int hashCode() {
        int result = entId;
        result = 31 * result + (property != null ? property.hashCode() : 0);
        result = 31 * result + (addTime != null ? addTime.hashCode() : 0);
        result = 31 * result + addDateline;
        result = 31 * result + (entName != null ? entName.hashCode() : 0);
        result = 31 * result + (roles != null ? roles.hashCode() : 0);
        result = 31 * result + (enableManageMember ? 1 : 0);
        result = 31 * result + (enableCreateOrg ? 1 : 0);
        result = 31 * result + (enablePublishNotice ? 1 : 0);
        result = 31 * result + (entAdmin ? 1 : 0);
        result = 31 * result + (entSuperAdmin ? 1 : 0);
        result = 31 * result + (memberName != null ? memberName.hashCode() : 0);
        result = 31 * result + memberCount;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(entId);
        dest.writeString(entName);
        dest.writeString(roles);
        dest.writeInt(memberCount);
        dest.writeInt(orgCount);
        dest.writeLong(usedSpace);
        dest.writeString(memberCreates);
        dest.writeList(createMountArray);
        dest.writeByte((byte) (enableManageMember ? 1 : 0));
        dest.writeByte((byte) (enableCreateOrg ? 1 : 0));
        dest.writeByte((byte) (enablePublishNotice ? 1 : 0));
        dest.writeByte((byte) (entAdmin ? 1 : 0));
        dest.writeByte((byte) (entSuperAdmin ? 1 : 0));
        dest.writeLong(totalSpace);
        dest.writeString(property);
    }

    public static final Creator<EntData> CREATOR = new Creator<EntData>() {
        @Override
        public EntData createFromParcel(Parcel in) {
            return new EntData(in);
        }

        @Override
        public EntData[] newArray(int size) {
            return new EntData[size];
        }
    };

    /**
     * Reads back in writeToParcel's order. Property and roles are assigned directly, not through
     * their setters, so getEntPropertyData and getRoleList return null until setProperty or
     * setRoles is called.
     */
    public EntData(Parcel in) {
        entId = in.readInt();
        entName = in.readString();
        roles = in.readString();
        memberCount = in.readInt();
        orgCount = in.readInt();
        usedSpace = in.readLong();
        memberCreates = in.readString();
        // The class loader of EntMountCreateData is passed so the list elements can be recreated.
        createMountArray = in.readArrayList(EntMountCreateData.class.getClassLoader());
        enableManageMember = in.readByte() != 0;
        enableCreateOrg = in.readByte() != 0;
        enablePublishNotice = in.readByte() != 0;
        entAdmin = in.readByte() != 0;
        entSuperAdmin = in.readByte() != 0;
        totalSpace = in.readLong();
        property = in.readString();
    }

    public String getRoles() {
        return roles;
    }

    /**
     * Replaces the parsed list on every call, so empty or malformed text sets getRoleList to null.
     */
    public void setRoles(String roles) {
        this.roles = roles;
        list = generateEntRoleList(roles);
    }

    /**
     * Returns the stored list itself, so a caller's changes to it show in this object.
     */
    public ArrayList<EntRoleData> getRoleList() {
        return list;
    }

    public EntPropertyData getEntPropertyData(){
        return entPropertyData;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getOrgCount() {
        return orgCount;
    }

    public void setOrgCount(int orgCount) {
        this.orgCount = orgCount;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    public void setUsedSpace(long usedSpace) {
        this.usedSpace = usedSpace;
    }

    public String getMemberCreates() {
        return memberCreates;
    }

    /**
     * Stores the text only; createMountArray is not updated here.
     */
    public void setMemberCreates(String memberCreates) {
        this.memberCreates = memberCreates;
    }

    public boolean isEntAdmin() {
        return entAdmin;
    }

    public void setEntAdmin(boolean entAdmin) {
        this.entAdmin = entAdmin;
    }

    public boolean isEnableManageMember() {
        return enableManageMember;
    }

    public void setEnableManageMember(boolean enableManageMember) {
        this.enableManageMember = enableManageMember;
    }

    public boolean isEnableCreateOrg() {
        return enableCreateOrg;
    }

    public void setEnableCreateOrg(boolean enableCreateOrg) {
        this.enableCreateOrg = enableCreateOrg;
    }

    public boolean isEnablePublishNotice() {
        return enablePublishNotice;
    }

    public void setEnablePublishNotice(boolean enablePublishNotice) {
        this.enablePublishNotice = enablePublishNotice;
    }

    public boolean isEntSuperAdmin() {
        return entSuperAdmin;
    }

    public void setEntSuperAdmin(boolean entSuperAdmin) {
        this.entSuperAdmin = entSuperAdmin;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

}
