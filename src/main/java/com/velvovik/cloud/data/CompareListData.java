/*
 * Parses a file-listing reply from a Bundle into a list of FileData, together with the server's
 * version and dateline, and tags it with the path it was requested for. create returns null when
 * "response" is not a JSON object.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.DebugFlag;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompareListData extends BaseData {

    private static final String KEY_LIST = "list";
    private static final String KEY_DATELINE = "dateline";
    private static final String KEY_VERSION = "version";

    private ArrayList<FileData> list;
    private int version;
    private long dateline;

    /**
     * Empty by default, so getRequestPath is non-null until create stores fullPath.
     */
    private String requestPath = "";

    public ArrayList<FileData> getList() {
        return list;
    }

    public void setList(ArrayList<FileData> mItemList) {
        this.list = mItemList;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int mVersion) {
        this.version = mVersion;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long mDateline) {
        this.dateline = mDateline;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public CompareListData() {

    }

    public static CompareListData create(Bundle b, String fullPath){
        DebugFlag.logInfo("sql", "CompareListData create");
        JSONObject jsonRoot = null;

        try {
            jsonRoot = new JSONObject(b.getString("response"));
        } catch (Exception e) {
        }

        if (jsonRoot == null) {
            return null;
        }

        CompareListData data = new CompareListData();
        int code = b.getInt("code");

        // Path, dateline and version are stored before the status check, so they are set even on
        // an error reply, with 0 when the keys are absent.
        data.setRequestPath(fullPath);
        data.setDateline(jsonRoot.optLong(KEY_DATELINE));
        data.setVersion(jsonRoot.optInt(KEY_VERSION));
        data.setCode(code);

        if (code == 200) {
            JSONArray fileArray = jsonRoot.optJSONArray(KEY_LIST);

            // A missing or non-array "list" gives an empty list rather than null. Entries for
            // which FileData.create returns null are dropped, so the list can be shorter than the
            // array. Each entry gets a new empty ArrayList as its second argument.
            if (fileArray != null) {
                ArrayList<FileData> fileDatas = new ArrayList<>();
                for (int i = 0; i < fileArray.length() ; i++) {
                    JSONObject jsonObject = fileArray.optJSONObject(i);
                    FileData fileData = FileData.create(jsonObject, new ArrayList<String>());
                    if (fileData != null) {
                        fileDatas.add(fileData);
                    }
                }
                data.setList(fileDatas);
            }else {
                data.setList(new ArrayList<FileData>());
            }
        } else {
            data.setErrorCode(jsonRoot.optInt("error_code"));
            data.setErrorMsg(jsonRoot.optString("error_msg"));
        }
        return data;
    }
}
