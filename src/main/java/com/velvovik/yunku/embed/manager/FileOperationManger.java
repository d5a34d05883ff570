/*
 * Opens, downloads, uploads and picks files for an embedding host, driven by JSON parameter
 * strings. previewFile parses a file description. With check_permission 1 it verifies the file, on
 * the server in an AsyncTask or in the local database when offline, and opens it inside the user's
 * library. Otherwise it builds a FileData from the parameters and opens a preview screen chosen by
 * file name. saveFileToYunku and selectFile start FolderActivity with a "folder_action" extra.
 * downloadFile hands a FileData to HandleFileDialogManger and reports the local path through
 * CompleteListener.
 */
package com.velvovik.yunku.embed.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.file.HandleFileDialogManger;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.FileHelper;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.library.util.UtilFile;
import com.velvovik.yunku.embed.R;
import com.velvovik.yunku.embed.activitys.UCPreviewActivity;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class FileOperationManger {


    /**
     * Private so that SingletonHolder's single instance is the only one.
     */
    private FileOperationManger() {

    }

    public static FileOperationManger getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holds the permission-check task started by previewFile and is replaced on each networked
     * check.
     */
    private AsyncTask mFileExistTask;


    public void previewFile(final Context context, String params) {
        JSONObject jsonObject = null;

        try {
            jsonObject = NBSJSONObjectInstrumentation.init(params);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugFlag.logInfo(FileOperationManger.class.getSimpleName(), "json parse exception");
            // Unparseable parameters are logged and nothing opens, with no message to the user.
            return;
        }

        // Missing keys become "" or 0 through optString, optLong and optInt, so an incomplete
        // description still produces a FileData with empty fields.
        final String hash = jsonObject.optString("hash");
        final String fileHash = jsonObject.optString("filehash");
        final long fileSize = jsonObject.optLong("filesize");
        final int mountId = jsonObject.optInt("mount_id");
        final String fileName = jsonObject.optString("filename");

        // Only a check_permission value of 1 takes the library path with permission checks; a
        // missing key or any other value opens the file as a group file without checks.
        boolean isVerity = jsonObject.optInt("check_permission") == 1;

        if (isVerity) {
            if (Util.isNetworkAvailableEx()) {
                UtilDialog.showDialogLoading(context, context.getString(R.string.tip_is_handling), mFileExistTask);
                mFileExistTask = new AsyncTask<Void, Void, Object>() {
                    @Override
                    protected Object doInBackground(Void... params) {
                        // Runs on a background thread, so the network and database calls here do
                        // not block the UI.
                        FileData fileData = YKHttpEngine.getInstance().getFileInfoByHash(hash, mountId);
                        if (fileData != null) {
                            if (fileData.getCode() != 200) {
                                // A non-200 file lookup carries its code and message with no file
                                // data, and onPostExecute shows that message as a toast.
                                return new PreviewData(fileData.getCode(), fileData.getErrorMsg(), null);
                            } else {
                                // The check uses the mount id reported by the server for the file,
                                // not the mount_id from the parameters.
                                boolean isMountExist = MountDataBaseManager.getInstance().isMountExistFromMountId(fileData.getMountId());
                                // 是否是我的库
                                if (isMountExist) {
                                    return new PreviewData(fileData.getCode(), fileData.getErrorMsg(), fileData);
                                } else {
                                    // For a library not stored locally, a successful lookup is
                                    // saved with the EDITOR member type, so later
                                    // isMountExistFromMountId checks find it.
                                    CompareMount newMount = YKHttpEngine.getInstance().getLibInfo(mountId, 0);
                                    if (newMount != null) {
                                        if (newMount.getCode() == 200) {
                                            newMount.setType(CompareMount.MemberType.EDITOR.ordinal());
                                            MountDataBaseManager.getInstance().addMountData(newMount);
                                            return new PreviewData(newMount.getCode(), newMount.getErrorMsg(), fileData);
                                        } else {
                                            return new PreviewData(newMount.getCode(), newMount.getErrorMsg(), null);
                                        }
                                    }
                                }
                            }
                        }

                        // Null, meaning no reply for the file or for the library, makes
                        // onPostExecute show the connect-failed toast.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // Runs on the UI thread, so the loading dialog is dismissed first, before
                        // any toast or new screen.
                        UtilDialog.dismissLoadingDialog(context);
                        if (o != null) {
                            PreviewData previewData = (PreviewData) o;
                            if (previewData.code == 200) {
                                // Folders (dir 1) need read or preview rights from their
                                // permission property data; files use canRead and canPreview
                                // instead.
                                if (previewData.fileData.getDir() == 1) {
                                    PropertyData propertyData = previewData.fileData.getPermissionPropertyData();
                                    if (!propertyData.isFileRead() && !propertyData.isFilePreview()) {
                                        YKUtilDialog.showNoRightToast(context.getString(R.string.view_this_folder));
                                        return;
                                    }
                                } else {
                                    if (!previewData.fileData.canRead() && !previewData.fileData.canPreview()) {
                                        YKUtilDialog.showNoRightToast(context.getString(R.string.view_this_file));
                                        return;
                                    }
                                }

                                viewFileInLibrary(context, previewData.fileData);
                            } else {
                                UtilDialog.showNormalToast(previewData.errorMessage);
                            }
                        } else {
                            UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                        }
                    }

                }.execute();
            } else {
                // Offline path: only the cached row is used; when its library is not stored
                // locally, neither a screen nor a message is shown.
                FileData fileData = FileDataBaseManager.getInstance().getFileByHash(mountId, hash);
                if (fileData != null) {
                    boolean isMountExist = MountDataBaseManager.getInstance().isMountExistFromMountId(fileData.getMountId());
                    // 是否是我的库
                    if (isMountExist) {
                        PropertyData propertyData = fileData.getPermissionPropertyData();
                        if (propertyData.isFileRead() || propertyData.isFilePreview()) {
                            viewFileInLibrary(context, fileData);
                        } else {
                            YKUtilDialog.showNoRightToast(context.getString(fileData.getDir() == 1 ? R.string.view_this_folder : R.string.view_this_file));
                        }
                    }
                } else {
                    // With no cached row the file cannot be checked offline, so the
                    // network-disconnected dialog is shown.
                    YKUtilDialog.showNetDisconnectDialog();
                }
            }
        } else {//此处的情况为传入的参数只是组内的文件
            // Builds a FileData from the parameters alone, with no server or database lookup, and
            // opens it under group rules.
            FileData fileData = new FileData();
            fileData.setMountId(mountId);
            fileData.setFilesize(fileSize);
            fileData.setFilename(fileName);
            fileData.setUuidHash(hash);
            fileData.setFilehash(fileHash);
            viewFileInGroup(context, fileData);
        }
    }

    /**
     * 浏览组内文件,以组权限规则浏览
     *
     * @param fileData 文件数据
     */
    private void viewFileInGroup(Context context, FileData fileData) {
        // The checks run in order and the first match wins, so a name accepted as an image is
        // never sent as a document, video or text; anything unmatched gets "unsupport_format".
        if (UtilFile.isImageFile(fileData.getFilename())) {
            Intent intent = new Intent(context, UCPreviewActivity.class);
            intent.putExtra("gallery_mode", 4);
            intent.putExtra("filedata", fileData);
            intent.putExtra("preview_file_type", "image");
            context.startActivity(intent);
        } else if (UtilFile.isPreviewFile(fileData.getFilename())) {
            Intent intent = new Intent(context, UCPreviewActivity.class);
            intent.putExtra("preview_file_type", "doc");
            intent.putExtra("filedata", fileData);
            context.startActivity(intent);
        } else if (UtilFile.isVideoFile(fileData.getFilename())) {
            Intent intent = new Intent(context, UCPreviewActivity.class);
            intent.putExtra("preview_file_type", "video");
            intent.putExtra("filedata", fileData);
            context.startActivity(intent);
        } else if (UtilFile.isTextFile(fileData.getFilename())) {
            Intent intent = new Intent(context, UCPreviewActivity.class);
            // Among text files, those that isGknote matches get "gknote" and the rest get "txt".
            if (UtilFile.isGknote(fileData.getFilename())) {
                intent.putExtra("preview_file_type", "gknote");
            } else {
                intent.putExtra("preview_file_type", "txt");
            }
            intent.putExtra("filedata", fileData);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, UCPreviewActivity.class);
            intent.putExtra("filedata", fileData);
            intent.putExtra("preview_file_type", "unsupport_format");
            context.startActivity(intent);
        }
    }

    /**
     * 浏览我的库内容
     */
    private void viewFileInLibrary(Context context, FileData fileData) {
        // Folders open in FileListActivity at their full path; files go to FileHelper.openFile.
        if (fileData.getDir() == 1) {
            Intent intent = new Intent(context, FileListActivity.class);
            intent.putExtra("fullpath", fileData.getFullpath());
            intent.putExtra("mount_id", fileData.getMountId());
            intent.putExtra("dir", fileData.getDir());
            intent.putExtra("is_redirect", true);
            context.startActivity(intent);
        } else {
            // The context is cast to Activity here, so callers reaching this branch must pass an
            // Activity or a ClassCastException follows.
            boolean isContainCacheFile = fileData.canRead();
            FileHelper.getInstance().openFile((Activity) context, fileData, isContainCacheFile
                    , 2, Constants.DOWNLOAD_TYPE_MAP.get(0).intValue(), 0);
        }
    }


    /**
     * The bundle is forwarded unchanged under "bundle_params" for FolderActivity's upload action.
     */
    public void saveFileToYunku(Context context, Bundle bundle) {
        Intent intent = new Intent(context, FolderActivity.class);
        intent.putExtra("folder_action", "upload_file");

        intent.putExtra("bundle_params", bundle);
        context.startActivity(intent);
    }


    /**
     * 选择云库文件
     */
    public void selectFile(Activity activity) {
        Intent intent = new Intent(activity, FolderActivity.class);
        intent.putExtra("folder_action", "select_file");
        // The caller receives the chosen file in onActivityResult with REQUESTCODE_GET_SELECTED_FILE.
        activity.startActivityForResult(intent, Constants.REQUESTCODE_GET_SELECTED_FILE);
    }

    /**
     * 下载文件
     */
    public void downloadFile(Activity activity, String fileJsonString, final CompleteListener listener) {
        // On a parse failure the method returns without calling the listener.
        JSONObject jsonObject = null;
        try {
            jsonObject = NBSJSONObjectInstrumentation.init(fileJsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugFlag.logInfo(FileOperationManger.class.getSimpleName(), "json parse exception");
            return;
        }

        final String hash = jsonObject.optString("hash");
        final String fileHash = jsonObject.optString("filehash");
        final long fileSize = jsonObject.optLong("filesize");
        final int ident = jsonObject.optInt("mount_id");
        final String fileName = jsonObject.optString("filename");

        // The FileData comes from the parameters only, with the same "" and 0 defaults for missing
        // keys as in previewFile.
        FileData fileData = new FileData();
        fileData.setFilehash(fileHash);
        fileData.setUuidHash(hash);
        fileData.setFilesize(fileSize);
        fileData.setMountId(ident);
        fileData.setFilename(fileName);
        HandleFileDialogManger.getInstance().downloadFile(activity, fileData,
                3,
                new HandleFileDialogManger.DownloadCompleteListener() {
                    @Override
                    public void complete(String localPath) {
                        // A null listener is allowed; the local path is then simply not reported.
                        if (listener != null) {
                            listener.onDownloadComplete(localPath);
                        }
                    }
                },
                Constants.DOWNLOAD_TYPE_MAP.get(1).intValue());
    }

    public void showFileOperationMenu(Context context) {

    }

    private static class SingletonHolder {
        private static final FileOperationManger INSTANCE = new FileOperationManger();
    }


    /**
     * onDownloadComplete receives the local path that the download handler reports.
     */
    public static interface CompleteListener {
        void onDownloadComplete(String str);

    }
}
