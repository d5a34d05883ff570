/*
 * Reusable row holding an avatar, a title and a detail arrow, inflated from one layout. Each
 * public method forwards directly to one of those three child views. The avatar can be set from a
 * URL through AvatarUtil, a drawable resource, or a bitmap, and each call replaces whatever image
 * was set before.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.util.AvatarUtil;

/**
 * 可多处封装的通用点击条目控件
 */
public class CommonClickBar extends RelativeLayout {
  private final static String TAG = CommonClickBar.class.getSimpleName();

  private ImageView avatarIV;
  private TextView titleTV;
  private ImageView detailArrow;

  public CommonClickBar(Context context) {
    this(context, null);
  }

  public CommonClickBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CommonClickBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Inflating with attachToRoot true puts the children in this bar, so init can find them by id
    // straight away.
    LayoutInflater.from(context).inflate(R.layout.ts_common_click_bar, this, true);
    init();
  }

  private void init() {
    avatarIV = (ImageView)findViewById(R.id.ts_common_item_avatar_iv);
    titleTV = (TextView)findViewById(R.id.ts_common_item_title_tv);
    detailArrow = (ImageView)findViewById(R.id.ts_common_item_detail_iv);
  }

  /** 设置头像 */
  public void setAvatar(String avatarUrl) {
    AvatarUtil.setAvatar(avatarIV, avatarUrl);
  }

  /** 设置头像 */
  public void setAvatar(int resId) {
    avatarIV.setImageResource(resId);
  }

  /** 设置头像 */
  public void setAvatar(Bitmap bitmap) {
    avatarIV.setImageBitmap(bitmap);
  }

  /** 设置标题 */
  public void setTitle(CharSequence text) {
    titleTV.setText(text);
  }

  /** 设置标题颜色 */
  public void setTitleColor(int color) {
    titleTV.setTextColor(color);
  }

  /** 设置详情图标的显示隐藏 */
  public void setDetailIconVisible(boolean flag) {
    // GONE also removes the arrow's space from the layout, not just its pixels.
    detailArrow.setVisibility(flag ? View.VISIBLE : View.GONE);
  }

  /**
   * Returns the live child view, so callers can change the avatar directly.
   */
  public ImageView getAvatarIV() {
    return avatarIV;
  }

  public void setAvatarVisible(boolean visible) {
    avatarIV.setVisibility(visible ? View.VISIBLE : View.GONE);
  }
}
