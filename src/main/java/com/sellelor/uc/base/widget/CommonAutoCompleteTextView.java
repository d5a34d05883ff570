/*
 * Sizes the suggestion dropdown to the number of filter results, capped at three rows, before the
 * normal filter completion shows it.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;

public class CommonAutoCompleteTextView extends AutoCompleteTextView {

	public CommonAutoCompleteTextView(Context context) {
		super(context);
	}

	public CommonAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommonAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onFilterComplete(int count) {
        // getDimension returns pixels. Example with a 40 px row: 5 results give 3 × 40 = 120 px; a
        // single result gives 1 × 55 = 55 px; zero results give a height of 0.
        int itemNum=count<=3?count:3;
		float offset = MyApplication.getInstance().getResources().getDimension(R.dimen.DropDownItemHeight);
        if (count == 1) {
            offset += 15;
        }
        int dropDownHeight = (int) (itemNum * offset);
		setDropDownHeight(dropDownHeight);
		super.onFilterComplete(count);
	}
}
