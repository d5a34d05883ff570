/*
 * Handles touches on a TextView that holds TagImageSpan tags and examines only down and up events.
 * A press on a tag selects the tag's text range and a release calls its onClick; both return true,
 * so the event is consumed. Any other action, a missing layout, a touch beside a tag or a touch
 * past the end of a line returns false, and a miss also clears the selection, so the row that
 * contains the text gets the event.
 */
package com.sellelor.uc.activity.select;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 标签文本的点击：点到标签（TagImageSpan）时响应它，点到其他位置时不消费事件，交给所在的行处理
 */
public class TagClickableMovementMethod extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return false;
        }
        // Converts view coordinates into layout coordinates; for example, getX 120 with a total
        // left padding of 20 and scrollX 0 gives x 100.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return false;
        }
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        TagImageSpan[] links = buffer.getSpans(off, off, TagImageSpan.class);
        // getOffsetForHorizontal snaps to the nearest character, so a tap right of a line's text
        // could still land on a tag at the line's end; the getLineRight check rejects that tap.
        if (links.length == 0 || x > layout.getLineRight(line)) {
            Selection.removeSelection(buffer);
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            links[0].onClick(widget);
        } else {
            Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
        }
        return true;
    }
}
