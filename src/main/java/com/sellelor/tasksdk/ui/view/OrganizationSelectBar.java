/*
 * A list-row style view that inflates its own layout and exposes setters for an avatar, a title or
 * single title, a background color and a selection mark. All three constructors chain to the last
 * one. That constructor inflates the layout into this view and then looks up the child views that
 * each setter writes to.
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
 * 组织架构（组、成员）选择组件
 */


public class OrganizationSelectBar extends RelativeLayout {
	private static final String TAG = OrganizationSelectBar.class.getSimpleName();
	
	private RelativeLayout orgAreaRL;
	private ImageView avatarIV;
	private TextView titleTV, subtitleTV, singleTitleTV;
	private ImageView selectIV;
	
	public OrganizationSelectBar(Context context) {
		this(context, null);
	}
	
	public OrganizationSelectBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public OrganizationSelectBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// attachToRoot is true, so the inflated row becomes a child of this layout. init must run
		// after this call, or findViewById finds nothing.
		LayoutInflater.from(context).inflate(R.layout.ts_organization_select_bar, this, true);
		
		init();
	}
	
	private void init(){
		orgAreaRL = (RelativeLayout) findViewById(R.id.ts_common_item_view);
		avatarIV = (ImageView) findViewById(R.id.ts_common_item_avatar_iv);
		titleTV = (TextView) findViewById(R.id.ts_common_item_title_tv);
		subtitleTV = (TextView) findViewById(R.id.ts_common_item_subtitle_tv);
		singleTitleTV = (TextView) findViewById(R.id.ts_common_item_title_single_tv);
		selectIV = (ImageView) findViewById(R.id.ts_common_item_select_iv);
	}

	/**
     * 设置成员头像
     * @param avatarUrl
     */
	public void setAvatar(String avatarUrl) {
		// Loading from a URL is handed to AvatarUtil; the int and Bitmap overloads set the image
		// directly.
		AvatarUtil.setAvatar(avatarIV, avatarUrl);
	}

    public void setAvatar(int resId) {
        avatarIV.setImageResource(resId);
    }

    public void setAvatar(Bitmap bmp) {
        avatarIV.setImageBitmap(bmp);
    }
	
	public void setTitle(CharSequence text) {
		// Also makes the subtitle visible, although its text is left unchanged here.
		titleTV.setVisibility(View.VISIBLE);
		subtitleTV.setVisibility(View.VISIBLE);
		titleTV.setText(text);
	}
	
	public void setTitleColor(int color) {
		titleTV.setTextColor(color);
	}
	
	@Override
	public void setBackgroundColor(int color) {
		// Colors the inner item area rather than this outer layout; the superclass method is not
		// called.
		orgAreaRL.setBackgroundColor(color);
	}
	
	public void setSingleTitle(CharSequence text) {
		singleTitleTV.setVisibility(View.VISIBLE);
		singleTitleTV.setText(text);
	}
	
	public ImageView getAvatarIV() {
		return avatarIV;
	}

	public void setSelectMarkVisible(boolean visible) {
		// Hiding uses GONE, so the mark takes no space when unselected.
		selectIV.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
