/*
 * Builds JSON strings about files for an embedding caller. getFileInfo uses server data when the
 * network is available and cached database rows otherwise. It adds the creator's name, last
 * dateline and creator out id, found through mount and member lookups. getFileUrls passes the
 * server's URL result through. checkFilePermission can verify read rights, strips the check flag
 * and returns either the remaining parameters or an error object. Error codes become messages
 * through ErrorString. One shared instance is served through a holder class.
 */
package com.velvovik.yunku.embed.manager;

import android.text.TextUtils;

import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.MemberAndOutIdData;
import com.velvovik.cloud.data.MemberAndOutIdListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.yunku.embed.internal.ErrorString;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class FileDataManager {
    private static final String LOG_TAG = FileDataManager.class.getSimpleName();

    /**
     * Private so that only SingletonHolder creates an instance.
     */
    private FileDataManager() {
    }

    /**
     * The JVM initializes SingletonHolder on the first call, so the instance is created lazily and
     * only once, even across threads.
     */
    public static FileDataManager getInstance() {
        return SingletonHolder.INSTANCE;
    }


    /**
     * Returns "" when the server gives no answer, and also when offline with no cached row for
     * this hash and mount.
     */
    public String getFileInfo(String hash, int mountId) {
        if (Util.isNetworkAvailableEx()) {
            FileData fileData = YKHttpEngine.getInstance().getFileInfoByHash(hash, mountId);
            if (fileData == null) {
                return "";
            } else {
                if (fileData.getCode() == 200) {
                    HashMap<String, Object> tempMap = new HashMap<>();
                    tempMap.put("last_dateline", fileData.getDateline());
                    tempMap.put("create_member_name", fileData.getCreateMemberName());
                    // The file holds the creator's member id, but the output reports the creator's
                    // out id, so the lookups below translate one into the other.
                    int ucMemberId = fileData.getCreateId();

                    CompareMount compareMount = MountDataBaseManager.getInstance().getMountByMountId(mountId);
                    // A mount id of 0 means the library is not stored locally, so its info, and
                    // with it the ent id, is fetched from the server instead.
                    if (compareMount.getMountId() == 0) {
                        compareMount = YKHttpEngine.getInstance().getLibInfo(mountId, 0);
                        if (compareMount == null) {
                            // A missing server reply is reported with the message ErrorString
                            // gives for code 40000.
                            return fileData.getUcErrorWithCode(ErrorString.getErrorString(40000));
                        }
                        if (compareMount.getCode() != 200) {
                            return fileData.getUcErrorWithCode(ErrorString.getErrorString(compareMount.getCode()));
                        }
                    }

                    int entId = compareMount.getEntId();
                    MemberData memberData = MemberDataManager.getInstance().getMemberDataById(entId, mountId, ucMemberId, true);
                    // ucOutId stays 0 if any lookup or parse below throws; the exception is only
                    // logged, and the file info is still returned with member_id 0.
                    int ucOutId = 0;
                    try {
                        // With no out id stored locally, the server is asked for the out id of
                        // this one member, and the first list entry is used.
                        if (TextUtils.isEmpty(memberData.getOutId())) {
                            MemberAndOutIdListData memberAndOutIdListData = YKHttpEngine.getInstance().getOutIdFromMemberIdSync(new int[]{ucMemberId}, entId);
                            if (memberAndOutIdListData == null) {
                                return fileData.getUcErrorWithCode(ErrorString.getErrorString(40000));
                            }
                            if (memberAndOutIdListData.getCode() == 200) {
                                // For example, an out id of "1024" becomes 1024, while a
                                // non-numeric out id throws NumberFormatException, which is caught
                                // below and leaves 0.
                                ucOutId = Integer.parseInt(((MemberAndOutIdData) memberAndOutIdListData.getList().get(0)).getOutId());
                            } else {
                                return fileData.getUcErrorWithCode(ErrorString.getErrorString(memberAndOutIdListData.getCode()));
                            }
                        } else {
                            ucOutId = Integer.parseInt(memberData.getOutId());
                        }
                    } catch (Exception e) {
                        DebugFlag.logException(LOG_TAG, "exception:" + e.getMessage());
                    }
                    tempMap.put("member_id", ucOutId);

                    return fileData.getUcJsonData(tempMap);
                } else if (fileData.getCode() == 40402 ||
                        fileData.getCode() == 40311) {
                    return fileData.getUcErrorMsg();
                } else {
                    return fileData.getUcErrorWithCode(ErrorString.getErrorString(fileData.getCode()));
                }
            }
        } else {
            // Offline path: only cached rows are read, so nothing is fetched from the server, and
            // member_id is 0 when the cached member has no out id.
            FileData fileData = FileDataBaseManager.getInstance().getFileByHash(mountId, hash);
            if (fileData != null) {
                HashMap<String, Object> tempMap = new HashMap<>();
                tempMap.put("last_dateline", fileData.getDateline());
                tempMap.put("create_member_name", fileData.getCreateMemberName());
                int ucMemberId = fileData.getCreateId();

                CompareMount compareMount = MountDataBaseManager.getInstance().getMountByMountId(mountId);
                int entId = compareMount.getEntId();
                MemberData memberData = MemberDataManager.getInstance().getMemberDataById(entId, mountId, ucMemberId, true);

                int ucOutId = 0;
                try {
                    if (!TextUtils.isEmpty(memberData.getOutId())) {
                        ucOutId = Integer.parseInt(memberData.getOutId());
                    }
                } catch (Exception e) {
                    DebugFlag.logException(LOG_TAG, "exception:" + e.getMessage());
                }
                tempMap.put("member_id", ucOutId);

                return fileData.getUcJsonData(tempMap);
            }
        }

        // Reached only when offline and no cached file row exists.
        return "";
    }

    /**
     * 根据hash获取文件信息，
     *
     * @param hash     文件或者目录的hash值
     * @param fileHash 文件的hash值，如果文件是目录的这个值为空
     * @param mountId  文件库的mount id
     */
    public String getFileUrls(String hash, String fileHash, int mountId) {
        // Unlike getFileInfo, this does not check the network first; a null result gives "".
        FileData fileData = YKHttpEngine.getInstance().getFileUrl(hash, fileHash, mountId);
        if (fileData != null) {
            if (fileData.getCode() == 200) {
                return fileData.getUcJsonData();
            } else {
                return fileData.getUcErrorWithCode(ErrorString.getErrorString(fileData.getCode()));
            }
        }

        return "";
    }

    /**
     * @param jsonParams check_permission   1:校验权限;    hash文件的hash,mount_id文件库ident
     */
    public String checkFilePermission(String jsonParams) {
        // A code of 0 means no error; any positive code replaces the returned parameters with an
        // error object.
        int code = 0;
        String message = "";

        try {
            JSONObject jsonObject = NBSJSONObjectInstrumentation.init(jsonParams);
            int mountId = jsonObject.optInt("mount_id");
            String hash = jsonObject.optString("hash");
            // The server is queried only when check_permission equals 1; otherwise the parameters
            // are returned with that key removed.
            boolean needVerify = jsonObject.optInt("check_permission") == 1;
            if (needVerify) {
                FileData fileData = YKHttpEngine.getInstance().getFileInfoByHash(hash, mountId);
                if (fileData != null) {
                    if (fileData.getCode() == 200) {
                        if (!fileData.canRead()) {
                            code = 40310;
                        }
                    } else if (fileData.getCode() == 40402) {
                        CompareMount compareMount = MountDataBaseManager.getInstance().getMountByMountId(mountId);
                        if (compareMount.getMountId() > 0) {
                            PropertyData propertyData = compareMount.getPropertyData();
                            // Missing property data is treated as permitted, so code stays 0.
                            if (propertyData != null && !propertyData.isFileRead()) {
                                code = 40310;
                            }
                        } else {
                            compareMount = YKHttpEngine.getInstance().getLibInfo(mountId, 0);
                            if (compareMount != null) {
                                if (compareMount.getCode() == 200) {
                                    PropertyData propertyData = compareMount.getPropertyData();
                                    if (propertyData != null && !propertyData.isFileRead()) {
                                        code = 40310;
                                    }
                                } else {
                                    // The server's code and message are both kept, so the caller
                                    // sees the server's text instead of the ErrorString lookup.
                                    code = compareMount.getErrorCode();
                                    message = compareMount.getErrorMsg();
                                }
                            } else {
                                code = 40003;
                                DebugFlag.logInfo(LOG_TAG, "Can't get mount info");
                            }
                        }
                    } else {
                        code = fileData.getErrorCode();
                        message = fileData.getErrorMsg();
                    }
                } else {
                    DebugFlag.logInfo(LOG_TAG, "Can't get file info");
                    code = 40003;
                }
            }

            // For example, {"hash":"a","mount_id":5,"check_permission":1} for a readable file
            // returns an object holding only the hash and mount_id keys.
            jsonObject.remove("check_permission");
            jsonParams = NBSJSONObjectInstrumentation.toString(jsonObject);

        } catch (JSONException e) {
            DebugFlag.logException(LOG_TAG, "checkFilePermission: json parse exception");
            // A parse failure always yields an error object, so the unparsed input is never
            // returned as if it had passed.
            code = 40003;
        }

        if (code > 0) {
            HashMap<String, Object> maBinary = new HashMap<>();
            maBinary.put("error", code);
            // For example, code 40310 with no server message becomes
            // {"error":40310,"message":<ErrorString text for 40310>}.
            if (TextUtils.isEmpty(message)) {
                message = ErrorString.getErrorString(code);
            }
            maBinary.put("message", message);

            jsonParams = NBSGsonInstrumentation.toJson(new Gson(), maBinary);
        }

        return jsonParams;
    }


    private static class SingletonHolder {
        private static final FileDataManager INSTANCE = new FileDataManager();
    }

}
