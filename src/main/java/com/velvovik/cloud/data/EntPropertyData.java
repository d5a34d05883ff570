/*
 * Parses the property text kept by EntData into five permission flags and a list of group numbers.
 * The static create method does all the parsing; it reads each flag as an int, where only 1 means
 * true, and pulls every run of digits out of enable_manage_groups. The raw groups text is kept
 * alongside the parsed list, and the setters only store values without recomputing anything.
 */
package com.velvovik.cloud.data;

import android.text.TextUtils;

import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.DebugFlag;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class EntPropertyData extends BaseData {


    private static final String KEY_ENABLE_MANAGE_MEMBER = "enable_manage_member";
    private static final String KEY_ENABLE_CREATE_ORG = "enable_create_org";
    private static final String KEY_ENABLE_PUBLISH_NOTICE = "enable_publish_notice";
    private static final String KEY_ENT_ADMIN = "ent_admin";
    private static final String KEY_ENT_SUPER_ADMIN = "ent_super_admin";
    private static final String KEY_ENABLE_MANAGE_GROUPS = "enable_manage_groups";

    private boolean enableManageMember;
    private boolean enableCreateOrg;
    private boolean enablePublishNotice;
    private boolean entAdmin;
    private boolean entSuperAdmin;

    /**
     * Raw enable_manage_groups text; manageGroupArr holds the numbers found in it.
     */
    private String enableManageGroupsString;

    private ArrayList<Integer> manageGroupArr;

    public ArrayList<Integer> getManageGroupArr() {
        return manageGroupArr;
    }

    public void setManageGroupArr(ArrayList<Integer> manageGroupArr) {
        this.manageGroupArr = manageGroupArr;
    }

    /**
     * Null text, or text that does not parse as a JSON object, gives null, and the object made
     * first is dropped. Otherwise manageGroupArr is always a list, empty when the groups value is
     * missing or empty.
     */
    public static EntPropertyData create(String property){
        EntPropertyData entPropertyData = new EntPropertyData();
        if (property == null) {
            entPropertyData = null;
        } else {
            JSONObject jsonRoot = null;
            try {
                jsonRoot = NBSJSONObjectInstrumentation.init(property);
            } catch (JSONException e){
                e.printStackTrace();
            }
            if(jsonRoot == null){
                entPropertyData = null;
            } else {
                entPropertyData.setEnableManageMember(jsonRoot.optInt(KEY_ENABLE_MANAGE_MEMBER) == 1);
                entPropertyData.setEnableCreateOrg(jsonRoot.optInt(KEY_ENABLE_CREATE_ORG) == 1);
                entPropertyData.setEnablePublishNotice(jsonRoot.optInt(KEY_ENABLE_PUBLISH_NOTICE) == 1);
                entPropertyData.setEntAdmin(jsonRoot.optInt(KEY_ENT_ADMIN) == 1);
                entPropertyData.setEntSuperAdmin(jsonRoot.optInt(KEY_ENT_SUPER_ADMIN) == 1);
                entPropertyData.setEnableManageGroupsString(jsonRoot.optString(KEY_ENABLE_MANAGE_GROUPS));
                ArrayList<Integer> manageGroupsList = new ArrayList<Integer>();

                // collect every number found in the groups string
                if (!TextUtils.isEmpty(entPropertyData.getEnableManageGroupsString())) {
                    // Any run of digits counts, whatever separates the runs. For example "[3,12]"
                    // gives 3 and 12, and "g-7" gives 7 because the minus sign is not part of the
                    // match. Order and duplicates are kept.
                    Pattern p = Pattern.compile("(\\d+)");
                    Matcher m = p.matcher(entPropertyData.getEnableManageGroupsString());
                    while (m.find()) {
                        try {
                            // A digit run too large for an int, such as 99999999999, throws
                            // NumberFormatException. It is logged, that number is skipped, and the
                            // scan goes on.
                            manageGroupsList.add(Integer.valueOf(m.group(0)));
                        } catch (NumberFormatException e) {
                            DebugFlag.logException("createEnableManageGroups", e.getMessage());
                        }
                    }
                }

                entPropertyData.setManageGroupArr(manageGroupsList);

            }
        }

        return entPropertyData;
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

    public boolean isEntAdmin() {
        return entAdmin;
    }

    public void setEntAdmin(boolean entAdmin) {
        this.entAdmin = entAdmin;
    }

    public boolean isEntSuperAdmin() {
        return entSuperAdmin;
    }

    public void setEntSuperAdmin(boolean entSuperAdmin) {
        this.entSuperAdmin = entSuperAdmin;
    }


    public String getEnableManageGroupsString() {
        return enableManageGroupsString;
    }

    /**
     * Stores the text only; manageGroupArr is not recomputed from it.
     */
    public void setEnableManageGroupsString(String enableManageGroupsString) {
        this.enableManageGroupsString = enableManageGroupsString;
    }

}
