/*
 * Dropdown menu built in code: each added TopActionItem becomes a row in a vertical white
 * LinearLayout. Tapping a row dismisses the popup and reports the item, its index and the
 * showPosition given to the constructor to the listener.
 */
package com.velvovik.library.mypopwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 标题栏下方弹出的菜单
 */
public class TitlePopup extends PopupWindow {

    public interface OnItemOnClickListener {
        void onItemClick(TopActionItem item, int position, int showPosition);

        void onViewClick(View v);
    }

    private final Context mContext;
    /**
     * A value from the caller, passed back unchanged with every item click so one listener can
     * tell popups apart.
     */
    private final int mShowPosition;
    private final LinearLayout mContainer;
    private final ArrayList<TopActionItem> mItems = new ArrayList<TopActionItem>();
    private OnItemOnClickListener mListener;

    public TitlePopup(Context context, int width, int height, int showPosition) {
        super(context);
        mContext = context;
        mShowPosition = showPosition;
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.setBackgroundColor(Color.WHITE);
        setContentView(mContainer);
        setWidth(width);
        setHeight(height);
        setFocusable(true);
        setOutsideTouchable(true);
        // A non-null background together with focusable and outside-touchable lets a touch outside
        // the popup, or the back key, dismiss it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setItemOnClickListener(OnItemOnClickListener listener) {
        mListener = listener;
    }

    public void addAction(TopActionItem item) {
        // The index is captured before adding, so it matches both the item's slot in mItems and
        // its child order in mContainer; items are never removed here, so it stays valid.
        final int position = mItems.size();
        mItems.add(item);
        TextView textView = new TextView(mContext);
        // 12dp converted to pixels for the current screen; the right padding is doubled.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mContext.getResources()
                .getDisplayMetrics());
        textView.setPadding(padding, padding, padding * 2, padding);
        textView.setText(item.mTitle);
        textView.setTextColor(Color.DKGRAY);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setCompoundDrawablePadding(padding);
        // The icon sits on the left at its intrinsic size.
        textView.setCompoundDrawablesWithIntrinsicBounds(item.mDrawable, null, null, null);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying, so the menu also closes when no listener is set.
                dismiss();
                if (mListener != null) {
                    mListener.onItemClick(mItems.get(position), position, mShowPosition);
                }
            }
        });
        mContainer.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void show(View anchor) {
        // Shown below the anchor view, aligned to its left edge.
        showAsDropDown(anchor);
    }
}
