/*
 * Reacts to calendar-sharing messages pushed to the current user. When another user creates a
 * share, it refreshes the share list from the server, stores that user as a sharer and broadcasts
 * a create notice. When a share is cancelled, or its grantor leaves or is disabled, it deletes the
 * sharer and broadcasts a cancel notice. Messages sent by the current user for the other protocol
 * ids are dropped. For every message that is kept, the sender and recipient contacts are looked
 * up, with their cards fetched when missing, before the message is returned.
 */
package com.sellelor.uc.mq.msgprocessor;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.biz.conf.ConfCalendarMgr;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.ConfShareMessageId;

/**
 * 处理AppCalendar类型的消息
 */
public class ConferenceShareMsgProcessor extends AbsMessageProcessor {
    private static final String TAG = ConferenceShareMsgProcessor.class.getSimpleName();

    /**
     * 获取单例
     * @return 实例
     */
    public static ConferenceShareMsgProcessor getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        /**
         * The holder class is loaded only on the first getInstance call, so the JVM's class
         * initialisation creates the single instance lazily and exactly once.
         */
        private static final ConferenceShareMsgProcessor instance = new ConferenceShareMsgProcessor();
    }

    @Override
    protected Message processMsg(Message msg) {
        LogUtil.d(TAG, "Start to process msg");
        
        int curId = MyApplication.getInstance().getAppUserId();
        // The sender is treated as the grantor, and its id is both the sharer stored or deleted
        // and the id carried in the broadcast.
        Integer sharedId = msg.from.userID; // 授予人ID
        // A create or cancel sent by the current user does nothing here, but it still falls
        // through to the contact lookups below and the message is returned.
        if (msg.protocolid == ConfShareMessageId.ConfShareCreate.getValue()) {// 处理共享日历创建消息
            // 如果授予人不是当前用户, 则更新共享关系
            if (msg.from.userID != curId) {
                // 更新共享日历数据
                ConfCalendarMgr.getInstance().requestShareListFromServer();
                
                // 保存共享者信息
                AppFactory.getConferenceDAO().saveShareUser(sharedId);
                
                // 发送通知广播, 请求更新会议UI
                BroadcastUtil.sendConfShareCreateBroadcast(sharedId);
            }
        } 
        else if (msg.protocolid == ConfShareMessageId.ConfShareCancel.getValue()) {// 处理取消共享日历消息
            if (msg.from.userID != curId) {// 授予人取消共享, 更新共享关系
                // 更新共享者信息
                AppFactory.getConferenceDAO().delShareUser(sharedId);
                
                // 发送通知广播, 请求更新会议UI
                BroadcastUtil.sendConfSharCancelBroadcast(sharedId);
            }
        } 
        else {// 当前用户自己发起的消息不处理
            // Only for the remaining protocol ids is a self-sent message dropped: null is returned
            // before the contact lookups.
            if (msg.from.userID == curId) {
                msg = null;
                return msg;
            }
            
            if (msg.protocolid == ConfShareMessageId.ConfShareGrantorLeave.getValue()) {// 处理授予人离开机构消息
                // 更新共享者信息
                AppFactory.getConferenceDAO().delShareUser(sharedId);
                
                // 发送通知广播, 请求更新会议UI
                BroadcastUtil.sendConfSharCancelBroadcast(sharedId);
            } 
            else if (msg.protocolid == ConfShareMessageId.ConfShareGrantorDisable.getValue()) {// 处理授予人被管理员禁用消息
                // 更新共享者信息
                AppFactory.getConferenceDAO().delShareUser(sharedId);
                
                // 发送通知广播, 请求更新会议UI
                BroadcastUtil.sendConfSharCancelBroadcast(sharedId);
            }
        }
        
        // 根据userID获取参会人信息
        Contacter fromUser = ContacterMgr.getInstance().getContacter(msg.from.userID);
        // Both lookups run whichever branch was taken, and a null result triggers a card request
        // for that user id.
        Contacter toUser = ContacterMgr.getInstance().getContacter(msg.to.userID);

        // 获取联系人名片
        if (fromUser == null) {
            ContacterMgr.getInstance().getContacterCard(msg.from.userID);
        }

        // 获取联系人名片
        if (toUser == null) {
            ContacterMgr.getInstance().getContacterCard(msg.to.userID);
        }
                
        return msg;
    }
}
