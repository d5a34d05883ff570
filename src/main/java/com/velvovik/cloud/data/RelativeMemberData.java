/*
 * Holds one member's binding to an org and mount, parsed from a JSON object, and converts lists of
 * these into MemberData. It does not extend BaseData, so it carries no status or error fields.
 * Roles arrive two ways: as a single roleId, and as role_ids JSON array text that setRoleString
 * parses into roleArr.
 */
package com.velvovik.cloud.data;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class RelativeMemberData {

    private int orgId;
    private int mountId;
    private int memberId;
    private int entId;
    private int memberType;
    private String memberFilter;
    private int roleId;
    private int state;
    private long addTime;
    private String memberName;
    private String memberLetter;
    /**
     * Starts as an empty list, so getRoleArr is non-null even when role_ids was absent or failed
     * to parse.
     */
    private ArrayList<Integer> roleArr = new ArrayList<>();
    private String memberEmail;
    private String roleString;
    private String outId;

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public String getMemberFilter() {
        return memberFilter;
    }

    public void setMemberFilter(String memberFilter) {
        this.memberFilter = memberFilter;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getMemberLetter() {
        return memberLetter;
    }

    public void setMemberLetter(String memberLetter) {
        this.memberLetter = memberLetter;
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
     * Parses the text as a JSON array of ints: "[2,5]" gives roleArr [2, 5], and any non-numeric
     * element is read as 0 by optInt. roleArr is replaced only after the whole array is read, so
     * on a parse error it keeps its previous contents. roleString is stored in both cases.
     */
    public void setRoleString(String roleString) {
        try {
            JSONArray jsonArray = NBSJSONArrayInstrumentation.init(roleString);
            ArrayList<Integer> roleIds = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                roleIds.add(jsonArray.optInt(i));
            }
            this.roleArr = roleIds;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.roleString = roleString;
    }

    /**
     * Returns null for null input. Missing keys give 0, 0L or an empty string.
     */
    public static RelativeMemberData create(JSONObject jsonObject) {
        RelativeMemberData data;
        if (jsonObject == null) {
            data = null;
        } else {
            data = new RelativeMemberData();
            data.setOrgId(jsonObject.optInt("org_id"));
            data.setMountId(jsonObject.optInt("mount_id"));
            data.setEntId(jsonObject.optInt("ent_id"));
            data.setMemberId(jsonObject.optInt("member_id"));
            data.setMemberFilter(jsonObject.optString("member_filter"));
            data.setMemberType(jsonObject.optInt("member_type"));
            data.setRoleId(jsonObject.optInt("role_id"));
            data.setState(jsonObject.optInt("state"));
            data.setAddTime(jsonObject.optLong("addtime"));
            data.setMemberLetter(jsonObject.optString("member_letter"));
            data.setMemberName(jsonObject.optString("member_name"));
            data.setMemberEmail(jsonObject.optString("member_email"));
            // setRoleString runs only when the key is present; otherwise roleArr stays empty.
            // optString turns an array value into its JSON text, which setRoleString then parses
            // back.
            if (jsonObject.has("role_ids")) {
                data.setRoleString(jsonObject.optString("role_ids"));
            }
            data.setOutId(jsonObject.optString("out_id"));
        }
        return data;
    }

    public String getMemberEmail() {
        return memberEmail;
    }

    public void setMemberEmail(String memberEmail) {
        this.memberEmail = memberEmail;
    }

    /**
     * Builds one new MemberData per entry, in input order. It copies the ids, letter, type, name,
     * state, email, role list and out id; orgId, roleId, memberFilter and addTime are not copied.
     * The roleArr list object itself is passed to setRoleArr. The list and each of its elements
     * must be non-null.
     */
    public static ArrayList<MemberData> createMemberList(ArrayList<RelativeMemberData> list) {
        ArrayList<MemberData> memberDatas = new ArrayList<>();
        for (RelativeMemberData relativeData : list) {
            MemberData memberData = new MemberData();
            memberData.setEntId(relativeData.getEntId());
            memberData.setMountId(relativeData.getMountId());
            memberData.setMemberId(relativeData.getMemberId());
            memberData.setMemberLetter(relativeData.getMemberLetter());
            memberData.setMemberType(relativeData.getMemberType());
            memberData.setName(relativeData.getMemberName());
            memberData.setState(relativeData.getState());
            memberData.setEmail(relativeData.getMemberEmail());
            memberData.setRoleArr(relativeData.getRoleArr());
            memberData.setOutId(relativeData.getOutId());
            memberDatas.add(memberData);

        }
        return memberDatas;
    }

    public String getOutId() {
        return outId;
    }

    public void setOutId(String outId) {
        this.outId = outId;
    }
}
