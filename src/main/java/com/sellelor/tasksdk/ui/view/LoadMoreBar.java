/*
 * Footer label view that inflates a small layout into itself and exposes setters for its title
 * text, colour and size, its background, and the inner root's margins and height.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.tasksdk.R;

public class LoadMoreBar extends LinearLayout {
    private static final String TAG = LoadMoreBar.class.getSimpleName();

    private View rootView;
    private TextView titleTV;

    public LoadMoreBar(Context context) {
        this(context, null);
    }

    public LoadMoreBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadMoreBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        LayoutInflater.from(context).inflate(R.layout.ts_common_footer_label, this, true);
        init();
    }

    private void init(){
        rootView = findViewById(R.id.ts_common_item_root);
        titleTV = (TextView) findViewById(R.id.ts_common_item_title_tv);
    }

    public void setTitle(CharSequence title){
        titleTV.setText(title);
    }

    public void setTitleColor(int color){
        titleTV.setTextColor(color);
    }

    /**
     * The size is in raw pixels, not scaled sp.
     */
    public void setTitleSize(float size){
        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Overrides the view's own method so the colour goes to the inflated root child instead of
     * this layout.
     */
    public void setBackgroundColor(int color) {
        rootView.setBackgroundColor(color);
    }

    /**
     * Takes a drawable or colour resource id despite the parameter name, and applies it to the
     * inner root.
     */
    public void setBackgroundResource(int color) {
        rootView.setBackgroundResource(color);
    }

    public void setMargin(int left, int top, int right, int bottom){
        // The cast to LinearLayout.LayoutParams holds only while the root sits directly inside
        // this LinearLayout; otherwise it throws ClassCastException. requestLayout then applies
        // the change.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)rootView.getLayoutParams();
        layoutParams.setMargins(left, top, right, bottom);
        requestLayout();
    }

    public void setHeight(int height){
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)rootView.getLayoutParams();
        layoutParams.height = height;
        requestLayout();
    }
}
