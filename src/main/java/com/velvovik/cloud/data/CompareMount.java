/*
 * Holds one mounted library's membership and storage details, built from server JSON by three
 * factories. create(JSONObject) reads list entries, createSearch reads search hits, and
 * create(Bundle) reads a single response made of a "code" int and a "response" string. Each
 * factory fills fields through the setters. setProperty and setRoleString also derive propertyData
 * and roleArr from their raw strings, so those setters must run for the derived values to exist.
 * equals and hashCode cover the same set of fields, and getOrgName can rewrite orgName when it is
 * read.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.data.ImageLoadAble;
import com.velvovik.library.util.DebugFlag;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@NBSInstrumented
public class CompareMount extends BaseData implements ImageLoadAble {
    /**
     * Log tag passed to DebugFlag when the role id string cannot be parsed.
     */
    private final static String TAG = "CompareMount";

    /**
     * JSON field names read by the factories. KEY_ADMIN_NAME and KEY_ADMIN_ID are read only by
     * createSearch, which puts them into createrName and memberId in place of member_name and
     * member_id.
     */
    private final static String KEY_MOUNTID = "mount_id";
    private final static String KEY_MEMBER_NAME = "member_name";
    private final static String KEY_MEMBER_EMAIL = "member_email";
    private final static String KEY_ADMIN_NAME = "admin_name";
    private final static String KEY_MEMBER_ID = "member_id";
    private final static String KEY_ADMIN_ID = "admin_id";
    private final static String KEY_MEMBER_TYPE = "member_type";
    private final static String KEY_ORGID = "org_id";
    private static final String KEY_ENTID = "ent_id";
    private final static String KEY_ORGNAME = "org_name";
    private final static String KEY_SIZE_USE = "size_use";
    private final static String KEY_SIZE_TOTAL = "size_total";
    private final static String KEY_SIZE_ORG_USE = "size_org_use";
    private final static String KEY_SIZE_ORG_TOTAL = "size_org_total";
    private final static String KEY_ORG_DESCRIPTION = "org_description";
    private final static String KEY_MEMBER_COUNT = "member_count";
    private final static String KEY_ORG_LOGO_URL = "org_logo_url";
    private final static String KEY_PROPERTY = "property";
    private static final String KEY_OWNER_MEMBER_ID = "owner_member_id";
    private static final String KEY_GROUP_COUNT = "group_count";
    private final static String KEY_ADD_DATELINE = "add_dateline";
    private final static String KEY_ORG_TYPE = "org_type";
    private final static String KEY_STORAGE_POINT = "storage_point";
    private final static String KEY_ROLE_IDS = "role_ids";

    private int mountId;
    private String createrName;
    private int orgId;
    private int entId;
    private String orgName;
    /**
     * Sizes in use and in total. When the key is missing, create(JSONObject) and create(Bundle)
     * store -2, but createSearch stores 0.
     */
    private long use;
    private long total;
    /**
     * Library-level sizes. create(Bundle) never reads their keys; it copies use and total here
     * only when entId is positive.
     */
    private long orgUse;
    private long orgTotal;
    private String orgLogUrl;
    private int memberId;
    /**
     * Starts as an empty string, so getEmail on a fresh instance returns "" rather than null.
     */
    private String email = "";
    /**
     * -1 until a factory or setter runs. The factories use optInt, which stores 0 for a missing
     * key. In create(Bundle) this can be a MemberType ordinal, such as 2 for EDITOR.
     */
    private int type = -1;
    /**
     * isHeader and selected are set only through their setters and take no part in equals or
     * hashCode.
     */
    private boolean isHeader;
    private String orgDesc;
    private int memberCount;
    private String property;
    private String storagePoint;
    private boolean selected;
    private long addDateline;
    private int orgType;
    /**
     * Derived from property by PropertyData.generateMountPropertyData. It stays null until the
     * full constructor, setProperty(..., true) or create(JSONObject) computes it; createSearch
     * never sets it.
     */
    private PropertyData propertyData;
    private int ownerMemerId;
    private int groupCount;
    private String roleString;
    /**
     * Starts empty. It is replaced only by a successful parse in setRoleString or by setRoleArr.
     */
    private ArrayList<Integer> roleArr = new ArrayList<Integer>();

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean isHeader) {
        this.isHeader = isHeader;
    }

    public void setMemberCount(int count) {
        this.memberCount = count;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public String getProperty() {
        return property;
    }

    /**
     * Stores the raw string and regenerates propertyData only when tobePropertyData is true. With
     * false, propertyData keeps its old value, so the caller must derive it separately, as
     * create(JSONObject) does as its last step.
     */
    public void setProperty(final String property, boolean tobePropertyData) {
        this.property = property;
        if (tobePropertyData) {
            this.propertyData = PropertyData.generateMountPropertyData(this.property);
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    /**
     * Used through ordinal(), so reordering these constants changes the stored type numbers:
     * SUPER_MANAGER is 0 and EDITOR is 2.
     */
    public enum MemberType {
        SUPER_MANAGER, MANAGER, EDITOR, BOOKER, VIEWER, PREVIEWER
    }

    @Override
    public ImageType getAvatarType() {
        return ImageType.LIBRARY;
    }

    /**
     * Pairs with the LIBRARY image type above, so image loading shows the library logo URL.
     */
    @Override
    public String getAvatarUrl() {
        return getOrgLogUrl();
    }

    public String getStoragePoint() {
        return storagePoint;
    }

    public void setStoragePoint(String storagePoint) {
        this.storagePoint = storagePoint;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getOrgLogUrl() {
        return orgLogUrl;
    }

    public void setOrgLogUrl(String orgLogUrl) {
        this.orgLogUrl = orgLogUrl;
    }

    public CompareMount() {
    }

    /**
     * Unlike the JSON factories, this constructor sets every size and count directly and always
     * derives propertyData from property. memberId, email and the roles keep their defaults.
     */
    public CompareMount(int mountid, String name, int oid, int entId, String orgname, long use, long total,
                        long orguse, long orgtotal, String orgLogUrl, String orgDescription, int type, String property, int orgType,
                        long addDateline, int memberCount, int ownerMemerId, int groupCount, String storagePoint) {
        this.mountId = mountid;
        this.createrName = name;
        this.orgId = oid;
        this.entId = entId;
        this.orgName = orgname;
        this.use = use;
        this.total = total;
        this.orgUse = orguse;
        this.orgTotal = orgtotal;
        this.orgDesc = orgDescription;
        this.orgLogUrl = orgLogUrl;
        this.type = type;
        this.property = property;
        this.propertyData = PropertyData.generateMountPropertyData(this.property);
        this.orgType = orgType;
        this.addDateline = addDateline;
        this.memberCount = memberCount;
        this.ownerMemerId = ownerMemerId;
        this.groupCount = groupCount;
        this.storagePoint = storagePoint;
    }

    public ArrayList<Integer> getRoleArr() {
        return roleArr;
    }

    public void setRoleArr(ArrayList<Integer> roleArr) {
        this.roleArr = roleArr;
    }

    public String getRoleString() {
        return roleString;
    }

    /**
     * Parses a JSON array string such as "[1,3]" into roleArr [1, 3]. optInt turns a non-numeric
     * element into 0. If parsing throws, the error is logged and roleArr keeps its previous list,
     * but roleString is still set to the raw input.
     */
    public void setRoleString(String roleString) {
        try {
            JSONArray arr = NBSJSONArrayInstrumentation.init(roleString);
            ArrayList<Integer> roleIds = new ArrayList<Integer>();
            for (int i = 0; i < arr.length(); i++) {
                roleIds.add(arr.optInt(i));
            }
            roleArr = roleIds;
        } catch (Exception e) {
            DebugFlag.logException(TAG, "setRoleString json parse exception"
                    + roleString);
        }
        this.roleString = roleString;
    }

    public long getAddDateline() {
        return addDateline;
    }

    public void setAddDateline(long addDateline) {
        this.addDateline = addDateline;
    }

    public int getOrgType() {
        return orgType;
    }

    public void setOrgType(int orgType) {
        this.orgType = orgType;
    }

    public long getOrgTotal() {
        return orgTotal;
    }

    public void setOrgTotal(long orgtotal) {
        this.orgTotal = orgtotal;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public String getCreaterName() {
        return createrName;
    }

    public void setCreaterName(String name) {
        this.createrName = name;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {

        // org type 20 is the personal library
        if (orgType == 20) {
            // This overwrites the field, not just the return value. From then on, equals, hashCode
            // and any direct read of orgName see the localized name instead of the server's.
            orgName = GKApplication.getInstance().getString(
                    R.string.yk_library_name_personal_library);
        }

        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public long getUse() {
        return use;
    }

    public void setUse(long use) {
        this.use = use;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getOrgUse() {
        return orgUse;
    }

    public void setOrgUse(long orgUse) {
        this.orgUse = orgUse;
    }

    public int getOwnerMemerId() {
        return ownerMemerId;
    }

    public void setOwnerMemerId(int ownerMemerId) {
        this.ownerMemerId = ownerMemerId;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int count) {
        this.groupCount = count;
    }

    /**
     * Returns null for null input. Missing keys fall back to optInt, optLong and optString
     * defaults of 0 or empty string. The exceptions are the four sizes, which fall back to -2, and
     * member_count, which falls back to -1.
     */
    public static CompareMount create(JSONObject obj) {
        CompareMount mount = null;
        if (obj != null) {
            mount = new CompareMount();

            mount.setMountId(obj.optInt(KEY_MOUNTID));
            mount.setCreaterName(obj.optString(KEY_MEMBER_NAME));
            mount.setEmail(obj.optString(KEY_MEMBER_EMAIL));
            mount.setMemberId(obj.optInt(KEY_MEMBER_ID));
            mount.setType(obj.optInt(KEY_MEMBER_TYPE));
            mount.setOrgId(obj.optInt(KEY_ORGID));
            mount.setEntId(obj.optInt(KEY_ENTID));
            mount.setOrgName(obj.optString(KEY_ORGNAME));
            mount.setOrgUse(obj.optLong(KEY_SIZE_ORG_USE, -2));
            mount.setOrgTotal(obj.optLong(KEY_SIZE_ORG_TOTAL, -2));
            mount.setOrgLogUrl(obj.optString(KEY_ORG_LOGO_URL));
            mount.setUse(obj.optLong(KEY_SIZE_USE, -2));
            mount.setTotal(obj.optLong(KEY_SIZE_TOTAL, -2));

            mount.setOrgDesc(obj.optString(KEY_ORG_DESCRIPTION));
            mount.setMemberCount(obj.optInt(KEY_MEMBER_COUNT, -1));
            // Passes false here, and propertyData is derived once at the end, after every field is
            // set.
            mount.setProperty(obj.optString(KEY_PROPERTY), false);
            mount.setOrgType(obj.optInt(KEY_ORG_TYPE));
            mount.setAddDateline(obj.optLong(KEY_ADD_DATELINE));
            mount.setOwnerMemerId(obj.optInt(KEY_OWNER_MEMBER_ID));
            mount.setGroupCount(obj.optInt(KEY_GROUP_COUNT));
            mount.setRoleString(obj.optString(KEY_ROLE_IDS));
            mount.setStoragePoint(obj.optString(KEY_STORAGE_POINT));
            mount.propertyData = PropertyData.generateMountPropertyData(mount.getProperty());
        }
        return mount;
    }

    /**
     * Reads the admin name and id instead of the member ones. Missing sizes and member_count
     * default to 0 rather than -2 and -1. Property, org type, dateline, owner, group count, roles,
     * storage point and propertyData are left unset.
     */
    public static CompareMount createSearch(JSONObject jsonObj) {
        CompareMount mount = null;
        if (jsonObj != null) {
            mount = new CompareMount();
            mount.setMountId(jsonObj.optInt(KEY_MOUNTID));
            mount.setCreaterName(jsonObj.optString(KEY_ADMIN_NAME));
            mount.setEmail(jsonObj.optString(KEY_MEMBER_EMAIL));
            mount.setMemberId(jsonObj.optInt(KEY_ADMIN_ID));
            mount.setType(jsonObj.optInt(KEY_MEMBER_TYPE));
            mount.setOrgId(jsonObj.optInt(KEY_ORGID));
            mount.setOrgName(jsonObj.optString(KEY_ORGNAME));
            mount.setOrgUse(jsonObj.optLong(KEY_SIZE_ORG_USE));
            mount.setOrgTotal(jsonObj.optLong(KEY_SIZE_ORG_TOTAL));
            mount.setOrgLogUrl(jsonObj.optString(KEY_ORG_LOGO_URL));
            mount.setUse(jsonObj.optLong(KEY_SIZE_USE));
            mount.setTotal(jsonObj.optLong(KEY_SIZE_TOTAL));
            mount.setOrgDesc(jsonObj.optString(KEY_ORG_DESCRIPTION));
            mount.setMemberCount(jsonObj.optInt(KEY_MEMBER_COUNT));
            mount.setEntId(jsonObj.optInt(KEY_ENTID));
        }
        return mount;
    }

    /**
     * Returns null when the "response" string cannot be parsed, including when the bundle itself
     * is null, since that read sits inside the try. Otherwise the "code" int decides: 200 fills
     * the fields, and any other code records only error_code and error_msg.
     */
    public static CompareMount create(Bundle o) {
        CompareMount mount = null;
        JSONObject jsonObj = null;
        try {
            jsonObj = NBSJSONObjectInstrumentation.init(o.getString("response"));
        } catch (Exception e) {
        }
        if (jsonObj != null) {
            mount = new CompareMount();

            // Bundle.getInt returns 0 for a missing key, so a bundle without "code" takes the
            // error branch.
            int code = o.getInt("code");
            mount.setCode(code);
            if (code == 200) {
                mount.setMountId(jsonObj.optInt(KEY_MOUNTID));
                mount.setCreaterName(jsonObj.optString(KEY_MEMBER_NAME));
                mount.setEmail(jsonObj.optString(KEY_MEMBER_EMAIL));
                mount.setMemberId(jsonObj.optInt(KEY_MEMBER_ID));
                mount.setOrgId(jsonObj.optInt(KEY_ORGID));
                mount.setEntId(jsonObj.optInt(KEY_ENTID));
                mount.setOrgName(jsonObj.optString(KEY_ORGNAME));
                mount.setOrgLogUrl(jsonObj.optString(KEY_ORG_LOGO_URL));
                mount.setUse(jsonObj.optLong(KEY_SIZE_USE, -2));
                mount.setTotal(jsonObj.optLong(KEY_SIZE_TOTAL, -2));
                // With a positive entId the mount's sizes also serve as the library's: use 500 and
                // total 1000 become orgUse 500 and orgTotal 1000. Otherwise orgUse and orgTotal
                // stay 0.
                if (mount.getEntId() > 0) {
                    mount.setOrgUse(mount.getUse());
                    mount.setOrgTotal(mount.getTotal());
                }
                // Any entry with a positive entId gets EDITOR's ordinal, 2, whatever member_type
                // says.
                mount.setType(mount.getEntId() > 0 ? MemberType.EDITOR
                        .ordinal() : jsonObj.optInt(KEY_MEMBER_TYPE));

                mount.setOrgDesc(jsonObj.optString(KEY_ORG_DESCRIPTION));
                mount.setMemberCount(jsonObj.optInt(KEY_MEMBER_COUNT, -1));
                mount.setOrgType(jsonObj.optInt(KEY_ORG_TYPE));
                mount.setAddDateline(jsonObj.optLong(KEY_ADD_DATELINE));
                mount.setOwnerMemerId(jsonObj.optInt(KEY_OWNER_MEMBER_ID));
                // Passes true, so propertyData is derived at once, unlike create(JSONObject).
                mount.setProperty(jsonObj.optString(KEY_PROPERTY), true);
                mount.setGroupCount(jsonObj.optInt(KEY_GROUP_COUNT));
                mount.setRoleString(jsonObj.optString(KEY_ROLE_IDS));
                mount.setStoragePoint(jsonObj.optString(KEY_STORAGE_POINT));
            } else {
                mount.setErrorCode(jsonObj.optInt("error_code"));
                mount.setErrorMsg(jsonObj.optString("error_msg"));
            }

        }
        return mount;
    }

    public PropertyData getPropertyData() {
        return propertyData;
    }

    /**
     * Compares ids, sizes, type, dates, names, description, logo URL, property, propertyData and
     * storagePoint. memberId, email, memberCount, owner, groupCount, roles and the selection and
     * header flags are ignored, so two mounts that differ only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CompareMount mount = (CompareMount) o;

        if (mountId != mount.mountId) return false;
        if (addDateline != mount.addDateline) return false;
        if (entId != mount.entId) return false;
        if (orgId != mount.orgId) return false;
        if (orgTotal != mount.orgTotal) return false;
        if (orgType != mount.orgType) return false;
        if (orgUse != mount.orgUse) return false;
        if (total != mount.total) return false;
        if (type != mount.type) return false;
        if (use != mount.use) return false;
        if (propertyData != null ? !propertyData.equals(mount.propertyData) : mount.propertyData != null) return false;
        if (createrName != null ? !createrName.equals(mount.createrName) : mount.createrName != null) return false;
        // When this description is null, the other one may be either null or empty. hashCode
        // hashes null and empty alike as 0. The logo URL check below follows the same rule.
        if (orgDesc != null ? !orgDesc.equals(mount.orgDesc) : !TextUtils.isEmpty(mount.orgDesc)) return false;
        if (orgLogUrl != null ? !orgLogUrl.equals(mount.orgLogUrl) : !TextUtils.isEmpty(mount.orgLogUrl)) return false;
        if (orgName != null ? !orgName.equals(mount.orgName) : mount.orgName != null) return false;
        if (property != null ? !property.equals(mount.property) : mount.property != null) return false;
        if (storagePoint != null ? !storagePoint.equals(mount.storagePoint) : mount.storagePoint != null) return false;

        return true;
    }

    /**
     * Folds the same fields that equals compares, using the 31-multiplier pattern. Each long
     * becomes an int by XORing its two halves, e.g. 0x100000005 gives 5 ^ 1 = 4.
     */
    @Override
    public int hashCode() {
        int result = mountId;
        result = 31 * result + (createrName != null ? createrName.hashCode() : 0);
        result = 31 * result + type;
        result = 31 * result + orgId;
        result = 31 * result + entId;
        result = 31 * result + (int) (use ^ (use >>> 32));
        result = 31 * result + (int) (total ^ (total >>> 32));
        result = 31 * result + (orgName != null ? orgName.hashCode() : 0);
        result = 31 * result + (int) (orgUse ^ (orgUse >>> 32));
        result = 31 * result + (int) (orgTotal ^ (orgTotal >>> 32));
        result = 31 * result + (!TextUtils.isEmpty(orgLogUrl) ? orgLogUrl.hashCode() : 0);
        result = 31 * result + (!TextUtils.isEmpty(orgDesc) ? orgDesc.hashCode() : 0);
        result = 31 * result + (property != null ? property.hashCode() : 0);
        result = 31 * result + (int) (addDateline ^ (addDateline >>> 32));
        result = 31 * result + orgType;
        result = 31 * result + (propertyData != null ? propertyData.hashCode() : 0);
        result = 31 * result + (storagePoint != null ? storagePoint.hashCode() : 0);
        return result;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getOrgDesc() {
        return orgDesc;
    }

    public void setOrgDesc(String orgDesc) {
        this.orgDesc = orgDesc;
    }
}
