/*
 * Shows one page of an animated emoji package as a grid. A tap sends the emoji through the
 * listener, and a long press followed by a drag previews the GIF under the finger. The long press
 * records each visible cell's window position and stops ancestors from stealing the touch. Moves
 * compare the finger against those positions to highlight a cell and rebuild the preview, and
 * lifting the finger dismisses the preview, resets the highlights and returns touch interception
 * to the parent. setPackageInfo must be called first, since taps and previews do nothing without a
 * package.
 */
package com.sellelor.library.im.dyemoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.DyEmojiData;
import com.sellelor.library.im.listener.OnMessageSendListener;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

@NBSInstrumented
public class DyGridView extends GridView implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    private static String TAG = "DyGridView";
    /**
     * Window origin of the grid, filled on long press. Adding it to the event's view-local x and y
     * puts the finger in the same window space as the recorded cell positions.
     */
    private int[] gvLocation = new int[2];
    /**
     * Visible cells captured at long press, in child order.
     */
    private List<View> viewList = new ArrayList<>();
    /**
     * Window top-left of each captured cell under keys "x" and "y". It is filled in step with
     * viewList, so index p names the same cell in both lists.
     */
    private List<HashMap<String, Integer>> emojiPositionList = new ArrayList<>();
    private Context mContext;
    /**
     * Emojis per page; a cell's package index is the page index times this value plus its grid
     * position.
     */
    private static final int DYNAMIC_EMOJI_PAGE_NUM = 8;
    /**
     * Side in dp of the square hit box each cell gets during a drag.
     */
    private static final int GRID_ITEM_WIDTH = 55;
    private OnMessageSendListener msgSenderListener;
    private SelectPackgeInfo packgeInfo;
    private GifPopView gifPopView;
    private GifImageView gifImageView;
    private final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    public DyGridView(Context context) {
        super(context);
        init(context);
    }

    public DyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DyGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        setOnItemLongClickListener(this);
        setOnItemClickListener(this);
    }

    public void setPackageInfo(SelectPackgeInfo info) {
        packgeInfo = info;
    }

    public void setSenderListener(OnMessageSendListener senderListener) {
        msgSenderListener = senderListener;
    }

    public GifPopView getPopView() {
        return gifPopView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x;
        int y;
        float upx, upy;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                LogUtil.d(TAG, "action_up");
                // Ending the gesture closes the preview, resets every captured cell to the normal
                // background and clears both lists. A later move without a new long press
                // therefore matches nothing.
                if (gifPopView != null) {
                    gifPopView.dismiss();
                }
                for (int k = 0; k < viewList.size(); k++) {
                    ((LinearLayout) viewList.get(k)).getChildAt(0).setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.emoji_icon_normal_bg));
                }
                emojiPositionList.clear();
                viewList.clear();
                // 允许父视图重新拦截触摸事件
                this.getParent().requestDisallowInterceptTouchEvent(false);
                break;

            case MotionEvent.ACTION_MOVE:
                // Converts the touch point into window coordinates so it can be compared with the
                // stored cell corners.
                upx = gvLocation[0] + ev.getX();
                upy = gvLocation[1] + ev.getY();
                // 如果按压的位置在某个表情范围内则高亮该表情并显示预览

                for (int p = 0; p < emojiPositionList.size(); p++) {
                    HashMap<String, Integer> map = emojiPositionList.get(p);
                    x = map.get("x");
                    y = map.get("y");
                    // A cell is hit when the point lies inside the square that starts at its
                    // recorded corner. For example, with corner (100, 400) and 55 dp converting to
                    // 110 px, the point (150, 450) hits and (215, 450) does not.
                    if ((upx >= x && upx <= x + DimenUtil.dip2px(mContext, GRID_ITEM_WIDTH)) &&
                            (upy >= y && upy <= y + DimenUtil.dip2px(mContext, GRID_ITEM_WIDTH))) {
                        // The id of gifImageView stores the index of the cell now being previewed.
                        // While the finger stays on that cell, the method returns false at once,
                        // skipping the popup rebuild and super.onTouchEvent.
                        if (p == gifImageView.getId()) {
                            return false;
                        }
                        gifImageView.setId(p);
                        ((LinearLayout) viewList.get(p)).getChildAt(0).setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.emoji_icon_pressed_bg));
                        showDyWindow(viewList.get(p), p);
                    } else {
                        ((LinearLayout) viewList.get(p)).getChildAt(0).setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.emoji_icon_normal_bg));
                    }
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.d(TAG, "onItemLongClick");
        // Captures the grid origin, resets both lists and stops ancestors from intercepting, so
        // the following moves reach this view for drag preview.
        parent.getLocationInWindow(gvLocation);
        emojiPositionList.clear();
        viewList.clear();
        this.getParent().requestDisallowInterceptTouchEvent(true);
        // Without a package, no preview happens, but the method still returns true, which consumes
        // the long press so no item click follows.
        if (packgeInfo != null && packgeInfo.pkg != null) {
            showDyWindow(view, position);
            // gifPopView stays null when the pressed position is past the package's last item and
            // no popup existed before.
            if (gifPopView == null) {
                return true;
            }
            gifImageView = gifPopView.getGifView();
            HashMap<String, Integer> map;
            int first = parent.getFirstVisiblePosition();
            int last = parent.getLastVisiblePosition();
            // Walks the visible children. A child's index equals its position minus the first
            // visible position, and the pressed child's index is stored as the current preview id.
            for (int idx = 0; idx <= last - first; idx++) {
                map = new HashMap<>();
                View v = parent.getChildAt(idx);
                int[] location = new int[2];
                if (v != null) {
                    viewList.add(idx, v);

                    if (v == view && gifImageView != null) {
                        gifImageView.setId(idx);
                    }

                    v.getLocationInWindow(location);//获取在当前窗口内的绝对坐标
                    map.put("x", location[0]);
                    map.put("y", location[1]);
                    emojiPositionList.add(map);
                }
            }
        }
        return true;
    }

    private void showDyWindow(View view, int position) {
        int itemCount = packgeInfo.pkg.items.size();
        // For example, page index 2 and position 3 give item 2 * 8 + 3 = 19. A position past the
        // end leaves the current popup as it was.
        int index = packgeInfo.index * DYNAMIC_EMOJI_PAGE_NUM + position;
        if (index < itemCount) {
            EmojiItem item = packgeInfo.pkg.items.get(index);
            item.isAsserts = packgeInfo.pkg.isAsserts;
            if (gifPopView != null) {
                gifPopView.dismiss();
            }
            // A fresh popup is built for each preview after the previous one is dismissed, and it
            // is anchored to the cell's view.
            gifPopView = new GifPopView(mContext);
            gifPopView.createPopWindow(item.path);
            gifPopView.showPopView(view);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each branch below calls onItemClickExit to pair with this enter call.
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        if (packgeInfo != null && packgeInfo.pkg != null) {
            int itemCount = packgeInfo.pkg.items.size();
            int index = packgeInfo.index * DYNAMIC_EMOJI_PAGE_NUM + position;
            if (index < itemCount) {
                EmojiItem item = packgeInfo.pkg.items.get(index);
                if (msgSenderListener != null) {
                    // Sends type 0 with the package id and the item's emIndex. Nothing is sent
                    // when no listener is set or the index is past the item list.
                    DyEmojiData content = new DyEmojiData();
                    content.type = 0;
                    content.packageId = packgeInfo.pkg.packageId;
                    content.emIndex = item.emIndex;
                    msgSenderListener.onEmojiSend(content);
                }
            }
            NBSActionInstrumentation.onItemClickExit();
        } else {
            NBSActionInstrumentation.onItemClickExit();
        }
    }
}
