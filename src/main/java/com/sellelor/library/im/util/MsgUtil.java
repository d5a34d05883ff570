/*
 * Static helpers for chat messages with no shared state: they cut text to a length, build a text
 * message, pick images out of an attachment list, and open text as a web link.
 */
package com.sellelor.library.im.util;

import android.content.Context;
import android.net.Uri;

import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.TextData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MsgUtil {

  /** 截取文本消息 */
  public static String interceptText(String source, int maxLen) {
    // Counts UTF-16 chars, so "hello" with maxLen 3 gives "hel". A null source throws.
    if (source.length() > maxLen) {
      source = source.substring(0, maxLen);
    }
    return source;
  }

  /** 生成文本消息数据 */
  public static TextData genTextData(String content, long[] atUsers) {
    TextData textData = new TextData();
    textData.msgContent = content;
    textData.atUsers = atUsers;
    return textData;
  }

  /** 从消息附件列表获取图片列表 */
  public static List<ImageData> getImageDataList(List<BaseData> attachments) {
    List<ImageData> imageDatas = new ArrayList<ImageData>();
    // Keeps the attachments' order; a null list throws.
    for (BaseData msgData : attachments) {
      if (msgData instanceof ImageData) {
        imageDatas.add((ImageData) msgData);
      }
    }
    return imageDatas;
  }

  public static void checkAndOpenUrl(Context context, String content) {
    if (context != null && !TxtUtil.isEmpty(content)) {
      String lowerContent = content.toLowerCase(Locale.getDefault());
      if (!lowerContent.startsWith("http") && !lowerContent.startsWith("https")) {
        content = "http://" + content;
      }
      String linkText = TxtUtil.filterHtmlTags(content);
      // The browser opens only if the tag-filtered text still counts as a link; otherwise nothing
      // happens.
      if (linkText != null && TxtUtil.isLinkText(linkText.toString())) {
        DeviceUtil.openLinkByBrowser(Uri.parse(linkText), context);
      }
    }
  }
}
