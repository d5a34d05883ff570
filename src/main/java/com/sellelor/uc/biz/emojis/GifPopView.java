/*
 * Shows a small square popup that previews an emoji: either an animated GIF loaded from assets or
 * the base64 thumbnail of a custom emoji. A createPopWindow overload must run first to inflate the
 * view and build the PopupWindow. A showPopView overload then places it, and dismiss or a click on
 * the image closes it. Only one popup is held at a time because each create call dismisses the
 * previous one, and a GIF popup shown with the four-argument showPopView closes itself after two
 * GIF durations.
 */
package com.sellelor.uc.biz.emojis;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

@NBSInstrumented
public class GifPopView implements View.OnClickListener {

    /**
     * Side length of the square popup in dp, converted to pixels where used.
     */
    private static final int GIF_IMAGE_SIDE_LENGTH = 150;

    private static String TAG = "GifPopView";
    private Context mContext;
    private PopupWindow mPopupWindow;
    private GifImageView gifView;
    private GifDrawable gifAssets;
    private View rootView;
    private Handler handler;
    private Runnable dismissTask;

    private EmojiEventListener emojiEventListener;

    public GifPopView(Context context) {
        mContext = context;
    }

    public interface EmojiEventListener{
        void emojiPopClick();
    }

    public void createPopWindow(String itemPath){
        rootView = LayoutInflater.from(mContext).inflate(R.layout.gif_item_preview_layout, null);
        gifView = (GifImageView) rootView.findViewById(R.id.gifview_item);
        try {
            // If the GIF cannot be opened, the popup is still built without an image, and
            // gifAssets is cleared.
            gifAssets = new GifDrawable(mContext.getResources().getAssets(),itemPath);
            gifView.setImageDrawable(gifAssets);
        } catch (IOException e) {
            gifAssets = null;
            e.printStackTrace();
        }
        // Closes any previous popup and cancels its pending auto-dismiss before mPopupWindow is
        // replaced.
        dismiss();
        mPopupWindow = new PopupWindow(rootView);
        mPopupWindow.setWidth(DimenUtil.dp2px(GIF_IMAGE_SIDE_LENGTH));
        mPopupWindow.setHeight(DimenUtil.dp2px(GIF_IMAGE_SIDE_LENGTH));
        mPopupWindow.setOutsideTouchable(true);
        // Not focusable, so the popup does not take input focus from the window underneath.
        mPopupWindow.setFocusable(false);
        mPopupWindow.setTouchable(true);
        gifView.setOnClickListener(this);
    }

    public void createPopWindow(CustomEmojiItem item) {
        rootView = LayoutInflater.from(mContext).inflate(R.layout.gif_item_preview_layout, null);
        gifView = (GifImageView) rootView.findViewById(R.id.gifview_item);
        // This shows only the item's base64 thumbnail and clears gifAssets.
        gifAssets = null;
        ImageUtil.setThumbByBase64Data(gifView, item.thumbnail);
        dismiss();
        mPopupWindow = new PopupWindow(rootView);
        mPopupWindow.setWidth(DimenUtil.dp2px(GIF_IMAGE_SIDE_LENGTH));
        mPopupWindow.setHeight(DimenUtil.dp2px(GIF_IMAGE_SIDE_LENGTH));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(false);
        mPopupWindow.setTouchable(true);
        gifView.setOnClickListener(this);
    }

    /**
     * Centers the popup horizontally over the anchor and places it 5 dp above it. With dp2px(150)
     * = 450 and dp2px(5) = 15, an anchor at (300, 900) with width 120 gives x = 300 + 60 - 225 =
     * 135 and y = 900 - 450 - 15 = 435. Nothing is shown if either screen coordinate of the anchor
     * is 0.
     */
    public void showPopView(final View anchor){
        rootView.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);

        int popupWidth = rootView.getMeasuredWidth();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        if(location[0] == 0 || location[1] == 0)
            return;
        mPopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + anchor.getWidth() / 2 - DimenUtil.dp2px(GIF_IMAGE_SIDE_LENGTH) / 2 , location[1] - DimenUtil.dp2px(GIF_IMAGE_SIDE_LENGTH)
                                                                        - DimenUtil.dp2px(5));
    }

    /**
     * The showAsDropDown overload with a gravity argument needs API 19.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void showPopView(View anchor, int xoff, int yoff, int gravity){
        mPopupWindow.showAsDropDown(anchor, xoff, yoff, gravity);
        // Auto-dismiss applies only to GIF popups. For a thumbnail, or a GIF that failed to load,
        // delay is 0 and the popup stays until it is dismissed. An 800 ms GIF closes after 1600
        // ms.
        int delay = gifAssets != null ? gifAssets.getDuration() : 0;
        handler = new Handler();
        if (delay != 0){
            dismissTask = new Runnable(){
            public void run(){
                dismiss();
            }
            };
            handler.postDelayed(dismissTask, delay * 2);
        }
    }

    public GifImageView getGifView(){
        return gifView != null ? gifView : null;
    }

    /**
     * Can be called repeatedly; once mPopupWindow is null, later calls only cancel the pending
     * task.
     */
    public void dismiss(){
        if (handler != null && dismissTask != null) {
            handler.removeCallbacks(dismissTask);
        }
        if(mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    public void setDyEmojiListener(EmojiEventListener emojiListener){
        this.emojiEventListener = emojiListener;
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view,this);
        int viewId = view.getId();
        // A click on the preview image closes the popup before the listener is told, so the
        // listener sees it already gone.
        if (viewId == R.id.gifview_item) {
            dismiss();
            if (this.emojiEventListener != null) {
                this.emojiEventListener.emojiPopClick();
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }
}
