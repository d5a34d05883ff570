/*
 * Shows one page of a dynamic emoji package in a grid. A tap sends the emoji as an EmojiContent,
 * and a long press opens a GIF preview that follows the finger as it drags. Grid positions map to
 * package items through the package and page set by setPackageInfo, eight items per page. The long
 * press records visible children and their window positions, ACTION_MOVE hit-tests against those
 * records to highlight and preview the cell under the finger, and ACTION_UP dismisses the preview
 * and clears the records.
 */
package com.sellelor.uc.biz.emojis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.OnMessageSendListener;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.thrift.EmojiContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

@NBSInstrumented
public class DyGridView extends GridView implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    private static String TAG = "DyGridView";
    private static final int GRID_ITEM_WIDTH = 55;
    /**
     * Read from ViewConfiguration in every constructor, since a final field has to be assigned in
     * each of them.
     */
    private final int LONGPRESS_TIMEOUT;
    /**
     * Items per page. The page index times this value, plus the grid position, gives the item's
     * place in the package.
     */
    private static final int DYNAMIC_EMOJI_PAGE_NUM = 8;
    private OnMessageSendListener msgSenderListener;

    private int[] gvLocation = new int[2];
    private List<View> viewList = new ArrayList<View>();
    /**
     * Index i here pairs with index i in viewList; both are filled in the same long-press loop.
     */
    private List<HashMap<String, Integer>> emojiPositionList = new ArrayList<HashMap<String, Integer>>();
    private GifPopView gifPopView;

    private Context mContext;
    private GifImageView gifImageView;
    /**
     * Package and page index. While it or its package is null, taps do nothing and long presses
     * show no preview.
     */
    private SelectPackgeInfo packgeInfo;

    public DyGridView(Context context) {
        super(context);
        init(context);
        LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    }

    public DyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    }

    public DyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    }

    private void init(Context ctx) {
        mContext = ctx;
        setOnItemLongClickListener(this);
        setOnItemClickListener(this);
    }

    public void setPackageInfo(SelectPackgeInfo info) {
        packgeInfo = info;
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
            // Adds the grid's window offset so that the touch point compares with the window
            // positions recorded for the children.
            float x = gvLocation[0] + ev.getX();
            float y = gvLocation[1] + ev.getY();
            for (int i = 0; i < emojiPositionList.size(); i++) {
                HashMap<String, Integer> position = emojiPositionList.get(i);
                int xPosition = position.get("x");
                int yPosition = position.get("y");
                boolean isInXPostion = (x >= xPosition) && (x <= xPosition + DeviceUtil.dip2px(mContext, GRID_ITEM_WIDTH));
                boolean isTnYPosition = (y >= yPosition) && (y <= yPosition + DeviceUtil.dip2px(mContext, GRID_ITEM_WIDTH));
                if (isInXPostion && isTnYPosition) {// 找到选中的view
                    // The preview view's id holds the index of the child being previewed, so
                    // staying on the same cell returns early and skips super.onTouchEvent for that
                    // event.
                    if (i == gifImageView.getId()) {
                        return false;
                    }
                    gifImageView.setId(i);
                    ((LinearLayout) viewList.get(i)).getChildAt(0).setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.emoji_icon_pressed_bg));
                    // Passes the child index unchanged; showDyWindow adds the page offset itself.
                    showDyWindow(viewList.get(i), i);

                } else {
                    ((LinearLayout) viewList.get(i)).getChildAt(0).setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.emoji_icon_normal_bg));
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            LogUtil.d(TAG, "action_up");
            // Dismisses the preview, zeroes the grid position, restores normal backgrounds, drops
            // the records and lets the parent intercept touches again.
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
        LogUtil.d(TAG, "onItemLongClick id: " + id);
        // 获取gridview 坐标在屏幕中的位置
        parent.getLocationInWindow(gvLocation);
        // 清空集合
        emojiPositionList.clear();
        viewList.clear();

        // Runs before the package check, so even without a package the parent stops intercepting
        // until ACTION_UP, and returning true consumes the press.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (packgeInfo == null || packgeInfo.pkg == null) {
            return true;
        }

        showDyWindow(view, position);
        // No preview has been created yet, so no positions are recorded and later drags do
        // nothing.
        if (gifPopView == null) {
            return true;
        }
        gifImageView = gifPopView.getGifView();
        int first = parent.getFirstVisiblePosition();
        int last = parent.getLastVisiblePosition();
        // Child indices run from 0 to last - first, matching what getChildAt accepts for the
        // visible rows.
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
        return true;
    }

    private void showDyWindow(View view, int position) {
        int allEmojis = packgeInfo.pkg.items.size();
        // Page index 2 and position 3 give 19. With 18 items that is out of range, so nothing is
        // shown and any earlier preview stays open.
        int pos = packgeInfo.index * DYNAMIC_EMOJI_PAGE_NUM + position;
        if (pos < allEmojis) {
            EmojiItem item = packgeInfo.pkg.items.get(pos);
            // Copies the package's flag onto the item before the preview is built from the item's
            // path.
            item.isAsserts = packgeInfo.pkg.isAsserts;
            if (gifPopView != null) {
                gifPopView.dismiss();
            }
            gifPopView = new GifPopView(mContext);
            gifPopView.createPopWindow(item.path);
            gifPopView.showPopView(view);

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // Each return path calls onItemClickExit, pairing it with the enter call above.
        if (packgeInfo == null || packgeInfo.pkg == null) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        int allEmojis = packgeInfo.pkg.items.size();
        int pos = packgeInfo.index * DYNAMIC_EMOJI_PAGE_NUM + position;
        if (pos < allEmojis) {
            EmojiItem item = packgeInfo.pkg.items.get(pos);
            if (msgSenderListener != null) {
                // Type 0, carrying the package id and the emoji index. Each field's IsSet flag is
                // set explicitly so that both are marked present.
                EmojiContent emojiContent = new EmojiContent();
                emojiContent.setType((byte) (0));
                emojiContent.setPackageId(packgeInfo.pkg.packageId);
                emojiContent.setPackageIdIsSet(true);
                emojiContent.setEmIndex(item.emIndex);
                emojiContent.setEmIndexIsSet(true);
                msgSenderListener.onEmojiSend(emojiContent);
            }
        }
        NBSActionInstrumentation.onItemClickExit();
    }

}
