/*
 * Shows custom emoji in a grid. A tap either opens the expression manager or sends the image, and
 * a long press opens a GIF preview that follows the finger. The long press records each visible
 * child and its window position. Later ACTION_MOVE events hit-test against those records to
 * highlight the cell under the finger and move the preview, and ACTION_UP dismisses the preview
 * and clears the records. setData must be called before any click, because both handlers index
 * data by adapter position.
 */
package com.sellelor.uc.biz.emojis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ExpressionManagerActivity;
import com.sellelor.uc.activity.chat.OnMessageSendListener;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

@NBSInstrumented
public class CustomEmojiGridView extends GridView implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    private static String TAG = "CustomEmojiGridView";
    /**
     * Cell edge in dp, used as the side of the square hit-tested for each recorded child while
     * dragging.
     */
    private static final int GRID_ITEM_WIDTH = 55;
    private static final int DYNAMIC_EMOJI_PAGE_NUM = 8;
    private OnMessageSendListener msgSenderListener;

    /**
     * The grid's window position, captured on long press and reset to zero on ACTION_UP. It turns
     * grid-relative touch points into window coordinates.
     */
    private int[] gvLocation = new int[2];
    /**
     * Filled in step with emojiPositionList during a long press, so index i in both lists refers
     * to the same visible child.
     */
    private List<View> viewList = new ArrayList<>();
    private List<HashMap<String, Integer>> emojiPositionList = new ArrayList<HashMap<String, Integer>>();
    private GifPopView gifPopView;

    private Context mContext;
    private GifImageView gifImageView;
    public List<CustomEmojiItem> data;
    /**
     * Request code passed when opening the manager screen, so the host's onActivityResult can
     * recognise its result.
     */
    public static final int REQUEST_CODE_MANAGER = 255;

    public CustomEmojiGridView(Context context) {
        super(context);
        init(context);
    }

    public CustomEmojiGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomEmojiGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context ctx) {
        mContext = ctx;
        setOnItemLongClickListener(this);
        setOnItemClickListener(this);
    }

    public void setSenderListener(OnMessageSendListener msgSenderListener) {
        this.msgSenderListener = msgSenderListener;
    }

    public GifPopView getPopView() {
        return gifPopView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            // Grid at (0, 1200) and a touch at (100, 50) give (100, 1250). A child at (60, 1220)
            // whose 55dp cell is 110 px at density 2 spans 60 to 170 and 1220 to 1330, so it is
            // hit.
            float x = gvLocation[0] + ev.getX();
            float y = gvLocation[1] + ev.getY();
            // The list is empty unless a long press has run, so plain scrolling passes over this
            // loop.
            for (int i = 0; i < emojiPositionList.size(); i++) {
                HashMap<String, Integer> position = emojiPositionList.get(i);
                int xPosition = position.get("x");
                int yPosition = position.get("y");
                boolean isInXPostion = (x >= xPosition) && (x <= xPosition + DeviceUtil.dip2px(mContext, GRID_ITEM_WIDTH));
                boolean isTnYPosition = (y >= yPosition) && (y <= yPosition + DeviceUtil.dip2px(mContext, GRID_ITEM_WIDTH));
                if (isInXPostion && isTnYPosition) {// 找到选中的view
                    // The preview view's id holds the index of the child being previewed. Staying
                    // on that child returns false at once, which skips super.onTouchEvent for this
                    // event.
                    if (i == gifImageView.getId()) {
                        LogUtil.d(TAG, "current id: " + i);
                        return false;
                    }
                    gifImageView.setId(i);
                    ((LinearLayout) viewList.get(i)).getChildAt(0).setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.emoji_icon_pressed_bg));
                    // Adds the first visible position to child index i to get the adapter position
                    // that data is indexed by.
                    showDyWindow(viewList.get(i), getFirstVisiblePosition() + i);

                } else {
                    ((LinearLayout) viewList.get(i)).getChildAt(0).setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.emoji_icon_normal_bg));
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            LogUtil.d(TAG, "action_up");
            // Ends the preview gesture: it dismisses the popup, zeroes the grid position, restores
            // each recorded cell's normal background, drops the records and lets the parent
            // intercept touches again.
            if (gifPopView != null) {
                gifPopView.dismiss();
            }
            for (int i = 0; i < 2; i++) {
                gvLocation[i] = 0;
            }
            for (int i = 0; i < viewList.size(); i++) {
                ((LinearLayout) viewList.get(i)).getChildAt(0).setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.emoji_icon_normal_bg));
            }
            emojiPositionList.clear();
            viewList.clear();
            getParent().requestDisallowInterceptTouchEvent(false);
            break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // 获取gridview 坐标在屏幕中的位置
        parent.getLocationInWindow(gvLocation);
        // 清空集合
        emojiPositionList.clear();
        viewList.clear();

        // Stops the parent from taking the following moves while the preview is open.
        getParent().requestDisallowInterceptTouchEvent(true);
        showDyWindow(view, position);

        if (gifPopView != null) {
            gifImageView = gifPopView.getGifView();
            int first = parent.getFirstVisiblePosition();
            int last = parent.getLastVisiblePosition();
            // Walks the visible children only; i runs from 0 to last - first, the child indices
            // that getChildAt accepts.
            for (int i = 0; i <= last - first; i++) {
                HashMap<String, Integer> position2D = new HashMap<String, Integer>();
                final View v = parent.getChildAt(i);
                int[] location = new int[2];
                if (v != null) {
                    viewList.add(i, v);
                    if (v == view && gifImageView != null) {
                        gifImageView.setId(i);
                    }

                    v.getLocationInWindow(location);

                    position2D.put("x", location[0]);
                    position2D.put("y", location[1]);
                    emojiPositionList.add(position2D);
                }
            }
        }
        return true;
    }

    private void showDyWindow(View view, int position) {
        // Any open preview is dismissed first. A new one is built only when the item has a
        // thumbnail; otherwise gifPopView still refers to the dismissed popup.
        CustomEmojiItem item = data.get(position);
        if (gifPopView != null) {
            gifPopView.dismiss();
        }
        if (item.thumbnail != null) {
            gifPopView = new GifPopView(mContext);
            gifPopView.createPopWindow(item);
            gifPopView.showPopView(view);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        CustomEmojiItem item = data.get(position);
        // Resource items open the manager screen for a result, which needs mContext to be an
        // Activity. Other items are converted to media info and sent through the listener when one
        // is set.
        if (item.isResource) {
            Intent intent = new Intent(mContext, ExpressionManagerActivity.class);
            ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_MANAGER);

        } else {
            if (msgSenderListener != null) {
                msgSenderListener.onImageSend(ImageUtil.getMediaInfoOfImage(item));
            }
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    public void setData(List<CustomEmojiItem> model) {
        this.data = model;
    }
}
