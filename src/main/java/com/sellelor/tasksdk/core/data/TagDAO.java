/*
 * Reads the tag table on top of SyncDAO. getInternal maps one row, in QUERY_COLUMNS order, onto a
 * TagInternal. getTagList returns one page of tags, optionally filtered by a keyword, with the
 * most frequently used tags first. delete is overridden to refuse removal by uid: it returns 605
 * without touching the database. getTagList opens and releases its own database and cursor, and
 * reports failures as ReturnData codes rather than exceptions.
 */
package com.sellelor.tasksdk.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Tag;
import com.sellelor.tasksdk.core.entity.internal.TagInternal;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for tags
 *
 */
@NBSInstrumented
public class TagDAO extends SyncDAO<TagInternal> {

    private static final String TAG = TagDAO.class.getSimpleName();

    // Check sql
    private static final String CHECK_SQL = "select uid from tag where tag_id = ?";

    // Columns for query
    private static final String[] QUERY_COLUMNS = {
        "uid", "internal_id", "tag_name", "site_id", "frequency",
        "update_time", "action_type", "sync_state"
    };

    /**
     * Constructor with DBHelper specified
     *
     * @param dbHelper db helper
     */
    protected TagDAO(DBManager dbHelper) {
        // Sets tag as the table name SyncDAO works on, and hands TAG to SyncDAO for its logging.
        super(dbHelper, "tag");
        setTAG(TAG);
    }

    @Override
    protected String[] getQueryColumns() {
        return QUERY_COLUMNS;
    }

    @Override
    public TagInternal getInternal(Cursor c) {
        // Columns are read by position and must match QUERY_COLUMNS.
        int index = 0;
        TagInternal tag = new TagInternal();
        tag.uid = c.getString(index++);
        tag.internalId = c.getLong(index++);
        tag.tagName = c.getString(index++);
        tag.siteId = c.getInt(index++);

        tag.frequency = c.getInt(index++);
        tag.updateTime = c.getLong(index++);
        tag.action = (byte) c.getInt(index++);
        // The last column is read without incrementing index.
        tag.syncState = c.getInt(index);
        return tag;
    }

    /**
     * Get tag list by keyword
     *
     * @param keyword search keyword
     * @param page page number, starting at 1
     * @param pageCount page size, no limit if not positive
     * @return tag list
     */
    public ReturnData<List<Tag>> getTagList(String keyword, int page, int pageCount) {
        ReturnData<List<Tag>> result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (null == db) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
            } else {
                String selection = null;
                String[] selectionArgs = null;
                // A null or empty keyword leaves selection and selectionArgs null, so every tag is
                // returned.
                if (!TextUtils.isEmpty(keyword)) {
                    selection = "tag_name like ?";
                    // The keyword is bound as an argument and wrapped in %, so it matches anywhere
                    // in tag_name. A % or _ inside the keyword still acts as a LIKE wildcard, and
                    // SQLite's LIKE ignores case for ASCII letters.
                    selectionArgs = new String[]{"%" + keyword + "%"};
                }
                // Tags with equal frequency are ordered alphabetically.
                String orderBy = "frequency DESC,tag_name ASC";
                String limit = null;
                // A pageCount of zero or less leaves limit null, which returns every matching row.
                if (pageCount > 0) {
                    int start = 0;
                    // A page of zero or less is treated as the first page.
                    if (page > 0) {
                        start = (page - 1) * pageCount;
                    }
                    // The limit takes the form offset,count. For example, page 3 with pageCount 20
                    // gives start 40 and the limit 40,20.
                    limit = start + "," + pageCount;
                }
                cursor = NBSSQLiteInstrumentation.query(db, "tag", QUERY_COLUMNS, selection, selectionArgs, null, null, orderBy, limit);
                List<Tag> tagList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    TagInternal tag = getInternal(cursor);
                    tagList.add(tag);
                }
                // An empty result gives code 0 with an empty list.
                result.setCode(0).setData(tagList);
                LogUtil.i(TAG, "get data list success: count = %d", tagList.size());
            }
        } catch (Exception e) {
            result.setCode(601);
            LogUtil.e(TAG, "get data list exception: %s", e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    @Override
    public ReturnData delete(String uid) {
        // This logs at error level, since callers should not reach it.
        LogUtil.e(TAG, "not support this method, uid: %s", uid);
        // Every call answers 605, and no row is touched.
        return new ReturnData<>(605);
    }
}
