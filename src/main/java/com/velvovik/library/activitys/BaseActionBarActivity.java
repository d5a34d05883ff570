/*
 * A base AppCompat activity that hosts each subclass layout inside a toolbar frame, installs that
 * toolbar as the action bar with a back indicator and a centred custom title, and pads the title
 * according to how many menu items are visible. It keeps named ImageFetcher instances in a map,
 * pausing their work in onPause, resuming it in onResume and closing their caches in onDestroy. It
 * also offers touch helpers: a fling that finishes the activity, a hidden swipe-then-double-tap
 * gesture, and a tap that toggles the action bar, fed from dispatchTouchEvent through a Handler
 * and a counting thread. Subclasses must call enableProgress before super.onCreate, and
 * enableClickGestureHideView before taps are routed.
 */
package com.velvovik.library.activitys;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.library.CustomApplication;
import com.velvovik.library.R;
import com.velvovik.library.fragment.SearchAble;
import com.velvovik.library.gesture.FlingGestureListener;
import com.velvovik.library.imageutils.ImageFetcher;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.MenuColorizer;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 含有imgFetcher 的actionBar activity
 *
 */
@NBSInstrumented
public class BaseActionBarActivity extends AppCompatActivity {
    /**
     * Gates the routing in dispatchTouchEvent; set only by enableClickGestureHideView and cleared
     * in onDestroy.
     */
    private boolean isTimerHideStart = false;
    /**
     * Shared between the UI-thread handler and the counting thread: true from a down message until
     * the matching up message, and the counting loop runs while it holds.
     */
    private volatile boolean keyUpDown = false;
    /**
     * Counts half-second ticks while a finger is down; a release counts as a tap only while it is
     * at most 2, i.e. before the third tick at about 1.5 seconds.
     */
    private volatile int timer = 0;
    /**
     * Position of the last down event, compared with the up position to tell a tap from a drag.
     */
    private Point keyDownPoint;
    protected static final int HANDLER_MSG_TOUCH_DOWN = 0;
    protected static final int HANDLER_MSG_TOUCH_UP = 1;
    /**
     * Stays null until enableClickGestureHideView creates it, which is why onDestroy checks it
     * first.
     */
    protected Handler mClickHandler;
    /**
     * Created lazily by the fetcher factories; a reused key replaces the earlier fetcher in the
     * map, so only the latest one is paused and closed by the lifecycle methods.
     */
    private HashMap<String, ImageFetcher> mMap_ImageFetcher;

    /**
     * Progress of the hidden gesture; once both are true, no shown code clears them, so
     * isGestureUnlock stays true.
     */
    private boolean isLeftFlinged;
    private boolean isRightFlinged;

    /**
     * Non-null only if enableProgress ran before onCreate looked up the spinner.
     */
    private ProgressBar mProgressBar;

    private boolean isSpecialActionbar;

    /**
     * Must be called before super.onCreate in a subclass, because onCreate reads the flag only
     * once.
     */
    protected void enableProgress() {
        this.isSpecialActionbar = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes to the superclass because this class's setContentView inserts into view_holder,
        // which does not exist until this holder layout is inflated.
        super.setContentView(R.layout.toolbar_acitvity_holder);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must come before setUpToolBar, which reads getSupportActionBar.
        setSupportActionBar(toolbar);
        if (isSpecialActionbar) {
            mProgressBar = (ProgressBar) findViewById(R.id.progress_spinner);
        }
        setUpToolBar();
    }

    /**
     * Fills only the view_holder frame so the toolbar stays; removeAllViews keeps repeated calls
     * from stacking layouts.
     */
    public void setContentView(int layoutResID) {
        ((FrameLayout) findViewById(R.id.view_holder)).removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, ((FrameLayout) findViewById(R.id.view_holder)));
    }

    public void setContentView(View view) {
        ((FrameLayout) findViewById(R.id.view_holder)).removeAllViews();
        ((FrameLayout) findViewById(R.id.view_holder)).addView(view);
    }

    /**
     * With the spinner enabled, it toggles it and invalidates the menu so onCreateOptionsMenu
     * recomputes the title padding, since a visible spinner takes a slot. Without it, asking to
     * show throws and hiding only hides any spinner view in the layout.
     */
    public void setProgressVisible(boolean isVisible) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            this.supportInvalidateOptionsMenu();
        } else {
            if (isVisible) {
                throw new IllegalArgumentException("may not execute enableProgress() ");
            } else {
                View view = findViewById(R.id.progress_spinner);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Hides the default title and shows the centred-title layout instead; setTitle writes into
     * that layout's text view.
     */
    private void setUpToolBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_actionbar_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.base_actionbar_align_center_title_layout);
    }

    /**
     * 修改padding ,设置中间标题居中
     */
    private void reSizeActionbarTitle(int menuCount) {
        LinearLayout view = (LinearLayout) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_ll);
        if (view != null) {
            // Makes the title container fill the toolbar so the padding centres the text across
            // the full width.
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(layoutParams);
            int indicatorWith = getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
            int titleBarHeight = getResources().getDimensionPixelSize(R.dimen.title_bar_height);

            // A visible spinner takes room like one more menu item, so it raises the count.
            View progressView = this.findViewById(R.id.progress_spinner);
            if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
                menuCount++;
            }

            switch (menuCount) {
                case 0:
                    view.findViewById(R.id.action_bar_title_tv).setPadding(0, 0, indicatorWith, 0);
                    break;
                case 1:
                    view.findViewById(R.id.action_bar_title_tv).setPadding(0, 0, Math.abs(indicatorWith - menuCount * titleBarHeight), 0);
                    break;
                case 2:
                    view.findViewById(R.id.action_bar_title_tv).setPadding(Math.abs(indicatorWith - menuCount * titleBarHeight), 0, 0, 0);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Also copies the title into the custom view, because the default title is hidden.
        super.setTitle(title);
        View view = getSupportActionBar().getCustomView();
        if (view != null) {
            TextView textView = (TextView) view.findViewById(R.id.action_bar_title_tv);
            if (textView != null) {
                textView.setText(title);
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        CustomApplication.getInstance().activityPaused();
        // Passing true tells every registered fetcher to stop its pending work early while the
        // activity is not visible.
        imageFetcherExitTaskEarly(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes every fetcher cache, then drops any queued touch messages so the handler does not
        // act after destruction.
        imageFetcherActionOnDestroy();
        if(mClickHandler != null){
            mClickHandler.removeMessages(HANDLER_MSG_TOUCH_DOWN);
            mClickHandler.removeMessages(HANDLER_MSG_TOUCH_UP);
            isTimerHideStart = false;
            keyUpDown = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CustomApplication.getInstance().activityResumed();
        // False lets the fetchers run their tasks again.
        imageFetcherExitTaskEarly(false);
    }

    /**
     * 增加手势返回
     */
    public void addGestureBackListener(final View view, final boolean force) {
        final GestureDetector gestureDetector = new GestureDetector(this, new FlingGestureListener() {
            @Override
            public void onLeftToRight() {
                finish();
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return force;
            }
        });
    }

    /**
     * 增加手势监听
     */
    public void addGestureListener(final View view, final boolean force, final GestureDetector gestureDetector) {

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return force;
            }
        });
    }

    /**
     * 创建新的imgFetcher
     */
    public ImageFetcher getNewImageFetcher(String fundes) {
        int imageSise = R.dimen.list_item_image_size;
        return getNewImageFetcher(fundes, imageSise);
    }

    public ImageFetcher getNewImageFetcher() {
        int imageSise = R.dimen.list_item_image_size;
        return getNewImageFetcher("loader", imageSise);
    }

    public ImageFetcher getNewImageFetcher(int imageSise) {
        return getNewImageFetcher("loader", imageSise);
    }


    /**
     * Unlike the other factories, imageSize is already in pixels, and the fetcher is always stored
     * under "loader", replacing one made by the no-name overloads.
     */
    public ImageFetcher getNewImageFetcherOnSize(int imageSize) {
        ImageFetcher imageFetcher = new ImageFetcher(this, imageSize);
        String cachePath = ".thumbnail/";
        imageFetcher.addImageCache(this, cachePath);
        if (mMap_ImageFetcher == null) {
            mMap_ImageFetcher = new HashMap<String, ImageFetcher>();
        }
        mMap_ImageFetcher.put("loader", imageFetcher);
        return imageFetcher;
    }

    public ImageFetcher getNewImageFetcher(String fundesc, int imageSise) {
        // Converts the dimension resource id to pixels, then gives the fetcher a ".thumbnail/"
        // disk cache and registers it under fundesc for lifecycle handling.
        imageSise = getResources().getDimensionPixelSize(imageSise);
        ImageFetcher imageFetcher = new ImageFetcher(this, imageSise);
        String cachePath = ".thumbnail/";
        imageFetcher.addImageCache(this, cachePath);
        if (mMap_ImageFetcher == null) {
            mMap_ImageFetcher = new HashMap<String, ImageFetcher>();
        }
        mMap_ImageFetcher.put(fundesc, imageFetcher);
        return imageFetcher;
    }

    /**
     * 退出imageFetcher
     */
    private void imageFetcherActionOnDestroy() {
        if (mMap_ImageFetcher != null) {
            Iterator<Map.Entry<String, ImageFetcher>> iter = mMap_ImageFetcher.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ImageFetcher> entry = iter.next();
                ImageFetcher imageFetcher = entry.getValue();
                imageFetcher.closeCache();
                // Removing through the iterator avoids a ConcurrentModificationException; the map
                // is then nulled, so a later factory call starts a new one.
                iter.remove();
            }
            mMap_ImageFetcher = null;
        }
    }

    private void imageFetcherExitTaskEarly(boolean aciton) {
        if (mMap_ImageFetcher != null) {
            Iterator<Map.Entry<String, ImageFetcher>> iter = mMap_ImageFetcher.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ImageFetcher> entry = iter.next();
                ImageFetcher imageFetcher = entry.getValue();
                imageFetcher.setExitTasksEarly(aciton);
            }
        }
    }

    /**
     * The view gets a consuming touch listener; after a right-to-left fling followed by a
     * left-to-right fling, every double tap fires the callback.
     */
    protected void enableSecretGestureLock(final GestureActionCallback callback, View view) {
        // 先右向左再左向右滑动解锁，之后双击触发回调
        final GestureDetector gestureDetector = new GestureDetector(this, new FlingGestureListener() {
            @Override
            public void onRightToLeft() {
                isLeftFlinged = true;
            }

            @Override
            public void onLeftToRight() {
                // A left-to-right fling counts only after a right-to-left one.
                if (isLeftFlinged) {
                    isRightFlinged = true;
                } else {
                    isLeftFlinged = false;
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (callback != null && isGestureUnlock()) {
                    callback.onCallBack();
                }
                return super.onDoubleTap(e);
            }
        });

        addGestureListener(view, true, gestureDetector);
    }

    protected void enableClickGestureHideView() {

        // The no-argument Handler binds to the calling thread's looper, so this should run on the
        // UI thread, where the action bar is changed.
        mClickHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                //手指向下，手指向上 点击事件，使用双方法。
                if (msg.what == HANDLER_MSG_TOUCH_DOWN) {
                    keyUpDown = true;
                    // Stores the down position and starts a counting thread for this press.
                    keyDownPoint = new Point(msg.arg1, msg.arg2);
                    keyUpDownListener();
                } else if (msg.what == HANDLER_MSG_TOUCH_UP) {
                    keyUpDown = false;
                    // Tap test: at most 2 ticks and a Manhattan distance under 50 px. A down at
                    // (100,200) and an up at (130,215) give 30+15 = 45, a tap; an up at (140,220)
                    // gives 60, ignored.
                    if (timer <= 2 && Math.abs(keyDownPoint.x - msg.arg1) + Math.abs(keyDownPoint.y - msg.arg2) < 50) {
                        // Hiding the bar sets SYSTEM_UI_FLAG_VISIBLE, showing it sets LOW_PROFILE,
                        // and onTimerEventChange then reports the new state to subclasses.
                        if (BaseActionBarActivity.this.getSupportActionBar().isShowing()) {
                            BaseActionBarActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                            BaseActionBarActivity.this.getSupportActionBar().hide();
                            onTimerEventChange(false);
                        } else {
                            BaseActionBarActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                            BaseActionBarActivity.this.getSupportActionBar().show();
                            onTimerEventChange(true);
                        }
                        // The tick count is reset in both branches so the next press starts from
                        // zero.
                        timer = 0;
                    } else {
                        timer = 0;
                    }
                }
            }
        };
        // Only now does dispatchTouchEvent begin posting touch messages.
        isTimerHideStart = true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs whenever the menu is rebuilt, including after supportInvalidateOptionsMenu, so the
        // title padding follows item visibility.
        MenuColorizer.colorMenu(this, menu, R.color.theme_main_color);
        refreshTitleLayout(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Counts only visible items; subclasses can call it after changing visibility, and a null menu
     * is ignored.
     */
    public void refreshTitleLayout(Menu menu) {
        if (menu != null) {
            int menuCount = 0;
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    menuCount++;
                }
            }
            reSizeActionbarTitle(menuCount);
        }
    }

    /**
     * Hook for subclasses, empty here; it receives true when the action bar has just been shown.
     */
    protected void onTimerEventChange(boolean actionBarShown) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only down and up are posted, with coordinates truncated to int; the event always
        // continues to super, so child views still get their touches.
        if (isTimerHideStart) {
            Message msg;
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                msg = new Message();
                msg.arg1 = (int) ev.getX();
                msg.arg2 = (int) ev.getY();
                msg.what = HANDLER_MSG_TOUCH_DOWN;
                mClickHandler.sendMessage(msg);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                msg = new Message();
                msg.arg1 = (int) ev.getX();
                msg.arg2 = (int) ev.getY();
                msg.what = HANDLER_MSG_TOUCH_UP;
                mClickHandler.sendMessage(msg);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Starts a new thread for each press that adds one tick every 500 ms while keyUpDown is true;
     * after the up clears it, the loop ends within one sleep.
     */
    private int keyUpDownListener() {
        new Thread() {
            public void run() {

                while (keyUpDown) {
                    try {
                        sleep(500);
                        timer++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();

        return timer;
    }


    protected boolean isGestureUnlock() {
        return isRightFlinged && isLeftFlinged;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The instrumentation enter call is paired with an exit call on each return path.
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        /** Add handling for the Home menu icon */
        switch (item.getItemId()) {
            // The back indicator set in setUpToolBar arrives as android.R.id.home and closes the
            // activity.
            case android.R.id.home:
                finish();
                NBSActionInstrumentation.onOptionsItemSelectedExit();
                return true;

            default:
                boolean result = super.onOptionsItemSelected(item);
                NBSActionInstrumentation.onOptionsItemSelectedExit();
                return result;
        }
    }


    /**
     * 设置其他item 不可见
     */
    protected void setItemsVisibility(Menu m, MenuItem leaveIt, boolean isVisible) {
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            if (item != leaveIt) {
                item.setVisible(isVisible);
            }
        }
    }

    public Fragment getCurrentFragment(int position) {
        // Builds the tag FragmentPagerAdapter uses for its fragments (pager id plus item id); when
        // nothing matches, it logs and returns null.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        if (fragment == null) {
            DebugFlag.logBugTracer(BaseActionBarActivity.class.getSimpleName() + "getCurrentFragment instance get null,page index" + position);
        }
        return fragment;
    }

    /**
     * Opening search hides the other menu items. A layout listener then watches the edit frame's
     * visibility and, on each change, either reports it shown or hides the spinner, restores the
     * items, closes search and reports it hidden.
     */
    protected void setUpSearchView(final MenuItem searchItem, final Menu menu, String searchHint, SearchView.OnQueryTextListener queryTextListener, final SearchViewChangeListener changeListener) {
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(queryTextListener);
            searchView.setQueryHint(searchHint);

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    setItemsVisibility(menu, searchItem, false);
                    setSearchable(true);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            final View view = searchView.findViewById(R.id.search_edit_frame);

            ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Starts at -1, which no visibility constant equals, so the first layout pass
                // always takes one of the branches.
                int oldVisibility = -1;

                @Override
                public void onGlobalLayout() {
                    // 获取到当前Viewvisibility> 和上一次visibility> 一样则不执行操作,不一样则执行操作
                    int currentVisibility = view.getVisibility();
                    if (currentVisibility != oldVisibility) {
                        // 显示状态
                        if (currentVisibility == View.VISIBLE) {
                            if (changeListener != null) {
                                changeListener.setVisible(true);
                            }
                        }
                        // 隐藏状态
                        else {
                            // Passing false never throws, even when no spinner was enabled.
                            setProgressVisible(false);
                            setItemsVisibility(menu, searchItem, true);
                            setSearchable(false);
                            if (changeListener != null) {
                                changeListener.setVisible(false);
                            }
                        }

                        oldVisibility = currentVisibility;
                    }
                }
            });

            // setUp runs once, after both search listeners are attached.
            if (changeListener != null) {
                changeListener.setUp();
            }
        }
    }

    /**
     * Only closing does anything, and only when the activity implements SearchAble; opening has no
     * effect here.
     */
    protected void setSearchable(boolean isOpen) {
        if (this instanceof SearchAble) {
            if (!isOpen) {
                ((SearchAble) this).closeSearch();
            }
        }
    }

    /**
     * Both divider variants are set alike; a layout lacking one is skipped.
     */
    public void setDivideLineVisible(boolean isVisible) {
        View view = findViewById(R.id.toolbar_divide_line_normal);
        if (view != null) {
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        view = findViewById(R.id.toolbar_divide_line_dark);
        if (view != null) {
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * 手势密码操作
     */
    protected interface GestureActionCallback {
        void onCallBack();
    }


    /**
     * SearchView 槽状态监听接口
     */
    public interface SearchViewChangeListener {

        void setVisible(boolean isVisible);

        void setUp();

    }
}
