package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.UcMessageBody;

/**
 * 按应用解析/打包消息内容
 */
public interface IContentParser {
    /**
     * 从消息体取出内容, 填写msg.content、contentFieldId、canSave等
     *
     * @param msg 已由包头填好的消息
     * @param body 消息体
     * @param record 消息体的序列化数据
     */
    void parseContent(Message msg, UcMessageBody body, byte[] record);

    /**
     * 由msg.content生成发送用的消息体, 不支持时返回null
     */
    UcMessageBody packContent(Message msg);
}
