/*
 * Media helpers for task attachments. They copy a local file into the external camera folder, turn
 * attachments into file message content, build download URLs for server-hosted files and filter
 * attachment lists down to images. saveToDCIM reports each outcome through a ReturnData code, and
 * the message holds the target path on success.
 */
package com.sellelor.tasksdk.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.TextUtils;

import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.MediaType;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.entity.content.FileContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaUtil {

    /**
     * Returns code 152 for a missing source, 151 without an SD card, 150 without enough space, -1
     * when the copy fails, and 0 with the target path as the message on success.
     */
    public static ReturnData saveToDCIM(Context context, String mPath) {
        ReturnData rm = new ReturnData();
        if (TextUtils.isEmpty(mPath) || !FileUtil.fileExists(mPath)) { // 判断文件是否存在
            return rm.setCode(152);
        }
        boolean hasSDCard = DeviceUtil.hasSDCard(); // 判断sd卡是否存在
        if (!hasSDCard) {
            return rm.setCode(151);
        }

        // 判断是否有足够的空间来存放文件
        String cameraDir = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
        long fileSize = FileUtil.getFileSize(mPath);
        if (!DeviceUtil.isPathHasSpace(cameraDir, fileSize)) {
            return rm.setCode(150);
        }

        // 写到本地
        String savePath = mPath.substring(mPath.lastIndexOf(File.separatorChar) + 1);
        String withSDCard = cameraDir + "/" + savePath;
        FileUtil.mkdirs(cameraDir);
        // Copying is skipped when a file of that name and size already exists, and that still
        // counts as success. Only a fresh copy is added to the gallery.
        if (!FileUtil.fileExists(withSDCard) || FileUtil.getFileSize(withSDCard) != FileUtil.getFileSize(mPath)) {
            boolean result = FileUtil.copyFile(mPath, withSDCard, false);
            if (result) {
                DeviceUtil.galleryAddMedia(context, withSDCard);
                rm.setCode(0).setMessage(withSDCard);
            } else
                rm.setCode(-1);
        } else
            rm.setCode(0).setMessage(withSDCard);
        return rm;
    }

    public static FileContent parseContentFromAttach(Attach attach) {
        FileContent content = new FileContent();
        content.fileName = attach.fileName;
        content.fileInfo = attach.fileUrl;
        content.fileType = attach.fileType;
        content.fileThumb = attach.fileThumb;
        content.fileThumbType = attach.fileThumbType;
        // The long fileSize is cast to int, so sizes above Integer.MAX_VALUE wrap around.
        content.fileSize = (int) attach.fileSize;
        content.fileSuffix = attach.fileSuffix;
        content.fileDuration = attach.fileDuration;
        return content;
    }

    public static void showFileNotExistDialog(Context context, DialogInterface.OnClickListener posBtnClickListener) {
        DialogUtil.showAlertMessage(context.getString(R.string.common_prompt_dialog_title),
                context.getString(R.string.ts_file_not_exist_error), context, posBtnClickListener, null, false);
    }

    /**
     * Only fileType 2 is rewritten, and only when a user is cached, into
     * "<fserverUrl>/hddown?fid=<downUrl>&u=<userId>". Without a user the value is returned
     * unchanged.
     */
    public static String getDownUrl(byte fileType, String downUrl) {
        if (2 == fileType) {
            User user = CacheManager.instance().getUser();

            if (null != user) {
                downUrl = String.format("%s/hddown?fid=%s&u=%d",
                        user.fserverUrl, downUrl, user.userId);
            }
        }

        return downUrl;
    }

    /**
     * Null or empty input returns null. Otherwise it returns a list that may be empty, holding the
     * attachments that are FS files and that have an image file name.
     */
    public static List<Attach> getFsImgList(List<Attach> fileList) {
        if (TxtUtil.isEmpty(fileList)) {
            return null;
        }

        List<Attach> imageList = new ArrayList<Attach>();
        for (Attach attach : fileList) {
            if (attach.isFSFile() &&
                    MediaType.isImageFileType(attach.fileName)) {
                imageList.add(attach);
            }
        }

        return imageList;
    }
}
