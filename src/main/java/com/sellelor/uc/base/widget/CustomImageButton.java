/*
 * Puts a text label over an image view, both inflated from uc_common_image_button, and exposes a
 * setter for each.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;

public class CustomImageButton extends FrameLayout {
	private TextView contentTV;
	private ImageView bgIV;

	public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Inflation with attachToRoot true runs before init, so the lookups there find the label
		// and the image.
		LayoutInflater.from(context).inflate(R.layout.uc_common_image_button, this, true);
		init();
	}

	public CustomImageButton(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public CustomImageButton(Context context){
		this(context, null);
	}

	private void init() {
		contentTV = (TextView)findViewById(R.id.uc_common_imgbtn_tv);
		bgIV = (ImageView)findViewById(R.id.uc_common_imgbtn_iv);
	}

	public void setText(CharSequence text){
		contentTV.setText(text);
	}

	/**
	 * An int overload, separate from View.setBackground(Drawable): it swaps the inner image view's
	 * resource and leaves the frame's own background untouched.
	 */
	public void setBackground(int drawableId){
		bgIV.setImageResource(drawableId);
	}
}
