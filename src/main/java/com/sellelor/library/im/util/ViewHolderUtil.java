/*
 * Builds a view holder for each chat message type and fills message TextViews with text. For that
 * text, HTML tags are stripped, the size is set, link display is chosen and a keyword can be
 * highlighted. Every setContentForPlainText overload ends in the six-argument one. The defaults
 * are a null keyword, auto-linking on and size 0, which keeps the current size.
 */
package com.sellelor.library.im.util;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.CloudFileData;
import com.sellelor.library.im.data.FileData;
import com.sellelor.library.im.data.HybirdTextData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.NoticeData;
import com.sellelor.library.im.data.TextData;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.data.VoiceData;
import com.sellelor.library.im.holder.BaseHolder;
import com.sellelor.library.im.holder.CloudFileViewHolder;
import com.sellelor.library.im.holder.FileViewHolder;
import com.sellelor.library.im.holder.HybirdTextViewHolder;
import com.sellelor.library.im.holder.ImageViewHolder;
import com.sellelor.library.im.holder.NoticeViewHolder;
import com.sellelor.library.im.holder.TextViewHolder;
import com.sellelor.library.im.holder.VideoViewHolder;
import com.sellelor.library.im.holder.VoiceViewHolder;

public class ViewHolderUtil {

  /**
   * 根据消息数据创建自定义View
   */
  public static BaseHolder createMsgHolder(Context context, BaseData msgData) {
    BaseHolder viewHolder = null;
    // The first matching instanceof wins. An unmatched type returns null and builds no view.
    if (msgData instanceof TextData) {
      viewHolder = new TextViewHolder();
    } else if (msgData instanceof ImageData) {
      viewHolder = new ImageViewHolder();
    } else if (msgData instanceof VoiceData) {
      viewHolder = new VoiceViewHolder();
    } else if (msgData instanceof VideoData) {
      viewHolder = new VideoViewHolder();
    } else if (msgData instanceof FileData) {
      viewHolder = new FileViewHolder();
    } else if (msgData instanceof CloudFileData) {
      viewHolder = new CloudFileViewHolder();
    } else if (msgData instanceof NoticeData) {
      viewHolder = new NoticeViewHolder();
    } else if (msgData instanceof HybirdTextData) {
      viewHolder = new HybirdTextViewHolder();
    }

    if (viewHolder != null) {
      // 创建子视图
      View holderView = viewHolder.createItemView(context, msgData);
      // Only the holder is returned; the created view is tagged with itself.
      holderView.setTag(holderView);
    }
    return viewHolder;
  }

  public static void setContentForPlainText(Context context, TextView contentTV, String msgContent) {
    ViewHolderUtil.setContentForPlainText(context, contentTV, msgContent, null);
  }

  /**
   * 设置纯文本内容,并自动进行关键字高亮显示
   */
  public static void setContentForPlainText(Context context, TextView contentTV, String msgContent, String keyword) {
    // Auto-linking stays on, and size 0 leaves the text size unchanged.
    ViewHolderUtil.setContentForPlainText(context, contentTV, msgContent, keyword, true, 0);
  }

  public static void setContentForPlainText(Context context, TextView contentTV, String msgContent, int textSize) {
    // No keyword, so nothing is highlighted.
    ViewHolderUtil.setContentForPlainText(context, contentTV, msgContent, null, true, textSize);
  }

  /**
   * 设置纯文本内容,并自动进行关键字高亮显示
   */
  public static void setContentForPlainText(Context context, TextView contentTV, String msgContent, String keyword,
      boolean isEnableAutoLink, int textSize) {
    // 过滤html标签
    msgContent = TxtUtil.filterHtmlTags(msgContent);
    // A size of 0 or less keeps the TextView's current size.
    ViewHolderUtil.setCommonPropForText(context, contentTV, textSize);

    // 检测出链接文本
    if (TxtUtil.isLinkText(msgContent)) {
      // 添加下划线
      contentTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
      // 不使用自动链接
      contentTV.setAutoLinkMask(0x0);
    } else {
      // 普通文本不需要添加下划线
      contentTV.getPaint().setFlags(0);
      if (isEnableAutoLink) {
        // 自动检测网页链接，邮件链接和电话链接
        contentTV.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
      } else {
        contentTV.setAutoLinkMask(0x0);
      }
    }
    // 抗锯齿
    contentTV.getPaint().setAntiAlias(true);

    // Highlighting needs both non-null text and a non-empty keyword. The background colour comes
    // from the chat_keyword_text_color resource.
    if (msgContent != null && !TextUtils.isEmpty(keyword)) {
      // 高亮关键字
      CharSequence highLightText = TxtUtil.highlightBackground(msgContent, keyword, context.getResources().getColor(R.color.chat_keyword_text_color));
      contentTV.setText(highLightText);
    } else {
      contentTV.setText(msgContent);
    }
  }

  public static void setCommonPropForText(Context context, TextView contentTV, int textSize) {
    // 消息气泡文本大小设置
    if (textSize > 0) {
      // The size is in pixels, not sp, so 42 means 42 px.
      contentTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
  }

}
