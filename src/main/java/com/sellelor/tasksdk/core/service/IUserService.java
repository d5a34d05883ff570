package com.sellelor.tasksdk.core.service;

import com.sellelor.tasksdk.core.entity.AuthorizeInfo;
import com.sellelor.tasksdk.core.entity.User;

/**
 * 用户服务
 */
public interface IUserService {

    int login(AuthorizeInfo authInfo);

    int logout();

    int getSettings(String category);

    int updateSetting(String category, String keyName, String keyValue);

    int getSettingValue(String category, String keyName);

    int queryTaskStat(long memberId);

    int initSession(User user);

    void refreshLoginState(int loginErrCode);

    void cleanLoginState();

    boolean isLogining();

    boolean isLogined();

    int getLoginErrCode();
}
