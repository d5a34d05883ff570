package com.sellelor.tasksdk.api;

import android.app.Activity;
import android.content.Context;

import com.sellelor.library.im.data.BaseData;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Task;

/**
 * 任务SDK依赖的外部功能（选人、日历、会话、云盘、名片等），由宿主应用提供实现
 */
public abstract class IExtAPI {

    /**
     * 选取成员
     */
    public abstract void selectContacter(Context context, int requestCode, long[] existMemberIds);

    /**
     * 选取执行人
     */
    public abstract void selectExecutor(Context context, int requestCode, long[] existMemberIds);

    /**
     * 选取负责人
     */
    public abstract void selectManager(Context context, int requestCode, long[] existMemberIds);

    /**
     * 选取收件规则的负责人
     */
    public abstract void selectInboxRuleManager(Context context, int requestCode, long[] existMemberIds);

    /**
     * 选取关注人
     */
    public abstract void selectAttentions(Context context, int requestCode, long[] existAttenIds, long[] existMemberIds);

    /**
     * 将任务添加至日历
     */
    public abstract void addCalendarEvent(Context context, Task task, long[] attenMemIds, int requestCode);

    /**
     * 将清单添加至日历
     */
    public abstract void addCalendarEvent(Context context, Manifest mf, int[] memIds);

    /**
     * 显示日历中任务详情
     */
    public abstract void showCalendarDetail(Context context, long eventId, long startTime);

    /**
     * 显示聊天详情
     */
    public abstract void showChatDetail(Context context, long chatId, long chatType, String chatTitle);

    /**
     * 选择云盘文件
     */
    public abstract void selectCloudFile(Activity activity, int requestCode);

    /**
     * 预览云盘文件
     */
    public abstract void previewCloudFile(Context context, String fileJson);

    /**
     * 保存文件到云盘
     */
    public abstract void saveFileToCloud(Context context, BaseData baseData);

    /**
     * 显示用户名片
     */
    public abstract void showUserCard(Context context, long userId);

    /**
     * 设置听筒模式
     */
    public abstract void updateEarphoneMode(boolean isEarphoneMode);
}
