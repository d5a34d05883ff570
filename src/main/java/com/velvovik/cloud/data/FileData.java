/*
 * Models one file or folder in a cloud library. The create factories build it from a server JSON
 * object, from a Bundle holding an HTTP code and response text, or from a dialog message file.
 * Permissions come from the file's own permission array, else from the parent folder's list passed
 * in; canRead and canPreview fall back to the mount found through MountDataBaseManager when
 * neither was given. Other methods turn the fields back into JSON strings for a preview widget,
 * the host app or dialog creation. writeToParcel and the Parcel constructor must keep exactly the
 * same field order.
 */
package com.velvovik.cloud.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.R;
import com.velvovik.cloud.database.DatabaseColumns;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.FirstLetterUtil;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilFile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 云库中的文件或文件夹
 */
public class FileData extends BaseData implements Parcelable {

    public static final String KEY_MOUNT_ID = "mount_id";
    public static final String KEY_FULLPATH = "fullpath";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_DIR = "dir";
    public static final String KEY_FILEHASH = "filehash";
    public static final String KEY_FILESIZE = "filesize";
    public static final String KEY_HASH = "hash";
    public static final String KEY_LAST_DATELINE = "last_dateline";
    public static final String KEY_LAST_MEMBER_ID = "last_member_id";
    public static final String KEY_LAST_MEMBER_NAME = "last_member_name";
    public static final String KEY_CREATE_DATELINE = "create_dateline";
    public static final String KEY_CREATE_MEMBER_ID = "create_member_id";
    public static final String KEY_CREATE_MEMBER_NAME = "create_member_name";
    public static final String KEY_LOCK = "lock";
    public static final String KEY_PROPERTY = "property";
    public static final String KEY_CMD = "cmd";
    public static final String KEY_HID = "hid";
    public static final String KEY_THUMBNAIL = "thumbnail";
    public static final String KEY_FAVORITE = "favorite";
    public static final String KEY_PERMISSION = "permission";

    private int mountId;
    private String fullpath = "";
    /**
     * Parent folder path with a trailing "/" when the item has a parent segment, so it can be
     * compared with a folder's fullpath, which create also ends with "/".
     */
    private String upFullpath = "";
    private String filename = "";
    private int dir;
    private String filehash = "";
    private long filesize;
    /**
     * Filled from the JSON key "hash", not from "filehash", and sent back under KEY_HASH.
     */
    private String uuidHash = "";
    /**
     * Last-modified time in seconds: getPreviewJson multiplies it by 1000, and LocalFileData
     * divides milliseconds by 1000 to fill it.
     */
    private long dateline;
    private int lastMemberId;
    private String lastMemberName = "";
    private int createId;
    private String createMemberName = "";
    private long createTime;
    private int lock;
    private String property = "";
    /**
     * Holds a DatabaseColumns.SyncStatus ordinal; JSON-built items always start as REMOTE.
     */
    private int state;
    /**
     * The JSON path defaults this to 1 when "cmd" is absent; the other factories leave it at 0.
     */
    private int cmd;
    private String hid = "";
    private String thumbSmall = "";
    /**
     * Starts as an empty array, and create replaces it only when the JSON carries a favorite
     * array, so getFavorite does not return null for these instances.
     */
    private int[] favorite = new int[0];
    private boolean sync;
    private String fileUri = "";
    /** 下载地址（getFileUrl 取得） */
    private String[] urls;
    private long photoDateline;
    private boolean selected;
    /**
     * Marks a placeholder item made by createHeadData; such an item has no path, name or mount.
     */
    private boolean header;
    /**
     * File-level permissions; when null, canRead and canPreview use the mount's PropertyData
     * instead.
     */
    private PropertyData permissionPropertyData;
    /**
     * Lazily built cache for getFirstLetters; setFilename resets it to null so it is rebuilt from
     * the new name.
     */
    private String firstLetters;

    public FileData() {
    }

    public static FileData createHeadData() {
        FileData data = new FileData();
        data.header = true;
        return data;
    }

    public static FileData create(JSONObject json) {
        return create(json, null);
    }

    public static FileData create(JSONObject json, ArrayList<String> permissionList) {
        if (json == null) {
            return null;
        }
        String fullpath = json.optString(KEY_FULLPATH);
        // Derives the parent path from fullpath and adds a "/" only when fullpath contains a
        // slash. "docs/a.txt" gets getParentPath's result plus "/", while a top-level "a.txt" gets
        // getParentPath's result with nothing added. optString returns "" for a missing key, so
        // contains never sees null.
        return create(json, Util.getParentPath(fullpath) + (fullpath.contains("/") ? "/" : ""), permissionList);
    }

    /**
     * @param permissionList 所在文件夹的权限；文件自带 permission 时以文件的为准
     */
    public static FileData create(JSONObject json, String parentPath, ArrayList<String> permissionList) {
        if (json == null) {
            return null;
        }
        FileData data = new FileData();
        data.mountId = json.optInt(KEY_MOUNT_ID);
        data.fullpath = json.optString(KEY_FULLPATH);
        data.dir = json.optInt(KEY_DIR);
        // A null parent path is stored as "" so upFullpath stays non-null.
        data.upFullpath = parentPath == null ? "" : parentPath;
        data.filename = json.optString(KEY_FILENAME);
        // Falls back to the last path segment when the server sends no filename.
        if (TextUtils.isEmpty(data.filename)) {
            data.filename = Util.getNameFromPath(data.fullpath);
        }
        // 文件夹路径以 "/" 结尾，与其子项的上级路径一致（如 "docs/"）
        if (data.dir == 1 && !TextUtils.isEmpty(data.fullpath) && !data.fullpath.endsWith("/")) {
            data.fullpath += "/";
        }
        data.filehash = json.optString(KEY_FILEHASH);
        data.filesize = json.optLong(KEY_FILESIZE);
        data.uuidHash = json.optString(KEY_HASH);
        data.dateline = json.optLong(KEY_LAST_DATELINE);
        data.lastMemberId = json.optInt(KEY_LAST_MEMBER_ID);
        data.lastMemberName = json.optString(KEY_LAST_MEMBER_NAME);
        data.createTime = json.optLong(KEY_CREATE_DATELINE);
        data.createId = json.optInt(KEY_CREATE_MEMBER_ID);
        data.createMemberName = json.optString(KEY_CREATE_MEMBER_NAME);
        data.lock = json.optInt(KEY_LOCK);
        data.property = json.optString(KEY_PROPERTY);
        // 服务器列出的文件与存入数据库时一致，为 REMOTE
        data.state = DatabaseColumns.SyncStatus.REMOTE.ordinal();
        // cmd defaults to 1 when the key is absent, whereas plain field initialisation gives 0.
        data.cmd = json.optInt(KEY_CMD, 1);
        data.hid = json.optString(KEY_HID);
        data.thumbSmall = json.optString(KEY_THUMBNAIL);
        JSONArray favoriteArray = json.optJSONArray(KEY_FAVORITE);
        if (favoriteArray != null) {
            data.favorite = new int[favoriteArray.length()];
            for (int i = 0; i < favoriteArray.length(); i++) {
                data.favorite[i] = favoriteArray.optInt(i);
            }
        }
        // A permission array on the file replaces the folder list entirely. If that array is
        // present but empty, permissions becomes an empty list and permissionPropertyData stays
        // null, so the mount's permissions apply rather than the folder's.
        ArrayList<String> permissions = permissionList;
        JSONArray permissionArray = json.optJSONArray(KEY_PERMISSION);
        if (permissionArray != null) {
            permissions = new ArrayList<String>();
            for (int i = 0; i < permissionArray.length(); i++) {
                permissions.add(permissionArray.optString(i));
            }
        }
        // An empty or null list leaves permissionPropertyData null instead of creating an object
        // with every flag false.
        if (permissions != null && !permissions.isEmpty()) {
            data.permissionPropertyData = PropertyData.generatePropertyData(permissions);
        }
        return data;
    }

    /**
     * Returns null when the bundle, its "response" string or the JSON text cannot be parsed,
     * because the exception is swallowed and json stays null. On code 200 the item is parsed
     * normally. On any other code, only the error code and message are set on an otherwise empty
     * FileData. Either way, the bundle's code is stored last.
     */
    public static FileData create(Bundle bundle) {
        JSONObject json = null;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) {
            return null;
        }
        int code = bundle.getInt("code");
        FileData data;
        if (code == 200) {
            data = create(json);
        } else {
            data = new FileData();
            data.setErrorCode(json.optInt("error_code"));
            data.setErrorMsg(json.optString("error_msg"));
        }
        data.setCode(code);
        return data;
    }

    /**
     * Copies only identity, size and hash fields; cmd, state, dates and permissions stay at their
     * defaults. The parent path is derived with the same rule as the JSON factory.
     */
    public static FileData create(DialogMessageFileData fileData) {
        FileData data = new FileData();
        data.mountId = fileData.getMountId();
        data.fullpath = fileData.getFullpath();
        data.upFullpath = Util.getParentPath(data.fullpath) + (data.fullpath.contains("/") ? "/" : "");
        data.filename = fileData.getFilename();
        data.filehash = fileData.getFilehash();
        data.filesize = fileData.getFilesize();
        data.uuidHash = fileData.getHash();
        data.dir = fileData.getDir();
        return data;
    }

    /**
     * @return 文件所在库的数据
     */
    public CompareMount generateMountData() {
        return MountDataBaseManager.getInstance().getMountByMountId(mountId);
    }

    /**
     * 有下载权限（文件自带权限优先，其次为库的权限）
     */
    public boolean canRead() {
        if (permissionPropertyData != null) {
            return permissionPropertyData.isFileRead();
        }
        CompareMount mount = generateMountData();
        PropertyData mountProperty = mount == null ? null : mount.getPropertyData();
        return mountProperty == null || mountProperty.isFileRead();
    }

    /**
     * 有预览权限
     */
    public boolean canPreview() {
        // Falls back to the mount like canRead; isFilePreview is also true when read is granted,
        // so ["file_read"] alone allows preview.
        if (permissionPropertyData != null) {
            return permissionPropertyData.isFilePreview();
        }
        CompareMount mount = generateMountData();
        PropertyData mountProperty = mount == null ? null : mount.getPropertyData();
        return mountProperty == null || mountProperty.isFilePreview();
    }

    public int getExt(Context context) {
        // dir == 1 means a folder, which always gets the folder icon; files are matched by the
        // extension of filename.
        if (dir == 1) {
            return R.drawable.yk_ic_dir;
        }
        return UtilFile.getExtensionIcon(context, filename);
    }

    /**
     * 首字符类型：0 数字，1 字母或汉字，2 其他
     */
    public int getFirstCharacterType() {
        // Character.isLetter is true for Chinese characters as well, so a name starting with a Han
        // character gives 1, "1.txt" gives 0, "_a" gives 2, and an empty or null name gives 2.
        if (TextUtils.isEmpty(filename)) {
            return 2;
        }
        char c = filename.charAt(0);
        if (Character.isDigit(c)) {
            return 0;
        }
        if (Character.isLetter(c)) {
            return 1;
        }
        return 2;
    }

    public String getFirstLetters() {
        if (firstLetters == null) {
            // Key is FirstLetterUtil's letters for the name followed by the lowercased name
            // itself; a null filename contributes only the FirstLetterUtil part.
            firstLetters = FirstLetterUtil.getFirstLetter(filename) + (filename == null ? "" : filename.toLowerCase());
        }
        return firstLetters;
    }

    /**
     * 预览进度控件的参数
     */
    public String getPreviewJson() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("filename", filename);
        map.put("filesize", filesize);
        map.put("filesize_description", Util.formatFileSize(CustomApplication.getInstance(), filesize));
        // dateline is in seconds and the formatter takes milliseconds, hence the factor 1000L.
        map.put("dateline", Util.formateTime(dateline * 1000L, "yyyy-MM-dd HH:mm", CustomApplication.getInstance()));
        return new JSONObject(map).toString();
    }

    /**
     * 给宿主应用的文件信息
     */
    public String getUcJsonData() {
        return getUcJsonData(null);
    }

    /**
     * extra is merged last, so its entries override the same standard keys. urls is included only
     * after setUrls has been called with a non-null array.
     */
    public String getUcJsonData(HashMap<String, Object> extra) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(KEY_MOUNT_ID, mountId);
        map.put(KEY_FULLPATH, fullpath);
        map.put(KEY_FILENAME, filename);
        map.put(KEY_FILEHASH, filehash);
        map.put(KEY_FILESIZE, filesize);
        map.put(KEY_HASH, uuidHash);
        map.put(KEY_DIR, dir);
        map.put(KEY_LAST_DATELINE, dateline);
        if (urls != null) {
            map.put("urls", new JSONArray(java.util.Arrays.asList(urls)));
        }
        if (extra != null) {
            map.putAll(extra);
        }
        return new JSONObject(map).toString();
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public String getUcErrorMsg() {
        return getUcErrorWithCode(getErrorMsg());
    }

    /**
     * When the HTTP code is 200 the server's error code is reported; otherwise the HTTP code
     * itself is. For example, code 500 gives "error": 500, while code 200 with errorCode 7 gives
     * "error": 7. A null message becomes "".
     */
    public String getUcErrorWithCode(String message) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("error", getCode() == 200 ? getErrorCode() : getCode());
        map.put("message", message == null ? "" : message);
        return new JSONObject(map).toString();
    }

    /**
     * 新建讨论组时附带的文件
     */
    public HashMap<String, Object> toCreateDialogFileMap() {
        // Uses the same keys as getUcJsonData but without last_dateline and urls.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(KEY_MOUNT_ID, mountId);
        map.put(KEY_FULLPATH, fullpath);
        map.put(KEY_FILENAME, filename);
        map.put(KEY_FILEHASH, filehash);
        map.put(KEY_FILESIZE, filesize);
        map.put(KEY_HASH, uuidHash);
        map.put(KEY_DIR, dir);
        return map;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public String getFullpath() {
        return fullpath;
    }

    public void setFullpath(String fullpath) {
        this.fullpath = fullpath;
    }

    public String getUpFullpath() {
        return upFullpath;
    }

    public void setUpFullpath(String upFullpath) {
        this.upFullpath = upFullpath;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
        this.firstLetters = null;
    }

    public int getDir() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public String getFilehash() {
        return filehash;
    }

    public void setFilehash(String filehash) {
        this.filehash = filehash;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public String getUuidHash() {
        return uuidHash;
    }

    public void setUuidHash(String uuidHash) {
        this.uuidHash = uuidHash;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public int getLastMemberId() {
        return lastMemberId;
    }

    public void setLastMemberId(int lastMemberId) {
        this.lastMemberId = lastMemberId;
    }

    public String getLastMemberName() {
        return lastMemberName;
    }

    public void setLastMemberName(String lastMemberName) {
        this.lastMemberName = lastMemberName;
    }

    public int getCreateId() {
        return createId;
    }

    public void setCreateId(int createId) {
        this.createId = createId;
    }

    public String getCreateMemberName() {
        return createMemberName;
    }

    public void setCreateMemberName(String createMemberName) {
        this.createMemberName = createMemberName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        // null is stored as "", keeping getProperty non-null after this setter.
        this.property = property == null ? "" : property;
    }

    public PropertyData getPermissionPropertyData() {
        return permissionPropertyData;
    }

    public void setPermissionPropertyData(PropertyData permissionPropertyData) {
        this.permissionPropertyData = permissionPropertyData;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCmd() {
        return cmd;
    }

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public String getThumbSmall() {
        return thumbSmall;
    }

    public int[] getFavorite() {
        return favorite;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public long getPhotoDateline() {
        return photoDateline;
    }

    public void setPhotoDateline(long photoDateline) {
        this.photoDateline = photoDateline;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHeader() {
        return header;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getCode());
        dest.writeInt(mountId);
        dest.writeString(fullpath);
        dest.writeString(upFullpath);
        dest.writeString(filename);
        dest.writeInt(dir);
        dest.writeString(filehash);
        dest.writeLong(filesize);
        dest.writeString(uuidHash);
        dest.writeLong(dateline);
        dest.writeInt(lastMemberId);
        dest.writeString(lastMemberName);
        dest.writeInt(createId);
        dest.writeString(createMemberName);
        dest.writeLong(createTime);
        dest.writeInt(lock);
        dest.writeString(property);
        dest.writeInt(state);
        dest.writeInt(cmd);
        dest.writeString(hid);
        dest.writeString(thumbSmall);
        dest.writeIntArray(favorite);
        dest.writeInt(sync ? 1 : 0);
        dest.writeString(fileUri);
        dest.writeLong(photoDateline);
        dest.writeInt(header ? 1 : 0);
        // writeParcelable accepts null, so an item without file permissions round-trips with
        // permissionPropertyData still null.
        dest.writeParcelable(permissionPropertyData, flags);
    }

    protected FileData(Parcel in) {
        // Reads fields in exactly the order writeToParcel wrote them; a mismatch shifts every
        // later value.
        setCode(in.readInt());
        mountId = in.readInt();
        fullpath = in.readString();
        upFullpath = in.readString();
        filename = in.readString();
        dir = in.readInt();
        filehash = in.readString();
        filesize = in.readLong();
        uuidHash = in.readString();
        dateline = in.readLong();
        lastMemberId = in.readInt();
        lastMemberName = in.readString();
        createId = in.readInt();
        createMemberName = in.readString();
        createTime = in.readLong();
        lock = in.readInt();
        property = in.readString();
        state = in.readInt();
        cmd = in.readInt();
        hid = in.readString();
        thumbSmall = in.readString();
        favorite = in.createIntArray();
        sync = in.readInt() == 1;
        fileUri = in.readString();
        photoDateline = in.readLong();
        header = in.readInt() == 1;
        // PropertyData's class loader is passed so the nested Parcelable can be rebuilt.
        permissionPropertyData = in.readParcelable(PropertyData.class.getClassLoader());
    }

    public static final Creator<FileData> CREATOR = new Creator<FileData>() {
        @Override
        public FileData createFromParcel(Parcel in) {
            return new FileData(in);
        }

        @Override
        public FileData[] newArray(int size) {
            return new FileData[size];
        }
    };
}
