/*
 * Declares user-side callbacks for authorization, logout, settings and task statistics, each
 * receiving a call id and a ReturnData result. IUserEvent extends all six, so a single
 * implementation can receive every one.
 */
package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.TaskStatData;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.entity.UserSetting;

import java.util.List;

public class UserEvent {
    public interface IUserAuthorizeEvent {
        /**
         * The start callback takes a raw ReturnData, while the matching return callback is typed
         * to User.
         */
        public void onAuthorizeStart(int callId, ReturnData data);

        public void onAuthorizeReturn(int callId, ReturnData<User> returnData);
    }

    public interface IUserLogoutEvent {
        /**
         * Typed with Void, so any payload the wrapper holds can only be null.
         */
        public void onLogoutReturn(int callId, ReturnData<Void> returnData);
    }

    public interface IUpdateSettingEvent {
        public void onUpdateSettingReturn(int callId, ReturnData<UserSetting> returnData);
    }

    public interface IGetSettingsEvent {
        public void onGetSettingsReturn(int callId, ReturnData<List<UserSetting>> returnData);
    }

    public interface IGetSettingValueEvent {
        public void onGetSettingValueReturn(int callId, ReturnData<UserSetting> returnData);
    }

    public interface IStatEvent {
        public void onTaskStatQuery(int callId, ReturnData<TaskStatData> statData);
    }

    public interface IUserEvent extends IUserAuthorizeEvent, IUserLogoutEvent, IUpdateSettingEvent, IGetSettingsEvent,
            IGetSettingValueEvent, IStatEvent {
    }
}
