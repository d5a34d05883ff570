/*
 * Custom RelativeLayout that shows a count of new chat messages. Every constructor calls init,
 * which inflates its layout into this view and finds the text view, so setMsgCount works right
 * after construction. setMsgCount formats the count through a string resource and makes the view
 * visible; hiding it again is left to callers.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;

public class ChatNewMsgCountTip extends RelativeLayout {
    private TextView msgCount;

    public ChatNewMsgCountTip(Context context) {
        super(context);
        init();
    }

    public ChatNewMsgCountTip(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatNewMsgCountTip(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.chat_right_new_msg_count, this, true);
        msgCount = (TextView) findViewById(R.id.chat_msg_count_tv);
    }

    public void setMsgCount(int count) {
        msgCount.setText(getContext().getString(R.string.chat_msg_new_count, count));
        setVisibility(View.VISIBLE);
    }
}
