/*
 * Extends arrow-key text movement so that lifting a finger over a TaskSpan runs that span's
 * onClick instead of moving the cursor. All other touches fall through to the parent's handling.
 */
package com.sellelor.uc.activity.appcenter;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 富文本任务输入框：点击图片、视频、语音等TaskSpan时交给TaskSpan处理，其余按普通编辑处理
 */
public class TaskMovementMethod extends ArrowKeyMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Removes padding and adds scroll so the coordinates line up with the text layout even
            // after the text has scrolled.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                TaskSpan[] spans = buffer.getSpans(off, off, TaskSpan.class);
                // Past the end of a short line, getOffsetForHorizontal still returns that line's
                // last offset. The x check keeps such taps from hitting a span there.
                if (spans.length > 0 && x <= layout.getLineRight(line)) {
                    spans[0].onClick(widget);
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
