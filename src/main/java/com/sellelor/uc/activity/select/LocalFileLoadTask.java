package com.sellelor.uc.activity.select;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.MediaInfo;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.MediaType;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalFileLoadTask extends AsyncTask<Object, Void, ReturnMessage> {
    private String TAG = LocalFileLoadTask.class.getSimpleName();
    private Context instance;
    private OnTaskFinishListener<ReturnMessage> onTaskFinishListener;
    /**
     * Order matters: doInBackground reads the row by position, so index 0 is the id, 1 the size, 2
     * the display name and 3 the data path.
     */
    private final String[] queryColumns = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA };
    /**
     * Null means no WHERE filter, so the content URI alone picks the row.
     */
    private final String selection = null;

    /**
     * The context is used for the content resolver query in doInBackground, and a null one makes
     * it fail with errorCode -1. With a null listener, results are computed but not delivered.
     */
    public LocalFileLoadTask(Context context, OnTaskFinishListener<ReturnMessage> onTaskFinishListener) {
        this.instance = context;
        this.onTaskFinishListener = onTaskFinishListener;
    }

    @Override
    protected ReturnMessage doInBackground(Object... contexts) {
        // Callers must pass a List<String> as the first execute argument, because the cast is
        // unchecked.
        List<String> fileNameList = (List<String>) contexts[0];
        LogUtil.d(TAG, "dataLoadTask->background");
        ReturnMessage rm = new ReturnMessage();
        if (instance == null) {
            rm.errorCode = -1;
            return rm;
        }
        // A null or empty list also yields errorCode -1, with no body.
        if (VerifyUtil.isNullOrEmpty(fileNameList)) {
            rm.errorCode = -1;
            return rm;
        }

        // Holds both MediaInfo and DocumentInfo objects, in the order the input strings produced
        // them; skipped entries leave no placeholder.
        CopyOnWriteArrayList<Object> mediaInfoList = new CopyOnWriteArrayList<Object>();
        for (String uriString : fileNameList) {
            if (TextUtils.isEmpty(uriString)) {
                LogUtil.w(TAG, " doInBackground-> uriString is null");
                continue;
            }
            boolean isFile = uriString.startsWith("file://");
            if (uriString.startsWith("content://") && !isFile) {
                Cursor cursor = null;
                try {
                    // The URI identifies one item, so only the first row is read below.
                    cursor = instance.getContentResolver().query(Uri.parse(uriString), queryColumns, selection, null,
                        null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int i = 0;
                        MediaInfo media = new MediaInfo();
                        media.id = cursor.getInt(i++);
                        media.size = (int) cursor.getLong(i++);
                        media.fileName = cursor.getString(i++);
                        media.data = cursor.getString(i++);
                        // Falls back to the last path segment of the data column, e.g.
                        // "/storage/emulated/0/DCIM/a.jpg" gives "a.jpg".
                        if (TextUtils.isEmpty(media.fileName) && !TextUtils.isEmpty(media.data)) {
                            media.fileName = media.data.substring(media.data.lastIndexOf("/") + 1);
                        }

                        // Zero-size rows are dropped before type checks, so empty documents are
                        // never added.
                        if (media.size == 0) {
                            LogUtil.w(TAG, " doInBackground-> filesize = 0. %s", media.fileName);
                            cursor.close();
                            continue;
                        }
                        // Non-image rows are added as documents with the data column as url,
                        // without the existence check that images get below.
                        if (!MediaType.isImageFileType(media.fileName)) {
                            LogUtil.d(TAG, " doInBackground-> not image type file.%s", media.fileName);
                            DocumentInfo documentInfo = new DocumentInfo();
                            documentInfo.size = media.size;
                            documentInfo.title = media.fileName;
                            documentInfo.url = media.data;
                            mediaInfoList.add(documentInfo);
                            cursor.close();
                            continue;
                        }

                        if (!FileUtil.fileExistsDICM(media.data)) {
                            LogUtil.w(TAG, " doInBackground-> file not exist .%s", media.fileName);
                            cursor.close();
                            continue;
                        }

                        // Value 1 marks an image here and in the plain-path branch.
                        media.mediaType = 1;
                        mediaInfoList.add(media);
                        cursor.close();
                    }
                    else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        // Reached when the cursor is null or has no first row; the provider stream
                        // is copied instead.
                        DocumentInfo documentInfo = readFileProvider(Uri.parse(uriString));

                        if (null != documentInfo) {
                            mediaInfoList.add(documentInfo);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the query, or a RuntimeException rethrown by
                    // readFileProvider in the branch above, lands here and the copy is attempted
                    // once more.
                    if (cursor != null) {
                        cursor.close();
                    }
                    try {
                        LogUtil.w(TAG, " doInBackground-> enter SecurityException, filePath = %s", uriString);
                        DocumentInfo documentInfo = readFileProvider(Uri.parse(uriString));

                        if (null != documentInfo) {
                            mediaInfoList.add(documentInfo);
                            continue;
                        }

                        LogUtil.w(TAG, " doInBackground-> readFileProvider failed, try special case", uriString);

                        // Last fallback: each prefix is stripped and the rest is mapped onto local
                        // storage. A URI matching neither prefix is appended whole and normally
                        // fails the existence checks.
                        final String[] PREFIXS = {
                            "content://cn.wps.moffice_eng.fileprovider/external/",
                            "content://com.android.fileexplorer.myprovider/external_files/"
                        };

                        for (String prefix : PREFIXS) {
                            String filePath = Configuration.getRootPath().replace("G-Net/uc/", "");
                            filePath += uriString.replace(prefix, "");
                            // The last segment is passed through StringUtil.urlDecode and swapped
                            // back in; replace swaps every occurrence of that text in the path,
                            // not only the final segment.
                            String encodeFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                            String fileName = StringUtil.urlDecode(encodeFileName);
                            filePath = filePath.replace(encodeFileName, fileName);
                            LogUtil.i(TAG, "filePath = %s", filePath);

                            File localFile = new File(filePath);
                            // Three tries in order: the built path, the path cut to start at its
                            // last "/storage", then the whole path passed through urlDecode.
                            if (!localFile.exists()) {
                                int index = filePath.lastIndexOf("/storage");

                                if (index != -1) {
                                    filePath = filePath.substring(index);
                                    localFile = new File(filePath);
                                }

                                if (!localFile.exists()) {
                                    LogUtil.w(TAG, "file isn't exist, path = %s", filePath);
                                    filePath = StringUtil.urlDecode(filePath);
                                    localFile = new File(filePath);

                                    if (!localFile.exists()) {
                                        LogUtil.w(TAG, "file isn't exist, url decode path = %s", filePath);
                                        // Moves on to the next prefix, so an entry can still come
                                        // from the other prefix.
                                        continue;
                                    }
                                }
                            }

                            // The title is the decoded last segment, while url is whichever
                            // candidate path was found to exist.
                            documentInfo = new DocumentInfo();
                            documentInfo.size = FileUtil.getFileSize(filePath);
                            documentInfo.title = fileName;
                            documentInfo.url = localFile.getAbsolutePath();
                            mediaInfoList.add(documentInfo);
                        }
                    } catch (Exception ex) {
                        // Any failure during the fallbacks drops just this entry.
                        LogUtil.w(TAG, " doInBackground-> query Exception.%s", uriString + ex.toString());
                        continue;
                    }
                }
            }
            else {
                // 处理文件路径
                if (isFile) {
                    uriString = uriString.replaceFirst("file://", "");
                }
                // Uri.decode turns %-escapes back into characters, e.g. "%20" into a space, before
                // the file system is checked.
                uriString = Uri.decode(uriString);

                // 判断文件是否存在
                if (!FileUtil.fileExistsDICM(uriString)) {
                    LogUtil.w(TAG, " doInBackground-> file not exist .%s", uriString);
                    continue;
                }

                // 判断文件的大小是否为0
                long fileSize = FileUtil.getFileSize(uriString);
                if (fileSize == 0) {
                    LogUtil.w(TAG, " doInBackground-> filesize = 0. %s", uriString);
                    continue;
                }

                // Non-image files that exist and are not empty become documents titled with the
                // file name from FileUtil.getFullFileName.
                if (!MediaType.isImageFileType(uriString)) {
                    LogUtil.d(TAG, " doInBackground-> not image type file.%s", uriString);
                    DocumentInfo documentInfo = new DocumentInfo();
                    documentInfo.size = FileUtil.getFileSize(uriString);
                    documentInfo.title = FileUtil.getFullFileName(uriString);
                    documentInfo.url = uriString;
                    mediaInfoList.add(documentInfo);
                    continue;
                }

                MediaInfo imageMedia = new MediaInfo();
                imageMedia.mediaType = 1;
                imageMedia.size = FileUtil.getFileSize(uriString);
                imageMedia.fileName = FileUtil.getFullFileName(uriString);
                imageMedia.data = uriString;
                mediaInfoList.add(imageMedia);
            }
        }

        // Set even when every entry was skipped, so the body can be an empty list.
        rm.errorCode = 0;
        rm.body = mediaInfoList;
        return rm;
    }

    /**
     * Opens the URI for reading, reads DISPLAY_NAME and SIZE, and copies the bytes into a new temp
     * file. Returns a DocumentInfo pointing at the copy, or null when the descriptor can't be
     * opened, the cursor is null or the copy fails. A RuntimeException while reading the cursor is
     * rethrown after the descriptor is closed. It uses the application context, not the task's
     * context.
     */
    private DocumentInfo readFileProvider(Uri uri) {
        DocumentInfo documentInfo = null;
        if (uri == null) {
            LogUtil.w(TAG, "readFile -> uri is null");
            return null;
        }

        BufferedOutputStream bos = null;
        FileInputStream fi = null;

        Context context = MyApplication.getInstance();
        ParcelFileDescriptor pfd = null;

        try {
            // Opening first means an unreadable URI returns null before any metadata query.
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "readFile -> ", e);
            return null;
        }

        // A null projection asks the provider for all its columns.
        Cursor guestCursor = context.getContentResolver().query(uri, null, null, null, null);

        if (guestCursor == null) {
            LogUtil.w(TAG, "cursor is null");
            closePfd(pfd);
            return null;
        }

        // Either index is -1 when the provider lacks that column.
        int nameIndex = guestCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = guestCursor.getColumnIndex(OpenableColumns.SIZE);
        String name;
        long size;
        try {
            guestCursor.moveToFirst();
            name = guestCursor.getString(nameIndex);
            size = guestCursor.getLong(sizeIndex);
        } catch (RuntimeException e) {
            // The descriptor is closed here because the copy step that would normally close it is
            // skipped. The finally block still closes the cursor.
            closePfd(pfd);
            throw e;
        } finally {
            guestCursor.close();
        }

        // 将内容复制到临时目录下的文件中
        try {
            String temp = Configuration.getTempDirectoryPath();
            // The path is the temp directory plus a random UUID plus the name without any
            // directories, so equal names do not collide.
            File file = new File(temp + UniqueKeyUtil.generateRandomUUID() + lastPathSegment(name));
            file.createNewFile();
            bos = new BufferedOutputStream(new FileOutputStream(file));
            fi = new FileInputStream(pfd.getFileDescriptor());
            // Copies in 1024-byte chunks; read returns the count filled, or -1 at end of stream.
            byte[] b = new byte[1024];
            int i = -1;

            while ((i = fi.read(b)) != -1) {
                bos.write(b, 0, i);
            }

            bos.flush();
            fi.close();

            // Built only after the whole copy succeeds. size is the provider's reported SIZE, not
            // the number of bytes copied.
            documentInfo = new DocumentInfo();
            documentInfo.size = size;
            documentInfo.title = name;
            documentInfo.url = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "readFile -> ", e);
        } finally {
            // Runs on every path, so both streams and the descriptor are released whether the copy
            // succeeded or threw.
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            closePfd(pfd);
        }

        return documentInfo;
    }

    /**
     * Null-tolerant, and close failures are only printed, so callers can call it from cleanup
     * paths without extra handling.
     */
    private static void closePfd(ParcelFileDescriptor pfd) {
        if (pfd == null) {
            return;
        }
        try {
            pfd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the text after the last '/', e.g. "docs/a.pdf" gives "a.pdf"; a name without '/' is
     * returned whole.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    @Override
    protected void onPostExecute(ReturnMessage result) {
        super.onPostExecute(result);
        // The listener runs only when isSuccessFul() holds and the body is non-null, so the -1
        // failures above are never delivered.
        if (result.isSuccessFul()) {
            if (result.body != null && onTaskFinishListener != null) {
                onTaskFinishListener.onFinish(result);
            }
        }
    }
}
