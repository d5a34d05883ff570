/*
 * Obtains a preview URL for one document. It looks up a preview server for the file's preview
 * type, builds a signed query to that server, and opens a Socket.IO connection that reports
 * conversion progress. getPreviewDownLoadUrl resolves the server base URL and caches it per
 * preview type in mUrlPreviewTypeMap, then initPreview connects. Server events route to onGetUrl
 * or onError, and each of these notifies the listener and tears the socket down. The lookup calls
 * block, so getPreviewDownloadUrlAsync runs the same path on a background task.
 */
package com.velvovik.cloud.net;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.ServerData;
import com.velvovik.cloud.data.ServerListData;
import com.velvovik.cloud.fragmentitem.DocPreviewFragment;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.imageutils.AsyncTask;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilFile;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewHelper {
    private static final String KEY_ERRORCODE = "error_code";
    private static final String KEY_ERRORMSG = "error_msg";
    private static final String TAG = "PreviewHelper";

    private String mFileName;
    private String mPreviewFileType;
    private String mFileHash;
    private int mMountId;
    /**
     * Base URL of the preview server, keyed by preview type key; created on the first successful
     * lookup and reused so later calls for the same type skip the server-list request.
     */
    private HashMap<String, String> mUrlPreviewTypeMap;
    private PreviewUrlListener mListener;

    private io.socket.client.Socket mSocket;
    /**
     * Handles the server's err event: if error_code or error_msg is missing, the code stays 0 and
     * the message stays empty, and the listener still gets onError with whatever was read.
     */
    private Emitter.Listener mOnErrMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            int errorCode = 0;
            String errMsg = "";
            try {
                errorCode = data.getInt(KEY_ERRORCODE);
                errMsg = data.getString(KEY_ERRORMSG);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DebugFlag.logInfo(TAG, "err code:" + errorCode + "\t errorMessage:" + errMsg);
            onError(errMsg);

        }
    };
    /**
     * Handles progress events; only a payload whose progress equals 100 ends the session and
     * delivers its url field, while lower values such as 40 are ignored.
     */
    private Emitter.Listener mOnNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];
            int process = jsonObject.optInt("progress");

            if (process == 100){
                String pdfPath = jsonObject.optString("url");
                onGetUrl(pdfPath);
            }
        }
    };


    public PreviewHelper(String fileName, String fileHash, int mountId) {
        mFileName = fileName;
        mMountId = mountId;
        mFileHash = fileHash;
        // The preview type key is derived once from the file name and selects both the server
        // lookup and the cache entry.
        mPreviewFileType = UtilFile.getPreviewFileTypeKey(fileName);
    }

    /**
     * 获取文档预览的download url，结果通过listener回调
     */
    public void getPreviewDownLoadUrl(PreviewUrlListener listener) {
        // Stored first so that every error path below, including those raised before the socket
        // exists, reaches this listener.
        mListener = listener;

        // A cached base URL for this type skips the network check and the server lookup entirely.
        if (mUrlPreviewTypeMap == null || mUrlPreviewTypeMap.get(mPreviewFileType) == null) {

            if (Util.isNetworkAvailableEx()) {
                //获取预览服务器地址
                CompareMount compareMount = MountDataBaseManager.getInstance().getMountByMountId(mMountId);

                // The mount's storage point is passed as the organisation id for the server-site
                // query.
                String orgId = compareMount.getStoragePoint();

                ServerListData serverListData = YKHttpEngine.getInstance().getServerSite(mPreviewFileType, orgId);
                if (serverListData.getCode() == 200) {
                    ArrayList<ServerData> serverDataArrayList = serverListData.getServerList();
                    if (serverDataArrayList.size() > 0) {
                        if (mUrlPreviewTypeMap == null) {
                            mUrlPreviewTypeMap = new HashMap<>();
                        }

                        // Only the first server in the returned list is used.
                        ServerData serverData = serverDataArrayList.get(0);
                        // With HTTPS configured, a server flagged by isHttpSupport is reached
                        // through the configured scheme and its HTTPS port; otherwise a plain http
                        // URL with its regular port is built. Without HTTPS, the configured scheme
                        // is paired with the regular port.
                        if (YKConfig.HTTPS) {
                            if (serverData.isHttpSupport()) {
                                mUrlPreviewTypeMap.put(mPreviewFileType, YKConfig.SCHEME_PROTOCOL + serverData.getHost() + ":" + serverData.getHttps());
                            } else {
                                mUrlPreviewTypeMap.put(mPreviewFileType, "http://" + serverData.getHost() + ":" + serverData.getPort());
                            }
                        } else {
                            mUrlPreviewTypeMap.put(mPreviewFileType, YKConfig.SCHEME_PROTOCOL + serverData.getHost() + ":" + serverData.getPort());
                        }

                        initPreview();
                    } else {
                        onError(GKApplication.getInstance().getString(R.string.tip_no_preview_server_available));
                    }
                } else {
                    onError(serverListData.getErrorMsg());
                }
            } else {
                onError(GKApplication.getInstance().getString(R.string.tip_net_is_not_available));

            }
        } else {
            initPreview();
        }
    }

    /**
     * Runs getPreviewDownLoadUrl inside doInBackground and returns the started task; listener
     * callbacks fire from that background code or from socket event handlers, not on the caller's
     * thread.
     */
    public AsyncTask getPreviewDownloadUrlAsync(final PreviewUrlListener listener) {
        AsyncTask previewTask = new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... voids) {
                getPreviewDownLoadUrl(listener);
                return null;
            }
        };

        return previewTask.execute();
    }

    private void initPreview() {


        // The first URL returned for this mount and file hash becomes the file the preview server
        // fetches; a null or empty result ends with a connection-failed error.
        String[] urlFromHash = YKHttpEngine.getInstance().getDownloadFileUrlByFileHash(mMountId, mFileHash);

        if (urlFromHash != null && urlFromHash.length > 0) {
            String downloadUrl = urlFromHash[0];
            HashMap<String, String> paramList = new HashMap<>();
            String baseUrl = mUrlPreviewTypeMap.get(mPreviewFileType);
            paramList.put("ext", UtilFile.getExtension(mFileName));
            paramList.put("filehash", mFileHash);
            paramList.put("url", downloadUrl);

            // The sign is computed over the three parameters already in the map, so it must be
            // added last; any parameter added after it would not be covered by the sign.
            paramList.put("sign", YKHttpEngine.getInstance().generateSignOrderByKey(paramList, DocPreviewFragment
                    .PREVIEW_SOCKET_SIGN_KEY, false));

            DebugFlag.logInfo(TAG, "params:" + paramList);

            // The parameters are appended to the base URL as a query carrying ext, filehash, url
            // and sign.
            baseUrl = Util.getUrlFromHashMapParams(baseUrl, paramList);

            try {
                DebugFlag.logInfo(TAG, "connect url:" + baseUrl);

                IO.Options options = new IO.Options();
                // forceNew gives each call its own connection instead of a shared multiplexed one,
                // so socketRelease closes only this session.
                options.forceNew = true;
                mSocket = IO.socket(baseUrl, options);
                mSocket.on("progress", mOnNewMessage);
                mSocket.on("err", mOnErrMessage);
                mSocket.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

        } else {
            onError(GKApplication.getInstance().getString(R.string.tip_connect_server_failed));
        }
    }

    /**
     * Reports failure and then releases the socket; it also works before a connection exists,
     * because socketRelease checks mSocket for null.
     */
    private void onError(String msg){
        if (mListener != null){
            mListener.onError(msg);
        }

        socketRelease();
    }

    private void onGetUrl(String url){
        if (mListener != null){
            mListener.onGetUrl(url);
        }

        socketRelease();
    }

    /**
     * Disconnects, detaches both handlers so no further events reach this helper, then closes;
     * mSocket keeps its reference afterwards.
     */
    private void socketRelease() {
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket.off("progress", mOnNewMessage);
            mSocket.off("err", mOnErrMessage);
            mSocket.close();
        }
    }

    public interface PreviewUrlListener{
        void onGetUrl(String url);
        void onError(String msg);
    }

}
