package com.sellelor.tasksdk.core.entity;

/**
 * 任务聊天草稿
 */
public class TaskChatDraft {
    private String uid;         // 任务uid
    private boolean empty;      // 草稿是否为空
    private String content;     // 草稿内容

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "TaskChatDraft{" +
                "uid='" + uid + '\'' +
                ", empty=" + empty +
                ", content='" + content + '\'' +
                '}';
    }
}
