/*
 * Turns a JobHandler's start, progress, success and failure callbacks into updates on the chat
 * view holder of the message concerned. Each callback carries the message's local key, either as a
 * number or as a string "localKey_suffix". getHolder parses the key and looks the holder up in the
 * MessageViewCache, while getSuffix reads the trailing state or progress value. After clear()
 * drops the cache, handleMessage stops dispatching, so late callbacks are only logged.
 */
package com.sellelor.uc.biz.msgmgr;

import com.sellelor.uc.activity.msgmgr.MessageViewCache;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.JobHandler;
import com.sellelor.uc.base.log.LogUtil;

/**
 * 消息发送进度、发送结果回调handler
 * obj为消息的localKey，或"localKey_状态/进度"形式的字符串
 */
public class MessageJobHandler extends JobHandler {

    private static final String TAG = MessageJobHandler.class.getSimpleName();

    // 文件传输成功状态
    private static final int FT_STATE_SUCCEED = 2;

    private MessageViewCache cache;

    public MessageJobHandler(MessageViewCache cache) {
        this.cache = cache;
    }

    /**
     * Returns null when the cache is cleared, the object is null, the key does not parse, or no
     * holder is cached. The last two cases are logged. Example: "1024_55" and 1024L both look up
     * key 1024.
     */
    private MsgHolder.ChatViewHolder getHolder(Object object) {
        if (cache == null || object == null) {
            return null;
        }
        long localKey;
        try {
            if (object instanceof Number) {
                localKey = ((Number) object).longValue();
            } else {
                String str = object.toString();
                int index = str.indexOf('_');
                // Only the text before the first underscore is used. A string with no underscore
                // is parsed whole, and one starting with "_" fails to parse and gives null.
                localKey = Long.parseLong(index > 0 ? str.substring(0, index) : str);
            }
        } catch (NumberFormatException e) {
            LogUtil.w(TAG, "invalid localKey: %s", object);
            return null;
        }
        MsgHolder.ChatViewHolder holder = cache.getViewHolder(localKey);
        if (holder == null) {
            LogUtil.w(TAG, "can't get ViewHolder by localKey: %s", object);
        }
        return holder;
    }

    /**
     * Returns the int after the first underscore, or defaultValue for non-strings, strings with no
     * underscore after the first character, and tails that do not parse. Example: "1024_37" gives
     * 37, while "1024" gives defaultValue.
     */
    private int getSuffix(Object object, int defaultValue) {
        if (object instanceof String) {
            String str = (String) object;
            int index = str.indexOf('_');
            if (index > 0) {
                try {
                    return Integer.parseInt(str.substring(index + 1));
                } catch (NumberFormatException e) {
                    LogUtil.w(TAG, "invalid suffix: %s", object);
                }
            }
        }
        return defaultValue;
    }

    @Override
    protected void start(Object object) {
        MsgHolder.ChatViewHolder holder = getHolder(object);
        if (holder != null) {
            holder.handleSendStart();
        }
    }

    @Override
    protected void succeed(Object object) {
        MsgHolder.ChatViewHolder holder = getHolder(object);
        if (holder != null) {
            holder.handleSendEnd(0);
        }
    }

    @Override
    protected void failed(Object object) {
        MsgHolder.ChatViewHolder holder = getHolder(object);
        if (holder != null) {
            // A failure whose suffix equals the succeeded state is still shown as success (0). Any
            // other or missing suffix, which defaults to -1, is shown as failure (1).
            holder.handleSendEnd(getSuffix(object, -1) == FT_STATE_SUCCEED ? 0 : 1);
        }
    }

    @Override
    protected void progress(Object object) {
        MsgHolder.ChatViewHolder holder = getHolder(object);
        if (holder != null) {
            // Progress is 0 when the object carries no usable suffix.
            holder.handleSendProgress(getSuffix(object, 0));
        }
    }

    @Override
    public void handleMessage(android.os.Message message) {
        if (cache != null) {
            super.handleMessage(message);
        } else {
            LogUtil.w(TAG, "handleMessage->activity has been destroyed, adapter is null");
        }
    }

    /**
     * Call this when the owning screen goes away, so later messages are ignored and the cache is
     * released.
     */
    public void clear() {
        cache = null;
    }
}
