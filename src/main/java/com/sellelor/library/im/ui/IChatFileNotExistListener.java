/*
 * Single hook that fetches a chat media file from its download URL under a given file name, with
 * extra arguments passed through.
 */
package com.sellelor.library.im.ui;

import android.content.Context;

/**
 * 聊天文件本地不存在时的处理
 */
public interface IChatFileNotExistListener {

    void onChatFileDownload(Context context, String mediaDownUrl, String mediaFileName, Object... args);
}
