/*
 * Reports whether the current participant joined with an account, judged only by a non-empty
 * meeting user id in LoginContext.
 */
package com.cydelix.tangmeeting.survey;

import android.text.TextUtils;

import com.cydelix.tangmeeting.state.LoginContext;

/**
 * 当前入会用户的账号状态
 */
public class SurveyService {

    /**
     * 以账号入会（不是匿名入会）时为已登录
     */
    public static boolean isLogin() {
        return !TextUtils.isEmpty(LoginContext.getInstance().getMeetingUserId());
    }
}
