/*
 * Keeps one process-wide registry of transfer callbacks for file-server uploads, file-server
 * downloads and P2P receives, keyed by the native task id, and starts, looks up and cancels those
 * transfers. Start methods call the native FileTransportFS or FileTransportP2P entry and parse
 * error_code and task_id from the returned ContentValues. Upload and download starts register a
 * callback only when error_code is 0, so that a later callback for that task id can find it.
 * Lookups by local key scan a map's values for the Default wrapper whose getLocalKey matches, then
 * act through its task id. Cancel methods stop the native transfer and drop the map entry, and
 * clear empties all three maps and uninitialises the P2P library.
 */
package com.sellelor.uc.base.file;

import android.content.ContentValues;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS.FSDownloadCallBack;
import com.sellelor.uc.base.file.FileTransportFS.FSUploadCallBack;
import com.sellelor.uc.base.file.FileTransportFS.FSUploadCallBack_Ex;
import com.sellelor.uc.base.file.FileTransportP2P.P2PTransportCallBack;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.UCClient;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FileTransportManager {
    private static final String TAG = FileTransportManager.class.getSimpleName();
    /**
     * Volatile so the unlocked first check in instance() sees a fully constructed object once
     * another thread has published it.
     */
    private static volatile FileTransportManager instance;

    // key: taskID, value: FSUploadCallBack
    private Map<Long, FSUploadCallBack> fsUploadTaskList = new HashMap<Long, FSUploadCallBack>(0);

    // key: taskID, value: FSDownloadCallBack
    private Map<Long, FSDownloadCallBack> fsDownloadTaskList = new HashMap<Long, FSDownloadCallBack>(0);

    // key: taskID, value: P2PTransportCallBack
    private Map<Long, P2PTransportCallBack> p2pReceiveTaskList = new HashMap<Long, P2PTransportCallBack>(0);

    /**
     * Lazily creates the singleton with double-checked locking on the TAG string; the second null
     * check stops two threads that both passed the first check from each creating an instance.
     */
    public static FileTransportManager instance() {
        if (instance == null) {
            synchronized (TAG) {
                if (instance == null) {
                    instance = new FileTransportManager();
                }
            }
        }

        return instance;
    }

    private FileTransportManager() {

    }

    /**
     * Replaces any callback already stored under the same task id, since a HashMap keeps one value
     * per key.
     */
    public void put(long taskId, FSUploadCallBack callBack) {
        fsUploadTaskList.put(Long.valueOf(taskId), callBack);
    }

    public void put(long taskId, FSDownloadCallBack callBack) {
        fsDownloadTaskList.put(Long.valueOf(taskId), callBack);
    }

    public void put(long taskId, P2PTransportCallBack callBack) {
        p2pReceiveTaskList.put(Long.valueOf(taskId), callBack);
    }

    /**
     * Returns null when no callback is registered for the id, including after it was removed,
     * cancelled or cleared.
     */
    public FSUploadCallBack getFsUploadTask(long taskId) {
        return fsUploadTaskList.get(Long.valueOf(taskId));
    }

    public FSDownloadCallBack getFsDownloadTask(long taskId) {
        return fsDownloadTaskList.get(Long.valueOf(taskId));
    }

    public P2PTransportCallBack getP2pDownloadTask(long taskId) {
        return p2pReceiveTaskList.get(Long.valueOf(taskId));
    }

    /**
     * 移除fs上传任务
     * 
     * @param taskId
     */
    public FSUploadCallBack removeFsUploadTask(long taskId) {
        // Returns the removed callback, or null if the id was not registered.
        return fsUploadTaskList.remove(Long.valueOf(taskId));
    }

    /**
     * 通过localkey移除fs上传任务
     * 
     * @param localKey
     */
    public FSUploadCallBack removeFsUploadTaskByLocalKey(long localKey) {
        // Resolves the local key to its task id first, because the map is keyed by task id; only
        // entries stored as DefaultFSUploadCallBack can be found this way.
        FSUploadCallBack callBack = null;
        DefaultFSUploadCallBack defaultCall = getFsUploadCallByLocalKey(localKey);
        if (defaultCall != null) {
            callBack = fsUploadTaskList.remove(Long.valueOf(defaultCall.getTaskId()));
        }
        else {
            // Logs the key in two halves, the high 32 bits as from and the low 32 bits as id; for
            // example, a key of (3L << 32) | 12 logs from 3, id 12.
            LogUtil.w(TAG,
                    "removeFsUploadTask-> remove localKey failed, from: %d, id: %d",
                    localKey >> 32,
                    (int) localKey);
        }
        return callBack;
    }

    /**
     * 通过localkey移除fs下载任务
     * 
     * @param localKey
     */
    public FSDownloadCallBack removeFsDownloadTask(long localKey) {
        // Uses the same two-step removal as for uploads: it finds the wrapper by local key, then
        // removes by its task id, and returns null with a warning when no wrapper matches.
        FSDownloadCallBack callBack = null;
        DefaultFSDownloadCallBack defaultCall = getFsDownloadCallByLocalKey(localKey);
        if (defaultCall != null) {
            callBack = fsDownloadTaskList.remove(Long.valueOf(defaultCall.getTaskId()));
        }
        else {
            LogUtil.w(TAG,
                    "removeFsDownloadTask-> remove localKey failed, from: %d, id: %d",
                    localKey >> 32,
                    (int) localKey);
        }
        return callBack;
    }

    /**
     * 通过localkey移除p2p下载任务
     * 
     * @param localKey
     */
    public P2PTransportCallBack removeP2pDownloadTask(long localKey) {
        P2PTransportCallBack callBack = null;
        // Finds the DefaultP2PCallBack by local key and removes the entry for its task id, or logs
        // a warning and returns null when none matches.
        DefaultP2PCallBack defaultCall = getP2PReceiveByLocalKey(localKey);
        if (defaultCall != null) {
            callBack = p2pReceiveTaskList.remove(Long.valueOf(defaultCall.getTaskId()));
        }
        else {
            LogUtil.w(TAG,
                    "removeP2pDownloadTask-> remove localKey failed, from: %d, id: %d",
                    localKey >> 32,
                    (int) localKey);
        }
        return callBack;
    }

    /**
     * 通过localkey获取FS上传任务
     * 
     * @param localKey
     */
    public DefaultFSUploadCallBack getFsUploadCallByLocalKey(long localKey) {
        // Linear scan over all registered upload callbacks; entries of any other FSUploadCallBack
        // type are skipped, and if two wrappers share a local key the first one met in iteration
        // order wins.
        DefaultFSUploadCallBack callBack = null;
        Collection<FSUploadCallBack> fsUploadCalls = fsUploadTaskList.values();
        for (FSUploadCallBack call : fsUploadCalls) {
            if (call instanceof DefaultFSUploadCallBack) {
                DefaultFSUploadCallBack defaultCall = (DefaultFSUploadCallBack) call;
                if (defaultCall.getLocalKey() == localKey) {
                    callBack = defaultCall;
                    break;
                }
            }
        }
        return callBack;
    }

    /**
     * 通过localkey获取FS下载任务
     * 
     * @param localKey
     */
    public DefaultFSDownloadCallBack getFsDownloadCallByLocalKey(long localKey) {
        // Same first-match linear scan as the upload lookup, over the download map.
        DefaultFSDownloadCallBack callBack = null;
        Collection<FSDownloadCallBack> fsDownloadCalls = fsDownloadTaskList.values();
        for (FSDownloadCallBack call : fsDownloadCalls) {
            if (call instanceof DefaultFSDownloadCallBack) {
                DefaultFSDownloadCallBack defaultCall = (DefaultFSDownloadCallBack) call;
                if (defaultCall.getLocalKey() == localKey) {
                    callBack = defaultCall;
                    break;
                }
            }
        }
        return callBack;
    }

    /**
     * 通过localkey获取P2P下载任务
     * 
     * @param localKey
     */
    public DefaultP2PCallBack getP2PReceiveByLocalKey(long localKey) {
        // Same first-match linear scan, over the P2P receive map.
        DefaultP2PCallBack callBack = null;
        Collection<P2PTransportCallBack> p2pCalls = p2pReceiveTaskList.values();
        for (P2PTransportCallBack call : p2pCalls) {
            if (call instanceof DefaultP2PCallBack) {
                DefaultP2PCallBack defaultCall = (DefaultP2PCallBack) call;
                if (defaultCall.getLocalKey() == localKey) {
                    callBack = defaultCall;
                    break;
                }
            }
        }
        return callBack;
    }

    /**
     * 
     * 功能描述: ft上传
     * 
     */
    public ReturnMessage fsUpload(String localFilePath, long uploadKey, final int appId, FSUploadCallBack listener) {
        // The message is built with 1; if the native call returns null it is returned unchanged,
        // with no task id in the body.
        ReturnMessage rm = new ReturnMessage(1);
        String serverUrl = Constants.getFSServerUrl("", false);
        int userId = MyApplication.getInstance().getAppUserId();
        String loginSessionID = MyApplication.getInstance().getLoginSessionID();
        ContentValues values = FileTransportFS.fsUpload(serverUrl,
                localFilePath,
                userId,
                loginSessionID,
                appId,
                0,
                1);
        if (values != null) {
            // The current rm.errorCode is the fallback passed to the parser, and task_id falls
            // back to 0.
            int errorCode = StringUtil.parseStringToInt(values.getAsString("error_code"), rm.errorCode);
            long taskId = StringUtil.parseStringToLong(values.getAsString("task_id"), 0L);
            LogUtil.i(TAG, "fsUpload->errorCode = %d, taskId = %d", errorCode, taskId);
            if (errorCode == 0) {
                // Registers the listener as given, not wrapped, so getFsUploadCallByLocalKey finds
                // it only if the caller passed a DefaultFSUploadCallBack.
                put(taskId, listener);
            }
            rm.errorCode = errorCode;
            // The body carries the parsed task id even when errorCode is non-zero, so callers
            // check errorCode before using it.
            rm.body = taskId;
        }
        else {
            LogUtil.w(TAG, "fsUpload->values is null");
        }
        return rm;
    }

    /**
     * 
     * 功能描述: ft下载
     * 
     */
    public ReturnMessage fsDownload(String downURL,
            String fileMD5,
            String localSavePath,
            long downloadKey,
            FSDownloadCallBack listener) {
        LogUtil.i(TAG, "fsDownload->downUrl = %s\n fileMD5 = %s,\n localSavePath= %s", downURL, fileMD5, localSavePath);
        UserInfo userInfo = MyApplication.getInstance().getUserInfo();
        // When the user is on a public file server, the download host is replaced with the
        // configured fsAddress before the native call.
        if (userInfo != null && userInfo.isPublicFs == true)
        {
            try
            {
                URL srcUri = new URL(downURL);
                
                URL destUri = new URL(userInfo.fsAddress);
                URL newUri = new URL(destUri.getProtocol(), destUri.getHost(), destUri.getPort(), srcUri.getFile());

                downURL = newUri.toString();
            }
            catch (Exception ex) {
                // On a malformed URL the original downURL is kept and the download still proceeds.
                LogUtil.e(TAG, "fsDownload parse execption: ", ex);
            }
            
            LogUtil.i(TAG, "fsDownload->downUrl = %s\n fileMD5 = %s,\n localSavePath= %s", downURL, fileMD5, localSavePath);
        }
        ReturnMessage rm = new ReturnMessage(1);
        // The raw listener is handed to the native download, and the wrapper below is what gets
        // registered in the map.
        ContentValues values = FileTransportFS.fsDownload(downURL, fileMD5, localSavePath, listener);
        if (values != null) {
            int errorCode = StringUtil.parseStringToInt(values.getAsString("error_code"), rm.errorCode);
            long taskId = StringUtil.parseStringToLong(values.getAsString("task_id"), 0L);
            LogUtil.i(TAG, "fsDownload->errorCode = %d, taskId = %d", errorCode, taskId);
            if (errorCode == 0) {
                // fsDownload wraps the listener with the caller's downloadKey as local key, which
                // is what lets cancelFSDownload and removeFsDownloadTask find it.
                DefaultFSDownloadCallBack defaultCallBack = new DefaultFSDownloadCallBack(taskId, downloadKey, listener);
                put(taskId, defaultCallBack);
            }
            rm.errorCode = errorCode;
            rm.body = taskId;
        }
        else {
            LogUtil.w(TAG, "fsDownload->values is null");
        }
        return rm;
    }

    /**
     * 
     * 功能描述: p2p文件接收 ，文件标识fileMD5,文件大小fileSize；文件块大小blockSize,是否采用服务器压(bZip)
     * 
     * @param p2pLocalKey 传输惟一标识 ，值要唯一
     */
    public ReturnMessage p2pReceive(long sendUserID,
            long sendTaskID,
            String localSavePath,
            String fileMD5,
            long fileSize,
            long blockSize,
            byte bZip,
            String p2pServerIP,
            short p2pServerPort,
            String forwardServers,
            long p2pLocalKey,
            P2PTransportCallBack listener) {
        LogUtil.i(TAG, "p2pReceive->sUserId = %d\n" + " sTaskId = %d,\n localSavePath= %s, \n fileMD5= %s"
                + "fileSize = %d, blockSize =%d, bzip = %b, p2pServerIP = %s" + "p2pServerPort = %d, forwardServers = %s, p2pLocalKey = %d",
                sendUserID,
                sendTaskID,
                localSavePath,
                fileMD5,
                fileSize,
                blockSize,
                bZip,
                p2pServerIP,
                p2pServerPort,
                forwardServers,
                p2pLocalKey);
        ReturnMessage rm = new ReturnMessage(1);
        // Starts the native receive with a patch task id of 0, and a null forwardServers is sent
        // as an empty string.
        ContentValues values = FileTransportP2P.p2pStartReceiveFile(sendUserID,
                sendTaskID,
                localSavePath,
                fileMD5,
                fileSize,
                blockSize,
                bZip,
                p2pServerIP,
                p2pServerPort,
                forwardServers == null ? "" : forwardServers,
                0L);
        if (values != null) {
            int errorCode = StringUtil.parseStringToInt(values.getAsString("error_code"), rm.errorCode);
            // On error 21 the P2P layer is re-initialised; if that returns 0 the whole call is
            // repeated with the same arguments and its result replaces rm, otherwise error 21 is
            // returned as is.
            if (errorCode == 21 && SystemInit.initP2PFT() == 0)// 重新初始化p2p后重试
            {
                rm = p2pReceive(sendUserID,
                        sendTaskID,
                        localSavePath,
                        fileMD5,
                        fileSize,
                        blockSize,
                        bZip,
                        p2pServerIP,
                        p2pServerPort,
                        forwardServers,
                        p2pLocalKey,
                        listener);
            }
            else {
                rm.errorCode = errorCode;
                // The body is the whole native result, so callers read the task id and any other
                // fields from it themselves.
                rm.body = values;
            }
        }
        else {
            // An empty ContentValues keeps the body non-null when the native call returned
            // nothing; errorCode stays as constructed.
            rm.body = new ContentValues(0);
            LogUtil.w(TAG, "p2pReceive->receive file error, invalid errorcode = %d or values is null", rm.errorCode);
        }
        return rm;
    }

    /**
    * <功能简述> 取消ft上传
    * @param localKey
    */
    public void cancelFSUpload(long localKey) {
        // Cancels the wrapper's local task first, then the native transfer; a task id of 0 or less
        // skips the native cancel and the map removal.
        DefaultFSUploadCallBack defaultCallBack = getFsUploadCallByLocalKey(localKey);
        if (defaultCallBack != null) {
            if (defaultCallBack.getTask() != null) {
                defaultCallBack.getTask().cancel(true);
            }
            if (defaultCallBack.getTaskId() > 0) {
                cancelFSUploadByTaskId(defaultCallBack.getTaskId());
            }
        }

    }

    /**
     * <功能简述> 取消ft下载
     * @param localKey
     */
    public void cancelFSDownload(long localKey) {
        // Same order as the upload cancel: the local task is cancelled, then the native download
        // and map entry if the task id is positive.
        DefaultFSDownloadCallBack defaultCallBack = getFsDownloadCallByLocalKey(localKey);
        if (defaultCallBack != null) {
            if (defaultCallBack.getTask() != null) {
                defaultCallBack.getTask().cancel(true);
            }
            if (defaultCallBack.getTaskId() > 0) {
                cancelFSDownloadByTaskId(defaultCallBack.getTaskId());
            }
        }
    }

    /**
     * <功能简述>  取消p2p传输
     * @param localKey
     */
    public void cancelP2PReceive(long localKey) {
        DefaultP2PCallBack defaultCallBack = getP2PReceiveByLocalKey(localKey);
        if (defaultCallBack != null) {
            // Unlike the file-server cancels, there is no local task to stop and the task id is
            // passed on without a positivity check.
            cancelP2PByTaskId(defaultCallBack.getTaskId());
        }
    }

    /**
     * Also runs for unknown ids: the native cancel is issued regardless, and removing a missing
     * key leaves the map unchanged.
     */
    public void cancelFSUploadByTaskId(long taskId) {
        // 取消传输
        FileTransportFS.cancelUpload((int) taskId);

        // 删除回调
        fsUploadTaskList.remove(Long.valueOf(taskId));
        LogUtil.i(TAG, "cancelFSUploadByTaskId->taskId = %d", taskId);
    }

    public void cancelFSDownloadByTaskId(long taskId) {
        // 取消传输
        FileTransportFS.cancelDownload((int) taskId);

        // 删除回调
        fsDownloadTaskList.remove(Long.valueOf(taskId));
        LogUtil.i(TAG, "cancelFSDownloadByTaskId->taskId = %d", taskId);
    }

    public void cancelP2PByTaskId(final long taskId) {
        // The native stop runs on the thread pool while the callback is removed at once on the
        // caller's thread, so progress reported after this point finds no listener and p2pCallBack
        // only logs it.
        ThreadPool.executeAsyncTask(new Runnable() {
            @Override
            public void run() {
                // 取消传输
                FileTransportP2P.p2pStopReceiveFile((int) taskId);
            }

        });

        // 删除回调
        p2pReceiveTaskList.remove(Long.valueOf(taskId));
        LogUtil.i(TAG, "cancelP2PByTaskId->taskId = %d", taskId);
    }

    /**
     * 
     * 功能描述: 删除FT上已上传的文件
     * 
     */
    public ReturnMessage delFSFile(String fid) {
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user == null) {
            // Returns a -1 message without sending a request when no user info is available, since
            // the delete needs the user id and session.
            return new ReturnMessage(-1);
        }
        return UCClient.getInstance().requestDeleteFSFile(8, user.userID, user.loginSessionID, fid);
    }

    /**
     * 
     * 功能描述: 清理缓存并取消传输
     */
    public static void clear() {
        LogUtil.i(TAG, "clear->");
        // Clears the maps only if the singleton already exists, without creating one; p2pUnInit
        // runs either way.
        if (instance != null) {
            instance.fsUploadTaskList.clear();
            instance.fsDownloadTaskList.clear();
            instance.p2pReceiveTaskList.clear();

        }
        FileTransportP2P.p2pUnInit();
    }

    /**
     * <功能简述> 通过fid获取文件url 同步
     * @param fid 文件id
     */
    public ReturnMessage fsGetUrlByFid(String fid) {
        ReturnMessage rm = new ReturnMessage(1);
        String serverUrl = Constants.getFSServerUrl("", false);
        int userId = MyApplication.getInstance().getAppUserId();

        // Blocks on the native lookup, and fid is trimmed first so surrounding whitespace is
        // ignored.
        ContentValues values = FileTransportFS.fsGetDownloadUrl(serverUrl, fid.trim(), userId);

        if (values != null)
        {
            int errorCode = StringUtil.parseStringToInt(values.getAsString("error_code"), rm.errorCode);
            String fileUrl = values.getAsString("download_url");
            rm.errorCode = errorCode;
            // The body is the download_url string, which is null if the native result lacks that
            // key.
            rm.body = fileUrl;
        }
        else
        {
            LogUtil.w(TAG, "fsGetUrlByFid->values is null");
        }

        return rm;
    }

    /**
     * Same flow as fsUpload, but through the native fsUploadEx with an FSUploadCallBack_Ex
     * listener that is registered under the returned task id only when errorCode is 0.
     */
    public ReturnMessage fsUpload_Ex(String localFilePath,
            long uploadKey,
            final int appId,
            FSUploadCallBack_Ex listener) {
        ReturnMessage rm = new ReturnMessage(1);
        String serverUrl = Constants.getFSServerUrl("", false);
        int userId = MyApplication.getInstance().getAppUserId();
        String loginSessionID = MyApplication.getInstance().getLoginSessionID();
        ContentValues values = FileTransportFS.fsUploadEx(serverUrl,
                localFilePath,
                userId,
                loginSessionID,
                appId,
                0,
                1);
        if (values != null) {
            int errorCode = StringUtil.parseStringToInt(values.getAsString("error_code"), rm.errorCode);
            long taskId = StringUtil.parseStringToLong(values.getAsString("task_id"), 0L);
            LogUtil.i(TAG, "fsUpload->errorCode = %d, taskId = %d", errorCode, taskId);
            if (errorCode == 0) {
                put(taskId, listener);
            }
            rm.errorCode = errorCode;
            rm.body = taskId;
        }
        else {
            LogUtil.w(TAG, "fsUpload->values is null");
        }
        return rm;
    }

}
