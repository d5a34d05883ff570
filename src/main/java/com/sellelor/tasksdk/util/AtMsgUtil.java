/*
 * Converts received AtMsg records into AtData objects for the IM library. It also tests whether a
 * BaseData message mentions the current user, by looking up the cached user id in its atUsers.
 */
package com.sellelor.tasksdk.util;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.data.AtData;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.AtMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * app@用户提醒消息辅组类
 */
public class AtMsgUtil {

    private static final String TAG = AtMsgUtil.class.getSimpleName();

    /**
     * Copies the sender id, receiver id and sequence. If fromUser is null, the name and avatar URL
     * stay at AtData's defaults and a warning is logged. msg itself must not be null.
     */
    public static AtData toAtData(AtMsg msg){
        AtData atData = new AtData();

        atData.fromId = msg.fromId;
        atData.seq = msg.seq;
        atData.toId = msg.toId;
        if(msg.fromUser != null) {
            atData.fromName = msg.fromUser.userName;
            atData.fromAvatarUrl = msg.fromUser.avatarUrl;
        } else {
            LogUtil.w(TAG, "invalid atmsg.fromUser null", msg);
        }
        return atData;
    }

    public static List<AtData> toAtDataList(List<AtMsg> msgList) {
        List<AtData> dataList;
        // Input that TxtUtil.isEmpty treats as empty produces a new empty list instead of null.
        // Otherwise the result has the same size and order as the input, one AtData per AtMsg.
        if(TxtUtil.isEmpty(msgList)) {
            dataList = new ArrayList<AtData>(0);
        } else {
            dataList = new ArrayList<AtData>(msgList.size());
            for(AtMsg item : msgList) {
                dataList.add(toAtData(item));
            }
        }

        return dataList;
    }

    /**
     * 判断是否@我
     */
    public static boolean isAtMe(BaseData data) {
        // Returns false for null data or empty atUsers. Otherwise it is true only when the id from
        // CacheManager appears in atUsers.
        return data != null
                && !NumberUtil.isEmpty(data.atUsers)
                && NumberUtil.contains(data.atUsers, CacheManager.instance().getUserId());
    }
}
