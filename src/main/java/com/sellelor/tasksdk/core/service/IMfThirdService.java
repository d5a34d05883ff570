package com.sellelor.tasksdk.core.service;

import com.sellelor.tasksdk.core.entity.MfThird;

/**
 * 第三方清单服务
 */
public interface IMfThirdService {

    int create(MfThird mfThird);

    int delete(String mfThirdUid);

    int get(String mfThirdUid);

    int getByThird(long thirdId, long thirdType, long userId);

    int getByMf(long mfId);

    int getByThirdExternal(long thirdId, long thirdType, long userId, long hostId, boolean isLocal);
}
