/*
 * Records user inputs as history on a background thread, with one DAO lookup per value. A value
 * already stored under its key has its use count raised by one, and a new value is inserted with
 * count 1. The task returns nothing and reports no result.
 */
package com.sellelor.uc.biz.conf;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.HistoryInputDAO;

import java.util.List;
import java.util.Map;

/**
 * 保存历史输入：已有的记录累加使用次数，没有的新增
 */
public class SaveHistoryInputTask extends AsyncTask<Void, Void, Void> {

    private Map<String, List<String>> keyMap;

    public SaveHistoryInputTask(Map<String, List<String>> keyMap) {
        this.keyMap = keyMap;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (keyMap == null) {
            return null;
        }
        HistoryInputDAO dao = new HistoryInputDAO(MyApplication.getInstance());
        for (Map.Entry<String, List<String>> entry : keyMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            for (String value : entry.getValue()) {
                // Blank values, including all-whitespace ones, are skipped. The rest are looked up
                // and stored trimmed, so " room A " and "room A" count as the same entry.
                if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                    continue;
                }
                // The lookup runs again for every value, so a value repeated in the list is looked
                // up again after its first insert or update.
                ReturnMessage rm = dao.queryEqValueByKey(entry.getKey(), value.trim());
                if (rm != null && rm.isSuccessFul() && rm.body instanceof HistoryInput) {
                    HistoryInput input = (HistoryInput) rm.body;
                    dao.updateHistoryInputById(input.id, input.count + 1);
                } else {
                    HistoryInput input = new HistoryInput();
                    input.key = entry.getKey();
                    input.value = value.trim();
                    input.count = 1;
                    // The timestamp is stored in seconds, not milliseconds.
                    input.updatetimestamp = System.currentTimeMillis() / 1000;
                    dao.insert(input);
                }
            }
        }
        return null;
    }
}
