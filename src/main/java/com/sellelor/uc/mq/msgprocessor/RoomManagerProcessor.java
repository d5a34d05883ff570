/*
 * Handles meeting-room administration messages. Join requests are broadcast. Appointment as
 * administrator or removal from that role also sets the current user's manager role to 0 or -1
 * before the same broadcast. All other messages yield null.
 */
package com.sellelor.uc.mq.msgprocessor;

import android.content.Intent;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.thrift.RoomAdminMessageId;
import com.sellelor.uc.thrift.RoomApplyContent;

public class RoomManagerProcessor extends AbsMessageProcessor {
    private static final String TAG = "SyncMsgProcessor";
    private static RoomManagerProcessor instance;

    private RoomManagerProcessor() {
    }

    public static RoomManagerProcessor getInstance() {
        if (instance == null) {
            instance = new RoomManagerProcessor();
        }
        return instance;
    }


    @Override
    protected Message processMsg(Message msg) {
        //1、加入会议室申请通知
        if(msg.content instanceof RoomApplyContent){
            sendBroadCast(msg);
        }
        //2、被任命管理者
        else if(msg.protocolid == RoomAdminMessageId.AdminAppoint.getValue()){
            //修改用户属性
            UserInfo info = MyApplication.getInstance().getUserInfo();
            // The role changes only when the user info and its manager object both exist, but the
            // broadcast is sent either way.
            if(info != null && info.manager!=null) {
                info.manager.role = 0;
            }
            sendBroadCast(msg);
        }
        //3、管理者被撤销
        else if(msg.protocolid == RoomAdminMessageId.AdminCancel.getValue()){
            //修改用户属性
            UserInfo info = MyApplication.getInstance().getUserInfo();
            if(info != null && info.manager!=null) {
                info.manager.role = -1;
            }
            sendBroadCast(msg);
        }else{
            msg = null;
        }
        return msg;
    }

    private void sendBroadCast(Message msg){
        // Receivers get only the protocol id, under the extra_data key, and not the message
        // content.
        Intent intent = new Intent("com.sellelor.uc.action.roommanager.msg");
        intent.putExtra("extra_data", msg.protocolid);
        BroadcastUtil.sendBroadcast(intent);
    }

}
