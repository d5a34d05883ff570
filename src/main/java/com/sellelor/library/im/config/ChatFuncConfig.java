/*
 * Mutable flags that switch chat input features on or off, plus two fixed values for the text
 * length limit and the mention character. Every flag starts enabled except callPhoneAvailable.
 * TEXT_MAX_LENGTH and TEXT_AT_CHAR are final instance fields, so every instance holds the same
 * values.
 */
package com.sellelor.library.im.config;

/**
 * 聊天功能配置
 */
public class ChatFuncConfig {

    /** 文本消息最大长度 */
    public final int TEXT_MAX_LENGTH = 5000;

    /** @字符 */
    public final String TEXT_AT_CHAR = "@";

    public boolean hasMsgSendPermission = true; // 是否有发消息权限
    public boolean textSwitchVisible = true; // 文本/语音切换按钮是否显示
    public boolean voiceAvailable = true; // 是否启用语音
    public boolean smileyAvailable = true; // 是否启用表情
    public boolean mediaPanelVisible = true; // 是否显示多媒体面板
    public boolean atAvailable = true; // 是否启用@功能
    public boolean imageSelectAvailable = true; // 是否可选择图片
    public boolean videoSelectAvailable = true; // 是否可选择视频
    public boolean imageCaptureAvailable = true; // 是否可拍照
    public boolean videoCaptureAvailable = true; // 是否可录像
    public boolean fileSendAvailable = true; // 是否可发送文件
    public boolean cloudFileAvailable = true; // 是否可发送云盘文件
    public boolean callPhoneAvailable = false; // 是否可拨打电话
    public boolean confAddAvailable = true; // 是否可发送日历邀请
}
