/*
 * Reads rows of the "mf_third" table into MfThirdInternal objects on top of SyncDAO, which
 * receives the table name in the constructor. getQueryColumns supplies the column list, and
 * getInternal reads a cursor row by position in exactly that order, so the two must change
 * together. Both lookups skip deleted rows, sort by update_time and expect at most one match: no
 * rows give code 604, one row gives code 0 with that row, and more rows give code -1 with no data.
 * A null handle gives 602 and an exception gives 601. Each lookup opens its own readable handle
 * and closes the cursor and the handle in finally.
 */
package com.sellelor.tasksdk.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.internal.MfThirdInternal;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class MfThirdDAO extends SyncDAO<MfThirdInternal> {
    private static final String TAG = MfThirdDAO.class.getSimpleName();

    /**
     * The order here is positional: getInternal reads index 0 as uid through index 9 as
     * sync_state, so adding or reordering columns needs the same change there.
     */
    private static final String[] QUERY_COLUMNS = {
            "uid"
            , "internal_id"
            , "mf_id"
            , "third_type"
            , "third_id"
            , "is_deleted"
            , "update_time"
            , "no_send_msg"
            , "action_type"
            , "sync_state"
    };

    protected MfThirdDAO(DBManager dbHelper) {
        super(dbHelper, "mf_third");
        setTAG(TAG);
    }

    @Override
    protected String[] getQueryColumns() {
        return QUERY_COLUMNS;
    }

    @Override
    public MfThirdInternal getInternal(Cursor c) {
        int index = 0;

        MfThirdInternal mfThird = new MfThirdInternal();
        mfThird.uid = c.getString(index++);
        mfThird.internalId = c.getLong(index++);
        mfThird.mfId = c.getLong(index++);
        mfThird.thirdType = c.getLong(index++);
        mfThird.thirdId = c.getLong(index++);
        mfThird.isDeleted = c.getInt(index++) != 0;
        mfThird.updateTime = c.getLong(index++);
        mfThird.noSendMsg = c.getInt(index++);
        mfThird.action = (byte)c.getInt(index++);
        mfThird.syncState = c.getInt(index++);
        return mfThird;
    }

    public ReturnData<MfThirdInternal> getMfThird(long thirdId, long thirdType) {
        ReturnData<MfThirdInternal> result = new ReturnData<>();

        SQLiteDatabase db = null;
        Cursor c= null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null){
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            //where
            String whereCol = "is_deleted" +" = "+0;
            String whereAnd = " AND ";
            // Ids are written directly into the clause text. For example, thirdId 42 and thirdType
            // 1 give "is_deleted = 0 AND third_id = 42 AND third_type = 1".
            whereCol += whereAnd + "third_id" + " = " + thirdId;
            whereCol += whereAnd + "third_type" + " = " + thirdType;
            //order
            String orderBy = "update_time" +" ASC";
            c =  db.query("mf_third", QUERY_COLUMNS,
                    whereCol,null,null,null,orderBy);

            List<MfThirdInternal> dataList = new ArrayList<>();

            while(c.moveToNext()){
                MfThirdInternal mfThird = getInternal(c);
                dataList.add(mfThird);
            }

            if (dataList.size() == 0){
                result.setCode(604);
                LogUtil.i(TAG, "get mf third relation success: empty");
            }else if (dataList.size() == 1){
                result.setCode(0)
                        .setData(dataList.get(0));

                LogUtil.i(TAG, "get mf third relation success: count = %d", dataList.size());
            }else{
                // More than one undeleted row for the same third id and type is reported as -1,
                // and neither row is returned.
                result.setCode(-1);
                LogUtil.w(TAG, "get mf third relation failed: count = %d", dataList.size());
            }
        }catch (Exception e){
            LogUtil.e(TAG, "get inbox rule exception: %s", e.getMessage());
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
     * 获取任务与外部任务的关系
     */
    public ReturnData<MfThirdInternal> getMfThirdByMfId(long mfId) {
        ReturnData<MfThirdInternal> result = new ReturnData<>();

        SQLiteDatabase db = null;
        Cursor c= null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null){
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            //where
            String whereCol = "is_deleted" +" = "+0;
            String whereAnd = " AND ";
            // For mfId 7 the clause is "is_deleted = 0 AND mf_id = 7".
            whereCol += whereAnd + "mf_id" + " = " + mfId;
            //order
            String orderBy = "update_time" +" ASC";
            c =  db.query("mf_third", QUERY_COLUMNS,
                    whereCol,null,null,null,orderBy);

            List<MfThirdInternal> dataList = new ArrayList<>();

            while(c.moveToNext()){
                MfThirdInternal mfThird = getInternal(c);
                dataList.add(mfThird);
            }

            // Unlike getMfThird, the empty case here returns 604 without logging.
            if (dataList.size() == 0){
                result.setCode(604);
            }else if (dataList.size() == 1){
                result.setCode(0)
                        .setData(dataList.get(0));

                LogUtil.i(TAG, "get mf third relation success: count = %d", dataList.size());
            }else{
                result.setCode(-1);
                LogUtil.w(TAG, "get mf third relation failed: count = %d", dataList.size());
            }
        }catch (Exception e){
            LogUtil.e(TAG, "get inbox rule exception: %s", e.getMessage());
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
