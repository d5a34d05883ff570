/*
 * A single no-argument method that implementers use to remove the saved draft.
 */
package com.sellelor.uc.activity.chat;

/**
 * 发送后清除会话的草稿
 */
public interface ClearLastDraftListener {
    void clearLastDraft();
}
