/*
 * Reads title-bar attributes from XML into fields: left and right icon resource IDs, which default
 * to the library's list and menu drawables, and a title string that is null when unset. Only the
 * two-argument constructor reads them; the other two constructors leave the fields at 0 and null.
 */
package com.sellelor.sdk.control.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.sellelor.sdk.control.R;

public class ActionTitle extends RelativeLayout {
    private int mLeftIconSrc;
    private int mRightIconSrc;
    private String mTitleText;

    public ActionTitle(Context context) {
        super(context);
    }

    public ActionTitle(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.gsdk_control_ActionTitle);
        mLeftIconSrc = typedArray.getResourceId(R.styleable.gsdk_control_ActionTitle_leftIconSrc, R.drawable.gsdk_control_ic_list);
        mRightIconSrc = typedArray.getResourceId(R.styleable.gsdk_control_ActionTitle_rightIconSrc, R.drawable.gsdk_control_ic_menu);
        mTitleText = typedArray.getString(R.styleable.gsdk_control_ActionTitle_titleText);
        typedArray.recycle();
    }

    public ActionTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
