/*
 * Dispatches taps and long presses on clickable spans in a TextView. A down over a span selects it
 * and, for a LongClickableSpan, schedules onLongClick after the system long-press timeout. The up
 * cancels that schedule and calls onClick only if the long click has not run. Touches outside any
 * span, and all moves, go to LinkMovementMethod, and one shared instance serves every widget, so
 * the pending runnable belongs to whichever touch came last.
 */
package com.sellelor.tasksdk.ui.view;

import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * 分发文本中span的点击与长按：按下超过长按时长时回调LongClickableSpan.onLongClick，否则抬起时回调onClick
 */
public class LinkMovementClickMethod extends LinkMovementMethod {

    private static LinkMovementClickMethod sInstance;

    /**
     * Main-looper handler, so onLongClick runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending long click of the current touch; null when none is scheduled.
     */
    private LongClickRunnable longClickRunnable;

    public static LinkMovementClickMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LinkMovementClickMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        // A cancelled gesture drops the pending long click, so it can't fire after the finger has
        // left.
        if (action == MotionEvent.ACTION_CANCEL) {
            cancelLongClick();
            return super.onTouchEvent(widget, buffer, event);
        }

        // Only down and up are handled here; moves fall through and leave the pending long click
        // alone.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }

        ClickableSpan span = getSpan(widget, buffer, event);
        // A down or up outside any span clears the selection and any pending long click.
        if (span == null) {
            cancelLongClick();
            Selection.removeSelection(buffer);
            return super.onTouchEvent(widget, buffer, event);
        }

        if (widget instanceof TagLinkTextView) {
            ((TagLinkTextView) widget).linkHit = true;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span));
            if (span instanceof LongClickableSpan) {
                // Drops any earlier pending long click before scheduling a new one.
                cancelLongClick();
                longClickRunnable = new LongClickRunnable((LongClickableSpan) span, widget);
                handler.postDelayed(longClickRunnable, ViewConfiguration.getLongPressTimeout());
            }
        } else {
            // 长按已触发时不再回调点击
            boolean longClicked = longClickRunnable != null && longClickRunnable.done;
            // done is read before this call because cancelLongClick sets the runnable to null.
            cancelLongClick();
            if (!longClicked) {
                span.onClick(widget);
            }
            Selection.removeSelection(buffer);
        }
        // Consumes the event whenever it landed on a span.
        return true;
    }

    private ClickableSpan getSpan(TextView widget, Spannable buffer, MotionEvent event) {
        // Converts view coordinates to layout coordinates by subtracting the padding and adding
        // the scroll offset.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

        Layout layout = widget.getLayout();
        // Without a layout no text has been laid out, so nothing can be hit.
        if (layout == null) {
            return null;
        }
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);
        // When spans overlap, only the first one returned is used.
        return spans.length > 0 ? spans[0] : null;
    }

    private void cancelLongClick() {
        if (longClickRunnable != null) {
            handler.removeCallbacks(longClickRunnable);
            longClickRunnable = null;
        }
    }

    private static class LongClickRunnable implements Runnable {
        private LongClickableSpan span;
        private TextView widget;
        /**
         * Set as run starts; the up handler reads it to suppress the click.
         */
        private boolean done;

        LongClickRunnable(LongClickableSpan span, TextView widget) {
            this.span = span;
            this.widget = widget;
        }

        @Override
        public void run() {
            done = true;
            span.onLongClick(widget);
        }
    }
}
