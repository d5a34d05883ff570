package com.sellelor.tasksdk.core.data;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.internal.Internal;

import java.util.List;

/**
 * 同步数据访问接口
 */
public interface ISyncDAO<T extends Internal> {

    ReturnData saveInternalList(List<T> dataList, boolean canUpdateIfExist);

    ReturnData<List<T>> getUnSyncedList(long startTime, int pageCount);

    ReturnData updateInternalId(long oldDataId, long dataId);

    ReturnData updateSyncState(long dataId, long updateTimeBeforeSync);

    ReturnData deleteInternal(long dataId);
}
