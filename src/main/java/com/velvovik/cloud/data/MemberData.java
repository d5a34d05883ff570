/*
 * Holds one member's profile, roles and permissions, built from server JSON and passed between
 * Android components as a Parcelable. Three factories read different subsets of fields:
 * create(Bundle) for a single-member response with its status code, create(JSONObject) for list
 * entries, and createPermissionData for a member's permissions. getPermissionHashMap writes the
 * permission fields back under the same keys that createPermissionData reads. Role checks read
 * roleArr, where -1 marks the organisation creator, and look up other role ids in the EntData that
 * MountDataBaseManager returns for entId.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.library.data.ImageLoadAble;
import com.velvovik.library.data.LetterDefaultLoadAble;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 成员数据
 */
@NBSInstrumented
public class MemberData extends MemberFilterData implements Parcelable, LetterDefaultLoadAble {
    /**
     * JSON keys read by the create methods and written by getPermissionHashMap.
     */
    public static final String KEY_MEMBER_NAME = "member_name";
    public static final String KEY_MEMBER_ID = "member_id";
    public static final String KEY_MOUNT_ID = "mount_id";
    public static final String KEY_ORG_ID = "org_id";
    public static final String KEY_MEMBER_EMAIL = "member_email";
    public static final String KEY_MEMBER_PHONE = "member_phone";
    public static final String KEY_MEMBER_TITTLE = "member_title";
    public static final String KEY_PERMISSIONS = "permissions";
    public static final String KEY_MEMBER_STATE = "state";
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_ENT_ID = "ent_id";
    public static final String KEY_OUT_ID = "out_id";
    /**
     * These flags, like is_member and is_exist, arrive as ints; create(Bundle) treats only the
     * value 1 as true.
     */
    public static final String KEY_ENABLE_MANAGE_MEMBER = "enable_manage_member";
    public static final String KEY_ENABLE_PUBLISH_NOTICE = "enable_publish_notice";
    public static final String KEY_ENABLE_CREATE_ORG = "enable_create_org";
    public static final String KEY_IS_MEMBER = "is_member";
    public static final String KEY_IS_EXIST = "is_exist";
    /**
     * Account-level phone and email, kept apart from member_phone and member_email in userPhone
     * and userEmail.
     */
    public static final String KEY_USER_PHONE = "phone";
    public static final String KEY_USER_EMAIL = "email";
    public static final String KEY_MEMBER_LETTER = "member_letter";

    private int memberId;
    private int mountId;
    private int orgId;
    private String email = "";
    private String phone;
    private String memberTitle;
    private boolean selected;
    private int memberType;
    /**
     * Sorted by PermissionComparator whenever it is set through setPermissions.
     */
    private ArrayList<String> permissions;
    private int groupId;//分组ID
    private ArrayList<String> permissionString;//权限列表
    private boolean checked;//是否被选中
    private int entId;//企业ID
    private int state;//0禁用, 1启用, 2未激活
    /**
     * Role ids, kept free of duplicates by addRole. The value -1 marks the organisation creator in
     * isOrgCreate and getUcMemberRole.
     */
    private ArrayList<Integer> roleArr = new ArrayList<>();
    /**
     * Filled only through addSearchEntId, without duplicates, and not written to the Parcel.
     */
    private ArrayList<Integer> entIdsForSearch = new ArrayList<>();//搜索用的企业ID
    private boolean isEntMember;
    private boolean isExist;

    private boolean enableCreateOrg;//是否能创建组织
    private boolean enablePublishNotice;//是否能发布企业通知
    private boolean enableManageMember;//是否能邀请、管理成员

    /**
     * logUrl starts empty so that getLogUrl builds it on first use.
     */
    private String logUrl = "", userEmail = "", userPhone = "";
    private String outId;

    /**
     * Values for state, matching the comment on that field.
     */
    public static final int MEMBER_STATE_DISABLE = 0;
    public static final int MEMBER_STATE_ENABLE = 1;
    public static final int MEMBER_STATE_INACTIVATED = 2;

    public MemberData() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field in
     * one method without the other shifts every later read. The defaults set first cover fields
     * the Parcel does not carry, such as userEmail, userPhone and entIdsForSearch, and the enable
     * flags stay false.
     */
    protected MemberData(Parcel in) {
        email = "";
        logUrl = "";
        userEmail = "";
        userPhone = "";
        roleArr = new ArrayList<>();
        entIdsForSearch = new ArrayList<>();
        name = in.readString();
        memberId = in.readInt();
        mountId = in.readInt();
        orgId = in.readInt();
        email = in.readString();
        phone = in.readString();
        memberLetter = in.readString();
        memberTitle = in.readString();
        groupId = in.readInt();
        logUrl = in.readString();
        selected = in.readByte() != 0;
        memberType = in.readInt();
        state = in.readInt();
        entId = in.readInt();
        outId = in.readString();
        // The three lists are read back in the same order writeList wrote them.
        roleArr = in.readArrayList(ArrayList.class.getClassLoader());
        permissions = in.readArrayList(ArrayList.class.getClassLoader());
        permissionString = in.readArrayList(ArrayList.class.getClassLoader());
        checked = in.readByte() != 0;
        isEntMember = in.readByte() != 0;
        isExist = in.readByte() != 0;
    }

    /**
     * Required by Parcelable so the framework can rebuild a MemberData from a Parcel through the
     * constructor above.
     */
    public static final Creator<MemberData> CREATOR = new Creator<MemberData>() {
        @Override
        public MemberData createFromParcel(Parcel in) {
            return new MemberData(in);
        }

        @Override
        public MemberData[] newArray(int size) {
            return new MemberData[size];
        }
    };

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    /**
     * contains compares boxed Integers by value, so adding the same role id twice leaves one
     * entry.
     */
    public void addRole(int memberRole) {
        if (!roleArr.contains(memberRole)) {
            roleArr.add(memberRole);
        }
    }

    /**
     * The parameter shadows the field. Each entry goes through addRole, so ids already present are
     * skipped, and a null argument throws.
     */
    public void addRoles(ArrayList<Integer> roleArr) {
        for (Integer role : roleArr) {
            addRole(role);
        }
    }

    /**
     * Uses the same duplicate check as addRole, applied to the search list.
     */
    public void addSearchEntId(int entId) {
        if (!entIdsForSearch.contains(entId)) {
            entIdsForSearch.add(entId);
        }
    }

    public ArrayList<Integer> getEntIdsForSearch() {
        return entIdsForSearch;
    }

    /**
     * Returns the field itself, so a caller that changes the list changes this member's roles.
     */
    public ArrayList<Integer> getRoleArr() {
        return roleArr;
    }

    /**
     * Replaces the list outright and bypasses the duplicate check in addRole. A null list makes
     * addRole and the role checks throw.
     */
    public void setRoleArr(ArrayList<Integer> roleArr) {
        this.roleArr = roleArr;
    }

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getMemberTitle() {
        return memberTitle;
    }

    public void setMemberTitle(String memberTitle) {
        this.memberTitle = memberTitle;
    }

    /**
     * Separate from checked; both flags are carried through the Parcel.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * When logUrl is null or empty, builds the avatar URL from memberId with
     * YKConfig.URL_USER_AVATAR_FORMAT_BY_MEMBERID and stores it, so later calls return the stored
     * value. Because equals and hashCode read logUrl, the first call can change how this object
     * compares.
     */
    public String getLogUrl() {
        if (TextUtils.isEmpty(logUrl)) {
            logUrl = String.format(YKConfig.URL_USER_AVATAR_FORMAT_BY_MEMBERID, memberId);
        }

        return logUrl;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    public ArrayList<String> getPermissions() {
        return permissions;
    }

    /**
     * Sorts the caller's list in place before storing it, so the same list object is shared and
     * reordered. A null list is stored without sorting.
     */
    public void setPermissions(ArrayList<String> permissions) {
        if (permissions != null) {
            Collections.sort(permissions, new PermissionComparator());
        }
        this.permissions = permissions;
    }

    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean exist) {
        isExist = exist;
    }

    public boolean isEntMember() {
        return isEntMember;
    }

    public void setEntMember(boolean entMember) {
        isEntMember = entMember;
    }

    /**
     * Returns null if "response" is not valid JSON, and Bundle.getInt yields 0 for a missing
     * "code", which goes to the error branch. On 200, optString gives "" and optInt gives 0 for
     * absent keys, so a missing flag reads as false. For example, is_member 1 sets entMember true,
     * while 2 or an absent key leaves it false. mountId, orgId, groupId and permissions are not
     * read here.
     */
    public static MemberData create(Bundle bundle) {
        String response = bundle.getString("response");
        JSONObject obj = null;
        try {
            obj = NBSJSONObjectInstrumentation.init(response);
        } catch (Exception e) {
        }

        if (obj == null) {
            return null;
        }

        MemberData data = new MemberData();
        int code = bundle.getInt("code");
        data.setCode(code);

        if (code == 200) {
            data.setName(obj.optString(KEY_MEMBER_NAME));
            data.setMemberId(obj.optInt(KEY_MEMBER_ID));
            data.setMemberTitle(obj.optString(KEY_MEMBER_TITTLE));
            data.setMemberLetter(obj.optString(KEY_MEMBER_LETTER));
            data.setEmail(obj.optString(KEY_MEMBER_EMAIL));
            data.setPhone(obj.optString(KEY_MEMBER_PHONE));
            data.setState(obj.optInt(KEY_MEMBER_STATE));
            data.setEntId(obj.optInt(KEY_ENT_ID));
            data.setOutId(obj.optString(KEY_OUT_ID));
            data.setEnableCreateOrg(obj.optInt(KEY_ENABLE_CREATE_ORG) == 1);
            data.setEnablePublishNotice(obj.optInt(KEY_ENABLE_PUBLISH_NOTICE) == 1);
            data.setEnableManageMember(obj.optInt(KEY_ENABLE_MANAGE_MEMBER) == 1);
            data.setEntMember(obj.optInt(KEY_IS_MEMBER) == 1);
            data.setExist(obj.optInt(KEY_IS_EXIST) == 1);
            data.setUserPhone(obj.optString(KEY_USER_PHONE));
            data.setUserEmail(obj.optString(KEY_USER_EMAIL));
        } else {
            data.setErrorCode(obj.optInt("error_code"));
            data.setErrorMsg(obj.optString("error_msg"));
        }

        return data;
    }

    /**
     * Builds a member from one list entry with no status code. Unlike create(Bundle), it reads
     * mount_id, org_id and group_id, but it reads none of the enable flags, is_member, is_exist or
     * the account phone and email. A null object gives null.
     */
    public static MemberData create(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        MemberData data = new MemberData();

        data.setName(obj.optString(KEY_MEMBER_NAME));
        data.setMemberId(obj.optInt(KEY_MEMBER_ID));
        data.setPhone(obj.optString(KEY_MEMBER_PHONE));
        data.setEmail(obj.optString(KEY_MEMBER_EMAIL));
        data.setMemberLetter(obj.optString(KEY_MEMBER_LETTER));
        data.setMountId(obj.optInt(KEY_MOUNT_ID));
        data.setOrgId(obj.optInt(KEY_ORG_ID));
        data.setGroupId(obj.optInt(KEY_GROUP_ID));
        data.setMemberTitle(obj.optString(KEY_MEMBER_TITTLE));
        data.setState(obj.optInt(KEY_MEMBER_STATE));
        data.setEntId(obj.optInt(KEY_ENT_ID));
        data.setOutId(obj.optString(KEY_OUT_ID));

        return data;
    }

    /**
     * Keeps only id, name, email and permissions.
     */
    public static MemberData createPermissionData(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        MemberData data = new MemberData();

        data.setMemberId(obj.optInt(KEY_MEMBER_ID));
        data.setName(obj.optString(KEY_MEMBER_NAME));
        data.setEmail(obj.optString(KEY_MEMBER_EMAIL));

        JSONArray permissionJsonArr = obj.optJSONArray(KEY_PERMISSIONS);
        ArrayList<String> permissionArr = new ArrayList<>();
        // The null check in the loop condition turns a missing or non-array permissions value into
        // an empty list, which setPermissions then sorts.
        for (int i = 0; permissionJsonArr != null && i < permissionJsonArr.length(); i++) {
            permissionArr.add(permissionJsonArr.optString(i));
        }
        data.setPermissions(permissionArr);

        return data;
    }

    /**
     * Uses the same keys as createPermissionData. The permissions entry is the stored list itself,
     * which is null if setPermissions was given null.
     */
    public HashMap<String, Object> getPermissionHashMap() {
        HashMap<String, Object> map = new HashMap<>();

        map.put(KEY_MEMBER_ID, memberId);
        map.put(KEY_MEMBER_NAME, name);
        map.put(KEY_MEMBER_EMAIL, email);
        map.put(KEY_PERMISSIONS, permissions);

        return map;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Compares only memberId, email, memberLetter, logUrl, name and phone; roles, state, entId and
     * the other fields play no part. When email, memberLetter, logUrl or name is null on this
     * side, the other side may be null or empty. For phone, a null or empty value on this side
     * matches a null or empty value on the other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MemberData that = (MemberData) o;

        if (memberId != that.memberId) return false;
        if (email != null) {
            if (!email.equals(that.email)) return false;
        } else if (!TextUtils.isEmpty(that.email)) {
            return false;
        }
        if (memberLetter != null) {
            if (!memberLetter.equals(that.memberLetter)) return false;
        } else if (!TextUtils.isEmpty(that.memberLetter)) {
            return false;
        }
        if (logUrl != null) {
            if (!logUrl.equals(that.logUrl)) return false;
        } else if (!TextUtils.isEmpty(that.logUrl)) {
            return false;
        }
        if (name != null) {
            if (!name.equals(that.name)) return false;
        } else if (!TextUtils.isEmpty(that.name)) {
            return false;
        }
        if (!TextUtils.isEmpty(phone)) {
            if (!phone.equals(that.phone)) return false;
        } else if (!TextUtils.isEmpty(that.phone)) {
            return false;
        }

        return true;
    }

    /**
     * Hashes the same six fields as equals. A null field adds 0, and an empty String's hashCode is
     * also 0, so name null and name "" give the same result, as equals needs when it treats them
     * alike.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (logUrl != null ? logUrl.hashCode() : 0);
        result = 31 * result + memberId;
        result = 31 * result + (memberLetter != null ? memberLetter.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (phone != null ? phone.hashCode() : 0);
        return result;
    }

    @Override
    public ImageLoadAble.ImageType getAvatarType() {
        return ImageLoadAble.ImageType.MEMBER;
    }

    /**
     * Goes through getLogUrl, so a member without a stored URL gets the one derived from memberId.
     */
    @Override
    public String getAvatarUrl() {
        return getLogUrl();
    }

    public String getOutId() {
        return outId;
    }

    public void setOutId(String outId) {
        this.outId = outId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * uc api 需要传递组织成员角色参数
     */
    public String getUcMemberRole() {
        // Returns "org_create" as soon as a -1 role is found. For any other role, a match in the
        // enterprise's role list whose property is ent org sets "ent_org". That break leaves only
        // the inner loop, so later roles are still checked and a later -1 replaces the value. For
        // example, roleArr [5, -1] with role 5 marked ent org gives "org_create". Without a match,
        // or with an empty roleArr, the result is empty.
        String UcMemberRole = "";
        // When no EntData exists for entId, only a -1 role can change the result.
        EntData entData = MountDataBaseManager.getInstance().getEntDataFromEntId(entId);
        for (int role : roleArr) {
            if (role == -1) {
                UcMemberRole = "org_create";
                break;
            } else {
                if (entData != null) {
                    for (EntRoleData roleData : entData.getRoleList()) {
                        if (roleData.getId() == role && roleData.getPropertyData().isEntOrg()) {
                            UcMemberRole = "ent_org";
                            break;
                        }
                    }
                }
            }
        }
        return UcMemberRole;
    }

    /**
     * 是否是该组织的企业管理员
     */
    public boolean isEntOrg() {
        // True when any id in roleArr equals the id of a role in the enterprise's role list whose
        // property data is ent org. -1 gets no special treatment here, and a missing EntData or an
        // empty roleArr gives false.
        boolean isEntOrg = false;
        EntData entData = MountDataBaseManager.getInstance().getEntDataFromEntId(entId);
        for (int role : roleArr) {
            if (entData != null) {
                for (EntRoleData roleData : entData.getRoleList()) {
                    if (roleData.getId() == role && roleData.getPropertyData().isEntOrg()) {
                        isEntOrg = true;
                        break;
                    }
                }
            }
        }
        return isEntOrg;
    }

    /**
     * 是否是该组织的管理员
     */
    public boolean isOrgCreate() {
        // True when roleArr holds -1; the loop stops at the first one.
        boolean isOrgCreate = false;
        for (int role : roleArr) {
            if (role == -1) {
                isOrgCreate = true;
                break;
            }
        }
        return isOrgCreate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor. Each boolean goes as one byte, 1 for
        // true and 0 for false.
        dest.writeString(name);
        dest.writeInt(memberId);
        dest.writeInt(mountId);
        dest.writeInt(orgId);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(memberLetter);
        dest.writeString(memberTitle);
        dest.writeInt(groupId);
        dest.writeString(logUrl);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(memberType);
        dest.writeInt(state);
        dest.writeInt(entId);
        dest.writeString(outId);
        dest.writeList(roleArr);
        dest.writeList(permissions);
        dest.writeList(permissionString);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeByte((byte) (isEntMember ? 1 : 0));
        dest.writeByte((byte) (isExist ? 1 : 0));
    }

    @Override
    public void setChecked(boolean check) {
        checked = check;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    public boolean isEnableManageMember() {
        return enableManageMember;
    }

    public void setEnableManageMember(boolean enableManageMember) {
        this.enableManageMember = enableManageMember;
    }

    public boolean isEnablePublishNotice() {
        return enablePublishNotice;
    }

    public void setEnablePublishNotice(boolean enablePublishNotice) {
        this.enablePublishNotice = enablePublishNotice;
    }

    public boolean isEnableCreateOrg() {
        return enableCreateOrg;
    }

    public void setEnableCreateOrg(boolean enableCreateOrg) {
        this.enableCreateOrg = enableCreateOrg;
    }
}
