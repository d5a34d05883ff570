/*
 * Static helpers for file work in the app: reading, writing, copying, moving and deleting files
 * and folders, mapping file suffixes to a document type and a MIME type, and handing files to
 * other apps to view or share. The view and share paths chain together: getFileFormat extracts the
 * suffix, getMimeType maps it to a MIME type, and a file or content URI is then wrapped in a
 * chooser intent. Failures are reported as log lines and null, false or zero results rather than
 * thrown. showFileViewIntent and shareFile instead fall back to an alert dialog. The class holds
 * no mutable state, so calls need no order.
 */
package com.sellelor.uc.base.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.log.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Description:文件操作工具类
 */
public class FileUtil {
    /**
     * Log tag passed to every LogUtil call in this class.
     */
    private final static String TAG = "FileUtil";

    /**
     * Private so the class is used only through its static methods and is never instantiated.
     */
    private FileUtil() {
    }

    /**
     * 根据文件后缀名获类型
     * 
     * @param format 文件后缀名
     * @return doc type of file, result range 1~4
     */
    public static int getDocType(String format) {
        // Defaults to 1, so PDF, HTML, null and any unknown suffix all give 1. Matching ignores
        // case, e.g. "docx" gives 2 and "Pptx" gives 4.
        int doctype = 1;

        if ("DOC".equalsIgnoreCase(format) || "DOCX".equalsIgnoreCase(format)) {
            doctype = 2;
        } else if ("XLS".equalsIgnoreCase(format) || "XLSX".equalsIgnoreCase(format)) {
            doctype = 3;
        } else if ("PPT".equalsIgnoreCase(format) || "PPTX".equalsIgnoreCase(format)) {
            doctype = 4;
        } else if ("PDF".equalsIgnoreCase(format)) {
            doctype = 1;
        } else if ("RTF".equalsIgnoreCase(format)) {
            doctype = 2;
        } else if ("HTML".equalsIgnoreCase(format)) {
            doctype = 1;
        }

        return doctype;
    }

    /**
     * 根据文件后缀获取mimeType
     * 
     * @param format 文件后缀名
     * @return mimeType
     */
    public static String getMimeType(String format) {
        String mimeType;

        if ("DOC".equalsIgnoreCase(format) || "DOCX".equalsIgnoreCase(format)) {
            mimeType = "application/msword";
        } else if ("XLS".equalsIgnoreCase(format) || "XLSX".equalsIgnoreCase(format)) {
            mimeType = "application/vnd.ms-excel";
        } else if ("PPT".equalsIgnoreCase(format) || "PPTX".equalsIgnoreCase(format)) {
            mimeType = "application/vnd.ms-powerpoint";
        } else if ("PDF".equalsIgnoreCase(format)) {
            mimeType = "application/pdf";
        } else if ("RTF".equalsIgnoreCase(format)) {
            mimeType = "application/msword";
        } else if ("HTML".equalsIgnoreCase(format)) {
            mimeType = "text/html";
        } else if ("APK".equalsIgnoreCase(format)) {
            mimeType = "application/vnd.android.package-archive";
        } else if ("TXT".equalsIgnoreCase(format)) {
            mimeType = "text/plain";
        } else if ("GKNOTE".equalsIgnoreCase(format)) {
            mimeType = "text/gknote";
        } else {
            // Any suffix not listed above is looked up in MediaType with a leading dot, e.g. "mp3"
            // becomes ".mp3". If that lookup finds nothing, the generic binary type is used, so
            // this branch always yields a value.
            MediaType.MediaFileType type = MediaType.getFileType("." + format);
            if (type != null) {
                mimeType = type.mimeType;
            } else {
                mimeType = "application/octet-stream";
            }
        }

        return mimeType;
    }

    /**
     * 获取文件后缀名
     * 
     * @param fileName 文件名
     * @return file format
     */
    public static String getFileFormat(String fileName) {
        // Stays null when the name is null, has no dot, or ends with a dot. For example,
        // "a.tar.gz" gives "gz", while "a." and "readme" both give null.
        String fileFormat = null;

        // The do/while(false) block is used only so that each early break skips straight to the
        // single return.
        do {
            if (null == fileName) {
                break;
            }

            int index = fileName.lastIndexOf('.');
            if (index < 0) {
                break;
            }

            if (fileName.length() <= index + 1) {
                break;
            }

            fileFormat = fileName.substring(index + 1);
        } while (false);

        return fileFormat;
    }

    /**
     * 去掉文件名的后缀
     * 
     * @param fileName 文件名
     * @return 不含后缀的文件名
     */
    public static String getFileName(String fileName) {

        do {
            if (null == fileName) {
                break;
            }

            // Cuts at the last dot, so "a.tar.gz" becomes "a.tar" and ".nomedia" becomes an empty
            // string. A name with no dot, or a null name, is returned unchanged.
            int index = fileName.lastIndexOf('.');
            if (index < 0) {
                break;
            }

            fileName = fileName.substring(0, index);
        } while (false);

        return fileName;
    }

    /**
     * 显示文件打开/查看菜单
     * 
     * @param localPath local path of file
     * @param mimeType file mimeType
     */
    public static void showFileViewIntent(Context context, String localPath, String mimeType) {
        // Uses the chooser that leaves out this app. If no other app can handle the file, or
        // building or starting the intent throws, the user sees the generic open-failure alert
        // instead.
        LogUtil.i(TAG, "showFileViewIntent->localPath = %s, mimeType = %s", localPath, mimeType);
        try {
            Intent chooseIntent = getFileViewNotCurAppIntent(context, localPath, mimeType);
            if (chooseIntent == null) {
                LogUtil.w(TAG, "showFileViewIntent->not found correct intent");
                showOpenFailureDialog(context);
                return;
            }

            context.startActivity(chooseIntent);
        } catch (Exception e) {
            LogUtil.w(TAG, "showFileViewIntent->exception: %s", e.getMessage());
            showOpenFailureDialog(context);
        }
    }

    /**
     * opening failure dialog
     */
    private static void showOpenFailureDialog(Context context) {
        // Shared failure alert for both showFileViewIntent and shareFile. The title and message
        // come from string resources.
        PromptUtil.showAlertMessage(context.getString(R.string.common_prompt_dialog_title),
                context.getString(R.string.common_choose_open_failure_msg),
                context);
    }

    /**
     * 获取查看对应格式文件的intent
     * 
     * @param filePath local path of file
     * @param mimeType file mimeType
     * @return file opening intent
     */
    public static Intent getFileViewIntent(Context context, String filePath, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // set intent
        Uri uri = Uri.fromFile(new File(filePath));
        // An empty or null MIME type leaves the type unset, so the system resolves handlers from
        // the URI alone.
        if (TextUtils.isEmpty(mimeType)) {
            intent.setData(uri);
        } else {
            intent.setDataAndType(uri, mimeType);
        }

        // chooser
        Intent chooseIntent = Intent.createChooser(intent,
                context.getString(R.string.common_choose_openmode_title));

        return chooseIntent;
    }

    /**
     * 获取打开文件的intent列表（除去当前应用）
     * 
     * @param context context
     * @param filePath local path of file
     * @param mimeType file mimeType(to find different application)
     * @return opening intent list
     */
    public static Intent getFileViewNotCurAppIntent(Context context, String filePath,
            String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // set intent
        Uri uri;
        // Below SDK 24 a raw file URI is used. From 24 on, the file is exposed through
        // FileProvider, whose authority is the package name plus ".bee.fileprovider"; a provider
        // with exactly that authority must be declared for getUriForFile to succeed.
        if (DeviceUtil.getSDKVersion() < 24) {
            uri = Uri.fromFile(new File(filePath));
        } else {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".bee.fileprovider",
                    new File(filePath));
        }
        if (TextUtils.isEmpty(mimeType)) {
            intent.setData(uri);
        } else {
            intent.setDataAndType(uri, mimeType);
        }

        // get package name list of target application
        String targetPackageName;
        List<ResolveInfo> resInfoList;
        final PackageManager packageManager = context.getPackageManager();

        // Lists every activity that can view this URI and type, including this app's own
        // activities, which the loop below filters out.
        resInfoList = packageManager.queryIntentActivities(intent, 0);
        try {
            // Looks up this app's own package name. If the lookup fails, the method returns null
            // and the caller treats that the same as finding no viewer.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            targetPackageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        // get intent list by corresponding package name, and filter out the current application
        List<Intent> targetIntentList = new ArrayList<Intent>();
        for (ResolveInfo resInfo : resInfoList) {
            String packageName = resInfo.activityInfo.packageName;
            if (!targetPackageName.equals(packageName)) {
                if (DeviceUtil.getSDKVersion() >= 24) {
                    // The per-package intents built below carry no grant flags, so each candidate
                    // viewer gets read access to the content URI here, before the chooser starts.
                    context.grantUriPermission(packageName, uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // Each candidate gets its own ACTION_VIEW intent pinned to its package with
                // setPackage. This ensures only the listed apps appear in the chooser, and this
                // app is excluded.
                Intent targetIntent = new Intent(Intent.ACTION_VIEW);
                if (TextUtils.isEmpty(mimeType)) {
                    targetIntent.setData(uri);
                } else {
                    targetIntent.setDataAndType(uri, mimeType);
                }
                targetIntent.setPackage(packageName);
                targetIntentList.add(targetIntent);
            }
        }

        // chooser
        Intent chooseIntent = null;
        // The first per-package intent becomes the chooser's target and the rest are passed as
        // EXTRA_INITIAL_INTENTS. For example, three viewers give one target plus two initial
        // intents. An empty list returns null.
        if (targetIntentList.size() > 0) {
            chooseIntent = Intent.createChooser(targetIntentList.remove(0),
                    context.getString(R.string.common_choose_openmode_title));
            chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    targetIntentList.toArray(new Parcelable[0]));
        }

        return chooseIntent;
    }

    /**
     * 显示文件分享intent(通过分享類型获取应用)
     * 
     * @param context
     * @param filePath 文件路径
     */
    public static void shareFile(Context context, String filePath) {
        // 获取分享intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type is derived from the path's suffix; "/x/report.pdf" gives "pdf" and then
        // "application/pdf".
        String fileFormat = FileUtil.getFileFormat(filePath);
        String mimeType = FileUtil.getMimeType(fileFormat);
        Uri uri;
        // As in the viewer path, a file URI is used below SDK 24 and a FileProvider URI from 24
        // on. Only the content URI needs the read-grant flag, so the receiving app can open it.
        if (DeviceUtil.getSDKVersion() < 24) {
            uri = Uri.fromFile(new File(filePath));
        } else {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".bee.fileprovider",
                    new File(filePath));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (!TextUtils.isEmpty(mimeType)) {
            intent.setType(mimeType);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        // 进行分享选择
        Intent chooseIntent = Intent.createChooser(intent,
                context.getString(R.string.common_choose_share_title));

        // 分享
        try {
            // Only ActivityNotFoundException is caught here. Any other exception thrown while
            // starting the chooser propagates to the caller.
            context.startActivity(chooseIntent);
        } catch (ActivityNotFoundException e) {
            LogUtil.w(TAG, "shareFile->exception: %s", e.getMessage());
            showOpenFailureDialog(context);
        }
    }

    /**
     * 读取文件内容(较大文件请勿操作)
     * 
     * @param fileName 文件名
     * @return 文件内容
     */
    public static String getFileContent(String fileName) {
        // Returns null when the file is missing, unreadable or empty, or when reading fails.
        // Otherwise it returns the whole text in memory.
        String result = null;
        File file = new File(fileName);
        StringBuilder sb = new StringBuilder();
        if (file.exists() && file.canRead()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file), 256);
                String r;
                while ((r = reader.readLine()) != null) {
                    // readLine strips line endings, and each line is re-terminated with "\n". For
                    // example, "a\r\nb" becomes "a\nb\n", so the result always ends with a
                    // newline, even if the file did not.
                    sb.append(r).append("\n");
                }
                if (sb.length() > 0)
                    result = sb.toString();
            } catch (FileNotFoundException e) {
                LogUtil.e(TAG, "Can't find file :" + fileName, e);
            } catch (IOException e) {
                LogUtil.e(TAG, "Error reading file : " + fileName, e);
            } finally {
                if (reader != null) {
                    // Close errors are swallowed so they cannot replace the result that has
                    // already been read.
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            LogUtil.d(TAG, fileName + " not exist or can't read");
        }

        return result;
    }

    /**
     * 把指定文件转换为字节
     * 
     * @param fileName 文件名
     * @return byte数组
     */
    public static byte[] fileToBytes(String fileName) {
        byte[] buffer = null;
        File file = new File(fileName);
        // Returns null for a missing path, a directory, or a read error. An existing empty file
        // gives an empty array, because the first read returns -1.
        if (file.exists() && !file.isDirectory()) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(file));
                // The file length is used as the starting capacity to avoid regrowing the buffer.
                // The loop still reads until end of stream, so the result holds everything read,
                // not just the initial length.
                ByteArrayOutputStream baos = new ByteArrayOutputStream((int) file.length());
                byte[] temp = new byte[1024];
                int len;
                do {
                    len = bis.read(temp);
                    // read returns -1 at end of stream, so the loop stops there. With a 1024-byte
                    // chunk, a 2500-byte file takes reads of 1024, 1024 and 452 before the final
                    // -1.
                    if (len > 0) {
                        baos.write(temp, 0, len);
                    }
                } while (len > 0);

                buffer = baos.toByteArray();
            } catch (IOException e) {
                LogUtil.e(TAG, "Error reading file : " + fileName, e);
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return buffer;
    }

    /**
     * 保存文件内容
     * 
     * @param content 文件内容
     * @param targetFile 目标文件
     * @return true 保存成功 false 保存失败
     */
    public static boolean saveFile(byte[] content, String targetFile) {
        // Overwrites targetFile from the start. Unlike the stream overload, it does not create
        // missing parent directories, and a missing directory surfaces as FileNotFoundException.
        boolean success = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetFile);
            fos.write(content);
            fos.flush();
            success = true;
        } catch (FileNotFoundException e) {
            // The external storage state is logged because an unmounted or read-only card is one
            // way the open can fail.
            LogUtil.e(TAG, "storage state: " + Environment.getExternalStorageState()
                    + ", exception: " + e);
        } catch (IOException e) {
            LogUtil.e(TAG, "IOException: " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "fos close: " + e);
                }
            }
        }

        return success;
    }

    /**
     * 将输入流保存到文件
     * 
     * @param inputStream 输入流
     * @param destFile 目标文件
     * @return 保存的字节数
     */
    public static long saveFile(InputStream inputStream, String destFile) {
        // Uses no listener and a total size of -1, so no progress is ever computed.
        return saveFile(inputStream, destFile, -1, null);
    }

    /**
     * 将输入流保存到文件，并回调保存进度
     * 
     * @param inputStream 输入流
     * @param destFile 目标文件
     * @param totalSize 总大小
     * @param listener 事件监听器
     * @return 保存的字节数
     */
    public static long saveFile(InputStream inputStream, String destFile, float totalSize,
            OnTaskFinishListener<Float> listener) {
        // Counts the bytes actually written. After an I/O error partway through, it holds the
        // partial count, so callers cannot tell a short copy from a complete one by this value
        // alone.
        long bytesum = 0; // 保存文件的字节数
        if (inputStream == null) {
            return bytesum;
        }

        // 初使化保存目录
        File file = new File(destFile);
        String direc = file.getParent();
        // The parent folder is created first so that opening the output stream does not fail on a
        // missing directory. The result of mkdirs is not checked; any failure shows up when the
        // file is opened.
        mkdirs(direc);

        // 保存文件
        int bytesread = 0;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks and flushes after each one. The input stream is never closed
            // here, so the caller still owns it.
            while (-1 != (bytesread = inputStream.read(buffer))) {
                fos.write(buffer, 0, bytesread);
                fos.flush();
                bytesum += bytesread;
                if (null != listener) {
                    // Progress is the fraction written so far. For example, 512 of a totalSize of
                    // 2048 reports 0.25, and it reaches 1.0 only when totalSize equals the byte
                    // count. The listener is called after every chunk, on the calling thread.
                    float progress = bytesum / totalSize;
                    listener.onFinish(progress);
                }
            }
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, e.getMessage());
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        return bytesum;
    }

    /**
     * 检查目标文件夹是否存在，不存在，则创建文件夹
     * 
     * @param dirPath 目标文件夹路径
     */
    public static boolean mkdirs(String dirPath) {
        // A null path gives false. An existing path gives true without checking that it is a
        // directory. Otherwise File.mkdirs creates the folder together with any missing parents.
        boolean success;
        if (null == dirPath) {
            success = false;
        } else {
            File dir = new File(dirPath);
            success = false != dir.exists() ? true : dir.mkdirs();
        }

        return success;
    }

    /**
     * 判断文件是否存在
     * 
     * @param filepath 文件路径
     * @return 文件存在返回true，文件不存在返回false
     */
    public static boolean fileExists(String filepath) {
        // Returns false for null instead of throwing. Any other path is passed to File.exists as
        // given.
        boolean result;
        if (null == filepath) {
            result = false;
        } else {
            File file = new File(filepath);
            result = file.exists();
        }

        return result;
    }

    /**
     * 判断本地路径的文件是否存在
     * 
     * @param filepath 文件路径
     * @return 本地文件存在返回true，否则返回false
     */
    public static boolean fileExistsDICM(String filepath) {
        boolean isExist = true;
        if (StringUtil.isEmpty(filepath)) {
            isExist = false;
        } else if (FileUtil.isLocalPath(filepath)) {
            isExist = FileUtil.fileExists(filepath);
        } else {
            isExist = false;
        }

        return isExist;
    }

    /**
     * 判断文件路径是否是本地文件
     * 
     * @param filepath 文件路径
     * @return true 本地文件路径 false 非本地文件路径
     */
    public static boolean isLocalPath(String filepath) {
        boolean isLocalPath = false;
        if (!StringUtil.isEmpty(filepath)
                && (filepath.startsWith("file://") || filepath.startsWith("/"))) {
            isLocalPath = true;
        }

        return isLocalPath;
    }

    /**
     * 获取文件大小
     * 
     * @param filepath 文件路径
     * @return 文件大小 0 不存在
     */
    public static long getFileSize(String filepath) {
        // Zero covers three cases: a null path, a missing file, and an existing empty file.
        // Callers cannot tell these apart by the result.
        long filesize = 0;
        if (null != filepath) {
            File file = new File(filepath);
            if (file.exists()) {
                filesize = file.length();
            }
        }

        return filesize;
    }

    /**
     * 删除文件
     * 
     * @param filepath 文件路径
     */
    public static void deleteFile(String filepath) {

        // Null and missing paths are silently ignored. The method reports no success or failure to
        // the caller.
        if (null != filepath) {
            File file = new File(filepath);
            if (file.exists()) {
                boolean success = file.delete();
                if (!success) {
                    // File.delete only removes files and empty directories. For anything else, rm
                    // -r -f is started and waited for.
                    Runtime runtime = Runtime.getRuntime();
                    Process process = null;
                    try {
                        process = runtime.exec(new String[] { "rm", "-r", "-f", filepath });
                        // The method blocks until rm ends. The rm exit code is not checked, so a
                        // failed removal is not logged.
                        process.waitFor();
                    } catch (IOException e) {
                        LogUtil.w(TAG, "deleteFile->delete file by rm: %s", e.getMessage());
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that waitFor cleared, so code further up the
                        // call stack can still see that the thread was interrupted.
                        Thread.currentThread().interrupt();
                        LogUtil.w(TAG, "deleteFile->delete file by rm: %s", e.getMessage());
                    } finally {
                        if (process != null) {
                            process.destroy();
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除文件夹里面的全部文件
     * 
     * @param dirPath 文件夹路径
     */
    public static void clearDir(String dirPath) {
        // Removes everything inside dirPath but keeps dirPath itself. Null, missing and plain-file
        // paths are logged and left alone.
        if (dirPath == null) {
            return;
        }

        File dir = new File(dirPath);
        if (!dir.exists()) {
            LogUtil.i(TAG, "clearDir->dir of %s not exists", dirPath);
            return;
        } else if (dir.isFile()) {
            LogUtil.i(TAG, "clearDir->file of %s not directory", dirPath);
            return;
        }

        File[] files = listFiles(dirPath);
        LogUtil.log(TAG, Log.INFO, "clearDir->clear log on the disk");
        if (files != null && files.length > 0) {
            for (File file : files) {
                try {
                    // A subdirectory is emptied recursively first, because File.delete only
                    // removes a directory once it is empty.
                    if (file.isDirectory()) {
                        clearDir(file.getAbsolutePath());
                    }

                    if (!file.delete()) {
                        //清除失败，则调用命令清除
                        Runtime runtime = Runtime.getRuntime();
                        // This rm is started but never waited for, so the entry may still exist
                        // when the loop moves on or the method returns.
                        runtime.exec(new String[] { "rm", "-r", file.getAbsolutePath() });
                    }

                    // Logged for every entry, including ones whose deletion fell back to rm or did
                    // not succeed.
                    LogUtil.i(TAG, "clearDir->file: %s", file.getAbsolutePath());
                } catch (Exception e) {
                    //打印信息
                    LogUtil.e(TAG, "clearDir->exception: %s", e.getMessage());
                }
            }
        }
    }

    /**
     * 删除整个文件夹
     * 
     * @param dirPath 文件夹路径
     */
    public static void deleteDir(String dirPath) {
        // Removes the directory itself together with its contents. A plain file is deleted
        // directly; a directory goes straight to rm -r, without trying File.delete first.
        if (dirPath == null) {
            return;
        }

        File dir = new File(dirPath);
        if (!dir.exists()) {
            LogUtil.i(TAG, "clearDir->dir of %s not exists", dirPath);
            return;
        }

        if (dir.isFile()) {
            dir.delete();
        } else {
            Process p;
            try {
                p = Runtime.getRuntime().exec(new String[] { "rm", "-r", dirPath });
                // A zero exit code from rm is taken as success; any other code is logged as a
                // failure. The outcome is not returned to the caller.
                if (p != null && p.waitFor() == 0) {
                    LogUtil.i(TAG, "clearDir->%s success", dirPath);
                } else {
                    LogUtil.i(TAG, "clearDir->command of \"rm -r %s\" execute failure", dirPath);
                }
            } catch (IOException e) {
                LogUtil.w(TAG, "clearDir->io exception: \"rm -r %s\"", dirPath);
            } catch (InterruptedException e) {
                LogUtil.w(TAG, "clearDir-> interrupt exception: \"rm -r %s\"", dirPath);
            }
        }
    }

    /**
     * 移动文件
     * 
     * @param sourceFile 源文件
     * @param targetFile 目标文件
     * @return true 成功 false 失败
     */
    public static boolean moveFile(String sourceFile, String targetFile) {
        // Returns false for null arguments or a missing source. Otherwise it returns true once
        // either the rename or the copy-then-delete succeeds.
        boolean success = true;
        if (sourceFile != null && targetFile != null) {
            File source = new File(sourceFile);
            File target = new File(targetFile);
            do {
                if (!source.exists()) {
                    success = false;
                    break;
                }

                // renameTo is tried first because it is a cheap move. It can fail, for example
                // when the source and target lie on different file systems, and then the code
                // falls back to copying.
                boolean rst = source.renameTo(target);
                if (rst) {
                    break;
                }

                // 重命名失败，则复制后删除源文件
                if (copyFile(source, target, false)) {
                    deleteFile(sourceFile);
                    break;
                }

                LogUtil.i(TAG, "moveFile->%s to %s failed", sourceFile, targetFile);
                success = false;
            } while (false);
        } else {
            LogUtil.w(TAG, "copyFile->Invalid param of sourceFile %s or targetFile %s", sourceFile, targetFile);
            success = false;
        }

        return success;
    }

    /**
     * 复制文件
     * 
     * @param sourceFile 源文件
     * @param targetFile 目标文件
     * @param append 是否追加写入
     * @return true 成功 false 失败
     */
    public static boolean copyFile(String sourceFile, String targetFile, boolean append) {
        boolean success = false;
        if (sourceFile != null && targetFile != null) {
            // Thin wrapper that checks both paths for null and then delegates to the File
            // overload.
            success = copyFile(new File(sourceFile), new File(targetFile), append);
        } else {
            LogUtil.w(TAG, "copyFile->Invalid param of sourceFile %s or targetFile %s", sourceFile, targetFile);
        }

        return success;
    }

    /**
     * 复制文件
     * 
     * @param sourceFile 源文件
     * @param targetFile 目标文件
     * @param append 是否追加写入
     * @return true 成功 false 失败
     */
    @SuppressWarnings("resource")
    public static boolean copyFile(File sourceFile, File targetFile, boolean append) {
        // The target's parent directory must already exist. When append is false, an existing
        // target is truncated; when true, the new bytes go after its current end.
        boolean success;
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            // input if exists
            if (!sourceFile.exists()) {
                LogUtil.e(TAG, "Copy file failure, sourceFile " + sourceFile.getAbsolutePath()
                        + " not exist!");
                success = false;
                // Returning from inside try still runs finally, where both streams are still null,
                // so nothing is closed.
                return success;
            }

            // log the file of targetPath
            LogUtil.i(TAG, "targetPath: " + targetFile.getAbsolutePath());

            // input and output stream
            inputStream = new BufferedInputStream(new FileInputStream(sourceFile));
            // If opening the output fails, the input stream opened just above is still closed in
            // finally.
            outputStream = new BufferedOutputStream(new FileOutputStream(targetFile, append));

            // copy middle content
            int byteread;
            byte[] bytes = new byte[1024];
            long len = 0;
            LogUtil.d(TAG, "Begin copy ...");
            while ((byteread = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, byteread);
                len += byteread;
            }

            // flush
            outputStream.flush();

            LogUtil.d(TAG, "copyFile->copy successful1! Total bytes of copy Content: " + len
                    + "B");
            success = true;
        } catch (IOException e) {
            LogUtil.e(TAG, "copyFile->Exception in copy file method. " + e);
            success = false;
        } finally {
            // Each stream is closed in its own try, so a failure closing the input does not
            // prevent the output from being closed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtil.w(TAG, e.getMessage());
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LogUtil.w(TAG, e.getMessage());
                }
            }
        }

        return success;
    }

    /**
     * Lists without a filter. The result may be null, as described for the two-argument form.
     */
    public static File[] listFiles(String dirpath) {
        return listFiles(dirpath, null);
    }

    /**
     * 获取文件夹下面的文件列表
     * 
     * @param dirpath 文件夹路径
     * @return 返回文件列表
     */
    public static File[] listFiles(String dirpath, FilenameFilter filter) {
        // Returns null for a null or missing path. File.listFiles also gives null for a
        // non-directory or an I/O error, and an empty array for an empty folder, so callers must
        // check for both.
        File[] files = null;
        if (null != dirpath) {
            File dir = new File(dirpath);
            if (dir.exists()) {
                if (null != filter) {
                    files = dir.listFiles(filter);
                } else {
                    files = dir.listFiles();
                }
            }
        }

        return files;
    }

    /**
     * 复制文件夹
     * 
     * @param sourceDir 源文件夹
     * @param targetDir 目标文件夹
     * @param append 是否追加写入已存在的文件
     */
    public static void copyDir(String sourceDir, String targetDir, boolean append) {
        // 局部变量
        File[] sFileList = null;
        File tFile = null;
        File sFile = null;
        int count = 0;

        // 初使化源文件列表
        sFileList = listFiles(sourceDir);
        // A missing or unlistable source stops the copy before any target folder is created. An
        // existing but empty source still creates the target folder and copies nothing.
        if (null == sFileList) {
            LogUtil.w(TAG, "copyDir->no file exist in sourcepath: %s", sourceDir);
            return;
        } else if (!mkdirs(targetDir)) {
            LogUtil.e(TAG, "copyDir->targetDir can't be create: %s", targetDir);
            return;
        }

        // 文件分隔符
        char PATH_SPLIT_CHAR = File.separatorChar;

        // 循环复制文件
        if (!targetDir.endsWith(File.separator)) {
            targetDir += PATH_SPLIT_CHAR;
        }

        // Only the direct entries of sourceDir are handled; the loop does not descend into
        // subfolders.
        for (File f : sFileList) {
            String sFilePath = f.getAbsolutePath();
            if (f.exists()) {
                // The target name is the part after the source path's last separator. For example,
                // "/a/b/c.txt" copied into "/x/" gives "/x/c.txt".
                String tFilePath = targetDir
                        + sFilePath.substring(sFilePath.lastIndexOf(PATH_SPLIT_CHAR) + 1);
                tFile = new File(tFilePath);
                // An existing target is skipped unless append is true, in which case the source is
                // added to the end of it. The count grows for each attempt, whatever copyFile
                // returns.
                if (!tFile.exists() || append) {
                    sFile = f;
                    copyFile(sFile, tFile, append);
                    ++count;
                }
            }
        }

        LogUtil.i(TAG, "copyDir->sourceDir: %s\n targetDir: %s, \n count = %d", sourceDir, targetDir, count);
    }

    /**
     * 判断一个目录是绝对路径还是相对目录
     * 
     * @param dirPath 文件夹路径
     * @return true 绝对路径 false 相对路径
     */
    public static boolean isAbsolutePath(String dirPath) {
        // Null gives false. Otherwise the result follows File.isAbsolute, which on Android means
        // the path starts with "/".
        boolean result = false;
        if (null != dirPath) {
            File file = new File(dirPath);
            result = file.isAbsolute();
        }

        return result;
    }

    /**
     * 通过文件URL获取存储路径
     * 
     * @param downUrl 文件下载URL
     * @return 存储路径
     */
    public static String getDownURLLocalPath(String downUrl) {
        String localPath;
        // The file name is the MD5 key of the URL, so the same URL always maps to the same cached
        // path with an ".html" suffix.
        String fileKey = UniqueKeyUtil.generateMD5(downUrl);
        if (!TextUtils.isEmpty(fileKey)) {
            localPath = Configuration.getDocumentDirectoryPath() + fileKey + ".html";
        } else {
            LogUtil.w(TAG, "getImageLocalPath->invalid fileKey null, downUrl = %s", downUrl);
            // If no key could be made, a random UUID is used instead. Such a path differs on every
            // call, so it cannot be found again from the URL.
            fileKey = UniqueKeyUtil.generateRandomUUID();
            localPath = Configuration.getDocumentDirectoryPath() + fileKey + ".html";
        }

        return localPath;
    }

    /**
     * 获取本地文件URL
     * 
     * @param localAbsolutePath 本地文件存储路径
     * @return 本地文件URL
     */
    public static String getLocalFileURL(String localAbsolutePath) {
        return new StringBuilder().append("file://").append(localAbsolutePath).toString();
    }

    /**
     * 由绝对路径读取文件名称(含扩展名)
     * 
     * @param filePath 文件路径
     * @return 文件名称
     */
    public static String getFullFileName(String filePath) {
        String fullName;
        // Takes the text after the last separator, e.g. "/sdcard/doc/a.pdf" gives "a.pdf". A path
        // with no separator is returned whole, since lastIndexOf gives -1 and substring then
        // starts at 0. filePath must not be null.
        fullName = filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1);

        return fullName;
    }

    /**
     * 根据Uri获取文件的本地路径
     * 
     * @param context
     * @param uri 文件Uri
     * @return 文件路径，获取不到时返回null
     */
    public static String getPath(Context context, Uri uri) {
        // For content URIs, the path is read from the provider's "_data" column. A null cursor, a
        // missing column, an empty result or any other exception all give null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { "_data" };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                // Eat it
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file URI already carries the path, so no query is needed. Any other scheme gives
            // null.
            return uri.getPath();
        }
        return null;
    }

    /**
     * 判断该类型是不是代码文档
     * 
     * @param context
     * @param fileSuffix 文件后缀
     * @return true是代码 false不是代码
     */
    public static boolean isCode(Context context, String fileSuffix) {
        boolean isCode;
        if (null == fileSuffix) {
            isCode = false;
        } else {
            // The suffix is normalised to a leading dot and lower case before the lookup. For
            // example, "JAVA" becomes ".java", so the resource array entries must be written the
            // same way to match.
            if (!fileSuffix.startsWith(".")) {
                fileSuffix = "." + fileSuffix;
            }

            String[] codeArray = context.getResources().getStringArray(R.array.code_suffix_array);
            isCode = ArrayUtils.contains(codeArray, fileSuffix.toLowerCase());
        }

        return isCode;
    }

    /**
     * 将drawable里面的文件写入sdcard
     * 
     * @param drawableID 图片资源id
     * @param locationPath 目标文件夹
     * @param imgName 目标文件名
     * @return true 成功或文件已存在 false 失败
     */
    public static boolean copyDrawableToSDCard(int drawableID, String locationPath, String imgName) {
        boolean result = true;
        FileOutputStream fos = null;
        try {
            do {
                // The whole body is wrapped in a try, so any exception here, including a failed
                // BitmapDrawable cast on a non-bitmap drawable, is logged and returns false.
                Drawable drawable = MyApplication.getInstance().getResources().getDrawable(drawableID);
                if (drawable == null) {
                    LogUtil.e(TAG, "drawable is null");
                    result = false;
                    break;
                }
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                File file = new File(locationPath, imgName);
                // An existing file counts as success and is not overwritten. This keeps repeated
                // calls cheap, but it means a changed drawable is never rewritten.
                if (file.exists()) {
                    break;
                }
                // locationPath must already exist, because no folders are created here. The
                // quality value of 100 has no effect, since PNG is lossless and ignores it.
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } while (false);
        } catch (Exception e) {
            LogUtil.e(TAG, "copyDrawableToSDCard exception: " + e.getMessage());
            result = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "copyDrawableToSDCard finally exception: " + e);
                }
            }
        }

        return result;
    }

    /**
     * 返回文件夹下面所有子文件的大小
     * 
     * @param f 文件夹
     * @return 总大小
     */
    public static long getDirSize(File f) {
        // Adds the lengths of all regular files at any depth below f; the entries for the folders
        // themselves add nothing. A plain file, a missing path or an unreadable folder gives 0,
        // because listFiles returns null for them.
        long size = 0;
        File[] flist = f.listFiles();
        if (flist != null) {
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getDirSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        }

        return size;
    }
}
