/*
 * Routes a FileData to the screen that can show it, or to download and save flows. openFile and
 * cacheFile do their work inside the callback of ServerTypeCheckHelper.checkServerPreviewType, so
 * nothing opens or downloads until that check calls back. openFile picks PreviewActivity extras by
 * file kind, cacheFile hands the file to YKUtil.dealDownloadFile, and dumpFile sends the file's
 * hash, size and name to FolderActivity. The one shared instance comes from getInstance and keeps
 * no per-call state.
 */
package com.velvovik.cloud.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.file.HandleFileDialogManger;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.callback.CallBack;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.library.util.UtilFile;

import java.util.ArrayList;

public class FileHelper {
    private static final String LOG_TAG = "FileHelper";
    /**
     * Values for openFile's openType. They change behaviour only for image files, and an image
     * opened with any other value starts no activity.
     */
    public static final int OPEN_TYPE_LIST = 1;
    public static final int OPEN_TYPE_SINGLE = 2;

    private FileHelper() {

    }

    /**
     * The holder class is loaded on the first call, so JVM class initialisation creates the
     * instance lazily and only once.
     */
    public static FileHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 打开文件
     */
    public void openFile(final Activity activity, final FileData data, final boolean access, final int openType, final int previewType, final int entId) {
        // File kinds are tested in the order image, preview, video, text. The first match decides
        // preview_file_type, so a name that matches several checks gets the earliest kind.
        ServerTypeCheckHelper.getInstance().checkServerPreviewType(activity, new CallBack() {
            @Override
            public void call() {

                if (UtilFile.isImageFile(data.getFilename())) {
                    Intent intent = new Intent(activity, PreviewActivity.class);
                    if (openType == OPEN_TYPE_LIST) {
                        // List mode passes the local path and mount id instead of the FileData,
                        // and waits for a result under REQUESTCODE_REFRESH_FILE_LIST.
                        intent.putExtra("localFilePath", data.getFullpath());
                        intent.putExtra("gallery_mode", 1);
                        intent.putExtra("mount_id", data.getMountId());
                        intent.putExtra("preview_type", previewType);
                        intent.putExtra("preview_file_type", "image");
                        activity.startActivityForResult(intent, Constants.REQUESTCODE_REFRESH_FILE_LIST);
                    } else if (openType == OPEN_TYPE_SINGLE) {
                        // previewType 1 is the only case that also passes ent_id. Single mode
                        // starts the activity without waiting for a result, unlike list mode.
                        if (previewType == 1) {
                            intent.putExtra("ent_id", entId);
                        }
                        intent.putExtra("gallery_mode", 0);
                        intent.putExtra("filedata", data);
                        intent.putExtra("preview_type", previewType);
                        intent.putExtra("preview_file_type", "image");
                        activity.startActivity(intent);
                    }
                } else if (UtilFile.isPreviewFile(data.getFilename())) {

                    Intent intent = new Intent(activity, PreviewActivity.class);
                    if (previewType == 1) {
                        intent.putExtra("ent_id", entId);
                    }
                    intent.putExtra("filedata", data);
                    intent.putExtra("file_read", access);
                    intent.putExtra("preview_type", previewType);
                    intent.putExtra("preview_file_type", "doc");
                    activity.startActivity(intent);

                } else if (UtilFile.isVideoFile(data.getFilename())) {

                    Intent intent = new Intent(activity, PreviewActivity.class);
                    intent.putExtra("filedata", data);
                    intent.putExtra("file_read", access);
                    intent.putExtra("preview_type", previewType);
                    intent.putExtra("preview_file_type", "video");
                    activity.startActivity(intent);

                } else if (UtilFile.isTextFile(data.getFilename())) {

                    Intent intent = new Intent(activity, PreviewActivity.class);
                    intent.putExtra("filedata", data);
                    intent.putExtra("file_read", access);
                    intent.putExtra("preview_type", previewType);
                    // Note files (isGknote) are text files that open as gknote with editing turned
                    // on. Other text files open as plain txt.
                    if (UtilFile.isGknote(data.getFilename())) {
                        intent.putExtra("preview_file_type", "gknote");
                        intent.putExtra("gknote_edit", true);
                    } else {
                        intent.putExtra("preview_file_type", "txt");
                    }
                    activity.startActivity(intent);

                } else if (access || UtilFile.isPreviewFile(data.getFilename()) || UtilFile.isTextFile(data.getFilename())){
                    HandleFileDialogManger.getInstance().handle(activity, data, 0, Constants.DOWNLOAD_TYPE_MAP.get(previewType));
                } else {
                    UtilDialog.showNormalToast(R.string.unsupported_to_preview);
                }
            }
        });

    }

    /**
     * Downloads a file to the cache through YKUtil once the server check calls back.
     */
    public void cacheFile(final Context context, final FileData data, final int downloadType) {
        ServerTypeCheckHelper.getInstance().checkServerPreviewType(context, new CallBack() {
            @Override
            public void call() {

                String hid = data.getHid();
                // This must run before getFullpath is read below. An empty full path is replaced
                // with the bare file name, and this also changes the caller's FileData.
                checkDataPathBeforeDownload(data);

                boolean isPreviewFile = UtilFile.isPreviewFile(data.getFilename());
                int dt;

                // Preview files always use download type 2. For example, a call with downloadType
                // 5 on a preview file still downloads with 2.
                if (isPreviewFile) {
                    dt = 2;
                } else {
                    dt = downloadType;
                }

                YKUtil.dealDownloadFile(context,
                        data.getMountId(),
                        data.getFullpath(),
                        data.getFilehash(),
                        data.getFilesize(),
                        0,
                        hid,
                        dt,
                        null);
            }
        });
    }


    /**
     * With no network, only the disconnect dialog shows, and a null fileData does nothing.
     * FolderActivity gets the file by hash, size and name under the upload_file_with_filehash
     * action, not as a FileData.
     */
    public void dumpFile(FileData fileData, Activity parent) {
        if (!Util.isNetworkAvailableEx()) {
            YKUtilDialog.showNetDisconnectDialog();
        } else if (fileData != null) {
            ArrayList<FileData> list = new ArrayList<>();
            list.add(fileData);

            Intent intent = new Intent(parent, FolderActivity.class);
            intent.putExtra("folder_action", "upload_file_with_filehash");
            intent.putExtra("filehash", fileData.getFilehash());
            intent.putExtra("filesize", fileData.getFilesize());
            intent.putExtra("filename", fileData.getFilename());
            parent.startActivity(intent);
        }
    }

    private void checkDataPathBeforeDownload(FileData data) {
        if(TextUtils.isEmpty(data.getFullpath())) {
            data.setFullpath(data.getFilename());
        }
    }

    private static class SingletonHolder {
        private static final FileHelper INSTANCE = new FileHelper();
    }


}
