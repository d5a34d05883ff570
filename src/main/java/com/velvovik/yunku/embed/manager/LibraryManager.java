/*
 * Singleton entry point through which the host app acts on libraries (mounts). viewLibrary builds
 * an intent for FileListActivity; when the hash resolves to a locally stored file, it adds extras
 * so the list opens at that file. getMountDataByMountId turns a locally stored mount into a JSON
 * string, or into an error object. createLibrary hands the work to LibraryFragment.
 */
package com.velvovik.yunku.embed.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.MountDataBaseManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宿主应用对库的操作：打开库、取库信息、新建库
 */
public class LibraryManager {

    private static final LibraryManager INSTANCE = new LibraryManager();

    private LibraryManager() {
    }

    public static LibraryManager getInstance() {
        return INSTANCE;
    }

    /**
     * 打开库的文件列表；hash 不为空时定位到该文件
     */
    public void viewLibrary(Context context, int mountId, String hash) {
        Intent intent = new Intent(context, FileListActivity.class);
        intent.putExtra("mount_id", mountId);
        // A null or empty hash, or one with no local file record, opens the library at its root
        // with no redirect extras.
        if (!TextUtils.isEmpty(hash)) {
            FileData fileData = FileDataBaseManager.getInstance().getFileByHash(mountId, hash);
            if (fileData != null) {
                intent.putExtra("fullpath", fileData.getFullpath());
                intent.putExtra("dir", fileData.getDir());
                intent.putExtra("is_redirect", true);
            }
        }
        // Android throws when an activity is started from a non-activity context, such as the
        // application, unless the new-task flag is set.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * @return 本地保存的库信息（json）；库不在本地时返回错误
     */
    public String getMountDataByMountId(int mountId) {
        CompareMount mount = MountDataBaseManager.getInstance().getMountByMountId(mountId);
        JSONObject json = new JSONObject();
        try {
            // A record whose mount id is 0 is treated the same as a missing one.
            if (mount == null || mount.getMountId() == 0) {
                // The error shape is {"error": 40402, "message": ...}, with the message taken from
                // ErrorString for that code.
                json.put("error", 40402);
                json.put("message", com.velvovik.yunku.embed.internal.ErrorString.getErrorString(40402));
            } else {
                json.put("mount_id", mount.getMountId());
                json.put("org_id", mount.getOrgId());
                json.put("ent_id", mount.getEntId());
                json.put("org_name", mount.getOrgName());
                json.put("org_logo_url", mount.getOrgLogUrl());
                json.put("property", mount.getProperty());
            }
        } catch (JSONException e) {
            // A JSON failure returns an empty string rather than JSON, so callers must handle that
            // as well as the error object.
            return "";
        }
        return json.toString();
    }

    public void createLibrary(Activity activity) {
        LibraryFragment.checkToCreateLibrary(activity);
    }
}
