/*
 * Event classes the SDK posts internally over EventBus. Each is either an empty marker or a
 * carrier of one or two values fixed in its constructor and read through getters, with no setters.
 * Subscribers tell events apart by class, so the class itself names the message and the fields
 * only add detail.
 */
package com.sellelor.sdk.control.util;

/**
 * SDK内部通过EventBus传递的事件
 */
public class SDKCoreEvents {

    /**
     * 离开SDK回调
     */
    public static class LeaveCallBackEvent {
        /**
         * Reason code exactly as the poster passed it; no values are defined in this class.
         */
        private long leaveReason;

        public LeaveCallBackEvent(long leaveReason) {
            this.leaveReason = leaveReason;
        }

        public long getLeaveReason() {
            return leaveReason;
        }
    }

    /**
     * 上传本地日志结果回调
     */
    public static class UploadLocalLogCallBackEvent {
        /**
         * Upload result code; its meaning is set by whoever posts the event.
         */
        private long state;

        public UploadLocalLogCallBackEvent(long state) {
            this.state = state;
        }

        public long getState() {
            return state;
        }
    }

    /**
     * 通过盒子ID加入会议失败回调
     */
    public static class JoinConferenceWithBoxIdFailedBackEvent {
        /**
         * Failure text passed through unchanged, null if the poster passed null.
         */
        private String failedReason;

        public JoinConferenceWithBoxIdFailedBackEvent(String failedReason) {
            this.failedReason = failedReason;
        }

        public String getFailedReason() {
            return failedReason;
        }
    }

    /**
     * 获取服务器列表结果
     */
    public static class GetServerListEvent {
        /**
         * True when the server list was fetched; no list is carried, only the outcome.
         */
        private boolean success;

        public GetServerListEvent(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * 会控侧日志上传完成
     */
    public static class LocalUploadEvent {
    }

    /**
     * 音频等待动画已显示
     */
    public static class ShowAudioWait {
    }

    /**
     * 切换音频类型
     */
    public static class SwitchAudioEvent {
        /**
         * Type before the switch, paired with newType so a handler sees the full transition.
         */
        private int oldType;
        private int newType;

        public SwitchAudioEvent(int oldType, int newType) {
            this.oldType = oldType;
            this.newType = newType;
        }

        public int getOldType() {
            return oldType;
        }

        public int getNewType() {
            return newType;
        }
    }

    /**
     * Empty marker: receiving it is the whole signal.
     */
    public static class GotoAttendeeManage {
    }

    public static class CloseDrawer {
    }

    /**
     * 打开菜单
     */
    public static class OpenMenuEvent {
        /**
         * Menu identifier; CloseMenuEvent carries the same kind of ID, so opens and closes can be
         * matched.
         */
        private int menuID;

        public OpenMenuEvent(int menuID) {
            this.menuID = menuID;
        }

        public int getMenuID() {
            return menuID;
        }
    }

    /**
     * 关闭菜单
     */
    public static class CloseMenuEvent {
        private int menuID;

        public CloseMenuEvent(int menuID) {
            this.menuID = menuID;
        }

        public int getMenuID() {
            return menuID;
        }
    }
}
