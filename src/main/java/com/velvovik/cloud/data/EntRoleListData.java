/*
 * Parses a role list reply bundle into EntRoleData entries and builds two lookups keyed by each
 * role's member type.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.util.SparseArray;

import com.velvovik.library.data.BaseData;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONObject;

@NBSInstrumented
public class EntRoleListData extends BaseData {

    private ArrayList<EntRoleData> list;


    /**
     * Returns null when the response text is missing or does not parse. On code 200 the list value
     * is taken back as JSON text with optString and reparsed by EntData.generateEntRoleList, so a
     * missing key gives a null list. Any other code copies error_code and error_msg instead.
     */
    public static EntRoleListData create(Bundle bundle) {
        JSONObject jsonRoot = null;
        try {
            String jsonString = bundle.getString("response");
            jsonRoot = NBSJSONObjectInstrumentation.init(jsonString);
        } catch (Exception e) {
        }

        if(jsonRoot == null){
            return null;
        }

        EntRoleListData entDataList = new EntRoleListData();
        int code = bundle.getInt("code");
        entDataList.setCode(code);

        if (code == 200) {
            entDataList.setList(EntData.generateEntRoleList(jsonRoot.optString("list")));
        }else{
            entDataList.setErrorCode(jsonRoot.optInt("error_code"));
            entDataList.setErrorMsg(jsonRoot.optString("error_msg"));
        }

        return entDataList;
    }

    public ArrayList<EntRoleData> getList() {
        return list;
    }

    public void setList(ArrayList<EntRoleData> list) {
        this.list = list;
    }

    /**
     * Maps member type to role name. A null list gives an empty map, and when two roles share a
     * member type the later one in the list wins, since put replaces the earlier value.
     */
    public SparseArray<String> generateRoleMapName(){

        SparseArray<String> map = new SparseArray<>();

        if (list!= null) {
            for (EntRoleData entRoleData : list) {
                map.put(entRoleData.getMemberType(), entRoleData.getName());
            }
        }

        return map;
    }

    /**
     * Uses the same keys and the same last-one-wins rule as generateRoleMapName, but maps each key
     * to the whole role entry.
     */
    public SparseArray<EntRoleData> generateRoleMap(){

        SparseArray<EntRoleData> map = new SparseArray<>();

        if (list!= null) {
            for (EntRoleData entRoleData : list) {
                map.put(entRoleData.getMemberType(), entRoleData);
            }
        }

        return map;
    }

}
