/*
 * Handles the remind alarm set for a discussion group. onReceive takes only the remind action and
 * reads the group id from the intent data. It stops if the logged-in user has not joined that
 * group or is not the user named in the data URI. Otherwise it passes the group to a pool thread.
 * startGroupAlert reuses the conversation of the group's last stored message, builds a group
 * remind message and passes it to SessionMgr.processPushMsg. fomateToOurRule maps Calendar
 * day-of-week constants to AlertRuleType values.
 */
package com.sellelor.uc.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.DiscussionDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.thrift.AlertRuleType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 闹铃广播接收器
 */
public class AlarmAlertReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmAlertReceiver";

    /**
     * 当接到相应广播的时候,首相查看对应的组是否是当前用户所在的组,
     * 如果不是则取消该次提醒
     *
     * @param context context
     * @param intent  intent
     * @see android.content.BroadcastReceiver#onReceive(Context, Intent)
     */
    @Override
    public void onReceive(Context context, final Intent intent) {
        LogUtil.i(TAG, "onReceive->action = %s", intent.getAction());

        // The action is matched ignoring case.
        if ("com.sellelor.uc.action.remind".equalsIgnoreCase(intent.getAction())) {
            int curUserId = MyApplication.getInstance().getAppUserId();
            // parseId reads the last path segment of the data URI as the group id, which is
            // narrowed to int.
            final int groupId = (int) ContentUris.parseId(intent.getData());

            DiscussionDAO dao = AppFactory.getDiscussionDAO();
            boolean isJoined = dao.getDiscussionJoinState(groupId);
            if (!isJoined) {
                LogUtil.w(TAG, "current login user not in the group(id = %s) ! ", groupId);
                return;
            }

            String dataStr = intent.getDataString();
            int endIndex = dataStr.lastIndexOf("/");
            int startIndex = dataStr.lastIndexOf("gnet://com.sellelor.uc/remind/")
                    + "gnet://com.sellelor.uc/remind/".length();
            String id = dataStr.substring(startIndex, endIndex);
            // Integer.valueOf throws NumberFormatException if that segment is not numeric.
            if (curUserId != Integer.valueOf(id)) {
                LogUtil.w(TAG, "the notify from (%s) isn't belong to current login user", id);
                return;
            }

            // The database query and message processing run on the thread pool, not on the
            // broadcast's calling thread.
            ThreadPool.executeAsyncTask(new Runnable() {
                @Override
                public void run() {
                    startGroupAlert(groupId);
                }
            });
        }
    }

    /**
     * 处理组通知的发送
     *
     * @param grpid grpid
     */
    private void startGroupAlert(int grpid) {
        // The session id is derived from the group-chat type and the group id, so the query finds
        // that group's messages.
        long chatSessionID = Message.getChatSessionID(Constants.SESSION_TYPE_GRPCHAT, grpid);

        ReturnMessage rm = AppFactory.getMessageDAO().queryLastMsg(chatSessionID);

        // Falls back to conversation 0 when no last message is found.
        int conversation = 0;
        if (rm.isSuccessFul()) {
            Message lastMsg = (Message) rm.body;
            conversation = lastMsg.conversation;
        }

        List<Integer> groupIdList = new ArrayList<>(1);
        groupIdList.add(grpid);

        Message msg = MessageSender.buildGroupRemindMessage(conversation, groupIdList);
        SessionMgr.getInstance().processPushMsg(msg);

    }

    /**
     * 将系统的时间格式化成我们自己的定时提醒中的格式
     *
     * @param dayOfWeek dayOfWeek
     * @return int
     */
    private int fomateToOurRule(int dayOfWeek) {
        int alertDay;
        // Any value outside Sunday to Saturday maps to NoDay.
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                alertDay = AlertRuleType.Sunday.getValue();
                break;
            case Calendar.MONDAY:
                alertDay = AlertRuleType.Monday.getValue();
                break;
            case Calendar.TUESDAY:
                alertDay = AlertRuleType.Tuesday.getValue();
                break;
            case Calendar.WEDNESDAY:
                alertDay = AlertRuleType.Wednesday.getValue();
                break;
            case Calendar.THURSDAY:
                alertDay = AlertRuleType.Thursday.getValue();
                break;
            case Calendar.FRIDAY:
                alertDay = AlertRuleType.Friday.getValue();
                break;
            case Calendar.SATURDAY:
                alertDay = AlertRuleType.Saturday.getValue();
                break;
            default:
                alertDay = AlertRuleType.NoDay.getValue();
                break;
        }
        return alertDay;
    }

}
