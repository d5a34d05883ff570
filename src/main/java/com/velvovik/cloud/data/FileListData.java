/*
 * Turns a server reply carried in a Bundle (a JSON string under "response" and a status under
 * "code") into a file listing with its total count, or into an error code and message. Each of the
 * three factories parses the JSON first and returns null when that fails, then copies the code.
 * Only a code of exactly 200 fills count and list. Any other code, including the 0 that
 * Bundle.getInt gives when "code" is absent, fills error_code and error_msg instead and leaves
 * fileList null. Only create records the parent path, mount id and folder permission names, and it
 * hands these to every FileData it builds.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@NBSInstrumented
public class FileListData extends BaseData {

    private static final String KEY_LIST = "list";
    private static final String KEY_COUNT = "count";
    /**
     * The lookup key is spelled "permisson"; respelling it would make optJSONArray return null,
     * and every file would then get an empty permission list.
     */
    private static final String KEY_PERMISSON = "permisson";

    /**
     * Total reported under "count", or 0 if absent. It can exceed fileList.size() because entries
     * rejected by FileData.create are dropped.
     */
    private int count;
    private ArrayList<FileData> fileList;
    private String parentPath = "";
    private int mountId;

    /**
     * Used for a folder listing. parentPath and mountId are stored only on the 200 path, so an
     * error result keeps parentPath "" and mountId 0.
     */
    public static FileListData create(Bundle bundle, String parentPath, int mountId) {
        JSONObject json = null;
        // Parse failures are swallowed here. A caller gets the same null return for a missing or
        // malformed response as for any other exception raised while parsing.
        try {
            json = NBSJSONObjectInstrumentation.init(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) return null;

        FileListData fileListData = new FileListData();
        int code = bundle.getInt("code");
        fileListData.setCode(code);

        if (code == 200) {
            fileListData.setCount(json.optInt(KEY_COUNT));
            fileListData.setParentPath(parentPath);
            fileListData.setMountId(mountId);
            JSONArray jsonArray = json.optJSONArray(KEY_LIST);

            // The names are read once, and the same list object is passed to every FileData. A
            // missing array yields an empty list rather than null. Non-string elements are turned
            // into text by optString.
            ArrayList<String> permissionList = new ArrayList<>();

            JSONArray permissionJsonArray = json.optJSONArray(KEY_PERMISSON);

            if (permissionJsonArray != null) {
                for (int i = 0; i < permissionJsonArray.length(); i++) {
                    String name = permissionJsonArray.optString(i);
                    permissionList.add(name);
                }
            }

            if (jsonArray != null) {

                ArrayList<FileData> list = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    // optJSONObject gives null for an element that is not an object. Any entry for
                    // which FileData.create returns null is skipped, so list positions need not
                    // match the JSON array.
                    FileData fileData = FileData.create(jsonArray.optJSONObject(i), parentPath, permissionList);
                    if (fileData != null) list.add(fileData);
                }

                fileListData.setFileList(list);
            } else {
                // A 200 reply without "list" still gets an empty list, so callers on the success
                // path can iterate without a null check.
                fileListData.setFileList(new ArrayList<FileData>());
            }

        } else {
            fileListData.setErrorCode(json.optInt("error_code"));
            fileListData.setErrorMsg(json.optString("error_msg"));
        }

        return fileListData;
    }

    /**
     * Same parsing as create, but FileData.create gets only the JSON object. parentPath stays "",
     * mountId stays 0, and no permission names are read.
     */
    public static FileListData createCollectData(Bundle bundle) {
        JSONObject json = null;
        try {
            json = NBSJSONObjectInstrumentation.init(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) return null;

        FileListData fileListData = new FileListData();
        int code = bundle.getInt("code");
        fileListData.setCode(code);

        if (code == 200) {
            fileListData.setCount(json.optInt(KEY_COUNT));

            JSONArray jsonArray = json.optJSONArray(KEY_LIST);

            if (jsonArray != null) {

                ArrayList<FileData> list = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    FileData fileData = FileData.create(jsonArray.optJSONObject(i));
                    if (fileData != null) list.add(fileData);
                }

                fileListData.setFileList(list);
            } else {
                fileListData.setFileList(new ArrayList<FileData>());
            }
        } else {
            fileListData.setErrorCode(json.optInt("error_code"));
            fileListData.setErrorMsg(json.optString("error_msg"));
        }

        return fileListData;
    }

    /**
     * Follows the same steps as createCollectData, including the null return on unparseable JSON
     * and the empty list for a 200 reply with no "list".
     */
    public static FileListData createLastVisitFile(Bundle bundle) {
        JSONObject json = null;
        try {
            json = NBSJSONObjectInstrumentation.init(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) return null;

        FileListData fileListData = new FileListData();
        int code = bundle.getInt("code");
        fileListData.setCode(code);

        if (code == 200) {
            fileListData.setCount(json.optInt(KEY_COUNT));
            JSONArray jsonArray = json.optJSONArray(KEY_LIST);
            if (jsonArray != null) {

                ArrayList<FileData> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    FileData fileData = FileData.create(jsonArray.optJSONObject(i));
                    if (fileData != null) {
                        list.add(fileData);
                    }
                }
                fileListData.setFileList(list);
            } else {
                fileListData.setFileList(new ArrayList<FileData>());
            }
        } else {
            fileListData.setErrorCode(json.optInt("error_code"));
            fileListData.setErrorMsg(json.optString("error_msg"));
        }

        return fileListData;
    }


    /**
     * code, error_code and error_msg are fields inherited from BaseData; these overrides read and
     * write them directly.
     */
    @Override
    public int getCode() {
        return code;
    }

    @Override
    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public int getErrorCode() {
        return error_code;
    }

    @Override
    public void setErrorCode(int error_code) {
        this.error_code = error_code;
    }

    @Override
    public String getErrorMsg() {
        return error_msg;
    }

    @Override
    public void setErrorMsg(String error_msg) {
        this.error_msg = error_msg;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<FileData> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<FileData> fileList) {
        this.fileList = fileList;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }
}
