/*
 * Sends API messages from the current user to an application, identified by appId, within the
 * user's own site. The text, image and file entry points each pick a protocol id and the
 * UcMessageBody field id for their content, then hand off to one builder. The builder fills a
 * Message and either delivers it through MessageSender at once or, when the message needs
 * uploading, first uploads the local file named by the content's mediaId. After a successful
 * upload, mediaId is rewritten to the server fid and marked as FSType before delivery. Outcomes
 * reach the caller through IMessageSendState, keyed by the message's local key.
 */
package com.sellelor.uc.base.util;

import android.content.Context;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.mq.msgparser.MessageParserUtil;
import com.sellelor.uc.thrift.APIFileContent;
import com.sellelor.uc.thrift.APIFileDetailType;
import com.sellelor.uc.thrift.APIImageContent;
import com.sellelor.uc.thrift.APIMessageId;
import com.sellelor.uc.thrift.APIMessageType;
import com.sellelor.uc.thrift.APITextContent;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.ContentType;
import com.sellelor.uc.thrift.GroupType;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.UcMessageBody;

public class APIMessageSender {

    private static final String TAG = APIMessageSender.class.getSimpleName();
    private Context instance;

    public APIMessageSender(Context instance) {
        this.instance = instance;
    }

    /**
     * Per-send callback; key is the message's local key, and onPercent carries the transport's
     * result code (0 means no error) together with the upload percentage.
     */
    public interface IMessageSendState {

        void onStart(long key);

        void onFail(long key);

        void onSuccess(long key);

        void onPercent(int result, int percent);
    }

    public boolean sendApiTextMsg(final int appId, final String txt, final APIMessageSender.IMessageSendState listener) {

        JID fromJID = MessageParserUtil.getCurrentUserJID();
        // The target shares the sender's siteID; only the app id differs from the sender's JID.
        JID toJID = new JID(appId, fromJID.siteID, 0);

        APITextContent content = new APITextContent(txt);
        short protocolid = (short) APIMessageId.Text.getValue();
        // contentFieldId tells the message which UcMessageBody field the content object fills, so
        // it must agree with the content type: API_TEXT pairs with APITextContent here, as
        // API_IMAGE and API_FILE do below.
        short contentFieldId = UcMessageBody._Fields.API_TEXT.getThriftFieldId();

        return sendApiMsg(fromJID, toJID, content, protocolid, contentFieldId, listener);
    }

    public boolean sendApiImageMsg(final int appId, final APIImageContent content, final APIMessageSender.IMessageSendState listener) {

        JID fromJID = MessageParserUtil.getCurrentUserJID();
        JID toJID = new JID(appId, fromJID.siteID, 0);

        short protocolid = (short) APIMessageId.Image.getValue();
        short contentFieldId = UcMessageBody._Fields.API_IMAGE.getThriftFieldId();

        return sendApiMsg(fromJID, toJID, content, protocolid, contentFieldId, listener);
    }

    public boolean sendApiFileMsg(final int appId, final APIFileContent content, final APIMessageSender.IMessageSendState listener) {

        JID fromJID = MessageParserUtil.getCurrentUserJID();
        JID toJID = new JID(appId, fromJID.siteID, 0);

        short protocolid = (short) APIMessageId.File.getValue();
        short contentFieldId = UcMessageBody._Fields.API_FILE.getThriftFieldId();

        return sendApiMsg(fromJID, toJID, content, protocolid, contentFieldId, listener);
    }

    private boolean sendApiMsg(JID fromJID, JID toJID, Object content, short protocolid, short contentFieldId, IMessageSendState listener) {

        Message msg = new Message();
        msg.version = 256;
        msg.timestamp = System.currentTimeMillis();
        msg.appid = (short) AppId.AppAPI.getValue();
        msg.state = 0;
        msg.protocoltype = (byte) APIMessageType.AppMsg.getValue();
        msg.protocolid = protocolid;
        // The priority byte is the bitwise OR of three flags: thrift-encoded content, direct
        // delivery and a person-to-person target.
        msg.pri = (byte) (ContentType.thrift_type.getValue() | PriType.direct_type.getValue() | GroupType.to_person.getValue());
        msg.from = fromJID;
        msg.to = toJID;
        msg.conversation = 0;
        msg.content = content;
        msg.contentFieldId = contentFieldId;
        msg.id = DateUtil.getCurrentTimeSeconds();

        boolean flag = false;
        // Message decides whether an upload is needed; uploadMedia can only find a path for image
        // and file content.
        if (msg.needUpload()) {
            flag = uploadMedia(msg, listener);
        }
        else {
            LogUtil.d(TAG, "sendMsg->put sending msg to msg queue");
            flag = MessageSender.deliverMessage(msg, listener);
        }
        // For uploads, true only means the upload request was accepted; delivery happens later
        // from the upload callback, and its result reaches the caller only through the listener.
        return flag;
    }

    /**
     * 取得这个fid的url
     * 
     * @param fid
     * @param type
     * @return
     */
    public static String getUrlByFid(String fid, short type) {
        // Non-FS types return the fid unchanged as the URL; for FSType a failed lookup is logged
        // and the fid is still returned, so callers cannot tell a failed lookup from a non-FS
        // value.
        String mediaUrl = fid;
        if (type == APIFileDetailType.FSType.getValue()) {
            ReturnMessage rm = FileTransportManager.instance().fsGetUrlByFid(fid);
            if (rm.isSuccessFul()) {
                mediaUrl = (String) rm.body;
            }
            else {
                LogUtil.e(TAG, "getUrlByFid fail-> fid =" + fid + " type =" + type);
            }
        }
        return mediaUrl;
    }

    /**
     * Works synchronously until the upload request is submitted, then finishes asynchronously in
     * the callback. Every early failure calls listener.onFail before returning false, so onFail
     * can run on the caller's thread before the send method returns.
     */
    private boolean uploadMedia(final Message msg, final APIMessageSender.IMessageSendState listener) {
        // 获取文件上传的路径
        String path = "";
        boolean uploaded = true;
        // For content other than APIImageContent or APIFileContent the path stays empty, and the
        // check below fails the send.
        Object obj = msg.getChatContent();
        if (obj instanceof APIImageContent) {
            path = ((APIImageContent) obj).mediaId;

        }
        else if (obj instanceof APIFileContent) {
            path = ((APIFileContent) obj).mediaId;

        }
        // The local key serves both as the upload task key and as the key passed to every listener
        // callback.
        final long uploadKey = msg.getLocalKey();

        if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance())) {
            PromptUtil.showToastMessage(MyApplication.getInstance().getString(R.string.common_nonetwork_msg2), MyApplication.getInstance(), false);
            uploaded = false;
            listener.onFail(uploadKey);
        }
        else {

            // 校验上传文件是否有效,一般适用于图片类型
            if (StringUtil.isEmpty(path) || (path.startsWith("/") && !FileUtil.fileExists(path))) {
                // Reached when the path is empty, or is absolute (starts with "/") and no file
                // exists there; any other non-empty path goes to the uploader without this check.
                uploaded = false;
                listener.onFail(uploadKey);
            }
            else {

                // The size is read from the local file before uploading, so the delivered content
                // carries it.
                if (obj instanceof APIFileContent) {
                    ((APIFileContent) obj).setFileSize(FileUtil.getFileSize(path));
                }

                // The call returns at once; progress and completion arrive through the callback,
                // which keeps msg and listener.
                ReturnMessage rm = FileTransportManager.instance().fsUpload_Ex(path, uploadKey, 8, new FileTransportFS.FSUploadCallBack_Ex() {

                    // Only the overload that also receives a fid does any work; this one ignores
                    // its calls.
                    @Override
                    public void callBack(long taskId, String serverURL, String localSavePath, int result,
                            int percent, String downURL, String cvtDownloadURL) {
                    }

                    // Result 0 with percent below 100 is progress only. At 100 or more, the task
                    // is removed and an empty downURL fails the send; otherwise the message is
                    // delivered. A nonzero result is reported only through onPercent and the task
                    // is removed; onFail is not called on that path.
                    @Override
                    public void callBack(long taskId, String serverURL, String localSavePath, int result,
                            int percent, String downURL, String cvtDownloadURL, String fid) {

                        // 文件上传成功
                        if (result == 0) {
                            /** 1.回调上传成功的百分比 */
                            if (percent >= 100) {
                                listener.onPercent(result, percent);
                                FileTransportManager.instance().removeFsUploadTask(taskId);

                                if (TextUtils.isEmpty(downURL)) {
                                    listener.onFail(uploadKey);
                                    return;
                                }

                                // 更新文件的url
                                Object obj = msg.getChatContent();
                                // Swapping mediaId for the fid and setting detailType to FSType
                                // makes the delivered message point at the uploaded copy instead
                                // of the local path.
                                if (obj instanceof APIImageContent) {
                                    ((APIImageContent) obj).mediaId = fid;
                                    ((APIImageContent) obj).detailType = (byte) APIFileDetailType.FSType.getValue();
                                }
                                else if (obj instanceof APIFileContent) {
                                    ((APIFileContent) obj).mediaId = fid;
                                    ((APIFileContent) obj).detailType = (byte) APIFileDetailType.FSType.getValue();
                                }
                                // The boolean from deliverMessage is dropped here; its outcome is
                                // visible only through the listener.
                                MessageSender.deliverMessage(msg, listener);
                            } else{
                                listener.onPercent(result, percent);
                            }
                        }
                        else {
                            LogUtil.w(TAG, "callBack->taskId = %d, downUrl =%s, localSavePath = %s, result = %d, precent = %d", taskId, downURL, localSavePath, result,
                                    percent);
                            listener.onPercent(result, percent);
                            FileTransportManager.instance().removeFsUploadTask(taskId);
                        }
                    }

                });

                // The request itself was rejected, so no callback is expected and the send fails
                // now.
                if (!rm.isSuccessFul()) {
                    uploaded = false;
                    listener.onFail(uploadKey);
                }
            }
        }
        return uploaded;
    }
}
