/*
 * Single entry point that receives one pushed Message per call.
 */
package com.sellelor.uc.mq.msgprocessor;

import com.sellelor.uc.biz.msgmgr.Message;

/**
 * 处理一类应用的推送消息
 */
public interface IMessageProcessor {
    void processMessage(Message msg);
}
