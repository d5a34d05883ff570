/*
 * Resolves chat attachments to files on the device and acts on them: it puts a media file's local
 * path on the clipboard, maps a message to its attachment name and cached path, and copies a file
 * into the camera folder of external storage. For a remote URL, the cached path comes from
 * UrlPathHelper.getUrlPath, built from the file name and the URL. A file counts as available only
 * if that path exists. getFilePath depends on getChatFileName for that name, and the methods share
 * no state.
 */
package com.sellelor.library.im.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.sellelor.base.data.UrlPathHelper;
import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.ReturnData;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.CloudFileData;
import com.sellelor.library.im.data.FileData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.data.VoiceData;
import com.sellelor.library.im.ui.IChatFileNotExistListener;

import java.io.File;

public class ChatFileUtil {

  /**
   * 复制媒体数据(图片或语音或视频)
   */
  public static boolean copyMediaFile(Context context, String mediaDownUrl, String mediaFileName, IChatFileNotExistListener downListener,
      Object... extraData) {
    // Set to false in both branches that find no file, so the caller can tell a clipboard copy
    // from a failed lookup or a requested download.
    boolean isFileExists = true;
    if (FileUtil.isLocalPath(mediaDownUrl)) {
      if (FileUtil.fileExists(mediaDownUrl)) {
        // Only the path text is copied, not the file content.
        DeviceUtil.copyTextToClipboard(context, mediaDownUrl);
      } else {
        // A missing local file has no remote source to fetch from, so the user is told instead.
        DialogUtil.showAlertMessage(context.getString(R.string.common_prompt_dialog_title), context.getString(R.string.chat_file_notexist_msg), context);
        isFileExists = false;
      }
    } else {
      String localPath = UrlPathHelper.getUrlPath(mediaFileName, mediaDownUrl);
      if (FileUtil.fileExists(localPath)) {
        DeviceUtil.copyTextToClipboard(context, localPath);
      } else {
        // The listener is optional: with null, the method only returns false. extraData is handed
        // on unchanged.
        if (downListener != null) {
          downListener.onChatFileDownload(context, mediaDownUrl, mediaFileName, extraData);
        }
        isFileExists = false;
      }
    }

    return isFileExists;
  }

  /** 获取聊天附件文件名 */
  public static String getChatFileName(BaseData msgData) {
    String mediaFileName = null;
    // Each branch reads the name field of its type; any other type, or null, yields null.
    if (msgData instanceof ImageData) {
      mediaFileName = ((ImageData) msgData).mediaFileName;
    } else if (msgData instanceof FileData) {
      mediaFileName = ((FileData) msgData).fileName;
    } else if (msgData instanceof VideoData) {
      mediaFileName = ((VideoData) msgData).mediaFileName;
    } else if (msgData instanceof CloudFileData) {
      mediaFileName = ((CloudFileData) msgData).fileName;
    } else if (msgData instanceof VoiceData) {
      mediaFileName = ((VoiceData) msgData).mediaFileName;
    }
    return mediaFileName;
  }

  /** 根据消息数据获取文件保存本地的路径 */
  public static String getFilePath(BaseData msgData) {
    String contentUrl = msgData.getDataContentUrl();
    // A local path is returned without checking that the file exists. A remote URL becomes its
    // cached path if that file exists, or null otherwise.
    if (!FileUtil.isLocalPath(contentUrl)) {
      String fileName = getChatFileName(msgData);
      String localPath = UrlPathHelper.getUrlPath(fileName, contentUrl);
      if (FileUtil.fileExists(localPath)) {
        contentUrl = localPath;
      } else {
        contentUrl = null;
      }
    }
    return contentUrl;
  }

  /**
   * 保存文件到系统相册
   */
  public static ReturnData saveToDCIM(Context context, final String mPath) {
    // Result codes: 152 for an empty or missing source, 151 for no SD card, 150 for too little
    // space, -1 for a failed copy, and 0 for success with the destination path as message and data.
    ReturnData rm = new ReturnData();
    // An empty or missing source gives 152 before the SD card or free space is checked.
    if (!TextUtils.isEmpty(mPath) && FileUtil.fileExists(mPath)) {
      // 判断SD卡是否存在
      if (!DeviceUtil.hasSDCard()) {
        rm = rm.setCode(151);

      } else {
        // 相册路径
        String mediaDir = Environment.getExternalStorageDirectory().toString() + "/DCIM" + "/Camera";
        // The source size is the space required in the camera folder.
        long needSpace = FileUtil.getFileSize(mPath);
        // 判断SD卡空间是否足够
        if (!DeviceUtil.isPathHasSpace(mediaDir, needSpace)) {
          rm = rm.setCode(150);
        } else {
          // 获取文件名
          String fileName = mPath.substring(mPath.lastIndexOf(File.separatorChar) + 1);
          String mediaPath = mediaDir + "/" + fileName;
          // 如果相册文件夹不存在就创建
          FileUtil.mkdirs(mediaDir);
          // 判断该文件在相册是否存在并且大小是否与源文件大小一致
          if (FileUtil.fileExists(mediaPath) && FileUtil.getFileSize(mediaPath) == FileUtil.getFileSize(mPath)) {
            rm.setCode(0).setMessage(mediaPath).setData(mediaPath);
          } else {
            // 拷贝文件到相册
            boolean result = FileUtil.copyFile(mPath, mediaPath, false);
            if (result) {
              // The file is registered with the gallery only after a successful copy.
              DeviceUtil.galleryAddMedia(context, mediaPath);
              rm.setCode(0).setMessage(mediaPath).setData(mediaPath);
            } else {
              rm.setCode(-1);
            }
          }
        }
      }

    } else {
      rm = rm.setCode(152);
    }

    return rm;
  }

}
