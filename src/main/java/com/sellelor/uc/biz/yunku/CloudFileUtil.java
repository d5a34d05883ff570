/*
 * Static helpers that connect chat messages to the cloud library. They turn a cloud file's JSON
 * into a CloudFileContent or DocumentInfo, and send preview, locate, save and share actions to the
 * CloudFileManager singleton. Saving or forwarding a cloud file first runs a PermissionCheckTask
 * on the file's stored detail JSON. A CloudTaskFinishListener then gets the JSON returned by that
 * check, along with the context captured when the listener was built, and carries out the action.
 * Content that has a plain download link skips the check and is saved by link. Opening a group's
 * library is gated by isCloudGroupAvailable, which also picks the toast shown when access is
 * refused.
 */
package com.sellelor.uc.biz.yunku;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.JSONUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.msgmgr.ForwardMsgHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.AuthTokenInfo;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.CloudFileDetailType;
import com.sellelor.uc.thrift.CloudType;
import com.sellelor.uc.thrift.CodeCreateContent;
import com.sellelor.uc.thrift.ConfUploadContent;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.SummaryCreateContent;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云文件工具类
 */
@NBSInstrumented
public class CloudFileUtil
{
    private static final String TAG = "CloudFileUtil";

    /**
     * Builds a JSON credential string with three string values: the access token from authInfo,
     * the current site ID and the app user ID. authInfo must be non-null because its field is read
     * directly.
     */
    public static String getYunkuToken(AuthTokenInfo authInfo)
    {
        int siteId = MyApplication.getInstance().getCurSiteId();
        int userId = MyApplication.getInstance().getAppUserId();
        
        HashMap<String, String> map = new HashMap<String, String>(2);
        map.put("token", authInfo.accessToken);
        map.put("site_id",String.valueOf(siteId));
        map.put("userId",String.valueOf(userId));
        
        Gson gson = new Gson();
        return NBSGsonInstrumentation.toJson(gson, map);
    }
    
    /**
     * 解析云文件JSON，返回CloudFileContent对象
     * @param cloudFileJson
     * @return
     */
    public static CloudFileContent getCloudFileContentByFileJson(String cloudFileJson)
    {
        // Null or empty input returns null before any application state is read.
        if (TextUtils.isEmpty(cloudFileJson))
        {
            LogUtil.i(TAG, "getCloudFileContentByFileJson->invalid param null");
            return null;
        }
        
        CloudFileContent content = new CloudFileContent();
        try
        {
            JSONObject jsonObj = NBSJSONObjectInstrumentation.init(cloudFileJson);
            
            // The logged-in user supplies the fallback operator name and ID when the JSON lacks
            // create_member_name or member_id.
            UserInfo user = MyApplication.getInstance().getUserInfo();

            int mountId = jsonObj.optInt("mount_id");
            // Every parsed file gets the same cloud type and detail type, whatever the JSON
            // contains.
            short cloudType = (byte)CloudType.VelvoVik.getValue();
            byte detailType = (byte)CloudFileDetailType.VelvoVikCreate.getValue();
            long fileSize = jsonObj.optLong("filesize");
            String fileName = jsonObj.optString("filename");
            String fileNameTo = jsonObj.optString("filename_to");
            // A missing "dir" key defaults to 0, so the item is treated as a file; isDirMsg counts
            // only the value 1 as a folder.
            byte isDir = (byte)jsonObj.optInt("dir", 0);
            int fileCounts = 1;
            
            content.cloudType = cloudType;
            content.detailType = detailType;
            content.size = fileSize;
            content.fileName = fileName;
            content.setFileNameTo(fileNameTo);
            content.setIsDir(isDir);
            content.setFileCounts(fileCounts);
            // The full JSON is kept as detailContent. Preview, locate, save and the permission
            // checks later read mount_id, hash and other keys back out of it.
            content.detailContent = cloudFileJson;
            
            // When last_dateline is absent, createTime falls back to the current time in seconds.
            if (jsonObj.has("last_dateline"))
            {
                content.createTime = jsonObj.optInt("last_dateline");
            }
            else
            {
                content.createTime = DateUtil.getCurrentTimeSeconds();
            }
            
            if (jsonObj.has("create_member_name"))
            {
                content.operatorName = jsonObj.optString("create_member_name");
            }
            else
            {
                content.operatorName = user.realName;
            }
            
            if (jsonObj.has("member_id"))
            {
                content.operatorId = jsonObj.optInt("member_id");
            }
            else
            {
                content.operatorId = user.userID;
            }
            
            content.contentId = 0L;
        }
        catch (JSONException e)
        {
            // Malformed JSON yields null, the same value as empty input, so callers only need to
            // check for one failure value.
            LogUtil.e(TAG, "getCloudFileContentByFileJson->exception: %s", e.getMessage());
            content = null;
        }
        
        return content;
    }
    
    /**
     * Parses through getCloudFileContentByFileJson. A null result is logged with the raw JSON and
     * returned as null; otherwise DocumentInfo.fromCloudMsg converts the content.
     */
    public static DocumentInfo getDocumentInfoByFileJson(String cloudFileJson)
    {
        CloudFileContent fileContent = getCloudFileContentByFileJson(cloudFileJson);
        
        if (fileContent == null)
        {
            LogUtil.i(TAG, "getDocumentInfoByFileJson->invalid fileJson: %s", cloudFileJson);
            return null;
        }
        
        return DocumentInfo.fromCloudMsg(fileContent);
    }
    
    /**
     * 预览YunKu文档
     * @param document
     */
    public static void previewCloudFileByDocumentInfo(Context context, DocumentInfo document)
    {
        if (document == null)
        {
            LogUtil.i(TAG, "previewCloudFileByMsgContent->invalid param null");
            return;
        }
        
        // The preview is driven only by the stored detail JSON, not by the document's other
        // fields.
        CloudFileManager.getInstance().previewFile(context, document.detailContent);
    }
    
    /**
     * 预览YunKu文档
     * @param cloudFileContent
     */
    public static void previewCloudFileByMsgContent(Context context, CloudFileContent cloudFileContent)
    {
        if (cloudFileContent == null)
        {
            LogUtil.i(TAG, "previewCloudFileByMsgContent->invalid param null");
            return;
        }
        
        // Uses the same preview path as the DocumentInfo overload, reading detailContent from the
        // message content instead.
        CloudFileManager.getInstance().previewFile(context, cloudFileContent.detailContent);
    }
    
    /**
     * 定位YunKu文件
     * @param context
     * @param cloudFileContent
     */
    public static void locateCloudFile(Context context, CloudFileContent cloudFileContent)
    {
        if (cloudFileContent == null)
        {
            LogUtil.i(TAG, "locateCloudFile->invalid param null");
            return;
        }
        
        // mount_id and hash are read from the stored JSON. The mount ID is converted to an int
        // before CloudFileManager opens the library at that file.
        String mountIdStr = JSONUtil.getValueByKey(cloudFileContent.detailContent, "mount_id");
        
        String hash = JSONUtil.getValueByKey(cloudFileContent.detailContent, "hash");
        
        CloudFileManager.getInstance().viewLibrary(context, StringUtil.parseStringToInt(mountIdStr), hash);
        LogUtil.i(TAG, "locateCloudFile->mountId = %s, hash = %s", mountIdStr, hash);
    }
    
    /**
     * 保存文档到YunKu
     * @param context
     * @param message
     */
    public static void saveToCloud(Context context, Message message)
    {
        // Dispatches on the runtime type of the chat content. Link-based types go straight to
        // saveFileByLink with their download URL and display name. CloudFileContent already lives
        // in the cloud, so it goes through the permission check first. Any other type falls
        // through with no action and no log.
        Object chatContent = message.getChatContent();
        if (chatContent instanceof DocumentContent)
        {
            DocumentContent content = (DocumentContent)chatContent;
            CloudFileManager.getInstance().saveFileByLink(context, content.down_url, content.doc_name);
        }
        else if (chatContent instanceof SummaryCreateContent)
        {
            SummaryCreateContent content = (SummaryCreateContent)chatContent;
            CloudFileManager.getInstance().saveFileByLink(context, content.down_url, content.summary_name);
        }
        else if (chatContent instanceof CodeCreateContent)
        {
            CodeCreateContent content = (CodeCreateContent)chatContent;
            CloudFileManager.getInstance().saveFileByLink(context, content.downUrl, content.title);
        }
        else if (chatContent instanceof CloudFileContent)
        {
            CloudFileContent content = (CloudFileContent)chatContent;
            
            executeSaveYunkuPermissionCheck(context, content.detailContent);
        }
        else if (chatContent instanceof MediaContent)
        {
            MediaContent content = (MediaContent)chatContent;
            CloudFileManager.getInstance().saveFileByLink(context, content.media_down_url, content.media_filename);
        }
        else if (chatContent instanceof ConfUploadContent)
        {
            ConfUploadContent content = (ConfUploadContent)chatContent;
            CloudFileManager.getInstance().saveFileByLink(context, content.down_url, content.doc_name);
        }
    }
    
    /**
     * 保存到云空间
     * @param context
     * @param doc
     */
    public static void saveToCloud(Context context, DocumentInfo doc)
    {
        // doc must be non-null. Doc and code types both save by URL and title, cloud files go
        // through the permission check, and every other type is only logged.
        if(doc.isDocType())
        {
            CloudFileManager.getInstance().saveFileByLink(context, doc.url, doc.title);
        }
        else if(doc.isCodeType())
        {
            CloudFileManager.getInstance().saveFileByLink(context, doc.url, doc.title);
        }
        else if(doc.isCloudFileType())
        {
            executeSaveYunkuPermissionCheck(context, doc.detailContent);
        }
        else
        {
            LogUtil.i(TAG, "saveToCloud->invalid doc type: %s", doc);
        }
    }
    
    /**
     * 判断当前文件是否为文件夹
     * @param cloudFileContent
     * @return
     */
    public static boolean isDirMsg(CloudFileContent cloudFileContent)
    {
        if(cloudFileContent != null)
        {
            // Only the value 1 counts as a folder; null content is reported as not a folder.
            return cloudFileContent.isDir == 1;
        }
        
        return false;
    }
    
    /**
     * 解析YunKu的返回值
     * @param jsonStr
     * @return
     */
    public static ReturnMessage parsePermissionJson(String jsonStr)
    {
        // With an "error" key, errorCode and errorMessage come from the JSON; for example
        // {"error":403,"message":"x"} gives errorCode 403. Without that key, errorCode is 0 and
        // the raw JSON string becomes the body. That String body is the form
        // CloudTaskFinishListener.onFinish accepts. Any parse failure sets errorCode to -1.
        ReturnMessage result = new ReturnMessage();
        try
        {
            JSONObject jsonObj = NBSJSONObjectInstrumentation.init(jsonStr);
            if(jsonObj.has("error"))
            {
                result.errorCode = jsonObj.optInt("error");
                result.errorMessage = jsonObj.optString("message");
            }
            else
            {
                result.errorCode = 0;
                //YunKu返回值JSON透传
                result.body = jsonStr;
            }
            
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "parsePermissionJson->exception: %s", e.getMessage());
            result.errorCode = -1;
        }
        
        return result;
    }
    
    /**
     * 进入讨论组关联的YunKu
     * @param context
     * @param discussion
     */
    public static void showLibrary(Context context, Discussion discussion)
    {
        // isCloudGroupAvailable is called with showToast set to true, so it has already shown the
        // reason and this method simply returns.
        if (!isCloudGroupAvailable(context, discussion, true))
        {
            return;
        }
        
        // When the manager is not authorized, the library is not opened on this call. Instead the
        // auth error code is mapped to a toast message, and authentication is started again only
        // if hasPermission is true.
        if (CloudFileManager.getInstance().isAuthrized())
        {
            CloudFileManager.getInstance().viewLibrary(context, discussion.mountId);
        }
        else
        {
            int errorCode = CloudFileManager.getInstance().getAuthErrorCode();
            String errorMsg = CloudConstants.getErrorMessage(MyApplication.getInstance(), errorCode);
            PromptUtil.showToastMessage(errorMsg, true);
            
            if (CloudFileManager.getInstance().hasPermission())
            {
                CloudFileManager.getInstance().initAuthentication();
            }
        }
    }
    
    /**
     * 执行转发文件权限判定
     * @param context
     * @param msgContent
     */
    public static void executeForwardPermissionCheck(Context context, CloudFileContent msgContent)
    {
        // The listener stores context and msgContent as params, and execute gets them back as
        // args[0] and args[1]; the casts below depend on that order. On success, the message's
        // detailContent is replaced by the JSON returned from the check before the message is
        // forwarded.
        CloudTaskFinishListener listener = new CloudTaskFinishListener(context, msgContent)
        {
            @Override
            protected void execute(String fileJson, Object... args)
            {
                try
                {
                    Context context = (Context)args[0];
                    CloudFileContent msgContent = (CloudFileContent)args[1];
                    msgContent.detailContent = fileJson;
                    
                    ForwardMsgHelper.forwardSelectTarget(context, msgContent);
                }
                catch (Exception e)
                {
                    LogUtil.e(TAG, "executeForwardPermissionCheck->exception: %s", e.getMessage());
                }
            }
        };
        
        // The check runs on the message's current detailContent; forwarding happens later, inside
        // the listener.
        new PermissionCheckTask(context, true, listener).execute(msgContent.detailContent);
    }
    
    /**
     * 执行保存YunKu文件权限判定
     * @param context
     * @param detailContent
     */
    public static void executeSaveYunkuPermissionCheck(Context context, String detailContent)
    {
        // Only args[0], the context, is read back. The file hash, name and size come from the
        // check's result JSON, not from the JSON passed in here.
        CloudTaskFinishListener listener = new CloudTaskFinishListener(context, detailContent)
        {
            @Override
            protected void execute(String fileJson, Object... args)
            {
                try
                {
                    Context context = (Context)args[0];
                    
                    String fileHash = JSONUtil.getValueByKey(fileJson, "filehash");
                    String filename = JSONUtil.getValueByKey(fileJson, "filename");
                    long filesize = JSONUtil.getLongValueByKey(fileJson, "filesize");
                    
                    CloudFileManager.getInstance().saveFileFromYunku(context, fileHash, filesize, filename);
                }
                catch (Exception e)
                {
                    LogUtil.e(TAG, "executeSaveYunkuPermissionCheck->exception: %s", e.getMessage());
                }
            }
        };
        
        new PermissionCheckTask(context, true, listener).execute(detailContent);
    }
    
    /**
     * Variant for callers that supply their own listener; that listener receives the ReturnMessage
     * from the check directly.
     */
    public static void executePermissionCheck(Context context, CloudFileContent content,
        OnTaskFinishListener listener)
    {
        new PermissionCheckTask(context, true, listener).execute(content.detailContent);
    }
    
    /**
     * 验证云文件是否存在
     * @param fileJson
     * @return
     */
    public static ReturnMessage checkCloudFileExist(String fileJson)
    {
        // Looks up the file by hash and numeric mount ID through getFileInfo and parses the reply.
        // Unlike parsePermissionJson, a success here puts a DocumentInfo in the body, which is
        // null if that second parse fails. An "error" value that is not an int throws
        // JSONException and yields -1.
        String mountId = JSONUtil.getValueByKey(fileJson, "mount_id");
        
        String hash = JSONUtil.getValueByKey(fileJson, "hash");
        
        String resultJson = CloudFileManager.getInstance().getFileInfo(hash, StringUtil.parseStringToInt(mountId));
        
        ReturnMessage result = new ReturnMessage();
        JSONObject jsonObj;
        try
        {
            jsonObj = NBSJSONObjectInstrumentation.init(resultJson);
            if(jsonObj.has("error"))
            {
                int errorCode = jsonObj.getInt("error");
                String errorMsg = jsonObj.optString("message");
                result.errorCode = errorCode;
                result.errorMessage = errorMsg;
            }
            else
            {
                result.errorCode = 0;
                result.body = getDocumentInfoByFileJson(resultJson);
            }
        }
        catch (JSONException e)
        {
            LogUtil.e(TAG, "checkCloudFileExist->exception: %s", e.getMessage());
            result.errorCode = -1;
        }
        return result;
    }
    
    /**
     * 分享文件
     * @param context
     * @param fileJson
     */
    public static void shareFile(final Activity context, String fileJson)
    {
        // The Activity is stored in the listener's args and read back as args[0] once the download
        // finishes. Sharing happens only when the returned path is non-empty and the file exists
        // there.
        CloudFileManager.getInstance().downloadFile(context, fileJson, new DownloadCompleteListener(context)
        {
            @Override
            public void OnDownloadComplete(String localPath, Object... args)
            {
                if (!TextUtils.isEmpty(localPath) && FileUtil.fileExists(localPath))
                {
                    FileUtil.shareFile((Activity)args[0], localPath);
                }
                else
                {
                    LogUtil.e(TAG, "shareFile->invalid localPath %s", localPath);
                }
            }
        });
        
    }
    
    /**
     * 判断群聊窗关联的YUNKU群组是否有效
     * @param context
     * @param discussion
     * @param showToast
     * @return
     */
    public static boolean isCloudGroupAvailable(Context context, Discussion discussion, boolean showToast)
    {
        // The checks run in order: null discussion, ended group, user not joined, then mountId of
        // 0 or less. Only the first failing check sets the prompt; for example, an ended group
        // with a bad mountId shows the "already end" message. The toast appears only when
        // showToast is true.
        boolean isYunkuAvailable = true;
        String promptInfo = null;
        if(discussion == null)
        {
            LogUtil.e(TAG, "isCloudGroupAvailable->invalid discussion null");
            promptInfo = context.getString(R.string.chat_yunku_show_library_error);
            isYunkuAvailable = false;
        }
        else if(discussion.isEnd())
        {
            LogUtil.i(TAG,"isCloudGroupAvailable->yunku group has closed,[groupId = %d]",discussion.ID);
            promptInfo = context.getString(R.string.chat_yunku_already_end);
            isYunkuAvailable = false;
        }
        else if(!discussion.joinState)
        {
            LogUtil.i(TAG,"isCloudGroupAvailable->current user not join group, [groupId = %d]", discussion.ID);
            promptInfo = context.getString(R.string.chat_yunku_quit_msg);
            isYunkuAvailable = false;
        }
        else if (discussion.mountId <= 0)
        {
            LogUtil.e(TAG, "isCloudGroupAvailable->invalid mountId[%d] of groupId[%d]", discussion.mountId, discussion.ID);
            promptInfo = context.getString(R.string.chat_yunku_show_library_error);
            isYunkuAvailable = false;
        }
        
        if(showToast && !TextUtils.isEmpty(promptInfo))
        {
            PromptUtil.showToastMessage(promptInfo, true);
        }
        
        return isYunkuAvailable;
    }
}
