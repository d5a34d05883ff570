/*
 * Uploads each shared media or document item through the file transport manager and then forwards
 * the new download URL to every selected contact or discussion group. The work runs on a
 * background thread. Three counters are shared between doInBackground and the upload callbacks,
 * which may fire after it returns. needSendMsgCount is recipients times items, sendMsgCount grows
 * by one per recipient sent to, and failedCount grows per failure, each failure weighing as one
 * whole item across all recipients. When sends plus weighted failures reach the total, onFinishAll
 * reports to the listener and clear() nulls the lists, so later callbacks return early.
 */
package com.sellelor.uc.activity.select;

import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.JSONUtil;
import com.sellelor.uc.base.util.UmengUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.MediaContent;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * <p>Description: 转发消息</p>
 * Thread: 异步任务
 */
public class SendSystemShareMsgTask extends AsyncTask<Void, Void, ReturnMessage>
{
    private String TAG = SendSystemShareMsgTask.class.getSimpleName();
    private Context context;
    private int sendMsgCount = 0;                                               //发送成功的消息数
    private int needSendMsgCount = 0;                                           //需要发送的总消息数
    /**
     * Number of failures recorded by updateFSFailedCount; the finish checks multiply it by
     * selectedList.size(), treating each failure as a whole item's worth of unsent messages.
     */
    private long failedCount = 0;
    private ArrayList selectedList;                                             //选中的联系人或讨论组列表
    private ArrayList contentList;                                              //转发渠道过来的消息内容列表
    private OnTaskFinishListener<ReturnMessage> onTaskFinishListener;           //任务是否完成监听器

    /**
     * Only references are kept, not copies. selectedList holds Contacter or Discussion entries,
     * and contentList holds MediaContent or DocumentContent entries; other types are skipped.
     */
    public SendSystemShareMsgTask(Context context, ArrayList<?> selectedList, ArrayList<?> contentList, OnTaskFinishListener<ReturnMessage> onTaskFinishListener) {
        this.context = context;
        this.selectedList = selectedList;
        this.contentList = contentList;
        this.onTaskFinishListener = onTaskFinishListener;
    }

    /**
     * Returns an empty ReturnMessage without starting any upload, and without ever calling the
     * listener, when either list is null or empty. Otherwise it returns the result of the last
     * fsUpload request made.
     */
    @Override
    protected ReturnMessage doInBackground(Void... params) {
        ReturnMessage returnMsg = new ReturnMessage();
        if (VerifyUtil.isNullOrEmpty(selectedList) || VerifyUtil.isNullOrEmpty(contentList)) {
            return returnMsg;
        }
        // Expected total of individual sends, for example 3 recipients and 2 items give 6.
        needSendMsgCount = selectedList.size() * contentList.size();
        LogUtil.i(TAG, " FileTransportFS.callBack.selectedList.size()=%d, contentList.size() = %d,needSendMsgCount=%d", selectedList.size(), contentList.size(), needSendMsgCount);

        for (Object obj : contentList) {
            if (obj instanceof MediaContent) {
                final MediaContent mediaContent = (MediaContent) obj;
                // Uploads from the item's current URL under an id from Math.round(Math.random() *
                // 1000), which lies between 0 and 1000. The callback acts only on a zero
                // returnCode with msgCount of at least 100, and records an analytics event for the
                // outcome.
                returnMsg = FileTransportManager.instance().fsUpload(mediaContent.media_down_url, Math.round(Math.random() * 1000), 8, new FileTransportFS.FSUploadCallBack() {

                    @Override
                    public void callBack(long fileID, String url, String localPath, int returnCode, int msgCount, String downloadURL, String cachedDownloadURL) {
                        if (returnCode == 0) {
                            if (msgCount >= 100) {
                                // Points the item at the uploaded file's download URL before it is
                                // forwarded, so recipients receive that URL.
                                mediaContent.media_down_url = downloadURL;
                                sendMediaMsg(mediaContent);
                                UmengUtil.record(context, "uploadfile", "success", "true");
                            }
                        } else {
                            LogUtil.w(TAG, " FileTransportFS.callBack failed!result=%d", returnCode);
                            updateFSFailedCount();
                            UmengUtil.record(context, "uploadfile", "othererrorreason", "true");
                        }
                    }
                });
                // A request rejected up front counts as one failed item, just like a failure
                // reported later through the callback.
                if (returnMsg == null || !returnMsg.isSuccessFul()) {
                    LogUtil.w(TAG, " fsUpload failed!errorCode=%d", returnMsg == null ? null : returnMsg.errorCode);
                    updateFSFailedCount();
                }
            } else if (obj instanceof DocumentContent) {
                final DocumentContent mediaContent = (DocumentContent) obj;
                returnMsg = FileTransportManager.instance().fsUpload(mediaContent.down_url, Math.round(Math.random() * 1000), 8, new FileTransportFS.FSUploadCallBack() {

                    @Override
                    public void callBack(long fileID, String url, String localPath, int returnCode, int msgCount, String downloadURL, String cachedDownloadURL) {
                        if (returnCode == 0) {
                            if (msgCount >= 100) {
                                // A null contentList means clear() already ran after the task
                                // finished, so this late callback does nothing.
                                if (contentList == null) {
                                    return;
                                }
                                mediaContent.setDown_url(downloadURL);
                                for (Object obj : selectedList) {
                                    ReturnMessage returnMsg;
                                    if (obj instanceof Contacter) {
                                        // A failed person-to-person send is only logged; the
                                        // recipient still counts toward sendMsgCount below.
                                        returnMsg = SessionMgr.getInstance().sendDocumentP2P(mediaContent, ((Contacter) obj).userID, 0);
                                        if (!returnMsg.isSuccessFul()) {
                                            LogUtil.w(TAG, " sendDocumentP2P failed!errorCode=%d", returnMsg.errorCode);
                                        }
                                    } else if (obj instanceof Discussion) {
                                        // An item that cannot become a DocumentInfo, or a missing
                                        // login, records a failure and skips this recipient
                                        // without incrementing sendMsgCount.
                                        DocumentInfo documentInfo = DocumentInfo.fromMsgContent(mediaContent);
                                        if (documentInfo == null) {
                                            LogUtil.w(TAG, "forwardDocumentMsg->Invalid document msg = %s", mediaContent);
                                            updateFSFailedCount();
                                            continue;
                                        }
                                        UserInfo userInfo = MyApplication.getInstance().getCurLoginUser();
                                        if (userInfo == null) {
                                            LogUtil.w(TAG, "forwardDocumentMsg->current user not login");
                                            updateFSFailedCount();
                                            continue;
                                        }
                                        Discussion group = (Discussion) obj;
                                        documentInfo.uploadUserId = userInfo.userID;
                                        documentInfo.uploadUserName = userInfo.realName;
                                        documentInfo.groupId = group.ID;
                                        // Groups with a positive eventId get the document through
                                        // the conference client's uploadFile with a JSON
                                        // description. Other groups get it through
                                        // requestSendDocument with the group ID.
                                        if (group.eventId > 0) {
                                            JSONObject param = new JSONObject();
                                            try {
                                                param.put("user_id", documentInfo.uploadUserId);
                                                param.put("user_name", documentInfo.uploadUserName);
                                                param.put("file_url", documentInfo.url);
                                                param.put("title", documentInfo.title);
                                                param.put("format", documentInfo.format);
                                                param.put("total_lines", documentInfo.lines);
                                                param.put("thumbnail", documentInfo.contentThumb);
                                                param.put("description", documentInfo.desciption);
                                                param.put("size", documentInfo.size);
                                                param.put("cloud_type", documentInfo.cloudType);
                                                // hash_code and mount_id are read out of the
                                                // detailContent JSON rather than from fields of
                                                // DocumentInfo.
                                                param.put("hash_code", JSONUtil.getValueByKey(documentInfo.detailContent, "hash"));
                                                param.put("mount_id", JSONUtil.getValueByKey(documentInfo.detailContent, "mount_id"));
                                                param.put("detail_type", documentInfo.contentType);
                                                param.put("detail_content", documentInfo.detailContent);
                                                param.put("is_dir", documentInfo.isDir);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            returnMsg = UCConfClient.getInstance().uploadFile(group.eventId, param, 2);
                                        } else {
                                            returnMsg = UCClient.getInstance().requestSendDocument(((Discussion) obj).ID, 0, documentInfo, 1);
                                        }
                                        if (!returnMsg.isSuccessFul()) {
                                            LogUtil.w(TAG, " requestSendDocument failed!errorCode=%d", returnMsg.errorCode);
                                        }
                                    }
                                    // Counted for every recipient reached here, whether its send
                                    // succeeded or not.
                                    sendMsgCount++;
                                    LogUtil.i(TAG, " MessageSender.sendMessage success!sendMsgCount=%d", sendMsgCount);
                                }
                                // Example: 2 items and 3 recipients need 6 sends. After the first
                                // document reaches all 3 recipients sendMsgCount is 3, and if the
                                // other item then fails, 3 + 1 * 3 = 6 finishes the task. Two
                                // failures alone finish it through failedCount >= 2.
                                if (contentList != null && (failedCount >= contentList.size() || (sendMsgCount + failedCount * (selectedList.size())) >= needSendMsgCount)) {
                                    LogUtil.i(TAG, " FileTransportFS.callBack .onFinishAll!");
                                    onFinishAll();
                                }
                                UmengUtil.record(context, "uploadfile", "success", "true");
                            }
                        } else {
                            LogUtil.w(TAG, " FileTransportFS.callBack failed!result=%d", returnCode);
                            updateFSFailedCount();
                            UmengUtil.record(context, "uploadfile", "othererrorreason", "true");
                        }
                    }
                });
                // Same up-front failure handling as for media items.
                if (returnMsg == null || !returnMsg.isSuccessFul()) {
                    LogUtil.w(TAG, " fsUpload failed!errorCode=%d", returnMsg == null ? null : returnMsg.errorCode);
                    updateFSFailedCount();
                }
            }
        }
        return returnMsg;
    }

    /**
     * Each call before the task finishes adds one failure, which the finish check weighs as a
     * whole item across all recipients.
     */
    private void updateFSFailedCount() {
        if (contentList == null) {
            return;
        }
        failedCount++;
        LogUtil.w(TAG, " updateFSFailedCount.upload failed!failedCount=%d", failedCount);
        // Same finish test as after a successful item, so the last item to resolve, whether it
        // succeeded or failed, triggers onFinishAll.
        if (failedCount >= contentList.size() || (sendMsgCount + failedCount * (selectedList.size())) >= needSendMsgCount) {
            LogUtil.w(TAG, " updateFSFailedCount.onFinishAll()");
            onFinishAll();
        }
    }

    /**
     * Sends the uploaded media to each selected contact or group through
     * MessageSender.sendMessage. Every recipient is counted without checking a result, and the
     * shared finish test runs afterwards.
     */
    private void sendMediaMsg(MediaContent content) {
        if (contentList == null) {
            return;
        }
        for (Object obj : selectedList) {
            MessageSender.sendMessage(obj, content);
            sendMsgCount++;
            LogUtil.i(TAG, " MessageSender.sendMessage success!sendMsgCount=%d", sendMsgCount);
        }
        if (failedCount >= contentList.size() || (sendMsgCount + failedCount * (selectedList.size())) >= needSendMsgCount) {
            LogUtil.i(TAG, " FileTransportFS.callBack .onFinishAll!");
            onFinishAll();
        }
    }

    /**
     * errorCode is set to -1 only when failedCount has reached the number of items; any other
     * finish reports a default ReturnMessage. clear() runs afterwards so the null lists stop
     * further callbacks from finishing twice.
     */
    private void onFinishAll() {
        ReturnMessage returnMsg = new ReturnMessage();
        if (failedCount >= contentList.size()) {
            returnMsg.errorCode = -1;
        }
        if (onTaskFinishListener != null) {
            onTaskFinishListener.onFinish(returnMsg);
        }
        clear();
    }

    /**
     * Public so a caller can discard the task's state early. Afterwards every callback sees a null
     * contentList and returns without sending or counting.
     */
    public void clear() {
        selectedList = null;
        contentList = null;
        sendMsgCount = 0;
        needSendMsgCount = 0;
        failedCount = 0;
    }
}
