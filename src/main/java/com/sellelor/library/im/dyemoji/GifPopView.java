/*
 * Shows a square preview popup that plays an animated GIF loaded from the app's assets, and
 * reports taps on it to an EmojiEventListener. createPopWindow must run first: it inflates the
 * preview layout, decodes the GIF and builds a fresh PopupWindow. After that, either showPopView
 * overload shows it. The drop-down overload also schedules an automatic dismiss. mPopupWindow is
 * shared by create, show, dismiss and the delayed callback, and dismiss clears it so that a stale
 * callback can recognise it has been superseded.
 */
package com.sellelor.library.im.dyemoji;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.library.im.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

@NBSInstrumented
public class GifPopView implements View.OnClickListener {
    /**
     * Tag used for the GIF path debug log.
     */
    private static String TAG = "GifPopView";

    private View rootView;
    private Context mContext;
    private PopupWindow mPopupWindow;

    private GifImageView gifView;
    private GifDrawable gifAssets;

    /**
     * Popup width and height in dp; it is converted to pixels with DimenUtil.dip2px each time it
     * is used.
     */
    private static final int GIF_IMAGE_SIDE_LENGTH = 150;

    public interface EmojiEventListener {
        public void emojiPopClick();
    }
    private EmojiEventListener emojiEventListener;

    public GifPopView(Context context) {
        mContext = context;
    }

    public void createPopWindow(String itemPath) {
        rootView = LayoutInflater.from(mContext).inflate(R.layout.im_gif_item_preview, null);
        gifView = (GifImageView) rootView.findViewById(R.id.im_gif_item_content_iv);

        LogUtil.d(TAG, "gif emoji path: " + itemPath);
        try {
            // If the asset cannot be opened, gifAssets stays null and the popup still shows the
            // empty layout; a null drawable also disables the auto-dismiss in showPopView.
            gifAssets = new GifDrawable(mContext.getResources().getAssets(), itemPath);
            gifView.setImageDrawable(gifAssets);
        } catch (IOException e) {
            gifAssets = null;
            e.printStackTrace();
        }

        // Any popup still showing from an earlier call is dismissed before mPopupWindow is
        // replaced, so it is not left on screen without a reference.
        dismiss();
        mPopupWindow = new PopupWindow(rootView);
        mPopupWindow.setWidth(DimenUtil.dip2px(mContext, GIF_IMAGE_SIDE_LENGTH));
        mPopupWindow.setHeight(DimenUtil.dip2px(mContext, GIF_IMAGE_SIDE_LENGTH));
        mPopupWindow.setOutsideTouchable(true);
        // Not focusable and touchable outside, so the window behind keeps receiving input while
        // the preview is visible.
        mPopupWindow.setFocusable(false);
        mPopupWindow.setTouchable(true);

        gifView.setOnClickListener(this);
    }

    /**
     * Requires createPopWindow to have run, since mPopupWindow and rootView are used unguarded.
     * The popup is shown only when both screen coordinates of the anchor are non-zero. Example at
     * density 2: anchor at (300, 900) px with width 100 gives side 300 px, x = 300 + 50 - 150 =
     * 200 and y = 900 - 300 - 10 = 590.
     */
    public void showPopView(View anchor) {
        rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        rootView.getMeasuredWidth();

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // center the popup horizontally above the anchor
        if (location[0] != 0 && location[1] != 0)
            mPopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY,
                    location[0] + anchor.getWidth() / 2 - DimenUtil.dip2px(mContext, GIF_IMAGE_SIDE_LENGTH) / 2,
                    location[1] - DimenUtil.dip2px(mContext, GIF_IMAGE_SIDE_LENGTH) - DimenUtil.dip2px(mContext, 5));
    }

    /**
     * The showAsDropDown overload with a gravity argument exists from API 19 onward, hence the
     * KitKat target.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void showPopView(View anchor, int xoff, int yoff, int gravity) {
        mPopupWindow.showAsDropDown(anchor, xoff, yoff, gravity);

        // auto-dismiss after the gif has played twice
        int delay = gifAssets != null ? gifAssets.getDuration() : 0;
        // A Handler created this way posts to the calling thread's Looper, so this method must run
        // on a thread that has one, normally the UI thread.
        Handler handler = new Handler();
        if (delay != 0) {
            // The popup is captured so that the delayed task can compare it with the current
            // field. If dismiss or createPopWindow has since replaced or cleared mPopupWindow, the
            // task does nothing and does not close a newer popup.
            final PopupWindow shownPopup = mPopupWindow;
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (shownPopup == mPopupWindow) {
                        dismiss();
                    }
                }
            }, delay * 2);
        }
    }

    public GifImageView getGifView() {
        return (gifView != null) ? gifView : null;
    }

    /**
     * The reference is cleared only when the popup is showing; a popup that was created but never
     * shown stays in mPopupWindow.
     */
    public void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    public void setDyEmojiListener(EmojiEventListener emojiListener) {
        this.emojiEventListener = emojiListener;
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // The popup is closed before the listener is notified, and a listener must have been set
        // through setDyEmojiListener.
        if (R.id.im_gif_item_content_iv == view.getId()) {
            dismiss();
            emojiEventListener.emojiPopClick();
        }
        NBSActionInstrumentation.onClickEventExit();
    }
}
