/*
 * Appends a batch of analytics events to a cache file as a background task. run first turns the
 * array into text, wrapping each element as {key: element} and following it with
 * Constants.fileSep. It then appends the text to the file at path while holding the write lock
 * from OffLineFileUtil.getRwl(). For new records it also stores the save time through
 * SharedPrefUtil.
 */
package com.sellelor.analytics.qsanalytics.offline;

import com.sellelor.analytics.qsanalytics.Constants;
import com.sellelor.analytics.util.log.LogUtil;
import com.sellelor.analytics.util.sharepref.SharedPrefUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将事件记录写入缓存文件，每条记录为{key: 事件}，记录之间以Constants.fileSep分隔
 */
public class SaveInfo implements Runnable {

    private static final String KEY_LAST_SAVE_TIME = "last_save_time";

    private final JSONArray jsonArray;
    private final String key;
    private final String path;
    private final boolean isReWrite;
    private final SharedPrefUtil sp;

    /**
     * @param isReWrite 是否为上传失败后写回的记录
     */
    public SaveInfo(JSONArray jsonArray, String key, String path, boolean isReWrite, SharedPrefUtil sp) {
        this.jsonArray = jsonArray;
        this.key = key;
        this.path = path;
        this.isReWrite = isReWrite;
        this.sp = sp;
    }

    @Override
    public void run() {
        // An empty or null batch touches neither the lock nor the file.
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        try {
            // Any element that is not a JSON object throws, and the whole batch is dropped
            // unwritten. With key "e", two events become {"e":{...}}@_@{"e":{...}}@_@.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject record = new JSONObject();
                record.put(key, jsonArray.getJSONObject(i));
                builder.append(record.toString()).append(Constants.fileSep);
            }
        } catch (JSONException e) {
            LogUtil.e("QsAnalyticsAgent", e);
            return;
        }

        // The shared write lock stops this append from interleaving with other users of the same
        // lock; the text is built beforehand, so the lock covers only the file work.
        ReentrantReadWriteLock.WriteLock lock = OffLineFileUtil.getRwl().writeLock();
        lock.lock();
        FileOutputStream out = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Append mode keeps earlier records; the parent directory is created first if missing.
            out = new FileOutputStream(file, true);
            out.write(builder.toString().getBytes("UTF-8"));
            // Records written back after a failed upload leave last_save_time alone, so it tracks
            // only fresh events.
            if (!isReWrite) {
                sp.setValue(KEY_LAST_SAVE_TIME, System.currentTimeMillis());
            }
        } catch (IOException e) {
            LogUtil.e("QsAnalyticsAgent", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            // Released in finally after closing, so a failed write still frees the lock.
            lock.unlock();
        }
    }
}
