/*
 * Gives the host app one lazily created singleton for reaching the task SDK. Its methods either
 * build an Intent with extras and hand it to UIIntentProxy to open an SDK screen, or pass their
 * arguments straight to a service, processor or cache reached through its own singleton.
 * initApplication sets the global Context that authorizeToken later reads through ContextHolder,
 * so it is expected to run first. The TaskAPI object holds no state of its own; the shared state
 * lives in ContextHolder, ServerConfig, CacheManager and the service singletons.
 */
package com.sellelor.tasksdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.log.CrashHandler;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.tasksdk.common.SystemInit;
import com.sellelor.tasksdk.common.config.ServerConfig;
import com.sellelor.tasksdk.common.config.ServerEnv;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.AuthorizeInfo;
import com.sellelor.tasksdk.core.entity.MFNotify;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.notify.AckNotifyProcessor;
import com.sellelor.tasksdk.ui.base.MainActivity;
import com.sellelor.tasksdk.ui.base.MfEntryActivity;
import com.sellelor.tasksdk.ui.base.TaskEntryActivity;
import com.sellelor.tasksdk.ui.notify.TaskNotifyActivity;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;
import com.sellelor.tasksdk.ui.user.AchieveActivity;
import com.sellelor.tasksdk.ui.user.SettingActivity;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.UserUtil;

import java.util.List;
import java.util.Map;

/**
 * 任务SDK提供给上层调用的API
 */
public class TaskAPI {
    private static final String TAG = "TaskAPI";

    /**
     * The JVM loads InstanceHolder only on the first getInstance call, so the instance is built
     * lazily, and class initialization runs once, so racing threads still get a single instance
     * without locks.
     */
    private static class InstanceHolder {
        private static TaskAPI instance = new TaskAPI();
    }
    private TaskAPI() {
    }

    public static TaskAPI getInstance() {
        return InstanceHolder.instance;
    }

    public void initApplication(Context applicationContext) {
        // 设置全局Context
        ContextHolder.init(applicationContext);

        // 1.注册CrashHandler
        CrashHandler crashHandler = CrashHandler.getInstance();
        // getApplicationContext() is used rather than the argument itself, so the crash handler
        // keeps the application-level context even if an Activity context was passed in.
        crashHandler.init(applicationContext.getApplicationContext());

        // 2.系统初始化
        SystemInit.init();

        LogUtil.i(TAG, "initApplication");
    }

    /**
     * 配置后台服务器地址
     *
     * @param env 环境类型
     * @param host 服务器地址
     */
    public void initEnv(int env, String host) {
        // ServerEnv.valueOf maps the integer code to an environment and returns null for a code it
        // does not know. That case is rejected before ServerConfig is touched, so the previous
        // environment stays in force.
        ServerEnv serverEnv = ServerEnv.valueOf(env);
        if (serverEnv == null) {
            throw new IllegalArgumentException("invalid param of env: " + env);
        }

        ServerConfig.setEnv(serverEnv, host);

        LogUtil.i(TAG, "configEnv->env = %d", env);
    }

    /**
     * 授权，登录
     *
     * @param accessToken 授权token
     * @param consumerType 消费者类型
     * @param authType 授权类型
     * @param params token参数，需要透传到后台
     */
    public void authorizeToken(String accessToken, int consumerType, int authType, Map<String,String> params) {
        // init login info
        String jsonAuthInfo = UserUtil.getAuthClientInfo(ContextHolder.getContext());
        // The client info comes from the global Context, so initApplication must already have run.
        // The caller's params map travels inside AuthorizeInfo unchanged, together with the token
        // and both type codes.
        AuthorizeInfo authInfo = new AuthorizeInfo(accessToken, consumerType, authType, jsonAuthInfo, params);

        // login request
        ServiceFactory.instance().getUserService().login(authInfo);
    }


    /**
     * 登出
     */
    public void logout() {
        // logout
        ServiceFactory.instance().getUserService().logout();
    }

    /**
     * 显示SDK主界面
     *
     * @param parentContext 父Context
     */
    public void showMainUI(Context parentContext) {
        // 显示任务列表界面
        Intent intent = new Intent(parentContext, MainActivity.class);
        // Unlike backMainUI, no FLAG_ACTIVITY_CLEAR_TOP is set and the caller is not finished, so
        // the main screen opens on top of whatever is already showing.
        UIIntentProxy.showUI(parentContext, intent);
    }

    /**
     * 返回到SDK主界面
     *
     * @param parentContext 父Context
     */
    public void backMainUI(Context parentContext) {
        Intent intent = new Intent(parentContext, MainActivity.class);
        // setFlags replaces any flags already on the Intent rather than adding to them. CLEAR_TOP
        // makes Android finish the activities above an existing MainActivity in the task instead
        // of stacking a new copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        UIIntentProxy.showUI(parentContext, intent);
        // The caller is finished only when it is an Activity. With an application or service
        // context the main screen is shown and nothing is closed.
        if (parentContext instanceof Activity) {
            ((Activity) parentContext).finish();
        }
    }

    /**
     * 显示消息历史记录
     *
     * @param parentContext 父Context
     */
    public void showNotifyList(Context parentContext, Bundle extras) {
        // 显示消息历史记录
        Intent intent = new Intent(parentContext, TaskNotifyActivity.class);
        // Extras are copied only when the Bundle is non-null and non-empty, so an empty Bundle
        // leaves the Intent bare. The log line below still prints the Bundle exactly as given,
        // which may be null.
        if (extras != null && !extras.isEmpty()) {
            intent.putExtras(extras);
        }

        UIIntentProxy.showUI(parentContext, intent);

        LogUtil.i(TAG, "show notify list, extras: %s", extras);
    }

    /**
     * 显示任务
     *
     * @param parentContext 父Context
     * @param taskUid 任务ID
     */
    public void showTask(Context parentContext, String taskUid) {
        Intent intent = new Intent(parentContext, TaskContentActivity.class);
        intent.putExtra("extra_task_uid", taskUid);
        // addFlags keeps any existing flags, unlike setFlags in backMainUI. CLEAR_TOP means that
        // if a TaskContentActivity is already in the task, the screens above it are cleared rather
        // than a second copy being pushed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        UIIntentProxy.showUI(parentContext, intent);
    }

    /**
     * 从会话创建任务
     *
     * @param parentContext 父Context
     * @param sessionId 任务来源ID，如会话ID
     * @param sessionType 任务来源类型，如会话类型
     */
    public void createTask(Context parentContext, long sessionId, long sessionType, String sessionName) {
        // 创建任务
        Intent intent = new Intent(parentContext, TaskEntryActivity.class);
        // Both ids are stored as long extras, so the receiving screen must read them as longs.
        // sessionName goes under the same extra_task_name key that the other createTask overload
        // uses.
        intent.putExtra("extra_task_source_id", sessionId);
        intent.putExtra("extra_task_source_type", sessionType);
        intent.putExtra("extra_task_name", sessionName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        UIIntentProxy.showUI(parentContext, intent);
    }

    /**
     * 根据任务ID创建任务
     *
     * @param parentContext 父Context
     */
    public void createTask(Context parentContext, String toId, String content) {
        // 创建任务
        Intent intent = new Intent(parentContext, TaskEntryActivity.class);
        // Here the target id goes under extra_task_uid instead of a source id. The 5L literal
        // keeps extra_task_source_type a long, the same type the session overload stores, so a
        // single long read works for both entry paths.
        intent.putExtra("extra_task_uid", toId);
        intent.putExtra("extra_task_source_type", 5L);
        intent.putExtra("extra_task_name", content);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        UIIntentProxy.showUI(parentContext, intent);
    }

    /**
     * 显示任务设置页面
     *
     * @param parentContext 父Context
     */
    public void showSettings(Context parentContext) {
        // 显示设置页面
        Intent intent = new Intent(parentContext, SettingActivity.class);
        UIIntentProxy.showUI(parentContext, intent);
    }

    /**
     * 从会议创建资源夹
     *
     * @param parentContext 父Context
     * @param confId 会议室ID
     * @param confName 会议名称
     * @param hostId 主持人userId
     * @param memberIds 会议成员userId列表
     */
    public void createConfMf(Context parentContext, long confId, String confName, long hostId, long[] memberIds) {
        // 创建会议空间
        Intent intent = new Intent(parentContext, MfEntryActivity.class);
        intent.putExtra("extra_mf_third_third_id", confId);
        // The third-party type is fixed at 1, the same value getConfMf passes to the third-party
        // service.
        intent.putExtra("extra_mf_third_third_type", Long.valueOf(1L));
        intent.putExtra("extra_mf_third_third_name", confName);
        intent.putExtra("extra_mf_creator_id", hostId);
        intent.putExtra("extra_member_ids", memberIds);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        UIIntentProxy.showUI(parentContext, intent);

        LogUtil.i(TAG, "create conf mf, confId: %d, confName: %s, hostId: %d, userIds: %s",
                confId, confName, hostId, StrUtil.longArrayToStr(memberIds));
    }

    /**
     * 显示会议文档空间
     *
     * @param parentContext 父Context
     * @param mfUid 文档空间ID
     */
    public void showConfMf(Context parentContext, String mfUid) {
        // 显示会议空间
        Intent intent = new Intent(parentContext, MfEntryActivity.class);
        // Only the uid is sent on this path, so MfEntryActivity receives none of the third-party
        // or member extras that createConfMf sets.
        intent.putExtra("extra_mf_uid", mfUid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        UIIntentProxy.showUI(parentContext, intent);

        LogUtil.i(TAG, "show conf mf, mfId: %s,", mfUid);
    }

    /**
     * 获取会议文档空间
     *
     * @param parentContext 父Context
     * @param confId 会议室ID
     * @param userId 用户userId
     * @param hostId 主持人userId
     */
    public void getConfMf(Context parentContext, long confId, long userId, long hostId, boolean isLocal) {
        // parentContext is not used and no screen is opened. The lookup goes to the third-party
        // service with type 1, isLocal is passed through unchanged, and nothing is returned to the
        // caller.
        ServiceFactory.instance().getMfThirdService().getByThirdExternal(confId, 1L,
                userId, hostId, isLocal);

        LogUtil.i(TAG, "get conf mf, confId: %d", confId);
    }

    /**
     * 显示用户激励界面
     *
     * @param parentContext 父Context
     * @param memberId 成员id
     */
    public void showAchieve(Context parentContext, long memberId) {
        // 显示激励界面
        Intent intent = new Intent(parentContext, AchieveActivity.class);
        intent.putExtra("extra_member_id", memberId);
        UIIntentProxy.showUI(parentContext, intent);
    }

    /**
     * 请求最新的消息信息
     *
     * @param mfIds 指定的会话列表
     */
    public void requestLastNotify(long[] mfIds) {
        // 拉取最新消息
        ServiceFactory.instance().getNotifyService().queryUnreadCount(mfIds, 1);

        // The id array reaches the notify service without a null or empty check. The second
        // argument, 1, is the same value requestSessionManifestStatus passes.
        LogUtil.i(TAG, "requestLastNotify: %s", StrUtil.longArrayToStr(mfIds));
    }

    /**
     * 请求会话消息置灰状态
     *
     * @param mfIds 指定的会话列表
     */
    public void requestSessionManifestStatus(long[] mfIds) {
        // 拉取会话状态
        ServiceFactory.instance().getNotifyService().queryUnreadSessions(mfIds, 1);

        LogUtil.i(TAG, "requestSessionManifestStatus: %s", StrUtil.longArrayToStr(mfIds));
    }

    /**
     * 接收消息，转由任务SDK内部处理
     *
     * @param jsonPayload JSON格式的消息内容
     * @param canSave 是否要存储
     */
    public void onNotifyReceived(String jsonPayload, boolean canSave) {
        // The raw payload is logged before processing, so each received notify shows up in the log
        // even if the processor later fails on it.
        LogUtil.i(TAG, "receive notify: %s, canSave: %b", jsonPayload, canSave);

        // 处理消息内容
        ServiceFactory.instance().getNotifyProcessor().processNotify(jsonPayload, canSave);
    }

    /**
     * 处理通信层透传的消息已读推送
     *
     * @param toId 会话id
     * @param ackUserId 确认方userId
     * @param seq 消息序列号
     */
    public void processAckRead(String toId, long ackUserId, long seq) {
        // This method and the three ack methods after it forward their arguments, in the same
        // order, to the AckNotifyProcessor singleton, with no validation at this layer.
        AckNotifyProcessor.instance().processAckRead(toId, ackUserId, seq);
    }

    /**
     * 处理通信层透传的已播放消息推送
     *
     * @param toId 会话id
     * @param ackUserId 确认方userId
     * @param seq 消息序列号
     */
    public void processAckPlay(String toId, long ackUserId, long seq) {
        AckNotifyProcessor.instance().processAckPlay(toId, ackUserId, seq);
    }

    /**
     * 处理通信层透传的@消息已读推送
     *
     * @param toId 会话id
     * @param ackUserId 确认方userId
     * @param seqs 消息序列号
     */
    public void processAtMsgRead(String toId, long ackUserId, List<Long> seqs) {
        AckNotifyProcessor.instance().processAtMsgRead(toId, ackUserId, seqs);
    }

    /**
     * 处理通信层透传的批量消息已读推送
     *
     * @param toId 会话id
     * @param ackUserId 确认方userId
     * @param begin 批量消息sequence最小值
     * @param end 批量消息sequence最大值
     * @param seqs 批量消息sequence列表
     */
    public void processBatchAckRead(String toId, long ackUserId,
                                    long begin, long end, List<Long> seqs) {
        // begin, end and seqs are forwarded as given. This layer does not check that begin <= end,
        // or that each seq falls inside that range.
        AckNotifyProcessor.instance().processBatchAckRead(toId, ackUserId, begin, end, seqs);
    }

    /**
     * 设置切换听筒模式
     *
     * @param isEarphoneMode 是否切换为听筒模式
     */
    public void updateEarphoneMode(boolean isEarphoneMode) {
        // The mode is written onto the User object held by CacheManager, so it reaches any later
        // reader of that same cached instance.
        User user = CacheManager.instance().getUser();

        // 用户信息还未初始化
        if (user == null) {
            // Before authorization the cache has no user, so the call is dropped with a warning
            // instead of throwing. The requested mode is not kept for a later login.
            LogUtil.w(TAG, "Unexpected user from cache is null, may be not authorized");
            return;
        }

        // 更新用户信息
        user.setEarphoneMode(isEarphoneMode);
    }

    public MFNotify parseFromNotify(String jsonPayload) {
        // Unlike onNotifyReceived, this only parses: the payload is neither processed nor stored,
        // and the caller gets whatever NotifyUtil.parseMfNotify returns.
        return NotifyUtil.parseMfNotify(jsonPayload);
    }
}
