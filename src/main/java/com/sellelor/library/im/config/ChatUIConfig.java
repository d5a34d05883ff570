/*
 * Holds display and behaviour settings for a chat screen as a plain mutable bean: unread and
 * sender flags, single-session mode, a text size in pixels, a revocation time limit and a
 * cloud-permission flag, each read and written through its own getter and setter.
 */
package com.sellelor.library.im.config;


public class ChatUIConfig {
    private boolean isShowUnread;
    private boolean isShowFrom;
    private boolean isSingleSession;
    private int textSizePx;
    /**
     * Defaults to 2 * 60 * 1000 = 120000; the factor of 1000 reads as milliseconds, which makes
     * two minutes. Callers may override it through the setter, and no range is enforced.
     */
    private int msgRevocationTimeLimit = 2 * 60 * 1000;
    private boolean hasCloudPermission;

    public boolean isShowUnread() {
        return isShowUnread;
    }

    public void setShowUnread(boolean showUnread) {
        isShowUnread = showUnread;
    }

    public boolean isShowFrom() {
        return isShowFrom;
    }

    public void setShowFrom(boolean showFrom) {
        isShowFrom = showFrom;
    }

    public boolean isSingleSession() {
        return isSingleSession;
    }

    public void setSingleSession(boolean singleSession) {
        isSingleSession = singleSession;
    }

    /**
     * Returns the value kept in textSizePx; the accessor name drops the Px suffix, so callers must
     * treat the result as pixels.
     */
    public int getTextSize() {
        return textSizePx;
    }

    public void setTextSize(int textSizePx) {
        this.textSizePx = textSizePx;
    }

    public int getMsgRevocationTimeLimit() {
        return msgRevocationTimeLimit;
    }

    public void setMsgRevocationTimeLimit(int msgRevocationTimeLimit) {
        this.msgRevocationTimeLimit = msgRevocationTimeLimit;
    }

    public boolean isHasCloudPermission() {
        return hasCloudPermission;
    }

    public void setHasCloudPermission(boolean hasCloudPermission) {
        this.hasCloudPermission = hasCloudPermission;
    }

    @Override
    public String toString() {
        return "ChatUIConfig{" +
                "isShowUnread=" + isShowUnread +
                ", isShowFrom=" + isShowFrom +
                ", isSingleSession=" + isSingleSession +
                ", textSizePx=" + textSizePx +
                ", msgRevocationTimeLimit=" + msgRevocationTimeLimit +
                ", hasCloudPermission=" + hasCloudPermission +
                '}';
    }
}
