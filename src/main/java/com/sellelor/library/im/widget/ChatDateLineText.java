/*
 * Date separator row for a chat list: inflates a layout holding a text view and a background view,
 * and lets callers set the date text.
 */
package com.sellelor.library.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sellelor.library.im.R;

public class ChatDateLineText extends FrameLayout
{

    private static final String TAG = "CommonDateLineText";

    private TextView dateTextView;

    private View dateBgView;

    public ChatDateLineText(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ChatDateLineText(Context context)
    {
        this(context, null);
    }

    public ChatDateLineText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.im_common_date_line, this, true);
        dateTextView = (TextView)findViewById(R.id.common_msg_time_tv);
        dateBgView = findViewById(R.id.common_msg_date_bg);
    }

    public void setText(CharSequence dateStr)
    {
        dateTextView.setText(dateStr);
    }


    /**
     * Overridden so that alpha applies only to the background view; the text and this container
     * keep their own opacity.
     */
    @Override
    public void setAlpha(float alpha)
    {
        dateBgView.setAlpha(alpha);
    }
}
