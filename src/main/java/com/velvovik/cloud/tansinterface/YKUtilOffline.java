/*
 * Keeps app data as JSON files in a cache folder under YKConfig.getRootPath(), and builds or
 * deletes the related folders. Each setter builds a path from getCachePath() and a fixed name,
 * sometimes with an id suffix, then hands the object to the inherited convertJsonToFile. The
 * matching getter rebuilds the same path, reads it as UTF-8 and parses it with Gson through
 * NBSGsonInstrumentation. A setter and its getter only meet if both build exactly the same string,
 * so a name change must be made on both sides. Account info works differently: it goes through
 * Util.strEnDecodeXor, is stored through YKConfig, and a file under the root is read as a
 * fallback.
 */
package com.velvovik.cloud.tansinterface;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.DeviceListData;
import com.velvovik.cloud.data.DialogMessageListData;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.FileListData;
import com.velvovik.cloud.data.FileRemarkListData;
import com.velvovik.cloud.data.GroupListData;
import com.velvovik.cloud.data.LibLogoListData;
import com.velvovik.cloud.data.SettingListData;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.imageutils.ImageCache;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilFile;
import com.velvovik.library.util.UtilOffline;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds static helpers only. It adds cache locations and typed read/write pairs on top of
 * UtilOffline, and calls that class's objectToJson and convertJsonToFile.
 */
@NBSInstrumented
public class YKUtilOffline extends UtilOffline {

    /**
     * Names ending in a slash are subfolders that get another name joined after them; the rest are
     * used as the last path segment.
     */
    public static final String CACHE_MESSAGE = "message/";
    /**
     * Has no trailing slash, unlike CACHEPATH_FILE, so getSmartFolder and setSmartFolder add the
     * "/" themselves.
     */
    public static final String CACHE_FILE = "file";
    public static final String CACHE_FILE_DEVICES = "device";
    public static final String CACHE_FILE_ENT_ROLE_DATA_LIST = "ent_role_data";
    public static final String CACHE_FILE_PREVIEW_SERVER_SETTING = "preview_server_setting";
    public static final String CACHE_FILENAME_USERINFO = "userinfo";
    public static final String CACHE_FILENAME_RECENT_MODIFIES = "recent_modified";
    public static final String CACHE_FILENAME_CONTACTS_AND_GROUP = "contacts_and_group";
    public static final String CACHE_CONTACT_MEMBER_GROUPS = "contact_member_groups/";
    public static final String CACHE_FILE_LOGOS = "logos";
    public static final String CACHE_OPEN_TEMP_PATH = "open_temp_path/";
    /**
     * Sits inside the cache folder and is the parent of the zip and audio folders below, so
     * delCache removes all three.
     */
    public static final String CACHEPATH_TEMP = ".temp/";
    public static final String CACHEPATH_ZIP_TEMP = "zips/";
    public static final String CACHEPATH_FILE = "file/";
    /**
     * Avatar thumbnails sit under the external cache dir from ImageCache, not under the root cache
     * folder, so delCache does not reach them and deleteThumbNail is needed.
     */
    public static final String CACHE_AVATAR_THUMBNAIL = ".avatar_thumbnail/";
    public static final String CACHEPATH_AUDIO_TEMP = "audio/";
    public static final String CACHEPATH_FILENAME_CACHE = "last_message";
    /**
     * Folder inside the cache that getLocalImage reads contact and group images from.
     */
    public static final String CACHEPATH_CONTACTS_AND_GROUP = ".contacts_and_group/";


    /**
     * Writes to root/cache/device, the same path that getCacheDevices reads.
     */
    public static void setCacheDevices(DeviceListData deviceListData) {
        final String fileName = getCachePath() + CACHE_FILE_DEVICES;
        convertJsonToFile(fileName, deviceListData);
    }

    /**
     * A missing file gives an object whose list is set to a new empty list. A parse failure gives
     * a fresh object without that setList call, so its list is whatever the DeviceListData
     * constructor leaves.
     */
    public static DeviceListData getCacheDevices() {
        DeviceListData data = new DeviceListData();
        final String fileName = getCachePath() + CACHE_FILE_DEVICES;

        File file = new File(fileName);
        if (!file.exists()) {
            data.setList(new ArrayList<>());
        } else {
            // The text goes to Gson unchecked. Only JsonSyntaxException and
            // IllegalArgumentException are caught, and any other exception reaches the caller.
            String json = UtilFile.readFileData(fileName, "UTF-8");

            try {
                data = NBSGsonInstrumentation.fromJson(new Gson(), json,
                        DeviceListData.class);
            } catch (JsonSyntaxException e) {
                data = new DeviceListData();
            } catch (IllegalArgumentException e) {
                data = new DeviceListData();
            }
        }

        return data;
    }

    /**
     * Pairs with getCacheEntRoleDataList through the ent_role_data file name.
     */
    public static void setCacheEntDataList(EntRoleListData entRoleListData) {
        final String fileName = getCachePath() + CACHE_FILE_ENT_ROLE_DATA_LIST;
        convertJsonToFile(fileName, entRoleListData);
    }


    /**
     * Unlike the list getters, this one returns null both when the file is missing and when
     * parsing fails, so callers must check for null.
     */
    public static EntRoleListData getCacheEntRoleDataList() {
        EntRoleListData data = null;
        final String fileName = getCachePath() + CACHE_FILE_ENT_ROLE_DATA_LIST;
        File file = new File(fileName);
        if (!file.exists()) {
            data = null;
        } else {
            String json = UtilFile.readFileData(fileName, "UTF-8");
            try {
                data = NBSGsonInstrumentation.fromJson(new Gson(), json,
                        EntRoleListData.class);
            } catch (JsonSyntaxException e) {
                data = null;
            } catch (IllegalArgumentException e) {
                data = null;
            }
        }

        return data;
    }

    /**
     * Stores the settings under the preview_server_setting file name, which
     * getCacheAccountSettingDataList reads back.
     */
    public static void setCacheAccountSettingDataList(SettingListData settingListData) {
        final String fileName = getCachePath() + CACHE_FILE_PREVIEW_SERVER_SETTING;
        convertJsonToFile(fileName, settingListData);
    }


    /**
     * Follows the same contract as getCacheEntRoleDataList: null for a missing file and null for
     * JSON that cannot be parsed.
     */
    public static SettingListData getCacheAccountSettingDataList() {
        SettingListData data = null;
        final String fileName = getCachePath() + CACHE_FILE_PREVIEW_SERVER_SETTING;
        File file = new File(fileName);
        if (!file.exists()) {
            data = null;
        } else {
            String json = UtilFile.readFileData(fileName, "UTF-8");
            try {
                data = NBSGsonInstrumentation.fromJson(new Gson(), json,
                        SettingListData.class);
            } catch (JsonSyntaxException e) {
                data = null;
            } catch (IllegalArgumentException e) {
                data = null;
            }
        }

        return data;
    }

    /**
     * Base of every JSON cache file. With a root of /data/app it gives /data/app/cache/. The
     * helpers below repeat the "/cache/" literal instead of calling this, so renaming the folder
     * means changing each of them.
     */
    public static String getCachePath() {
        return YKConfig.getRootPath() + "/cache/";
    }

    public static String getCacheTempPath() {
        // For example, a root of /data/app gives /data/app/cache/.temp/.
        return YKConfig.getRootPath() + "/cache/" + CACHEPATH_TEMP;
    }

    /**
     * Sits beside .temp/ directly inside the cache folder, for example
     * /data/app/cache/open_temp_path/.
     */
    public static String getOpenTempPath() {
        return YKConfig.getRootPath() + "/cache/" + CACHE_OPEN_TEMP_PATH;
    }

    /**
     * Nested inside the temp folder, for example /data/app/cache/.temp/zips/.
     */
    public static String getZipCachePath() {
        return getCacheTempPath() + CACHEPATH_ZIP_TEMP;
    }

    /**
     * Joins the application's external cache dir, File.separator and the thumbnail folder name,
     * giving <ext>/.avatar_thumbnail/.
     */
    private static String getThumbNailPath() {
        File dir = ImageCache.getExternalCacheDir(GKApplication.getInstance());

        String pathThumbNail = dir.getPath() + File.separator + CACHE_AVATAR_THUMBNAIL;

        return pathThumbNail;
    }

    /**
     * The URL is appended as it is, with no escaping, so slashes in it become subfolders; for
     * example "a/b.png" maps to <ext>/.avatar_thumbnail/a/b.png.
     */
    public static String getAvatarThumbnailPath(String avatarUrl) {
        String path = getThumbNailPath();
        return path + avatarUrl;
    }

    /**
     * For example, /data/app/cache/.temp/audio/.
     */
    public static String getAudioCachePath() {
        return getCacheTempPath() + CACHEPATH_AUDIO_TEMP;
    }

    /**
     * Deletes the whole cache folder. That removes every JSON cache file in this class, the temp,
     * zip, audio and open-temp folders, and the contact image folder. The userinfo file and the
     * thumbnails lie outside it.
     */
    public static void delCache() {
        Util.deleteFile(YKConfig.getRootPath() + "/cache/");
    }

    /**
     * Removes only the root-level userinfo file that getUserInfoData falls back to; the string
     * kept through YKConfig is left as it is.
     */
    public static void delUserInfo() {
        String path = YKConfig.getRootPath() + File.separator;
        Util.deleteFile(path + CACHE_FILENAME_USERINFO);
    }

    public static void deleteThumbNail() {
        Util.deleteFile(getThumbNailPath());
    }

    /**
     * Deletes the whole folder returned by YKConfig.getUserPath(), which includes the chat
     * database that clearUserChatDb targets.
     */
    public static void delUserAppPath() {
        Util.deleteFile(YKConfig.getUserPath());
    }

    /**
     * The database name is appended straight to getUserPath() with no separator added here.
     */
    public static void clearUserChatDb() {
        String path = YKConfig.getUserPath();
        Util.deleteFile(path + "cipher_chat.db");
    }

    /**
     * Serializes with objectToJson, runs the result through strEnDecodeXor and stores it through
     * YKConfig.setUserInfoJsonString. getUserInfoData runs the stored string through the same
     * call, with the same second argument, before parsing.
     */
    public static void setUserInfoData(AccountInfoData loginData) {
        final String str = objectToJson(loginData);
        String encodeStr = Util.strEnDecodeXor(str, "");
        final String fileName = YKConfig.getRootPath() + File.separator + CACHE_FILENAME_USERINFO;

        DebugFlag.logInfo("UtilOffline", "fileName:" + fileName);
        YKConfig.setUserInfoJsonString(CustomApplication.getInstance(), encodeStr);
    }

    public static AccountInfoData getUserInfoData() {
        // The string kept through YKConfig is tried first; the file is read only when that gives
        // an empty result.
        String jsonCache = Util.strEnDecodeXor(YKConfig.getUserInfoJsonString(CustomApplication.getInstance()), "");
        if (TextUtils.isEmpty(jsonCache)) {
            // Fall back to the legacy user info file
            final String fileName = YKConfig.getRootPath() + File.separator + CACHE_FILENAME_USERINFO;

            File file = new File(fileName);
            if (!file.exists()) {
                DebugFlag.logInfo("UserInfo", "file user cache not exist");
                // With no stored string and no file there is no cached account, so null is
                // returned before any parsing.
                return null;
            }
            // The fallback file goes through the same strEnDecodeXor call as the stored string, so
            // both sources must be written in the same encoded form.
            jsonCache = Util.strEnDecodeXor(UtilFile.readFileData(fileName, "UTF-8"), "");
        }

        AccountInfoData data = null;
        // Parse errors are swallowed and null is returned, so null can mean either no data or data
        // that could not be read.
        try {
            data = NBSGsonInstrumentation.fromJson(new Gson(), jsonCache, AccountInfoData.class);
        } catch (JsonSyntaxException e) {
        } catch (IllegalArgumentException e) {
        }
        return data;
    }

    /**
     * Keyed per library: libId 7 reads root/cache/file/recent_modified_7. It handles a missing
     * file and a parse failure the same way as getCacheDevices.
     */
    public static FileListData getSmartFolder(int libId) {
        FileListData data = new FileListData();
        final String fileName = getCachePath() + CACHE_FILE + "/" + CACHE_FILENAME_RECENT_MODIFIES + "_" + libId;
        File file = new File(fileName);
        if (!file.exists()) {
            data.setFileList(new ArrayList<>());
        } else {
            String json = UtilFile.readFileData(fileName, "UTF-8");

            try {
                data = NBSGsonInstrumentation.fromJson(new Gson(), json,
                        FileListData.class);
            } catch (JsonSyntaxException e) {
                data = new FileListData();
            } catch (IllegalArgumentException e) {
                data = new FileListData();
            }
        }

        return data;
    }

    public static void setSmartFolder(FileListData info, int libId) {
        // Must build the same string as getSmartFolder for the same libId, or the cached list is
        // never found.
        final String fileName = getCachePath() + CACHE_FILE + "/" + CACHE_FILENAME_RECENT_MODIFIES + "_" + libId;
        convertJsonToFile(fileName, info);
    }


    /**
     * Reads the library logo list at root/cache/logos; a missing file gives an empty list and a
     * bad file gives a fresh LibLogoListData.
     */
    public static LibLogoListData getCacheLibLogo() {
        LibLogoListData data = new LibLogoListData();
        final String fileName = getCachePath() + CACHE_FILE_LOGOS;
        File file = new File(fileName);
        if (!file.exists()) {
            data.setList(new ArrayList<>());
        } else {
            String json = UtilFile.readFileData(fileName, "UTF-8");

            try {
                data = NBSGsonInstrumentation.fromJson(new Gson(), json,
                        LibLogoListData.class);
            } catch (JsonSyntaxException e) {
                data = new LibLogoListData();
            } catch (IllegalArgumentException e) {
                data = new LibLogoListData();
            }
        }

        return data;
    }

    public static void setCacheLibLogo(LibLogoListData data) {
        final String fileName = getCachePath() + CACHE_FILE_LOGOS;
        convertJsonToFile(fileName, data);
    }


    /**
     * Dialog "abc" maps to root/cache/message/file_abc. The prefixes file_, link_, collect_ and
     * remind_ keep the four kinds of per-dialog list apart in one folder.
     */
    public static void setCacheMessageFile(DialogMessageListData data, String dialogId) {
        final String fileName = getCachePath() + CACHE_MESSAGE + "file_" + dialogId;
        convertJsonToFile(fileName, data);
    }

    /**
     * Returns an empty list when the dialog has no cached file, and a fresh object when the file
     * cannot be parsed.
     */
    public static DialogMessageListData getCacheMessageFile(String dialogId) {
        DialogMessageListData data = new DialogMessageListData();
        final String fileName = getCachePath() + CACHE_MESSAGE + "file_" + dialogId;
        File file = new File(fileName);
        if (!file.exists()) {
            data.setList(new ArrayList<>());
        } else {
            String json = UtilFile.readFileData(fileName, "UTF-8");

            try {
                data = NBSGsonInstrumentation.fromJson(new Gson(), json,
                        DialogMessageListData.class);
            } catch (JsonSyntaxException e) {
                data = new DialogMessageListData();
            } catch (IllegalArgumentException e) {
                data = new DialogMessageListData();
            }
        }

        return data;
    }

    /**
     * Dialog "abc" maps to root/cache/message/link_abc.
     */
    public static void setCacheMessageLink(DialogMessageListData data, String dialogId) {
        final String fileName = getCachePath() + CACHE_MESSAGE + "link_" + dialogId;
        convertJsonToFile(fileName, data);
    }

    /**
     * Handles a missing file and a parse failure the same way as getCacheMessageFile, but reads
     * from the link_ file.
     */
    public static DialogMessageListData getCacheMessageLink(String dialogId) {
        DialogMessageListData data = new DialogMessageListData();
        final String fileName = getCachePath() + CACHE_MESSAGE + "link_" + dialogId;
        File file = new File(fileName);
        if (!file.exists()) {
            data.setList(new ArrayList<>());
        } else {
            String json = UtilFile.readFileData(fileName, "UTF-8");

            try {
                data = NBSGsonInstrumentation.fromJson(new Gson(), json,
                        DialogMessageListData.class);
            } catch (JsonSyntaxException e) {
                data = new DialogMessageListData();
            } catch (IllegalArgumentException e) {
                data = new DialogMessageListData();
            }
        }

        return data;
    }

    /**
     * Dialog "abc" maps to root/cache/message/collect_abc.
     */
    public static void setCacheMessageCollect(DialogMessageListData data, String dialogId) {
        final String fileName = getCachePath() + CACHE_MESSAGE + "collect_" + dialogId;
        convertJsonToFile(fileName, data);
    }

    /**
     * Reads the collect_ file for the dialog. A missing file gives an empty list and a parse
     * failure gives a fresh object.
     */
    public static DialogMessageListData getCacheMessageCollect(String dialogId) {
        DialogMessageListData data = new DialogMessageListData();
        final String fileName = getCachePath() + CACHE_MESSAGE + "collect_" + dialogId;
        File file = new File(fileName);
        if (!file.exists()) {
            data.setList(new ArrayList<>());
        } else {
            String json = UtilFile.readFileData(fileName, "UTF-8");

            try {
                data = NBSGsonInstrumentation.fromJson(new Gson(), json,
                        DialogMessageListData.class);
            } catch (JsonSyntaxException e) {
                data = new DialogMessageListData();
            } catch (IllegalArgumentException e) {
                data = new DialogMessageListData();
            }
        }

        return data;
    }

    /**
     * Dialog "abc" maps to root/cache/message/remind_abc.
     */
    public static void setCacheMessageRemind(DialogMessageListData data, String dialogId) {
        final String fileName = getCachePath() + CACHE_MESSAGE + "remind_" + dialogId;
        convertJsonToFile(fileName, data);
    }

    /**
     * Reads the remind_ file for the dialog, with the same fallbacks as the other per-dialog
     * getters.
     */
    public static DialogMessageListData getCacheMessageRemind(String dialogId) {
        DialogMessageListData data = new DialogMessageListData();
        final String fileName = getCachePath() + CACHE_MESSAGE + "remind_" + dialogId;
        File file = new File(fileName);
        if (!file.exists()) {
            data.setList(new ArrayList<>());
        } else {
            String json = UtilFile.readFileData(fileName, "UTF-8");

            try {
                data = NBSGsonInstrumentation.fromJson(new Gson(), json,
                        DialogMessageListData.class);
            } catch (JsonSyntaxException e) {
                data = new DialogMessageListData();
            } catch (IllegalArgumentException e) {
                data = new DialogMessageListData();
            }
        }

        return data;
    }


    /**
     * Holds reminders across dialogs. Its path root/cache/message/remind_all is the same string
     * that setCacheMessageRemind builds for the dialog id "all".
     */
    public static void setCacheAllMessageRemind(DialogMessageListData data) {
        final String fileName = getCachePath() + CACHE_MESSAGE + "remind_all";
        convertJsonToFile(fileName, data);
    }

    /**
     * Reads the cross-dialog reminder file, giving an empty list when it is absent.
     */
    public static DialogMessageListData getCacheAllMessageRemind() {
        DialogMessageListData data = new DialogMessageListData();
        final String fileName = getCachePath() + CACHE_MESSAGE + "remind_all";
        File file = new File(fileName);
        if (!file.exists()) {
            data.setList(new ArrayList<>());
        } else {
            String json = UtilFile.readFileData(fileName, "UTF-8");

            try {
                data = NBSGsonInstrumentation.fromJson(new Gson(), json,
                        DialogMessageListData.class);
            } catch (JsonSyntaxException e) {
                data = new DialogMessageListData();
            } catch (IllegalArgumentException e) {
                data = new DialogMessageListData();
            }
        }

        return data;
    }

    /**
     * 本地缓存全部收藏数据
     */
    public static void setCacheAllMessageCollect(DialogMessageListData data) {
        // Its path root/cache/message/collect_all is the same string that setCacheMessageCollect
        // builds for the dialog id "all".
        final String fileName = getCachePath() + CACHE_MESSAGE + "collect_all";
        convertJsonToFile(fileName, data);
    }

    /**
     * 获取本地缓存的全部收藏数据
     */
    public static DialogMessageListData getCacheAllMessageCollect() {
        // Like the other message getters, a missing file sets an empty list and a parse failure
        // gives a fresh object.
        DialogMessageListData data = new DialogMessageListData();
        final String fileName = getCachePath() + CACHE_MESSAGE + "collect_all";
        File file = new File(fileName);
        if (!file.exists()) {
            data.setList(new ArrayList<>());
        } else {
            String json = UtilFile.readFileData(fileName, "UTF-8");

            try {
                data = NBSGsonInstrumentation.fromJson(new Gson(), json,
                        DialogMessageListData.class);
            } catch (JsonSyntaxException e) {
                data = new DialogMessageListData();
            } catch (IllegalArgumentException e) {
                data = new DialogMessageListData();
            }
        }

        return data;
    }

    /**
     * Stored inside the message folder as file_remark, not at the cache root.
     */
    public static void setCacheFileRemarkList(FileRemarkListData data) {
        final String fileName = getCachePath() + CACHE_MESSAGE + "file_remark";
        convertJsonToFile(fileName, data);
    }

    /**
     * A missing file gives an empty list; a parse failure gives a fresh FileRemarkListData.
     */
    public static FileRemarkListData getCacheFileRemarkList() {
        FileRemarkListData data = new FileRemarkListData();
        final String fileName = getCachePath() + CACHE_MESSAGE + "file_remark";
        File file = new File(fileName);
        if (!file.exists()) {
            data.setList(new ArrayList<>());
        } else {
            String json = UtilFile.readFileData(fileName, "UTF-8");

            try {
                data = NBSGsonInstrumentation.fromJson(new Gson(), json,
                        FileRemarkListData.class);
            } catch (JsonSyntaxException e) {
                data = new FileRemarkListData();
            } catch (IllegalArgumentException e) {
                data = new FileRemarkListData();
            }
        }

        return data;

    }

    /**
     * Keyed per member: member 42 maps to root/cache/contact_member_groups/member_42.
     */
    public static void setCacheContactMemberGroups(GroupListData data, int memberId) {
        final String fileName = getCachePath() + CACHE_CONTACT_MEMBER_GROUPS + "member_" + memberId;
        convertJsonToFile(fileName, data);
    }

    /**
     * Must build the same path as setCacheContactMemberGroups. A missing file gives an empty list
     * and a bad file gives a fresh GroupListData.
     */
    public static GroupListData getCacheContactMemberGroups(int memberId) {
        GroupListData data = new GroupListData();
        final String fileName = getCachePath() + CACHE_CONTACT_MEMBER_GROUPS + "member_" + memberId;
        File file = new File(fileName);
        if (!file.exists()) {
            data.setList(new ArrayList<>());
        } else {
            String json = UtilFile.readFileData(fileName, "UTF-8");

            try {
                data = NBSGsonInstrumentation.fromJson(new Gson(), json,
                        GroupListData.class);
            } catch (JsonSyntaxException e) {
                data = new GroupListData();
            } catch (IllegalArgumentException e) {
                data = new GroupListData();
            }

        }

        return data;
    }

    /**
     * Returns null when the image file is absent. FileNotFoundException and IOException are
     * printed, not rethrown, and also give null.
     */
    public static Drawable getLocalImage(String avatar_url) {
        Drawable localImg = null;
        File f = null;
        try {
            // Cached image file name is the part of the URL after its fixed 38-character prefix
            f = new File(YKUtilOffline.getCachePath() + CACHEPATH_CONTACTS_AND_GROUP + avatar_url.substring(38));
            // A null URL, or one shorter than 38 characters, throws from substring before this
            // check, and that exception is not caught here.
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                // The Drawable is built fully from the stream, so the stream is closed right after
                // decoding.
                localImg = Drawable.createFromStream(fis, "src");
                fis.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return localImg;

    }
}
