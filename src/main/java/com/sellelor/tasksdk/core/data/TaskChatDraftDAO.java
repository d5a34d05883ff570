/*
 * Stores at most one chat draft per row of the task_chat_draft table and reads it back by task id.
 * putDraft converts the draft with createContentValues and writes it inside a transaction that
 * replaces a conflicting row. getDraftById queries by task_id and maps the first row with
 * getInternal. Each method opens its own database from the shared DBManager and closes it before
 * returning, and reports the outcome as a ReturnData code: 0 on success, 602 when no database is
 * available, and 603 on failure.
 */
package com.sellelor.tasksdk.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.TaskChatDraft;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented public class TaskChatDraftDAO {
    private final static String TAG = TaskChatDraftDAO.class.getSimpleName();
    private String tableName;
    private DBManager dbHelper;

    public TaskChatDraftDAO(DBManager dbHelper) {
        this.dbHelper = dbHelper;
        // The table name is fixed here and used by both the insert and the query.
        tableName = "task_chat_draft";
    }

    /**
     * The order of these columns is the contract with getInternal, which reads them by position (0
     * task id, 1 empty flag, 2 content), so reordering or inserting a column here means shifting
     * the reads there.
     */
    protected String[] getQueryColumns() {
        return new String[]{
            "task_id",
            "empty",
            "content",
        };
    }

    protected TaskChatDraft getInternal(Cursor cursor) {
        TaskChatDraft taskDraft = new TaskChatDraft();
        int index = 0;
        taskDraft.setUid(cursor.getString(index++));
        // The flag comes back as an integer, and any non-zero value is taken as true.
        taskDraft.setEmpty(cursor.getInt(index++) != 0);
        taskDraft.setContent(cursor.getString(index++));
        return taskDraft;
    }

    public ReturnData putDraft(TaskChatDraft draft) {
        ReturnData retData = new ReturnData();
        SQLiteDatabase db = null;
        try {
            // If getWritableDatabase throws, db stays null, so the finally block neither ends a
            // transaction nor closes anything.
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                return retData.setCode(602);
            }

            db.beginTransaction();

            // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint is deleted and the
            // new one inserted, so saving a draft again overwrites instead of failing.
            long rowId = NBSSQLiteInstrumentation.insertWithOnConflict(db, tableName, null,
                createContentValues(draft), SQLiteDatabase.CONFLICT_REPLACE);
            // insertWithOnConflict reports failure as -1, so any non-positive row id is treated as
            // a failed insert and logged with the draft.
            if (rowId <= 0) {
                retData.setCode(603);
                LogUtil.d(TAG, "insert task msg draft failed, invalid rowId: %d, draft: %s", rowId, draft);
            }

            // The transaction is marked successful even when the insert failed, but the 603 set
            // above is kept because code 0 is only set for a positive row id.
            db.setTransactionSuccessful();
            if (rowId > 0) {
                retData.setCode(0);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "insert task msg draft list db exception: %s", e.getMessage());
            retData.setCode(603);
        } finally {
            if (db != null) {
                // endTransaction commits only if setTransactionSuccessful was reached, so an
                // exception thrown by the insert rolls the write back.
                db.endTransaction();
                dbHelper.close(db);
            }
        }

        return retData;
    }

    public ReturnData<TaskChatDraft> getDraftById(String taskId) {
        ReturnData<TaskChatDraft> retData = new ReturnData<TaskChatDraft>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                return retData.setCode(602);
            }

            String selection = "task_id= ?";
            String[] selectArgs = { taskId };
            cursor = NBSSQLiteInstrumentation.query(db, tableName, getQueryColumns(), selection, selectArgs,
                null, null, null);

            List<TaskChatDraft> taskDraftList = new ArrayList<TaskChatDraft>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                taskDraftList.add(getInternal(cursor));
            }

            // When no row matches, get(0) throws IndexOutOfBoundsException, and the catch turns
            // that into 603, so "no draft" and a query error return the same code.
            retData.setCode(0).setData(taskDraftList.get(0));
        } catch (Exception e) {
            LogUtil.e(TAG, "query Exception: %s", e.getMessage());
            retData.setCode(603);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return retData;
    }

    private ContentValues createContentValues(TaskChatDraft flowDraft) {
        ContentValues values = new ContentValues();

        values.put("task_id", flowDraft.getUid());
        values.put("empty", flowDraft.isEmpty());
        values.put("content", flowDraft.getContent());

        return values;
    }
}
