/*
 * Handles user-setting notifications that came from other devices and ignores those from this
 * device. Action 2 carries a settings object in dataContent that is parsed and pushed straight to
 * the user listener. Any other action schedules a down-sync for its updateTypes, or for the single
 * type 9 when none are given. The instance is a lazily created singleton held by InstanceHolder.
 */
package com.sellelor.tasksdk.core.notify;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.core.entity.internal.USetInternal;
import com.sellelor.tasksdk.util.JacksonUtil;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.SyncUtil;

import java.io.IOException;

public class USetNotifyProcessor implements IProcessor {

    private static final String TAG = NotifyProcessor.class.getSimpleName();

    private USetNotifyProcessor() {
    }

    private static class InstanceHolder {
        private static final USetNotifyProcessor instance = new USetNotifyProcessor();
    }

    public static USetNotifyProcessor instance() {
        return USetNotifyProcessor.InstanceHolder.instance;
    }

    @Override
    public void process(NotifyInternal notify) {
        // 自己设备的同步通知不处理
        if (!NotifyUtil.isNotifyFromCurrentDevice(notify)) {
            if (notify.dataAction == 2) {
                processTaskOrderBy(notify);
            } else {
                // 调度同步任务
                byte[] updateTypes = notify.updateTypes;
                // An absent or empty updateTypes array falls back to type 9, so a sync is still
                // scheduled.
                if (updateTypes == null || updateTypes.length <= 0) {
                    SyncUtil.scheduleSyncDownSpecial((byte) 9);
                } else {
                    SyncUtil.scheduleSyncDownSpecial(updateTypes);
                }
            }
        }
    }

    /**
     * Parses dataContent into a USetInternal and reports it to the user listener with callId -1
     * and code 0. Empty content or a Jackson parse error logs and returns without any callback.
     */
    private void processTaskOrderBy(NotifyInternal notify) {
        // 自己设备的同步通知不处理
        if (!NotifyUtil.isNotifyFromCurrentDevice(notify)) {
            if (TextUtils.isEmpty(notify.dataContent)) {
                LogUtil.w(TAG, "Invalid param of notify.dataContent empty: %s", notify);
                return;
            }
            USetInternal uSetInternal = null;
            try {
                ObjectMapper mapper = JacksonUtil.getJsonDeserializeMapper();
                uSetInternal = mapper.readValue(notify.dataContent, USetInternal.class);
            } catch (IOException e) {
                LogUtil.e(TAG, "deserilize datacontent to task failed: %s", e.getMessage());
                return;
            }

            ServiceFactory.instance().getUserListener().onUpdateSettingReturn(-1,
                    new ReturnData<>(0, uSetInternal));
        }
    }
}
