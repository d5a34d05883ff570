/*
 * Queries a MediaStore content URI for files modified after a given time, oldest first. It keeps
 * only files whose path starts with one of the listed directories and turns each into an item with
 * the subclass's createItem.
 */
package com.velvovik.library.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 从系统媒体库读取指定目录中、在某时间之后修改过的文件
 */
public abstract class AbstractProvider {

    protected final Context mContext;

    public AbstractProvider(Context context) {
        mContext = context;
    }

    protected abstract Uri getContentUri();

    protected abstract Object createItem(String path, String filedate, long filesize, long dateline);

    /**
     * @param dirs      以 separator 分隔的目录
     * @param dateline  只取修改时间（秒）晚于它的文件
     */
    public List<?> getList(String dirs, String separator, long dateline) {
        List<Object> list = new ArrayList<Object>();
        // split treats separator as a regular expression, so characters such as | or . must be
        // escaped; a leading separator yields an empty entry, which the loop below skips.
        String[] dirArray = dirs.split(separator);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Cursor cursor = mContext.getContentResolver().query(getContentUri(),
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.DATE_MODIFIED},
                MediaStore.MediaColumns.DATE_MODIFIED + ">?", new String[]{String.valueOf(dateline)},
                MediaStore.MediaColumns.DATE_MODIFIED + " ASC");
        // A null cursor yields an empty list.
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null) {
                    continue;
                }
                for (String dir : dirArray) {
                    // A plain prefix test; break ensures a file that matches several directories
                    // is added once.
                    if (!dir.isEmpty() && path.startsWith(dir)) {
                        long modified = cursor.getLong(2);
                        // Seconds times 1000 gives the milliseconds Date expects; size and the raw
                        // seconds are passed through.
                        list.add(createItem(path, format.format(new Date(modified * 1000)), cursor.getLong(1), modified));
                        break;
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
