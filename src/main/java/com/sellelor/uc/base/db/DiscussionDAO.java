/*
 * Reads and writes discussion-group data in the local SQLite database across four tables: group
 * rows in discussion_group, memberships in group_member_relation, reminder rules in
 * group_alert_rule, and contact details joined from contacter. Most public methods get a database
 * from the shared dbHelper, run work only when isDBNotLock passes, and hand the database back
 * through dbHelper.close in a finally block. Results go back in a ReturnMessage whose errorCode
 * tells the outcome (0 on success, 101 for bad arguments, 155 for a null or locked database, 156
 * for SQL errors, 157 or 158 for empty queries) and whose body holds the data. Saves that touch a
 * group and its members pass the open database to the private member helpers, so both writes share
 * one transaction.
 */
package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.MemberInfo;
import com.sellelor.uc.mq.msgparser.MessageParserUtil;
import com.sellelor.uc.thrift.GroupMemberInfo;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 讨论组数据库操作
 */
@NBSInstrumented
public class DiscussionDAO
{
    /**
     * Log tag built from the class name; each log line below prefixes its own method name after
     * it.
     */
    final String TAG = DiscussionDAO.class.getSimpleName();

    /**
     * Single source of database handles for this DAO. Methods call getReadableDatabase or
     * getWritableDatabase on it, check isDBNotLock, and give the handle back through
     * dbHelper.close rather than closing it directly.
     */
    protected DBHelper dbHelper;

    public DiscussionDAO(Context context)
    {
        // The helper comes from DBHelper.getInstance, so every DAO built with a context works
        // through whatever helper that factory returns rather than opening its own database.
        this.dbHelper = DBHelper.getInstance(context);

        LogUtil.i(TAG, "Constructor->create DiscussionDAO instance for db: %s", dbHelper);
    }

    /**
     * 清除所有讨论组自己的加入状态
     * @return
     */
    public ReturnMessage clearJoinState()
    {
        // Sets join_state to false with one UPDATE on every discussion_group row that has it set.
        // Membership rows in group_member_relation are not touched, so member lists survive the
        // reset.
        SQLiteDatabase database = null;
        ReturnMessage rm = new ReturnMessage();
        try
        {
            // 获取可写数据库
            database = dbHelper.getWritableDatabase();
            // When the database is null or isDBNotLock fails, no SQL runs and the caller gets 155;
            // the finally block still hands a non-null handle back to the helper.
            if (database != null && dbHelper.isDBNotLock(database))
            {
                // 更新条件
                String whereClause = String.format("%s = %d", "join_state", 1);

                ContentValues values = new ContentValues();
                // A Boolean put into ContentValues is bound by Android as 0 or 1, which is why the
                // where clause tests the column against the integer 1.
                values.put("join_state", false);

                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, whereClause, null);
                // The update returns a row count, so a count of zero, meaning no group was joined,
                // also passes this test and reports 0.
                if (result >= 0)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    LogUtil.e(TAG, "clearJoinState-> update row: %d ", result);
                    rm.errorCode = 159;
                }
            }
            else
            {
                rm.errorCode = 155;
            }
        }
        catch (SQLiteConstraintException e)
        {
            LogUtil.e(TAG, "clearJoinState-> constraint exception:", e);
            // 154 is kept apart from the generic 156 so callers can tell a constraint violation
            // from other database failures.
            rm.errorCode = 154;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "clearJoinState-> db exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            // Only a handle that was actually obtained is handed back; if getWritableDatabase
            // threw, database is still null and close is skipped.
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }


    public boolean getDiscussionJoinState(int discussionID) {
        // Starts at true, and that value is returned unchanged when the database is null, locked,
        // or an exception is thrown; only a successful query can turn it false.
        boolean joinState = true;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database)) {
                int appUserId = MyApplication.getInstance().getAppUserId();

                // Implicit inner join of the group table and the membership table, aliased g and
                // gmr so the selection can name columns from both.
                String table = "discussion_group" + " as g, " + "group_member_relation" + " as gmr";
                // The row is found only if the current app user has a membership row for this
                // group. For user 7 and discussion 42 the clause reads "g.grpid = gmr.grpid AND
                // gmr.userid = 7 AND g.grpid=42".
                String selection = new StringBuffer().append("g.").append("grpid").append(" = gmr.").append("grpid")
                        .append(" AND gmr.").append("userid").append(" = ").append(appUserId)
                        .append(" AND g.").append("grpid").append("=").append(discussionID).toString();
                String[] columns = new String[] {"join_state"};
                cursor = NBSSQLiteInstrumentation.query(database, table, columns, selection, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    // Only a stored 1 means joined; 0 or any other integer gives false.
                    if (cursor.getInt(0) == 1) {
                        joinState = true;
                    } else {
                        joinState = false;
                    }
                } else {
                    // No matching row, either because the group is missing or the user has no
                    // membership in it, is reported as not joined.
                    joinState = false;
                    LogUtil.e(TAG, "getDiscussionJoinState-> cursor is null or move to first fail");
                }
            } else {
                LogUtil.e(TAG, "getDiscussionJoinState-> db is null or locked");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getDiscussionJoinState-> db exception: %s", e.getMessage());
        } finally {
            // The cursor is closed before the database is handed back, and each is checked for
            // null because either step may not have been reached.
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                dbHelper.close(database);
            }
        }

        return joinState;
    }

    /**
     * 查询讨论组是否显示
     * @param discussionID
     * @return
     */
    public boolean isDiscussionDisplay(int discussionID)
    {
        // Defaults to true; the lock branch and the exception branch leave it at true, while a
        // missing row sets it to false.
        boolean displayState = true;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        String TABLE = "discussion_group";
        try
        {
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                String[] displayColumn = new String[] { "is_display" };

                StringBuilder sql = new StringBuilder();
                // Builds the selection as plain text, for example "grpid=42"; the int parameter
                // cannot carry quotes, so no binding is needed.
                sql.append("grpid").append("=").append(discussionID);
                cursor = NBSSQLiteInstrumentation.query(database, TABLE, displayColumn, sql.toString(), null, null, null, null);

                if (cursor != null && cursor.moveToFirst())
                {
                    int display = cursor.getInt(0);
                    // Only the exact value 1 counts as displayed. queryDiscussions and
                    // queryDiscussionList use the same is_display column as a list of accepted
                    // types instead.
                    if (display == 1)
                    {
                        displayState = true;
                    }
                    else
                    {
                        displayState = false;
                    }
                }
                else
                {
                    // A group with no row here is treated as hidden.
                    displayState = false;
                    LogUtil.e(TAG, "isDiscussionDisplay-> cursor is null or move to first fail，return default value false, grpId = %d", discussionID);
                }
            }
            else
            {
                LogUtil.e(TAG, "isDiscussionDisplay-> db is null or locked");
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "isDiscussionDisplay-> db exception, return default value false, grpId = %d, \n %s", discussionID, e.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return displayState;
    }


    /**
     * 获取讨论组消息免打扰状态
     * @param discussionID
     * @return
     */
    public boolean getDiscussionMsgNotDisturb(int discussionID)
    {
        // Starts at false and stays false on a missing row, a locked database or an exception, so
        // every failure reads as "notifications allowed".
        boolean msgNotDisturb = false;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        String TABLE = "discussion_group";
        try
        {
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                String[] msgNotDisturbColumn = new String[] { "msg_not_disturb" };
                StringBuilder sql = new StringBuilder();
                sql.append("grpid").append("=").append(discussionID);
                cursor = NBSSQLiteInstrumentation.query(database, TABLE, msgNotDisturbColumn, sql.toString(), null, null, null, null);

                if (cursor != null && cursor.moveToFirst())
                {
                    int notDisturb = cursor.getInt(0);
                    // Only a stored 1 turns the flag on.
                    if (notDisturb == 1)
                    {
                        msgNotDisturb = true;
                    }
                    else
                    {
                        msgNotDisturb = false;
                    }
                }
                else
                {
                    msgNotDisturb = false;
                    LogUtil.e(TAG, "getDiscussionMsgNotDisturb-> cursor is null or move to first fail");
                }
            }
            else
            {
                LogUtil.e(TAG, "getDiscussionMsgNotDisturb-> db is null or locked");
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "getDiscussionMsgNotDisturb-> db exception: %s", e.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return msgNotDisturb;
    }

    /**
     * 获取消息免打扰的讨论组ID列表
     * @return
     */
    public List<Integer> getDiscussionIdsNotDisturb()
    {
        // Returns null, not an empty list, when no group is muted, when the database is locked,
        // and when the query fails, so callers must null-check and cannot tell these cases apart.
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try
        {
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                String[] msgNotDisturbColumn = new String[] { "grpid" };
                // Selects the ids of rows whose msg_not_disturb is exactly 1; the selection text
                // is "msg_not_disturb=1".
                cursor = NBSSQLiteInstrumentation.query(database, "discussion_group", msgNotDisturbColumn, "msg_not_disturb" + "=" + 1,
                        null, null, null, null);

                if (cursor != null && cursor.moveToFirst())
                {
                    // Capacity is taken from the cursor's row count so the list does not grow
                    // while it is filled.
                    List<Integer> discussionIds = new ArrayList<Integer>(cursor.getCount());
                    do
                    {
                        discussionIds.add(cursor.getInt(0));
                    }
                    while (cursor.moveToNext());
                    // Returning inside try still runs the finally block, which closes the cursor
                    // and hands the database back.
                    return discussionIds;
                }
                else
                {
                    LogUtil.e(TAG, "getDiscussionIdsNotDisturb-> cursor is null or move to first fail");
                }
            }
            else
            {
                LogUtil.e(TAG, "getDiscussionIdsNotDisturb-> db is null or locked");
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "getDiscussionIdsNotDisturb-> db exception: %s", e.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return null;
    }

    /**
     * 查询讨论组是否结束讨论
     * @param discussionID
     * @return
     */
    public boolean isDiscussionStateEnded(int discussionID)
    {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        // Stays 0 when the database is locked or the query throws, so those cases report the group
        // as not ended.
        int endState = 0;
        try
        {
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                String[] endStateColumn = new String[] { "state" };
                String selection = new StringBuffer().append("grpid").append("=").append(discussionID).toString();
                cursor = NBSSQLiteInstrumentation.query(database, "discussion_group", endStateColumn, selection, null, null, null, null);

                if (cursor != null && cursor.moveToFirst())
                {
                    endState = cursor.getInt(0);
                }
                else
                {
                    // A group with no row is reported as ended.
                    endState = 1;
                    LogUtil.e(TAG, "getDiscussionEndState-> cursor is null or move to first fail");
                }
            }
            else
            {
                LogUtil.e(TAG, "getDiscussionEndState-> db is null or locked");
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "getDiscussionEndState-> db exception: %s", e.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        // Only the exact value 1 maps to true. queryDiscussions instead tests the low bit with
        // state & 1, so a stored 3 reads as not ended here but is still filtered out of that list.
        return endState == 1 ? true : false;
    }

    /**
     * 更新讨论组JoinState状态
     * @return
     */
    public ReturnMessage updateDiscussionJoinState(int[] ids, boolean state)
    {
        // Rejects null or empty input with 101 before touching the database; this also ensures the
        // builder below ends with a comma for setCharAt to replace.
        if(ids == null || ids.length == 0)
        {
            return new ReturnMessage(101);
        }

        SQLiteDatabase database = null;
        ReturnMessage rm = new ReturnMessage();
        ContentValues values = new ContentValues();
        values.put("join_state", state);

        StringBuilder whereClause = new StringBuilder();
        // Builds an IN list from the ids. For {5, 9} the builder first holds "grpid in (5,9," and
        // the last comma is then replaced, giving "grpid in (5,9)".
        whereClause.append("grpid").append(" in (");
        for (int id : ids)
        {
            whereClause.append(id).append(',');
        }
        // Overwrites the trailing comma in place instead of trimming it, so the clause closes
        // without another append.
        whereClause.setCharAt(whereClause.length() - 1, ')');

        try
        {
            // 获取可写数据库
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                String where = whereClause.toString();
                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, where, null);
                // A count of zero, when none of the ids exist, still reports 0.
                if (result >= 0)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    LogUtil.e(TAG, "updateDiscussionJoinState-> update row: %d ", result);
                    rm.errorCode = 159;
                }
            }
            else
            {
                rm.errorCode = 155;
            }
        }
        catch (SQLiteConstraintException e)
        {
            LogUtil.e(TAG, "updateDiscussionJoinState-> constraint exception:", e);
            rm.errorCode = 154;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "updateDiscussionJoinState-> db exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * 保存或者更新多个讨论组（包括成员列表）
     * @param discussions
     * @return
     */
    public ReturnMessage saveOrUpdateDiscussions(List<Discussion> discussions)
    {
        // A null list fails at the for-each with a NullPointerException, which the generic catch
        // turns into 156.
        SQLiteDatabase database = null;
        ReturnMessage rm = new ReturnMessage();
        try
        {
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                // One transaction covers every group and its member list, so a failure on any
                // group rolls back all the groups written before it.
                database.beginTransaction();
                for (Discussion discussion : discussions)
                {
                    String sql = INSERT_GROUP_SQL;
                    // Bind values must follow the column order of INSERT_GROUP_SQL exactly,
                    // including name_flag in eleventh place. joinState is turned into 1 or 0 by
                    // hand because execSQL binds plain objects.
                    Object[] bindArgs =
                            new Object[]
                                    { discussion.ID, discussion.name, discussion.namePinyin, discussion.count, discussion.avatarUrl,
                                            discussion.joinState ? 1 : 0, discussion.createTime, discussion.updateVersion,
                                            discussion.siteID, discussion.alert_switch, discussion.nameFlag, discussion.is_display,
                                            discussion.msgNotDisturb, discussion.state, discussion.ownerId, discussion.mountId,
                                            discussion.external_type, discussion.tag_info, discussion.onlyAdminInvite,
                                            discussion.reachCountLimit, discussion.inviteStatus, discussion.watermark };
                    // The statement is insert or replace, so a group that already exists is
                    // overwritten as a whole row rather than merged.
                    NBSSQLiteInstrumentation.execSQL(database, sql, bindArgs);
                    // Members are written with the same open database inside the same transaction.
                    // When memberList is null or empty the helper returns 101, which is ignored
                    // here, so the group row is still saved.
                    saveOrUpdateMemberList(discussion.ID, discussion.memberList, database);
                }
                // Marks the transaction for commit; without this call the endTransaction in
                // finally rolls everything back. errorCode is not set on success and keeps
                // whatever the ReturnMessage constructor put there.
                database.setTransactionSuccessful();
            }
            else
            {
                rm.errorCode = 155;
            }
        }
        catch (SQLiteConstraintException e)
        {
            LogUtil.e(TAG, "saveOrUpdateDiscussions-> constraint exception:", e);
            rm.errorCode = 154;
        }
        catch (SQLiteFullException e)
        {
            LogUtil.e(TAG, "saveOrUpdateDiscussions-> sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "saveOrUpdateDiscussions-> db exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            try
            {
                if (database != null)
                {
                    // The inTransaction check is needed because the locked-database branch never
                    // began a transaction, and ending one that was not begun would throw.
                    if (database.inTransaction())
                    {
                        database.endTransaction();
                    }
                    // Errors from ending the transaction or closing are swallowed by the empty
                    // catch below, so the code chosen above is still returned.
                    dbHelper.close(database);
                }
            }
            catch (Exception ex)
            {
            }
        }
        return rm;
    }

    /**
     * 保存或者更新开启提醒的讨论组的提醒规则
     * @param discussions
     * @return
     */
    public ReturnMessage saveOrUpdateGroupRemindRule(List<Discussion> discussions) {
        // Same transaction and catch layout as saveOrUpdateDiscussions, but writes only reminder
        // rows.
        SQLiteDatabase database = null;
        ReturnMessage rm = new ReturnMessage();
        try {
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database)) {
                database.beginTransaction();
                for (Discussion discussion : discussions) {
                    // Only groups with alert_switch set to 1 get a rule row; for other groups
                    // existing rows in group_alert_rule are left in place, not deleted.
                    if (discussion.alert_switch == 1) {
                        String sql = INSERT_GROUP_REMIND_RULE_SQL;
                        // Bound in INSERT_GROUP_REMIND_RULE_SQL column order: group id, rule,
                        // reminder time.
                        Object[] bindArgs =
                                new Object[]{discussion.ID, discussion.rule, discussion.remindTime};
                        NBSSQLiteInstrumentation.execSQL(database, sql, bindArgs);
                    }
                }
                database.setTransactionSuccessful();
            } else {
                rm.errorCode = 155;
            }
        } catch (SQLiteConstraintException e) {
            LogUtil.e(TAG, "saveOrUpdateGroupRemindRule-> constraint exception:", e);
            rm.errorCode = 154;
        } catch (SQLiteFullException e) {
            LogUtil.e(TAG, "saveOrUpdateGroupRemindRule-> sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        } catch (Exception e) {
            LogUtil.e(TAG, "saveOrUpdateGroupRemindRule-> db exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            try {
                if (database != null) {
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                    dbHelper.close(database);
                }
            } catch (Exception ex) {
            }
        }
        return rm;
    }

    /**
     * 从DB中查询讨论组列表
     * @return
     */
    public ReturnMessage queryDiscussions(int groupType)
    {
        // Wraps the single type in a one-element array so both overloads build the same query.
        return queryDiscussions(new int[]{groupType});
    }

    /**
     * 从DB中查询讨论组列表
     * @return
     */
    public ReturnMessage queryDiscussions(int[] groupType)
    {
        LogUtil.i(TAG, "queryDiscussions->enter");
        long time = System.currentTimeMillis();

        // 查询条件，只查询自已参加的讨论组
        StringBuffer sb = new StringBuffer();
        // The filter starts with groups the user has joined.
        sb.append("join_state").append(" = 1 ");
        // Keeps rows whose lowest state bit is clear: a state of 2 passes because 2 & 1 is 0,
        // while 1 or 3 are dropped.
        sb.append(" and ").append("(").append("state").append(" & ").append(1).append(")").append(" = 0");
        String typeArrayStr = StringUtil.parseIntArrayToStr(groupType);
        // The type list is pasted into an IN clause, so StringUtil.parseIntArrayToStr must produce
        // text that SQL reads as a comma-separated list of integers.
        sb.append(" and " + "is_display" + " in (" + typeArrayStr + ")");

        // 排序，根据名称拼音升序
        String orderby = String.format(" %s asc", "grpname_en");
        // ReturnMessage is created after the filter text is built, so a failure in building the
        // filter throws to the caller rather than producing an error code.
        ReturnMessage rm = new ReturnMessage();
        Cursor cursor = null;
        SQLiteDatabase database = null;
        List<Discussion> discussions = null;
        try
        {
            // 获取可读数据库
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                // 查询列
                String columns = StringUtil.parseStringArrayToStr(QueryDiscussionColumns());

                // The current app user is looked up here; the subquery below keeps only groups
                // where that user is a member with display_scope 1.
                int appUserId = MyApplication.getInstance().getAppUserId();
                // The subquery limits the result to groups in which the current user's membership
                // row has display_scope set to 1, and the ordering by grpname_en sorts the list by
                // name pinyin.
                String sql = String.format("select %s from %s where %s and %s in (select %s from %s where %s = %s and %s = 1) order by %s asc", columns, "discussion_group",
                        sb.toString(), "grpid", "grpid", "group_member_relation", "userid", appUserId, "display_scope", "grpname_en");
                // 获取查询结果游标
                cursor = NBSSQLiteInstrumentation.rawQuery(database, sql, null);
                // An empty result is reported as 157 with no body, not as success with an empty
                // list, so callers must treat 157 as "nothing to show" as well as an error.
                if (cursor != null && cursor.moveToFirst())
                {
                    discussions = new ArrayList<Discussion>(cursor.getCount());
                    do
                    {
                        Discussion discussion = getDiscussionFromCursor(cursor);
                        discussions.add(discussion);
                    }
                    while (cursor.moveToNext());

                    rm.errorCode = 0;
                    rm.body = discussions;
                    LogUtil.i(TAG, "queryDiscussions-> discussions size" + discussions.size());
                }
                else
                {
                    LogUtil.e(TAG, "queryDiscussions->cursor access error");
                    rm.errorCode = 157;
                }
            }
            else
            {
                rm.errorCode = 155;
            }
        }
        catch (Exception e)
        {
            // Exceptions here are logged at debug level, unlike most methods in this class, which
            // log failures as errors.
            LogUtil.d(TAG, "queryDiscussions->exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * Lists every joined group ordered by pinyin, with no state, display or membership filter,
     * unlike queryDiscussions. No rows gives 157.
     */
    public ReturnMessage upLoadDiscussion()
    {
        // 查询条件，只查询自已参加的讨论组
        String selection = String.format("%s = 1", "join_state");

        // 排序，根据名称拼音升序
        String orderby = String.format("%s asc", "grpname_en");
        LogUtil.d(TAG, "selection-->%s   orderby-->%s", selection, orderby);
        ReturnMessage rm = new ReturnMessage();
        Cursor cursor = null;
        SQLiteDatabase database = null;
        List<Discussion> discussions = null;
        try
        {
            // 获取可读数据库
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                String[] columns = QueryDiscussionColumns();
                //查询
                cursor = NBSSQLiteInstrumentation.query(database, "discussion_group", columns, selection, null, null, null, orderby);

                if (cursor != null && cursor.moveToFirst())
                {
                    discussions = new ArrayList<Discussion>(cursor.getCount());
                    do
                    {
                        Discussion discussion = getDiscussionFromCursor(cursor);
                        discussions.add(discussion);
                    }
                    while (cursor.moveToNext());

                    rm.errorCode = 0;
                    rm.body = discussions;

                }
                else
                {
                    LogUtil.d(TAG, "queryDiscussions->cursor access error");
                    rm.errorCode = 157;
                }
            }
            else
            {
                rm.errorCode = 155;
            }
        }
        catch (Exception e)
        {
            LogUtil.d(TAG, "queryDiscussions->exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * 从DB中查询讨论组成员列表
     * @return
     */
    public ReturnMessage queryDiscussionMembers(int discussionID)
    {
        // 查询条件，指定讨论组的成员
        String selection = String.format("%s = %d", "grpid", discussionID);

        // 排序
        String orderby = String.format("%s asc", "userid");
        // Returns the member user ids of one group as an int array sorted by userid ascending; a
        // group with no members gives 157.
        ReturnMessage rm = new ReturnMessage();
        Cursor cursor = null;
        SQLiteDatabase database = null;
        int[] ids = null;
        try
        {
            // 获取可读数据库
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                // 查询列
                String[] columns = QueryDiscussionMemberColumns();

                // Reads grpid, userid and member_status, but only the user id at index 1 is kept.
                cursor = NBSSQLiteInstrumentation.query(database, "group_member_relation", columns, selection, null, null, null, orderby);

                if (cursor != null && cursor.moveToFirst())
                {
                    int len = cursor.getCount();
                    // The array is sized from getCount, so the do-while fills it exactly once per
                    // row.
                    ids = new int[len];
                    int i = 0;
                    do
                    {
                        // 用户ID在第2列
                        ids[i++] = cursor.getInt(1);
                    }
                    while (cursor.moveToNext());

                    rm.errorCode = 0;
                    rm.body = ids;
                }
                else
                {
                    LogUtil.d(TAG, "queryDiscussionMembers->cursor access error");
                    rm.errorCode = 157;
                }
            }
            else
            {
                rm.errorCode = 155;
            }
        }
        catch (Exception e)
        {
            LogUtil.d(TAG, "queryDiscussionMembers->exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * Despite its name, collects the ids of joined groups, not user ids, into a SparseArray keyed
     * by group id.
     */
    public ReturnMessage queryDiscussionUserIdArray()
    {
        // 查询条件
        String selection = String.format("%s = 1", "join_state");

        String[] queryColumns = new String[] { "grpid" };

        Cursor cursor = null;
        SQLiteDatabase database = null;
        ReturnMessage rm = new ReturnMessage();

        try
        {
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                cursor = NBSSQLiteInstrumentation.query(database, "discussion_group", queryColumns, selection, null, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    // Each group id maps to false as a starting flag; the caller can flip entries
                    // while checking them off.
                    SparseArray<Boolean> localArray = new SparseArray<Boolean>(cursor.getCount());

                    do
                    {
                        // 查询要求返回1个字段; 群组ID是第1个字段索引为0
                        int grpId = cursor.getInt(0);
                        // 初始状态
                        localArray.put(grpId, false);
                    }
                    while (cursor.moveToNext());
                    rm.errorCode = 0;
                    rm.body = localArray;
                    LogUtil.d(TAG, "queryDiscussionUserIdArray->query discussion Id_Array success");
                }
                else
                {
                    LogUtil.w(TAG, "queryDiscussionUserIdArray->query members failure, cursor is null or move to first failure");
                    // No joined group gives 158, a different code from the 157 returned by the
                    // list queries.
                    rm.errorCode = 158;
                }
            }
            else
            {
                rm.errorCode = 155;
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "queryDiscussionUserIdArray->exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                dbHelper.close(database);
            }
        }

        return rm;
    }

    /**
     * 更新讨论组头像和成员数，并保存成员列表
     * @param discussion
     * @return
     */
    public ReturnMessage saveOrUpdateDiscussionAfterAdd(Discussion discussion)
    {
        // A null group returns 101 before any database work.
        if (discussion == null)
        {
            LogUtil.d(TAG, "saveOrUpdateDiscussion->param of disgrp is null");
            return new ReturnMessage(101);
        }
        ReturnMessage rm = new ReturnMessage();

        SQLiteDatabase database = null;
        ContentValues value = null;
        try
        {
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                // The group update and the member writes share one transaction, so a failure in
                // either leaves neither applied.
                database.beginTransaction();

                value = new ContentValues();
                value.put("avatar_url", discussion.avatarUrl);
                value.put("member_count", discussion.count);
                // Only avatar_url and member_count change, bound as arguments through execSQL; a
                // group id with no row updates nothing and the transaction still commits with code
                // 0.
                String sql = "update " + "discussion_group" +
                        " set avatar_url = ? , member_count = ?" +
                        "  where grpid = ?";

                NBSSQLiteInstrumentation.execSQL(database, sql,
                        new Object[] { discussion.avatarUrl, discussion.count, discussion.ID });

                // 保存成员列表
                saveOrUpdateMemberList(discussion.ID, discussion.memberList, database);
                // Reached only if the member helper threw nothing; its 101 return for an empty or
                // null list does not stop the commit.
                database.setTransactionSuccessful();
                rm.errorCode = 0;
                LogUtil.i(TAG, "saveOrUpdateDiscussionAfterAdd is ok (discussion.id = %d)!!", discussion.ID);
            }
            else
            {
                LogUtil.w(TAG, "saveOrUpdateDiscussionAfterAdd->db is null or clicked");
                rm.errorCode = 155;
            }
        }
        catch (SQLiteFullException e)
        {
            // This catch sits before the SQLException one because SQLiteFullException is a
            // subclass of it; reversed, this catch would be unreachable and the class would not
            // compile. Runtime exceptions other than IllegalStateException are not caught and
            // leave the method after finally runs.
            LogUtil.e(TAG, "saveOrUpdateDiscussionAfterAdd->sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        }
        catch (IllegalStateException e)
        {
            LogUtil.e(TAG, "saveOrUpdateDiscussionAfterAdd-> IllegalStateException", e);
            // 150 marks an IllegalStateException, which can come from the database or the cursor
            // in an unusable state.
            rm.errorCode = 150;
        }
        catch (SQLException e)
        {
            LogUtil.d(TAG, "saveOrUpdateDiscussionAfterAdd->sql exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            try
            {
                if (database != null)
                {
                    if (database.inTransaction())
                    {
                        // endTransaction without setTransactionSuccessful rolls the update and
                        // member writes back together.
                        database.endTransaction();
                    }
                    dbHelper.close(database);
                }
            }
            catch (Exception ex)
            {
            }
        }
        return rm;
    }

    /**
     * 更新讨论组置顶状态（alert_switch）
     * @param groupid
     * @param is_top
     * @return
     */
    public ReturnMessage updateDiscussionIstop(int groupid, int is_top)
    {
        // Writes is_top into alert_switch, the same column updateDiscussionAlertSwitch writes, so
        // the two methods overwrite each other.
        ReturnMessage rm = new ReturnMessage();

        String whereClause = String.format("%s = %d", "grpid", groupid);
        ContentValues values = new ContentValues();
        values.put("alert_switch", is_top);

        SQLiteDatabase database = null;
        try
        {
            // 获取可写数据库
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, whereClause, null);
                // Requires at least one updated row; an unknown group id gives -1, unlike
                // clearJoinState, which accepts zero rows.
                if (result > 0)
                {
                    rm.errorCode = 0;
                    LogUtil.d(TAG, "updateDiscussionIstop->update groupId = %d success, is_top = %d", groupid, is_top);
                }
                else
                {
                    LogUtil.w(TAG, "updateDiscussionIstop->Error result = %d", result);
                    rm.errorCode = -1;
                }
            }
            else
            {
                LogUtil.e(TAG, "updateDiscussionIstop->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "updateDiscussionIstop-> sql exception", e);
            rm.errorCode = 156;
        }
        finally
        {
            // Clearing the values has no effect on the update already done; it only empties the
            // local map.
            values.clear();
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * 更新讨论组消息免打扰状态
     * @param groupid
     * @param type
     * @return
     */
    public ReturnMessage updateDiscussionNotDisturb(int groupid, int type)
    {
        // Writes the mute flag; getDiscussionMsgNotDisturb and getDiscussionIdsNotDisturb read
        // back only the value 1 as muted.
        ReturnMessage rm = new ReturnMessage();

        String whereClause = String.format("%s = %d", "grpid", groupid);
        ContentValues values = new ContentValues();
        values.put("msg_not_disturb", type);

        SQLiteDatabase database = null;
        try
        {
            // 获取可写数据库
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, whereClause, null);
                // Zero rows updated, meaning the group id does not exist, gives -1.
                if (result > 0)
                {
                    rm.errorCode = 0;
                    LogUtil.d(TAG, "updateDiscussionNotDisturb->update groupId = %d success, msg_not_disturb = %d", groupid, type);
                }
                else
                {
                    LogUtil.w(TAG, "updateDiscussionNotDisturb->Error result = %d", result);
                    rm.errorCode = -1;
                }
            }
            else
            {
                LogUtil.e(TAG, "updateDiscussionNotDisturb->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "updateDiscussionNotDisturb-> sql exception", e);
            rm.errorCode = 156;
        }
        finally
        {
            values.clear();
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * 更新讨论组提醒开关
     * @param groupid
     * @param type
     * @return
     */
    public ReturnMessage updateDiscussionAlertSwitch(int groupid, int type)
    {
        // Stores type in alert_switch; a value of 1 makes saveOrUpdateGroupRemindRule write a rule
        // and makes getDiscussionFromCursor replace the group's index letter with a string
        // resource.
        ReturnMessage rm = new ReturnMessage();

        String whereClause = String.format("%s = %d", "grpid", groupid);
        ContentValues values = new ContentValues();
        values.put("alert_switch", type);

        SQLiteDatabase database = null;
        try
        {
            // 获取可写数据库
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, whereClause, null);
                // Success needs a matching row; otherwise -1.
                if (result > 0)
                {
                    rm.errorCode = 0;
                    LogUtil.d(TAG, "updateDiscussionAlertSwitch->update groupId = %d success, alert_switch = %d", groupid, type);
                }
                else
                {
                    LogUtil.w(TAG, "updateDiscussionAlertSwitch->Error result = %d", result);
                    rm.errorCode = -1;
                }
            }
            else
            {
                LogUtil.e(TAG, "updateDiscussionAlertSwitch->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "updateDiscussionAlertSwitch-> sql exception", e);
            rm.errorCode = 156;
        }
        finally
        {
            values.clear();
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * 更新讨论组状态（是否结束）
     * @param groupid
     * @param type
     * @return
     */
    public ReturnMessage updateDiscussionEndState(int groupid, int type)
    {
        // Stores type in state as given. isDiscussionStateEnded treats only 1 as ended, and
        // queryDiscussions hides any value with the low bit set.
        ReturnMessage rm = new ReturnMessage();

        String whereClause = String.format("%s = %d", "grpid", groupid);
        ContentValues values = new ContentValues();
        values.put("state", type);

        SQLiteDatabase database = null;
        try
        {
            // 获取可写数据库
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, whereClause, null);
                // An unknown group id updates nothing and gives -1.
                if (result > 0)
                {
                    rm.errorCode = 0;
                    LogUtil.d(TAG, "updateDiscussionEndState->update groupId = %d success, state = %d", groupid, type);
                }
                else
                {
                    LogUtil.w(TAG, "updateDiscussionEndState->Error result = %d", result);
                    rm.errorCode = -1;
                }
            }
            else
            {
                LogUtil.e(TAG, "updateDiscussionEndState->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "updateDiscussionEndState-> sql exception", e);
            rm.errorCode = 156;
        }
        finally
        {
            values.clear();
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * 保存或者更新一个讨论组（包括成员列表）
     * @param discussion
     * @return
     */
    public ReturnMessage saveOrUpdateDiscussion(Discussion discussion)
    {
        // A null group returns 101 before the values are built or the database is opened.
        if (discussion == null)
        {
            LogUtil.d(TAG, "saveOrUpdateDiscussion->param of disgrp is null");
            return new ReturnMessage(101);
        }
        ReturnMessage rm = new ReturnMessage();
        // getContentValues leaves out an empty name and a null avatar URL, so those columns are
        // not written for this save.
        ContentValues values = getContentValues(discussion);

        SQLiteDatabase database = null;
        try
        {
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                // The group row goes in with CONFLICT_REPLACE and members follow in the same
                // transaction; a conflicting row is deleted and re-inserted, so columns missing
                // from values are not carried over from it.
                database.beginTransaction();
                // 保存群组信息
                NBSSQLiteInstrumentation.insertWithOnConflict(database, "discussion_group", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                // 保存成员列表
                if (discussion.memberList != null)
                {
                    // A full memberList is preferred because it carries join state, join time,
                    // display scope and status per member; memberIds is only the fallback.
                    saveOrUpdateMemberList(discussion.ID, discussion.memberList, database);
                }
                else if (discussion.memberIds != null)
                {
                    // With only ids available, saveMemberList inserts each one using the current
                    // time; no member is deleted in this path.
                    saveMemberList(discussion.ID, discussion.memberIds, database);
                }
                else
                {
                    LogUtil.w(TAG, "saveOrUpdateDiscussion->memberIds is null");
                }

                database.setTransactionSuccessful();
                rm.errorCode = 0;
                LogUtil.i(TAG, "saveOrUpdateDiscussion is ok (discussion.id = %d)!!", discussion.ID);
            }
            else
            {
                LogUtil.w(TAG, "saveOrUpdateDiscussion->db is null or clicked");
                rm.errorCode = 155;
            }
        }
        catch (SQLiteFullException e)
        {
            LogUtil.e(TAG, "saveOrUpdateDiscussion->sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        }
        catch (IllegalStateException e)
        {
            LogUtil.e(TAG, "saveOrUpdateDiscussion-> IllegalStateException", e);
            rm.errorCode = 150;
        }
        catch (SQLException e)
        {
            LogUtil.d(TAG, "saveOrUpdateDiscussion->sql exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            // Values are cleared in finally, after the insert that used them.
            values.clear();
            try
            {
                if (database != null)
                {
                    if (database.inTransaction())
                    {
                        database.endTransaction();
                    }
                    dbHelper.close(database);
                }
            }
            catch (Exception ex)
            {
            }
        }
        return rm;
    }

    /**
     * 更新讨论组JoinState状态
     * @param ID
     * @return
     */
    public ReturnMessage updateDiscussionJoinState(int ID, boolean joinState)
    {
        // Single-group variant of updateDiscussionJoinState; a missing row gives -1 here, while
        // the array version reports 0 even when nothing matches.
        ReturnMessage rm = new ReturnMessage();

        String whereClause = String.format("%s = %d", "grpid", ID);
        ContentValues values = new ContentValues();
        // Boolean is bound as 0 or 1, which getDiscussionJoinState and the join filters compare
        // against 1.
        values.put("join_state", joinState);

        SQLiteDatabase database = null;
        try
        {
            // 获取可写数据库
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, whereClause, null);
                if (result > 0)
                {
                    rm.errorCode = 0;
                    LogUtil.d(TAG, "updateDiscussionJoinState->success, joinState = %b", joinState);
                }
                else
                {
                    LogUtil.w(TAG, "updateDiscussionJoinState->Error result = %d", result);
                    rm.errorCode = -1;
                }
            }
            else
            {
                LogUtil.e(TAG, "updateDiscussionJoinState->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "updateDiscussionJoinState-> sql exception", e);
            rm.errorCode = 156;
        }
        finally
        {
            values.clear();
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * 修改群组MGR userID
     * @param groupId
     * @param ownerId
     * @return
     */
    public ReturnMessage updateDiscussionOwner(int groupId, int ownerId)
    {
        // Changes owner_id for one group; queryDisgrpInfo later compares this value with the
        // member ids to set isOwnerQuit.
        SQLiteDatabase database = null;
        ReturnMessage rm = new ReturnMessage();

        String whereClause = String.format("%s = %d", "grpid", groupId);
        ContentValues values = new ContentValues();
        values.put("owner_id", ownerId);
        try
        {
            // 获取可写数据库
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, whereClause, null);

                if (result > 0)
                {
                    rm.errorCode = 0;
                    LogUtil.i(TAG, "updateDiscussionOwner->success, groupId = %d ,ownerId = %d", groupId, ownerId);
                }
                else
                {
                    LogUtil.i(TAG, "updateDiscussionOwner->fail, groupId = %d ,ownerId = %d", groupId, ownerId);
                    rm.errorCode = -1;
                }
            }
            else
            {
                LogUtil.e(TAG, "updateDiscussionOwner->db is null");
                // A null or locked database reports 156 here, not the 155 most other methods use
                // for that case.
                rm.errorCode = 156;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "updateDiscussionOwner-> sql exception", e);
            rm.errorCode = 156;
        }
        finally
        {
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * 更新讨论组LOGO状态
     * @return
     */
    public ReturnMessage updateGroupLOGO(int groupId, String avatarUrl)
    {
        // Rejects a non-positive id or an empty URL with 101 before opening the database.
        if (groupId <= 0 || TextUtils.isEmpty(avatarUrl))
        {
            LogUtil.e(TAG, "updateGroupLogo->Invalid param of groupId = %d, avatarUrl = %s", groupId);
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase database = null;
        try
        {
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                // 更新的字段 avatar_url
                ContentValues values = new ContentValues();
                values.put("avatar_url", avatarUrl);

                // 更新条件, 群组ID
                String whereClause = "grpid" + "=" + groupId;

                // Only avatar_url is written; member count and name stay as they were.
                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, whereClause, null);
                if (result > 0)
                {
                    LogUtil.i(TAG, "updateGroupLOGO->success, result = %d ，groupId = %d ,avatarUrl = %s",result, groupId, avatarUrl);
                    rm.errorCode = 0;
                }
                else
                {
                    LogUtil.e(TAG, "updateGroupLOGO->failure, result = %d", result);
                    rm.errorCode = -1;
                }
            }
            else
            {
                LogUtil.e(TAG, "updateGroupLOGO->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "updateGroupLOGO->exception: %s", e.getMessage());
            // Any exception, not only SQL errors, becomes 156 here.
            rm.errorCode = 156;
        }
        finally
        {
            if (database != null)
            {
                dbHelper.close(database);
            }
        }

        return rm;
    }

    /**
     * 更新讨论组头像、成员数和名称
     *
     * @param ID
     * @param avatar
     * @param count
     * @param name
     * @param namePinyin
     * @return
     */
    public ReturnMessage updateDiscussionFromMsg(int ID, String avatar, int count, String name, String namePinyin)
    {
        // Overwrites avatar, member count, name and pinyin together from message data.
        SQLiteDatabase database = null;
        ReturnMessage rm = new ReturnMessage();
        // 更新条件
        String whereClause = String.format("%s = %d", "grpid", ID);
        ContentValues values = new ContentValues();

        values.put("avatar_url", avatar);
        values.put("member_count", count);

        // Name and pinyin are put even when null or empty, so a null argument clears the stored
        // column; updateDiscussionName, by contrast, skips an empty pinyin.
        values.put("grpname", name);
        values.put("grpname_en", namePinyin);
        try
        {
            // 获取可写数据库
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, whereClause, null);
                // A missing group gives -1.
                if (result > 0)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    LogUtil.w(TAG, "updateDiscussionAfterQuit->Error result = %d", result);
                    rm.errorCode = -1;
                }
            }
            else
            {
                LogUtil.e(TAG, "updateDiscussionAfterQuit->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "updateDiscussionAfterQuit-> sql exception", e);
            rm.errorCode = 156;
        }
        finally
        {
            values.clear();
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * 按成员关系表中的成员数更新讨论组成员数
     *
     * @return
     */
    public ReturnMessage updateDiscussionCount(int ID)
    {
        SQLiteDatabase database = null;
        ReturnMessage rm = new ReturnMessage();

        // Recounts members in SQL. For ID 7 the text is "update discussion_group set member_count
        // = (select count(*) from group_member_relation where grpid = 7) where grpid = 7", so four
        // relation rows make member_count 4.
        StringBuilder sql = new StringBuilder();
        sql.append("update ").append("discussion_group");
        sql.append(" set ").append("member_count");
        sql.append(" = (").append("select count(*) from ").append("group_member_relation");
        sql.append(" where ").append("grpid").append(" = ").append(ID).append(")");
        sql.append(" where ").append("grpid").append(" = ").append(ID);

        try
        {
            database = dbHelper.getWritableDatabase();
            // When the database is null or locked, nothing runs and errorCode keeps its
            // constructor value.
            if (database != null && dbHelper.isDBNotLock(database))
            {
                // 执行SQL语句
                NBSSQLiteInstrumentation.execSQL(database, sql.toString());
                // 设置执行结果 成功
                rm.errorCode = 0;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "updateDiscussionAfterQuit-> sql exception", e);
            rm.errorCode = 156;
        }
        finally
        {
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * 修改讨论组名称
     *
     * @param grpID
     * @param grpName
     * @param namePinYin
     * @return
     */
    public ReturnMessage updateDiscussionName(int grpID, String grpName, String namePinYin)
    {
        // A non-positive id or empty name gives 101 without opening the database.
        if (grpID <= 0 || TextUtils.isEmpty(grpName))
        {
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();
        // 更新条件
        String whereClause = String.format("%s = %d", "grpid", grpID);
        ContentValues values = new ContentValues();

        values.put("grpname", grpName);
        // An empty pinyin is left out so the stored grpname_en, and with it the sort order, is
        // kept.
        if (!TextUtils.isEmpty(namePinYin))
        {
            values.put("grpname_en", namePinYin);
        }
        SQLiteDatabase database = null;
        try
        {
            // 获取可写数据库
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                // 更新讨论组名称
                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, whereClause, null);
                // Zero updated rows, an unknown id, gives -1.
                if (result > 0)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    rm.errorCode = -1;
                }
            }
            else
            {
                LogUtil.e(TAG, "updateDiscussionName->db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLiteFullException e)
        {
            LogUtil.e(TAG, "saveOrUpdateMemberList->sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        }
        catch (SQLException e)
        {
            LogUtil.d(TAG, "saveOrUpdateMemberList->sql exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * 保存或者更新讨论组成员列表
     * @param grpID
     * @param mList
     * @return
     */
    public ReturnMessage saveOrUpdateMemberList(int grpID, List<GroupMemberInfo> mList)
    {
        // Rejects a non-positive id or a null or empty list with 101; unlike the private overload,
        // this one opens its own database and transaction.
        if (grpID <= 0 || mList == null || mList.size() <= 0)
        {
            LogUtil.d(TAG, "saveOrUpdateMemberList->param of disgrp is null");
            return new ReturnMessage(101);
        }
        ReturnMessage rm = new ReturnMessage();
        // One ContentValues is reused for every member and cleared at the top of each pass so no
        // field from the previous member carries over.
        ContentValues values = new ContentValues();

        SQLiteDatabase database = null;
        try
        {
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                database.beginTransaction();
                if (mList != null && mList.size() >= 1)
                {
                    for (GroupMemberInfo mInfo : mList)
                    {
                        values.clear();
                        // display_scope is not among these values, so if the replace removes an
                        // existing row, that member's display_scope does not carry over.
                        values.put("userid", mInfo.memberId);
                        values.put("join_time", mInfo.join_time);
                        values.put("grpid", grpID);
                        values.put("member_status", mInfo.member_status);
                        // Replace on conflict means a member already in the group is overwritten
                        // rather than duplicated.
                        NBSSQLiteInstrumentation.insertWithOnConflict(database, "group_member_relation", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                // All members commit together; an exception on any of them rolls back the whole
                // list.
                database.setTransactionSuccessful();
                rm.errorCode = 0;
            }
            else
            {
                LogUtil.e(TAG, "saveOrUpdateMemberList-> db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLiteFullException e)
        {
            LogUtil.e(TAG, "saveOrUpdateMemberList->sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        }
        catch (IllegalStateException e)
        {
            LogUtil.e(TAG, "saveOrUpdateMemberList-> IllegalStateException", e);
            rm.errorCode = 150;
        }
        catch (SQLException e)
        {
            LogUtil.d(TAG, "saveOrUpdateMemberList->sql exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            values.clear();
            try
            {
                if (database != null)
                {
                    if (database.inTransaction())
                    {
                        database.endTransaction();
                    }
                    dbHelper.close(database);
                }
            }
            catch (Exception ex)
            {
            }
        }
        return rm;
    }

    /**
     * 保存或者更新讨论组成员列表
     * @return
     */
    private ReturnMessage saveOrUpdateMemberList(int grpID, List<MemberInfo> mList, SQLiteDatabase database)
    {
        // Works inside the caller's open transaction and does not begin, commit or close anything
        // itself.
        ReturnMessage rm = null;
        // Invalid arguments give 101 without throwing; the callers in this class ignore that
        // return value.
        if (database == null || grpID <= 0 || mList == null || mList.size() <= 0)
        {
            rm = new ReturnMessage(101);
            LogUtil.w(TAG, "saveOrUpdateMemberList->param invalid, grpId = " + grpID + ", mList = " + mList + ", db = " + database);
        }
        else
        {
            rm = new ReturnMessage();
            for (MemberInfo mInfo : mList)
            {
                // joinState 为 0 时保存成员关系，否则删除
                if (mInfo.joinState == 0)
                {
                    String sql = INSERT_MEMBER_SQL;
                    // Bound in INSERT_MEMBER_SQL column order: group, user, join time, display
                    // scope, status.
                    Object[] bindArray = new Object[] { grpID, mInfo.userID,mInfo.joinTime,mInfo.display_scope, mInfo.member_status};
                    NBSSQLiteInstrumentation.execSQL(database, sql, bindArray);
                }
                else
                {
                    String sql = DELETE_MEMBER_SQL;
                    Object[] bindArray = new Object[] { grpID, mInfo.userID};
                    // SQL exceptions are not caught here; they reach the caller's catch, which
                    // rolls back the caller's transaction.
                    NBSSQLiteInstrumentation.execSQL(database, sql, bindArray);
                }
            }
        }
        return rm;
    }

    /**
     * Returns the display_scope of one membership row, or -1 when the row is missing, the database
     * is locked or the query fails; -1 is not a value the insert paths here write.
     */
    public int queryDisplayScope(int groupId, int userId){
        SQLiteDatabase database = null;
        Cursor cursor = null;
        int display_scope = -1;
        try {
            // Reads through a writable handle; the query itself changes nothing.
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database)) {
                // Both ids are ints formatted with %d, for example "select display_scope from
                // group_member_relation where grpid=9 and userid=4".
                String sql = String.format("select %s from %s where %s=%d and %s=%d", "display_scope", "group_member_relation",
                        "grpid", groupId, "userid", userId);
                cursor = NBSSQLiteInstrumentation.rawQuery(database, sql, null);
                // Only the first row is read; a missing row leaves -1.
                if (cursor != null && cursor.moveToFirst()) {
                    display_scope = cursor.getInt(0);
                }
            }
        } catch (SQLException e) {
            LogUtil.d(TAG, "queryDisplayScope->sql exception: %s", e.getMessage());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
                if (database != null) {
                    dbHelper.close(database);
                }
            } catch (Exception e) {
            }
        }
        return display_scope;
    }

    /**
     * Sets display_scope for one membership; queryDiscussions lists only groups where the current
     * user's value is 1.
     */
    public void updateDisplayScope(int groupId, int userId, int display_scope) {
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database)) {
                ContentValues values = new ContentValues();
                values.put("display_scope", display_scope);

                // Matches on both keys, for example "grpid = 9 and userid = 4".
                String whereClause = String.format("%s = %d and %s = %d", "grpid", groupId, "userid", userId);
                int result = NBSSQLiteInstrumentation.update(database, "group_member_relation", values, whereClause, null);
                // No matching row is only logged; the method returns nothing, so callers cannot
                // see the outcome.
                if (result <= 0) {
                    LogUtil.w(TAG, "updateDisplayScope-> no affected " + groupId + "/" + userId + "/" + display_scope);
                }
            }
        } catch (SQLException e) {
            LogUtil.d(TAG, "updateDisplayScope->sql exception: %s", e.getMessage());
        } finally {
            try {
                if (database != null) {
                    dbHelper.close(database);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Used by saveOrUpdateDiscussion when only memberIds are known; like the other helper it runs
     * inside the caller's transaction and lets SQL exceptions escape.
     */
    private ReturnMessage saveMemberList(int groupId, int[] memberIds, SQLiteDatabase database)
    {
        ReturnMessage rm = null;
        if (database == null || groupId <= 0 || memberIds == null || memberIds.length <= 0)
        {
            LogUtil.w(TAG, "saveOrUpdateMemberList->param invalid, grpId = " + groupId + ", memberIds = " + memberIds
                    + ", db = "
                    + database);
            rm = new ReturnMessage(101);
        }
        else
        {
            // 保存到成员关系表
            rm = new ReturnMessage();
            // One timestamp in seconds is taken before the loop, so all members saved in one call
            // share the same join time.
            int currentJoinTime = DateUtil.getCurrentTimeSeconds();
            for (int memberId : memberIds)
            {
                String sql = INSERT_MEMBER_SQL;
                Object[] bindArray = new Object[] { groupId, memberId,currentJoinTime,0};
                // Insert or replace, so a member already present is overwritten with the shared
                // time.
                NBSSQLiteInstrumentation.execSQL(database, sql, bindArray);
            }
        }
        return rm;
    }

    /**
     * 删除所有讨论组
     *
     * @return
     */
    public ReturnMessage delAllDiscussions()
    {
        // Deletes every group row; memberships and reminder rules in the other tables stay.
        ReturnMessage rm = new ReturnMessage();
        // "1" as the where clause makes delete match all rows and still return how many were
        // removed.
        String wherestr = "1";
        // The handle is obtained before the try, so an exception from getWritableDatabase reaches
        // the caller instead of becoming an error code.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try
        {
            if (database != null && dbHelper.isDBNotLock(database))
            {
                int count = NBSSQLiteInstrumentation.delete(database, "discussion_group", wherestr, null);
                // An already empty table deletes zero rows and is reported as -1, not success.
                if (count >= 1)
                {
                    rm.errorCode = 0;
                }
                else
                {
                    LogUtil.d(TAG, "delAllDiscussions->del Discussions failure, error count = %d", count);
                    rm.errorCode = -1;
                }
            }
            else
            {
                LogUtil.d(TAG, "delAllDiscussions->del Discussions failure, db locked");
                rm.errorCode = 155;
            }
        }
        finally
        {
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * Converts the list with MessageParserUtil.getMemberIds and defers to the array overload,
     * which checks the result for null.
     */
    public ReturnMessage delMember(int grpID, List<Integer> memberIDList)
    {
        int[] ids = MessageParserUtil.getMemberIds(memberIDList);
        return delMember(grpID, ids);
    }

    public ReturnMessage delMember(int grpID, int memberID)
    {
        // Both ids must be positive; the array overload only checks the group id and the array
        // itself.
        if (grpID <= 0 || memberID <= 0)
        {
            LogUtil.d(TAG, "delMember->param of grpID or memberID less than 0");
            return new ReturnMessage(101);
        }

        return delMember(grpID, new int[] { memberID });
    }

    public ReturnMessage delMember(int grpID, int[] memberIDArray)
    {
        // A null array gives 101; the array contents are not checked here.
        if (grpID <= 0 || memberIDArray == null)
        {
            LogUtil.d(TAG, "delMember->param of grpID or memberID less than 0");
            return new ReturnMessage(101);
        }

        // The ids become the text of an IN clause; for group 9 and {4, 6} the clause is meant to
        // read "grpid = 9 and userid in (4,6)".
        String memberIdStr = StringUtil.parseIntArrayToStr(memberIDArray);

        // 删除条件
        String whereClause = String.format("%s = %d and %s in (%s)", "grpid", grpID, "userid", memberIdStr);

        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase database = null;

        try
        {
            database = dbHelper.getWritableDatabase();
            // When the database is null or locked, no delete runs and errorCode keeps its
            // constructor value.
            if (database != null && dbHelper.isDBNotLock(database))
            {
                int count = NBSSQLiteInstrumentation.delete(database, "group_member_relation", whereClause, null);

                // Zero deleted rows, when none of the users were members, gives -1.
                if (count > 0)
                {
                    rm.errorCode = 0;
                    LogUtil.d(TAG, "delMember->operate success, del count = %d", count);
                }
                else
                {
                    LogUtil.e(TAG, "delMember->operate failure, result = %d", count);
                    rm.errorCode = -1;// 操作失败
                }
            }
        }
        catch (IllegalStateException e)
        {
            LogUtil.e(TAG, "delMember-> IllegalStateException", e);
            rm.errorCode = 150;
        }
        catch (SQLException e)
        {
            LogUtil.d(TAG, "delMember->sql exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * Finds member user ids that have no row in contacter, for one group or for all groups when
     * grpID is not positive; returns null when none are found or on failure.
     */
    public int[] queryLocalNotExistMember(int grpID)
    {
        // Left-joins memberships to contacts and keeps rows where the contact side is NULL.
        // Example: members 3 and 5 in group 9 with only 3 in contacter give [5].
        StringBuilder sb = new StringBuilder("select distinct ");
        sb.append("master").append(" from (select r.").append("userid").append(" as master, c.")
                .append("userid").append(" as slave, r.").append("grpid").append(" as gid from ")
                .append("group_member_relation").append(" as r left join ").append("contacter").append(
                " as c on c.").append("userid").append(" = r.").append("userid").append(')').append(" where slave IS NULL");

        // Without a positive id the gid filter is left off and members of every group are checked.
        if (grpID > 0)
        {
            sb.append(" and gid").append(" = ").append(grpID);
        }
        LogUtil.d(TAG, "queryLocalNotExistMember->sql = %s", sb.toString());

        SQLiteDatabase database = null;
        Cursor cursor = null;
        // Stays null when the database is locked, no member is missing, or SQL fails; callers must
        // null-check.
        int[] ids = null;
        try
        {
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                cursor = NBSSQLiteInstrumentation.rawQuery(database, sb.toString(), null);
                if (cursor != null && cursor.moveToFirst())
                {
                    int len = cursor.getCount();
                    ids = new int[len];
                    int i = 0;
                    do
                    {
                        // Distinct in the SQL means a user missing from contacter appears once
                        // even when they sit in several groups.
                        ids[i++] = cursor.getInt(0);
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "queryDiscussionAvatar->exception", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return ids;
    }

    /**
     * 查询群成员列表（包括不在通讯录里的成员）
     * @param grpID
     * @return
     */
    public ReturnMessage queryMemberList(int grpID)
    {
        // A non-positive id gives 101 without any query.
        if (grpID <= 0)
        {
            LogUtil.e(TAG, "queryMemberList->param of grpID less than 0");
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();
        // The group is looked up first; if it is missing or the lookup fails, that result, such as
        // 158, is returned as is and no member query runs.
        rm = queryDisgrpInfo(grpID);
        if (rm.isSuccessFul())
        {
            Discussion groupInfo = (Discussion)rm.body;
            // Left join so members missing from contacter still appear, with NULL contact fields;
            // the rows are ordered by join time, earliest first.
            String sql = String.format(
                    "select m.%s, m.%s," + "m.%s, c.%s, c.%s, c.%s, c.%s, c.%s, c.%s  from %s as m left join " + "%s as c on c.%s = m.%s where m.%s = %d order by m.%s",
                    "userid", "join_time", "member_status", "real_name", "avatar_url", "avatar_local_path",
                    "dept_name", "position", "personal_sign", "group_member_relation", "contacter", "userid",
                    "userid", "grpid", grpID, "join_time");

            LogUtil.d(TAG, "queryMemberList->sql = %s", sql);

            // 处理结果
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try
            {
                database = dbHelper.getReadableDatabase();
                if (database != null && dbHelper.isDBNotLock(database))
                {
                    cursor = NBSSQLiteInstrumentation.rawQuery(database, sql, null);
                    if (cursor != null && cursor.moveToFirst())
                    {
                        List<MemberInfo> memberList = new ArrayList<MemberInfo>(cursor.getCount());
                        do
                        {
                            MemberInfo man = new MemberInfo();
                            // Reads columns by position, so this sequence must match the select
                            // list above: user id, join time, status, then six contact columns.
                            int index = 0;
                            man.userID = cursor.getInt(index++);
                            man.joinTime = cursor.getInt(index++);
                            man.member_status = cursor.getInt(index++);

                            // Contact columns are NULL for members with no contacter row, so these
                            // strings can be null.
                            man.realName = cursor.getString(index++);
                            man.avatarUrl = cursor.getString(index++);
                            man.avatarLocalPath = cursor.getString(index++);
                            man.deptName = cursor.getString(index++);
                            man.position = cursor.getString(index++);
                            man.personal_sign = cursor.getString(index++);
                            memberList.add(man);
                        }
                        while (cursor.moveToNext());
                        // On success the body that held the group from queryDisgrpInfo is replaced
                        // by the member list.
                        rm.errorCode = 0;
                        rm.body = memberList;
                    }
                    else
                    {
                        LogUtil.e(TAG, "queryMemberList->cursor is null or can't move to first");
                        rm.errorCode = 158;
                    }
                }
                else
                {
                    LogUtil.e(TAG, "queryMemberList->db is null or db locked");
                    rm.errorCode = 155;
                }
            }
            catch (SQLException e)
            {
                LogUtil.e(TAG, "queryMemberList->exception", e);
                rm.errorCode = 156;
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                if (database != null)
                {
                    dbHelper.close(database);
                }
            }
        }
        return rm;
    }

    /**
     * 从DB中查询讨论组信息
     * @param groupId
     * @return
     */
    public ReturnMessage queryDisgrpInfo(int groupId){
        // Looks up by group id only; the mount id of 0 is ignored by the overload.
        return queryDisgrpInfo(groupId, 0);
    }

    /**
     * 从DB中查询讨论组信息，按讨论组ID或挂载ID查询
     * @param grpID
     * @param mountId
     * @return
     */
    public ReturnMessage queryDisgrpInfo(int grpID, int mountId)
    {
        // At least one of the two ids must be positive, otherwise 101.
        if (grpID <= 0 && mountId <= 0)
        {
            LogUtil.w(TAG,"queryDisgrpInfo-> param invalid groupId: %d, mountId:%d",grpID,mountId);
            return new ReturnMessage(101);
        }
        LogUtil.d(TAG, "queryDisGrpInfo->grpId = %d", grpID);
        ReturnMessage rm = new ReturnMessage();
        String selection = null;

        // The group id wins when both are given; mount_id is used only when grpID is not positive.
        // For (0, 12) the selection is "mount_id = 12".
        if(grpID > 0)
        {
            selection = String.format("%s = %d", "grpid", grpID);
        }
        else if(mountId > 0)
        {
            selection = String.format("%s = %d", "mount_id", mountId);
        }
        else
        {
            return new ReturnMessage(101);
        }

        Cursor cursor = null;
        SQLiteDatabase database = null;
        try
        {
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                String[] columns = QueryDiscussionColumns();
                cursor = NBSSQLiteInstrumentation.query(database, "discussion_group", columns, selection, null, null, null, null);
                // Only the first matching row is used, which matters when several groups share one
                // mount id.
                if (cursor != null && cursor.moveToFirst())
                {
                    // 解析群基本信息
                    Discussion discussion = getDiscussionFromCursor(cursor);
                    // The first cursor is closed before the variable is reused, since finally can
                    // close only the last cursor assigned.
                    cursor.close(); // 关闭游标
                    // 查询群成员列表
                    selection = String.format("%s = %d", "grpid", discussion.ID);
                    String[] memberColumns = new String[] { "userid" };
                    // Members are looked up with the id read from the row, so a lookup by mount id
                    // still finds the right group's members.
                    cursor = NBSSQLiteInstrumentation.query(database, "group_member_relation", memberColumns, selection, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst())
                    {
                        // memberIds is filled only when at least one membership row exists;
                        // otherwise it keeps whatever the Discussion constructor gave it.
                        discussion.memberIds = new int[cursor.getCount()];
                        int i = 0;
                        do
                        {
                            discussion.memberIds[i++] = cursor.getInt(0);
                        }
                        while (cursor.moveToNext());
                        LogUtil.d(TAG, "queryDiscussionInfo->query members success");
                    }
                    else
                    {
                        // 没有成员数据，cursor返回null
                        LogUtil.w(TAG, "queryDiscussionInfo->query members failure, cursor is null or move to first failure");
                    }

                    // With no member ids the owner counts as gone.
                    if(discussion.memberIds == null)
                    {
                        discussion.isOwnerQuit = true;
                    }
                    else
                    {
                        boolean ownerFound = false;
                        // Scans for the owner among the members; with members [4, 8] and owner 8,
                        // isOwnerQuit is false, and with owner 5 it is true.
                        for (int memberId : discussion.memberIds)
                        {
                            if (memberId == discussion.ownerId)
                            {
                                ownerFound = true;
                                break;
                            }
                        }
                        discussion.isOwnerQuit = !ownerFound;
                    }

                    rm.body = discussion;
                    rm.errorCode = 0;
                    LogUtil.d(TAG, "queryDiscussionInfo->query discussion success");
                }
                else
                {
                    LogUtil.w(TAG, "queryDisgrpInfo->cursor is null or no data exist");
                    rm.errorCode = 158;
                }
            }
            else
            {
                LogUtil.e(TAG, "queryDisgrpInfo-> db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (IllegalStateException e)
        {
            LogUtil.e(TAG, "queryDiscussionInfo-> IllegalStateException", e);
            rm.errorCode = 150;
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "queryDisgrpInfo->sql exception", e);
            rm.errorCode = 156;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * 按关键字从DB中查询讨论组信息列表
     *
     * @param keyword
     * @param groupType
     * @return
     */
    public ReturnMessage queryDiscussionList(String keyword, int[] groupType)
    {
        // Only null is rejected; an empty keyword builds "%%", which matches every non-null name.
        if (keyword == null)
        {
            LogUtil.w(TAG, "queryDisgrpInfo-> param of keyword is null !");
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();

        String orderby = String.format("%s asc", "grpname_en");
        // The keyword is wrapped in % for a substring match, and any % or _ the user types also
        // acts as a wildcard.
        String likeKeyword = "%" + keyword + "%";
        // Requires join_state 1 and state exactly 0, which is stricter than the state & 1 test in
        // queryDiscussions: a state of 2 appears there but not here.
        String selection = String.format("%s = 1 and %s=0 and (%s like ? or %s like ?) ", "join_state", "state", "grpname", "grpname_en");
        // The type list is pasted into the text, while the keyword is bound through selectionArgs,
        // one copy per ? placeholder.
        selection += String.format(" and  %s in( %s )  ", "is_display", StringUtil.parseIntArrayToStr(groupType));
        String[] selectionArgs = new String[] { likeKeyword, likeKeyword };


        Cursor cursor = null;
        SQLiteDatabase database = null;
        try
        {
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                String[] columns = QueryDiscussionColumns();
                // Sorted by pinyin ascending; no match gives 158.
                cursor = NBSSQLiteInstrumentation.query(database, "discussion_group", columns, selection, selectionArgs, null, null, orderby);
                if (cursor != null && cursor.moveToFirst())
                {
                    List<Discussion> discussions = new ArrayList<Discussion>(cursor.getCount());
                    do
                    {
                        Discussion discussion = getDiscussionFromCursor(cursor);
                        discussions.add(discussion);
                    } while (cursor.moveToNext());
                    LogUtil.d(TAG, "queryDiscussionInfo->query members success");

                    rm.body = discussions;
                    rm.errorCode = 0;
                    LogUtil.d(TAG, "queryDiscussionInfo->query discussion success");
                }
                else
                {
                    LogUtil.w(TAG, "queryDisgrpInfo->cursor is null or no data exist");
                    rm.errorCode = 158;
                }
            }
            else
            {
                LogUtil.e(TAG, "queryDisgrpInfo-> db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (IllegalStateException e)
        {
            LogUtil.e(TAG, "queryDiscussionInfo-> IllegalStateException", e);
            rm.errorCode = 150;
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "queryDisgrpInfo->sql exception", e);
            rm.errorCode = 156;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                dbHelper.close(database);
            }
        }

        return rm;
    }


    /**
     * Builds the column map for saveOrUpdateDiscussion; the column names must match those used by
     * INSERT_GROUP_SQL and the queries.
     */
    private ContentValues getContentValues(Discussion group)
    {
        ContentValues values = new ContentValues();
        values.put("grpid", group.ID);
        // An empty name is left out, so the save does not write an empty grpname.
        if (!TextUtils.isEmpty(group.name))
        {
            values.put("grpname", group.name);
        }
        // A null avatar is left out, while an empty string is still written.
        if (group.avatarUrl != null)
        {
            values.put("avatar_url", group.avatarUrl);
        }
        values.put("grpname_en", group.namePinyin);
        values.put("member_count", group.count);
        // joinState is put as a Boolean, stored as 0 or 1.
        values.put("join_state", group.joinState);
        values.put("create_time", group.createTime);
        values.put("update_version", group.updateVersion);
        values.put("site_id", group.siteID);
        values.put("alert_switch", group.alert_switch);
        values.put("name_flag", group.nameFlag);
        values.put("is_display", group.is_display);

        values.put("msg_not_disturb", group.msgNotDisturb);
        values.put("state", group.state);

        values.put("owner_id", group.ownerId);
        values.put("mount_id", group.mountId);
        values.put("external_type", group.external_type);
        values.put("tag_info", group.tag_info);

        values.put("onlyAdminInvite", group.onlyAdminInvite);
        values.put("reachCountLimit", group.reachCountLimit);
        values.put("invite_status", group.inviteStatus);
        values.put("watermark", group.watermark);
        return values;
    }

    /**
     * 解析游标
     * @param cursor
     * @return
     */
    private Discussion getDiscussionFromCursor(Cursor cursor)
    {
        // Fills a Discussion from a row laid out by QueryDiscussionColumns; each read moves index
        // by one, so the reads must keep that column order.
        Discussion disGrp = new Discussion();

        int index = 0;
        disGrp.ID = cursor.getInt(index++);
        disGrp.name = cursor.getString(index++);
        // 名称拼音
        disGrp.namePinyin = cursor.getString(index++);
        // The index letter is the first character of the pinyin when it is a Latin letter, with
        // its case kept: "zhang" gives "z", while "3d", an empty string or null gives "#".
        if (disGrp.namePinyin != null && !"".equals(disGrp.namePinyin) && disGrp.namePinyin.substring(0, 1).toUpperCase(Locale.ENGLISH).matches("[A-Z]"))
        {
            disGrp.realPinyin = disGrp.namePinyin.substring(0, 1);
        }
        else
        {
            disGrp.realPinyin = "#";
        }

        disGrp.count = cursor.getInt(index++);
        disGrp.avatarUrl = cursor.getString(index++);
        // Any non-zero join_state counts as joined here, while getDiscussionJoinState accepts only
        // 1.
        disGrp.joinState = cursor.getInt(index++) != 0;
        disGrp.createTime = cursor.getLong(index++);
        disGrp.updateVersion = cursor.getInt(index++);
        disGrp.siteID = cursor.getInt(index++);
        disGrp.alert_switch = cursor.getInt(index++);
        if (disGrp.alert_switch == 1)
        {
            // Groups with alert_switch 1 get a string resource in place of the index letter, so
            // they sort under that label instead of under a letter.
            disGrp.realPinyin = MyApplication.getInstance().getString(R.string.project_team_need_follow);
        }
        disGrp.is_display = cursor.getInt(index++);
        disGrp.msgNotDisturb = cursor.getInt(index++);

        disGrp.state = cursor.getInt(index++);
        disGrp.ownerId = cursor.getInt(index++);
        disGrp.mountId = cursor.getInt(index++);
        disGrp.external_type = cursor.getInt(index++);
        disGrp.tag_info = cursor.getString(index++);
        disGrp.onlyAdminInvite = cursor.getInt(index++);
        disGrp.reachCountLimit = cursor.getInt(index++);
        disGrp.inviteStatus = cursor.getInt(index++);
        disGrp.watermark = cursor.getInt(index++);
        return disGrp;
    }

    /**
     * 讨论组查询列
     * @return
     */
    private String[] QueryDiscussionColumns()
    {
        // 21 columns in the order getDiscussionFromCursor reads them; name_flag is written by the
        // saves but not read back.
        String[] columns =
                new String[] { "grpid", "grpname", "grpname_en", "member_count", "avatar_url", "join_state", "create_time",
                        "update_version", "site_id", "alert_switch", "is_display", "msg_not_disturb", "state", "owner_id", "mount_id", "external_type", "tag_info",
                        "onlyAdminInvite", "reachCountLimit", "invite_status", "watermark"};
        return  columns;
    }

    private String[] QueryRemindRuleColumns()
    {
        // Read by position in queryDisgrpRemindInfo: group id, rule, time.
        String[] columns =
                new String[] { "groupId", "alert_rule", "alert_time" };
        return  columns;
    }


    private String[] QueryDiscussionMemberColumns()
    {
        // Only the userid at index 1 is used by queryDiscussionMembers.
        String[] columns =
                new String[] { "grpid", "userid", "member_status"};
        return  columns;
    }

    /**
     * 保存或更新讨论组提醒规则和提醒时间
     *
     * @param grpId
     * @param rule
     * @param time
     * @return 失败时 errorCode 为 156、151、150 或 155
     */
    public ReturnMessage saveOrUpdateGroupRemindInfo(int grpId, int rule, String time) {
        // Only negative ids are rejected, so 0 is accepted here although the query methods reject
        // it.
        if (grpId < 0) {
            LogUtil.e(TAG, "saveOrUpdateGroupRemindInfo->param of grpId is empty");
            return new ReturnMessage(101);
        }
        ReturnMessage rm = new ReturnMessage();
        ContentValues values = new ContentValues();
        // The time is stored from a String, while queryDisgrpRemindInfo and queryGroupIdsByTime
        // treat alert_time as an integer.
        values.put("groupId", grpId);
        values.put("alert_rule", rule);
        values.put("alert_time", time);

        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database)) {
                // A transaction around one replace; it adds commit and rollback handling even
                // though only one statement runs.
                database.beginTransaction();
                // 保存提醒规则
                NBSSQLiteInstrumentation.insertWithOnConflict(database, "group_alert_rule", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                database.setTransactionSuccessful();
                rm.errorCode = 0;
                LogUtil.i(TAG, "saveOrUpdateGroupRemindInfo is ok (discussion.id = %d , rule = %s , time = %s)!!", grpId, rule, time);
            } else {
                LogUtil.w(TAG, "saveOrUpdateGroupRemindInfo->db is null or clicked");
                rm.errorCode = 155;
            }
        } catch (SQLiteFullException e) {
            LogUtil.e(TAG, "saveOrUpdateGroupRemindInfo->sqlite full exception: %s", e.getMessage());
            rm.errorCode = 151;
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "saveOrUpdateGroupRemindInfo-> IllegalStateException", e);
            rm.errorCode = 150;
        } catch (SQLException e) {
            LogUtil.d(TAG, "saveOrUpdateGroupRemindInfo->sql exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            values.clear();
            try {
                if (database != null) {
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                    dbHelper.close(database);
                }
            } catch (Exception ex) {
            }
        }
        return rm;
    }

    /**
     * 从DB中查询讨论组提醒信息
     *
     * @param grpID
     * @return 查询成功,返回信息字符串格式： grpId # 提醒规则  #提醒时间 <br>
     *          失败时 errorCode 为 150、156、158、155 或 101
     */
    public ReturnMessage queryDisgrpRemindInfo(int grpID) {
        if (grpID <= 0) {
            LogUtil.w(TAG, "queryDisgrpRemindInfo-> param of grpID less or equal than 0");
            return new ReturnMessage(101);
        }
        LogUtil.d(TAG, "queryDisgrpRemindInfo->grpId = %d", grpID);
        ReturnMessage rm = new ReturnMessage();
        // Rows are keyed by groupId, so at most the first matching row is read.
        String selection = String.format("%s = %d", "groupId", grpID);
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database)) {
                String[] columns = QueryRemindRuleColumns();
                cursor = NBSSQLiteInstrumentation.query(database, "group_alert_rule", columns, selection, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // 解析提醒信息
                    int index = 0;
                    // Read in QueryRemindRuleColumns order.
                    int groupId =  cursor.getInt(index++);
                    int rule =  cursor.getInt(index++);
                    int remindTime =  cursor.getInt(index++);
                    // The body is a String joined with '#', for example "12#5#900" for group 12,
                    // rule 5 and time 900.
                    rm.body =groupId +"#"+rule + "#" +remindTime;
                    rm.errorCode = 0;
                    LogUtil.d(TAG, "queryDisgrpRemindInfo->query discussion remind rule success");
                } else {
                    LogUtil.w(TAG, "queryDisgrpRemindInfo->cursor is null or no data exist");
                    rm.errorCode = 158;
                }
            } else {
                LogUtil.e(TAG, "queryDisgrpRemindInfo-> db is null or locked");
                rm.errorCode = 155;
            }
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "queryDisgrpRemindInfo-> IllegalStateException", e);
            rm.errorCode = 150;
        } catch (SQLException e) {
            LogUtil.e(TAG, "queryDisgrpRemindInfo->sql exception", e);
            rm.errorCode = 156;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * @param alertDayOfWeek
     *            一周中的天
     * @param time
     *            时间
     * @return 需要提醒的讨论组ID列表
     */
    public ReturnMessage queryGroupIdsByTime(int alertDayOfWeek, int time) {
        // alert_rule & alertDayOfWeek != 0和alert_time==time
        String selection = String.format("%s = %d and ((%d & %s) !=0) ", "alert_time", time, alertDayOfWeek, "alert_rule");
        // alert_rule is treated as a bit mask. With time 900 and a stored rule of 5, day value 4
        // matches because 4 & 5 is 4, while day value 2 does not because 2 & 5 is 0.
        String[] groupIdsColumn = new String[] { "groupId" };
        Cursor cursor = null;
        SQLiteDatabase database = null;
        ReturnMessage rm = new ReturnMessage();
        try {
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database)) {
                cursor = NBSSQLiteInstrumentation.query(database, "group_alert_rule", groupIdsColumn, selection, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    List<Integer> grpIdList = new ArrayList<Integer>(cursor.getCount());
                    do {
                        grpIdList.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                    rm.errorCode = 0;
                    rm.body = grpIdList;
                    LogUtil.d(TAG, "queryGroupIdsByTime->query need notice grpIds success");
                } else {
                    LogUtil.w(TAG, "queryGroupIdsByTime->query need notice grpIds failure, cursor is null or move to first failure");
                    // No group due at this time gives 158 rather than an empty list.
                    rm.errorCode = 158;
                }
            } else {
                rm.errorCode = 155;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "queryGroupIdsByTime->exception: %s", e.getMessage());
            rm.errorCode = 156;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * Answers whether a membership row exists; both ids must be positive.
     */
    public ReturnMessage isMemberExistInGroup(int userid, int groupid){
        if (userid <= 0 || groupid <= 0) {
            LogUtil.w(TAG, "isMemberExistInGroup -> invalid param: userid %d, groupid %d ", userid, groupid);
            return new ReturnMessage(101);
        }
        // For user 4 and group 9 the selection is "userid = 4 and grpid = 9".
        String selection = String.format("%s = %d and %s = %d", "userid", userid, "grpid", groupid);

        String[] queryColumn = new String[] { "grpid"};

        Cursor cursor = null;
        SQLiteDatabase database = null;
        ReturnMessage rm = new ReturnMessage();

        try
        {
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                cursor = NBSSQLiteInstrumentation.query(database, "group_member_relation", queryColumn, selection, null, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    // The body is set to true only when a row is found; a missing row leaves the
                    // body unset with 158, so callers should check errorCode.
                    rm.body = true;
                    rm.errorCode = 0;
                    LogUtil.i(TAG,"isMemberExistInGroup -> this user:%d is exist in group:%d",userid,groupid);
                }
                else
                {
                    LogUtil.w(TAG, "isMemberExistInGroup->cursor is null or no data exist");
                    rm.errorCode = 158;
                }
            }
            else
            {
                rm.errorCode = 155;
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "isMemberExistInGroup->exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * 查询多个讨论组的联系人列表（包括不在通讯录里的成员）
     * @param groupIdList
     * @return
     */
    public ReturnMessage queryContanctList(List<Integer> groupIdList)
    {
        // A null or empty list gives 101.
        if (VerifyUtil.isNullOrEmpty(groupIdList))
        {
            LogUtil.e(TAG, "queryMemberList->param of grpID less than 0");
            return new ReturnMessage(101);
        }

        // Joins the ids with commas and trims the last one: [3, 8] gives "3,8".
        StringBuffer sb = new StringBuffer();
        for (Integer id : groupIdList)
        {
            sb.append(id.intValue()).append(",");
        }
        String grpIds = sb.toString();
        if(grpIds.endsWith(","))
        {
            grpIds = grpIds.substring(0, grpIds.length()-1);
        }

        ReturnMessage rm = new ReturnMessage();
        // The selected columns come from contacter, so a member with no contact row produces a row
        // of NULLs; distinct collapses those into one.
        String sql = String.format(
                "select distinct c.%s, c.%s, c.%s, c.%s from %s as m left join " + "%s as c on c.%s = m.%s where m.%s in( %s )",
                "userid", "real_name", "avatar_url", "avatar_local_path", "group_member_relation", "contacter", "userid",
                "userid", "grpid", grpIds);

        LogUtil.d(TAG, "queryMemberList->sql = %s", sql);

        // 处理结果
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try
        {
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                cursor = NBSSQLiteInstrumentation.rawQuery(database, sql, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    // Keyed by user id, so a user who is in several of the groups is returned
                    // once.
                    Map<Integer, Contacter> contacterMap = new HashMap<Integer, Contacter>();
                    do
                    {
                        Contacter contacter = getContacterFromCursor(cursor);
                        // Only the first Contacter seen for a user id is kept.
                        if(null != contacter && !contacterMap.containsKey(contacter.userID))
                        {
                            contacterMap.put(contacter.userID,contacter);
                        }
                    }
                    while (cursor.moveToNext());
                    // The body is set only when rows exist; an empty result still reports 0 with
                    // no body.
                    rm.body = contacterMap;
                }

                //查询成功，结果可能为空
                rm.errorCode = 0;
            }
            else
            {
                LogUtil.e(TAG, "queryMemberList->db is null or db locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "queryMemberList->exception", e);
            rm.errorCode = 156;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * Reads four columns by position in the order of the select in queryContanctList.
     */
    private Contacter getContacterFromCursor(Cursor cursor){
        Contacter cantacter = new Contacter();
        int index = 0;
        cantacter.userID = cursor.getInt(index++);
        cantacter.realName = cursor.getString(index++);
        cantacter.avatarUrl = cursor.getString(index++);
        cantacter.avatarLocalPath = cursor.getString(index++);
        return cantacter;
    }

    /**
     * 查询群成员联系人列表（包括不在通讯录里的成员），当前用户排在首位
     * @param grpID
     * @return
     */
    public ReturnMessage queryGroupMemberList(int grpID)
    {
        // A non-positive id gives 101.
        if (grpID <= 0)
        {
            LogUtil.e(TAG, "queryGroupMemberList->param of grpID less than 0");
            return new ReturnMessage(101);
        }

        String sql = null;

        ReturnMessage rm = new ReturnMessage();
        // Left join keeps members without contact rows, and the order by join_time sets the list
        // order before the current user is moved.
        sql = String.format("select m.%s, c.%s, c.%s, c.%s, c.%s, c.%s, c.%s, c.%s  from %s as m left join " + "%s as c on c.%s = m.%s " + "where m.%s = %d order by m.%s",
                        "userid", "real_name_en", "real_name", "avatar_url", "avatar_local_path", "dept_name", "position",
                        "personal_sign", "group_member_relation", "contacter", "userid", "userid", "grpid", grpID,
                        "join_time");
        LogUtil.d(TAG, "queryGroupMemberList->sql = %s", sql);

        // 处理结果
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try
        {
            database = dbHelper.getReadableDatabase();
            if (database != null && dbHelper.isDBNotLock(database))
            {
                cursor = NBSSQLiteInstrumentation.rawQuery(database, sql, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    List<Contacter> memberList = new ArrayList<Contacter>(cursor.getCount());
                    do
                    {
                        Contacter contacter = new Contacter();
                        int index = 0;
                        contacter.userID = cursor.getInt(index++);

                        contacter.realNameEn = cursor.getString(index++);
                        contacter.realName = cursor.getString(index++);
                        contacter.avatarUrl = cursor.getString(index++);
                        contacter.avatarLocalPath = cursor.getString(index++);
                        contacter.deptName = cursor.getString(index++);
                        contacter.position = cursor.getString(index++);

                        contacter.personal_sign = cursor.getString(index++);

                        //获取名字首字母
                        if(contacter.realNameEn != null && !"".equals(contacter.realNameEn) && contacter.realNameEn.substring(0,1).toUpperCase(Locale.ENGLISH).matches("[A-Z]")){
                            // Unlike getDiscussionFromCursor, the letter is upper-cased here: "li"
                            // gives "L", and a non-letter start or a missing name gives "#".
                            contacter.realPinyin = contacter.realNameEn.substring(0, 1).toUpperCase(Locale.ENGLISH);
                        }else{
                            contacter.realPinyin = "#";
                        }

                        memberList.add(contacter);
                    }
                    while (cursor.moveToNext());
                    rm.body = memberList;
                    rm.errorCode = 0;
                    int lenCo = memberList.size();
                    int cur_id = MyApplication.getInstance().getAppUserId();
                    // Moves the current user to the front and keeps the others in order: [7, 3, 9]
                    // with current user 3 becomes [3, 7, 9].
                    for (int i = 0; i < lenCo; i++)
                    {
                        if (memberList.get(i).userID == cur_id)
                        {
                            Contacter member = memberList.get(i);
                            memberList.remove(i);
                            memberList.add(0, member);
                            break;
                        }
                    }
                }
                else
                {
                    LogUtil.e(TAG, "queryGroupMemberList->cursor is null or can't move to first");
                    rm.errorCode = 158;
                }
            }
            else
            {
                LogUtil.e(TAG, "queryGroupMemberList->db is null or db locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLException e)
        {
            LogUtil.e(TAG, "queryGroupMemberList->exception", e);
            rm.errorCode = 156;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (database != null)
            {
                dbHelper.close(database);
            }
        }
        return rm;
    }

    /**
     * Returns the ids of groups whose state equals the argument exactly, or null when there are
     * none or on failure; this method does not check isDBNotLock.
     */
    public List<Integer> queryBigDiscussion(int state)
    {
        // 获取指定状态的讨论组ID列表
        String commandQueryID = "select grpid from discussion_group where state = " + state;
        List<Integer> bigDis = null;
        SQLiteDatabase db = null;
        Cursor cursorQueryID = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            if (null == db)
            {
                // Returning from inside try still runs finally; with a null database it has
                // nothing to close.
                return null;
            }
            cursorQueryID = NBSSQLiteInstrumentation.rawQuery(db, commandQueryID, null);
            if (null == cursorQueryID || !cursorQueryID.moveToFirst())
            {
                // An empty result gives null rather than an empty list.
                return null;
            }

            bigDis = new ArrayList<Integer>(cursorQueryID.getCount());
            do
            {
                int id = cursorQueryID.getInt(0);
                bigDis.add(id);
            }
            while (cursorQueryID.moveToNext());
        }
        catch (Exception e)
        {
            LogUtil.i(TAG, "queryBigDiscussion err ->" + e.getMessage());
            return null;
        }
        finally
        {
            if (cursorQueryID != null)
            {
                cursorQueryID.close();
            }
            if (db != null)
            {
                dbHelper.close(db);
            }
        }
        return bigDis;
    }

    /**
     * Sets tag_info for one group and returns nothing; a missing row or a SQL error is only
     * logged.
     */
    public void updateGroupTag(int groupId, String tag) {
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database)) {
                ContentValues values = new ContentValues();
                values.put("tag_info", tag);

                String whereClause = String.format("%s = %d", "grpid", groupId);
                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, whereClause, null);
                if (result <= 0) {
                    LogUtil.w(TAG, "updateGroupTag-> no affected " + groupId + "/" + tag);
                }
            }
        } catch (SQLException e) {
            LogUtil.e(TAG, "updateGroupTag->sql exception: %s", e.getMessage());
        } finally {
            try {
                if (database != null) {
                    dbHelper.close(database);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets reachCountLimit for one group; outcomes are only logged.
     */
    public void updateGroupReachCountLimt(int groupId, int limit) {
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database)) {
                ContentValues values = new ContentValues();
                values.put("reachCountLimit", limit);

                String whereClause = String.format("%s = %d", "grpid", groupId);
                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, whereClause, null);
                if (result <= 0) {
                    LogUtil.w(TAG, "updateGroupReachCountLimt-> no affected " + groupId + "/" + limit);
                }
            }
        } catch (SQLException e) {
            LogUtil.e(TAG, "updateGroupReachCountLimt->sql exception: %s", e.getMessage());
        } finally {
            try {
                if (database != null) {
                    dbHelper.close(database);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets invite_status for one group; outcomes are only logged.
     */
    public void updateGroupInviteStatus(int groupId, int status) {
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database)) {
                ContentValues values = new ContentValues();
                values.put("invite_status", status);

                String whereClause = String.format("%s = %d", "grpid", groupId);
                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, whereClause, null);
                if (result <= 0) {
                    LogUtil.w(TAG, "updateGroupInviteStatus-> no affected " + groupId + "/" + status);
                }
            }
        } catch (SQLException e) {
            LogUtil.e(TAG, "updateGroupInviteStatus->sql exception: %s", e.getMessage());
        } finally {
            try {
                if (database != null) {
                    dbHelper.close(database);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets the watermark value for one group; outcomes are only logged.
     */
    public void updateWatermark(int groupId, int status) {
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            if (database != null && dbHelper.isDBNotLock(database)) {
                ContentValues values = new ContentValues();
                values.put("watermark", status);

                String whereClause = String.format("%s = %d", "grpid", groupId);
                int result = NBSSQLiteInstrumentation.update(database, "discussion_group", values, whereClause, null);
                if (result <= 0) {
                    LogUtil.w(TAG, "updateWatermark-> no affected " + groupId + "/" + status);
                }
            }
        } catch (SQLException e) {
            LogUtil.e(TAG, "updateWatermark->sql exception: %s", e.getMessage());
        } finally {
            try {
                if (database != null) {
                    dbHelper.close(database);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Insert-or-replace of a whole group row with 22 placeholders; saveOrUpdateDiscussions binds
     * its arguments in exactly this column order.
     */
    private static final String INSERT_GROUP_SQL = "insert or replace into " + "discussion_group" + "("
            + "grpid" + ","
            + "grpname" + ","
            + "grpname_en" + ","
            + "member_count" + ","
            + "avatar_url" + ","
            + "join_state" + ","
            + "create_time" + ","
            + "update_version" + ","
            + "site_id" + ","
            + "alert_switch" + ","
            + "name_flag" + ","
            + "is_display" + ","
            + "msg_not_disturb" + ","
            + "state" + ","
            + "owner_id" + ","
            + "mount_id" + ","
            + "external_type" + ","
            + "tag_info" + ","
            + "onlyAdminInvite" + ","
            + "reachCountLimit" + ","
            + "invite_status" + ","
            + "watermark"
            + ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Replaces a group's reminder rule and time; bound by saveOrUpdateGroupRemindRule.
     */
    private static final String INSERT_GROUP_REMIND_RULE_SQL = "insert or replace into " + "group_alert_rule" + "("
            + "groupId" + ","
            + "alert_rule" + ","
            + "alert_time"
            +") values(?,?,?)" ;

    /**
     * Member insert-or-replace; the private saveOrUpdateMemberList binds group, user, join time,
     * display scope and status in this order.
     */
    private static final String INSERT_MEMBER_SQL = "insert or replace into " + "group_member_relation" + "("
            + "grpid" + ","
            + "userid" + ","
            + "join_time" + ","
            + "display_scope" + ","
            + "member_status"
            + ") values(?,?,?,?,?)";

    /**
     * Removes one membership by group and user; used for members whose joinState is not 0.
     */
    private static final String DELETE_MEMBER_SQL = "DELETE FROM " + "group_member_relation"
            + " WHERE " + "grpid" + " = ?"
            + " AND " + "userid" + " = ?";
}
