/*
 * Stores and reads rows of the "member" table through a DBManager, and reports every outcome in a
 * ReturnData: code 0 with data on success, 11 for rejected arguments, 602 when no database handle
 * is obtained, and 601 when an exception is caught. save wraps one member in a list and hands it
 * to saveMemberList. queryMember(long) works the same way through the array overload. Each method
 * opens its own database handle and closes the cursor and the handle in finally.
 * queryContacterList joins relation, manifest and member rows to find everyone who shares an
 * undeleted manifest with a given user.
 */
package com.sellelor.tasksdk.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.util.DBUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class MemberDAO {
    private static final String TAG = MemberDAO.class.getSimpleName();

    /**
     * Set to "member" by the constructor and used by saveMemberList and queryAllMemberList;
     * queryMember(long[]) writes the table name as a literal instead.
     */
    private String tableName;
    private DBManager dbHelper;

    /**
     * Protected, so instances come from this package or from subclasses, which supply the shared
     * DBManager.
     */
    protected MemberDAO(DBManager dbHelper) {
        this.dbHelper = dbHelper;
        this.tableName = "member";
    }

    /**
     * 保存成员
     */
    public ReturnData save(Member member) {
        // A null member is rejected here with code 11, so the one-element list built below never
        // holds null.
        if (member == null) {
            LogUtil.w(TAG, "invalid param of member null");
            return new ReturnData(11);
        }

        List<Member> memberList = new ArrayList<>(1);
        memberList.add(member);
        return saveMemberList(memberList);
    }

    /**
     * 保存成员列表
     */
    public ReturnData saveMemberList(List<Member> dataList){
        ReturnData result = new ReturnData();
        // An empty list, as judged by TxtUtil.isEmpty, fails with code 11 and a message before any
        // database is opened.
        if (TxtUtil.isEmpty(dataList)){
            LogUtil.w(TAG, "save internal list failed, invalid param of dataList empty");
            result = result.setCode(11).setMessage("invalid param of datalist empty");
            return result;
        }

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Returning here skips the transaction; the finally block sees db as null and does
            // nothing.
            if (db == null){
                result.setCode(602);
                LogUtil.w(TAG, "unexpected db null");
                return result;
            }

            // All inserts share one transaction, so they commit together or roll back together
            // when endTransaction runs in finally.
            db.beginTransaction();

            int successCount = 0;
            for (Member member:dataList){
                ContentValues values = DBUtil.getMemberInsertValues(member);
                // CONFLICT_REPLACE deletes any existing row with a clashing unique key and inserts
                // the new one, so saving a member again updates it instead of failing. A negative
                // row id marks one failed insert, which is logged and skipped without aborting the
                // batch.
                long rowId = db.insertWithOnConflict(this.tableName, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId < 0){
                    LogUtil.w(TAG, "insert row failed : %s", member);
                    continue;
                }
                successCount += 1;
            }

            // Reached only if the loop finishes without an exception. For example, with 3 members
            // where the second insert returns -1, the result is code 0 with data 2. An exception
            // skips this line, so every insert is rolled back and the code becomes 601.
            db.setTransactionSuccessful();

            result.setCode(0)
                    .setData(successCount);

            LogUtil.i(TAG, "save data list success, dataList.size: %d, success count: %d", dataList.size(), successCount);
        }catch (Exception e){
            LogUtil.e(TAG, "save data list exception: %s", e.getMessage());
            result.setCode(601);
        }finally {
            // endTransaction runs before the handle is closed, on the success path and the
            // exception path alike.
            if (db != null){
                db.endTransaction();
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * 查询所有成员
     */
    public ReturnData<List<Member>> queryAllMemberList(){
        ReturnData<List<Member>> result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor c= null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null){
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }


            String orderBy = "name_pinyin ASC";
            // No selection, so every stored member is returned, sorted by name_pinyin; an empty
            // table still gives code 0 with an empty list.
            c =  db.query(tableName,DBUtil.MEMBER_QUERY_COLUMNS,
                    null,null,null,null,orderBy);
            List<Member> dataList = new ArrayList<>();
            while (c.moveToNext()){
                Member member = DBUtil.getMemberByCursor(c);
                dataList.add(member);
            }

            result.setCode(0)
                    .setData(dataList);

            LogUtil.i(TAG, "get member list success: count = %d", dataList.size());
        }catch (Exception e){
            LogUtil.e(TAG, "get member list exception: %s", e.getMessage());
            result.setCode(601);
        }finally {
            if (c != null){
                c.close();
            }

            if (db != null){
                dbHelper.close(db);
            }
        }
        return result;
    }

    public ReturnData<Member> queryMember(long memberId){
        ReturnData<Member> result = new ReturnData<>();

        // Ids of zero or below are rejected with code 11 without touching the database.
        if (memberId <= 0){
            LogUtil.w(TAG, "invalid param of memberId: %d", memberId);
            result.setCode(11);
            return result;
        }

        ReturnData<List<Member>> listResult = queryMember(new long[]{memberId});
        // A failure code from the array query, such as 601 or 602, is passed through with no data.
        if (!listResult.isOK()){
            result.setCode(listResult.getCode());
            return result;
        }

        List<Member> memberList = listResult.getData();
        // No matching row gives code 604. If several rows match, the first one in name_pinyin
        // order is returned.
        if (memberList.size()>0){
            result.setCode(0)
                    .setData(memberList.get(0));
        }else{
            result.setCode(604);
        }
        return result;
    }

    public ReturnData<List<Member>> queryMember(long[] memberIds){
        ReturnData<List<Member>> result = new ReturnData<>();

        if (memberIds==null||memberIds.length<=0){
            LogUtil.w(TAG, "invalid param of memberIds empty");
            result.setCode(11);
            return result;
        }
        SQLiteDatabase db = null;
        Cursor c= null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null){
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            // The output of longArrayToStr is placed between the parentheses of the IN clause, so
            // it must be a valid SQL value list.
            String memberStr = StrUtil.longArrayToStr(memberIds);
            String whereClause = "user_id in ("+memberStr+")";
            String orderBy = "name_pinyin ASC";
            c =  db.query("member",DBUtil.MEMBER_QUERY_COLUMNS,
                    whereClause,null,null,null,orderBy);
            List<Member> dataList = new ArrayList<>();

            while (c.moveToNext()){
                Member member = DBUtil.getMemberByCursor(c);
                dataList.add(member);
            }

            result.setCode(0)
                    .setData(dataList);

            LogUtil.i(TAG, "get member list success: count = %d", dataList.size());
        }catch (Exception e){
            LogUtil.e(TAG, "get member list exception: %s", e.getMessage());
            result.setCode(601);
        }finally {
            if (c != null){
                c.close();
            }

            if (db != null){
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * Finds the relation rows of every manifest in which the bound user (the single ?) has an
     * undeleted relation, keeping only undeleted relation rows whose manifest is not deleted. The
     * left join keeps relation rows that have no stored member, with empty member columns, and
     * member_id is exposed as mfmem_id so those ids can still be read. DISTINCT folds a member who
     * appears in several shared manifests into one row.
     */
    private final static String CONTACTER_QUERY_SQL =
            "select distinct "
                    +"mem."+"user_id"+","
                    +"mem."+"user_account"+","
                    +"mem."+"user_name"+","
                    +"mem."+"name_pinyin"+","
                    +"mem."+"avatar_url"+","
                    +"mem."+"email"+","
                    +"mem."+"mobile"+","
                    +"mem."+"site_id"+","
                    +"mem."+"custom_code"+","
                    +"mem."+"dept_name"+","
                    +"mem."+"position"+","
                    +"mfmem."+"member_id"+" as mfmem_id"
            +" FROM " +
                    "mf_mem_relation" +" mfmem"
            +" inner join "+"manifest"+" m"
            + " on m."+"internal_id"+"="
                    +" mfmem."+"mf_id"
                    + " and m."+"is_deleted"+"="
                    + 0
            + " left join "+"member" + " mem"
                + " on mem."+"user_id"+"="
                    +" mfmem."+"member_id"
            //mf_id为包含该用户的任务
            + " where mfmem."+"mf_id"
                    +" in ("
                    +" select "+"mf_id"
                    +" from "+"mf_mem_relation"
                    +" where "+"member_id"
                        +"= ?"
                        +" AND "+"is_deleted"
                        +"="+0
                    +")"

            + " AND "
                + "mfmem."+"is_deleted"
                    +"="+0
            + " order by "+"name_pinyin"+" ASC";

    /**
     * 联系人:
     *   与该用户同在未删除任务中的成员（包含该用户本身）
     * @param userId 筛选任务的用户
     * @return <联系人列表(List<Member>), 未存储的联系人成员ID列表(List<Long>)>
     */
    public ReturnData<List> queryContacterList(long userId) {
        // On success the result holds two lists through setMultiData: index 0 holds the found
        // members and index 1 holds the member ids that have no stored row. The user's own member
        // row is included.
        ReturnData<List> result = new ReturnData<>();

        SQLiteDatabase db = null;
        Cursor c= null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null){
                LogUtil.w(TAG, "unexpected db null, userId = %d", userId);
                result.setCode(602);
                return result;
            }

            // The user id is the only bound argument and fills the ? in the subquery.
            String[] selectionArgs = new String[]{String.valueOf(userId)};
            c =  db.rawQuery(CONTACTER_QUERY_SQL,selectionArgs);
            List<Member> memberList = new ArrayList<>();
            List<Long> notExistIds = new ArrayList<>();

            while (c.moveToNext()){
                Member member = DBUtil.getMemberByCursor(c);
                // A row whose userId is not positive is treated as a relation with no local member
                // row, and its id is read from the mfmem_id column instead.
                if (member.userId > 0){
                    memberList.add(member);
                }else{
                    long memberId = c.getLong(c.getColumnIndex("mfmem_id"));
                    notExistIds.add(memberId);
                }
            }
            result.setCode(0)
                    .setMultiData(new List[]{memberList, notExistIds});

            LogUtil.i(TAG, "get member list success: count = %d", memberList.size());
        }catch (Exception e){
            LogUtil.e(TAG, "get member list exception: %s", e.getMessage());
            result.setCode(601);
        }finally {
            if (c != null){
                c.close();
            }

            if (db != null){
                dbHelper.close(db);
            }
        }
        return result;
    }
}
