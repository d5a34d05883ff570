/*
 * An emoji input panel that shows picker grids in a ViewPager and writes the user's choices into a
 * bound EmojiIconEditText. The pages are one run of static emoji pages, each a seven-by-three grid
 * with twenty emoji and a delete cell. When dynamic emoji are enabled, these are followed by pages
 * for each non-empty package from DynamicEmojiManager, with eight items per four-by-two grid. init
 * builds empty grids and package tabs and computes pageNum; page selection then calls showPage,
 * which fills that grid's adapter, and refreshPageSelect, which redraws the dots and tab
 * highlight. getCurrentPackage maps a global page number back to a package and its page within it,
 * and setChatMsgTV installs the listeners that insert or delete text.
 */
package com.sellelor.library.im.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.base.emoji.EmojiData;
import com.sellelor.base.emoji.EmojiFactory;
import com.sellelor.base.emoji.EmojiIconEditText;
import com.sellelor.base.emoji.EmojiIconSpan;
import com.sellelor.base.emoji.EmojiParser;
import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.LocalBitmapLoader;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.dyemoji.DyGridView;
import com.sellelor.library.im.dyemoji.DynamicEmojiManager;
import com.sellelor.library.im.dyemoji.EmojiItem;
import com.sellelor.library.im.dyemoji.EmojiPackage;
import com.sellelor.library.im.dyemoji.SelectPackgeInfo;
import com.sellelor.library.im.listener.OnMessageSendListener;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

public class SmileyPanel extends LinearLayout {
    public static final String TAG = "SmileyPanel";
    private final int smileyCountPerRow = 7;
    private final int rowNumPerPage = 3;
    /**
     * Emoji slots per static page: 7 × 3 = 21 cells minus one kept for the delete button, so 20,
     * and static page p starts at emoji index 20 × p.
     */
    private final int smileyCountPerPage = smileyCountPerRow * rowNumPerPage - 1;
    /**
     * All 21 cells of a static page; the delete icon sits at the last index, 20, and
     * OnSmileyItemClickListener receives this count to recognise that cell.
     */
    private final int imageCountPerPage = smileyCountPerRow * rowNumPerPage;
    private Integer[] emojiResIdArray;
    private int emojiCount = 0;
    private int basePageNum;
    /**
     * Total pager pages: basePageNum plus, for each non-empty dynamic package, ceil(items / 8);
     * the pager adapter reads it live as its count.
     */
    private int pageNum;
    private Context context;
    private LayoutInflater inflater;
    private LinearLayout pageSelect;
    private ViewPager viewPager;
    /**
     * Indicator dots of the group the current page belongs to, rebuilt on every refreshPageSelect;
     * a dot's index is the page number within the static run or within one package.
     */
    private List<ImageView> pages;
    /**
     * One prebuilt grid per pager page, indexed by global page number; entries from basePageNum on
     * are cast to DyGridView in showPage and in the scroll listener.
     */
    private List<GridView> gridViewList;
    /**
     * Last page handed to showPage; show() uses it to return to a dynamic page after the panel was
     * hidden.
     */
    private int currentPage = 0;
    onItemSelectListener itemSelectListener;
    /**
     * 删除按钮点击事件
     */
    onDelBtnClickListener delBtnClickListener;
    /**
     * 聊天消息文本编辑框
     **/
    private EmojiIconEditText chatMsgTV;
    /**
     * Set through initListener and passed to each dynamic grid when its page is shown.
     */
    private OnMessageSendListener msgSender;
    private final int dyemjCountPerRow = 4;
    private final int dyemjRowNumPerPage = 2;
    /**
     * Items per dynamic page: 4 × 2 = 8, with no delete cell.
     */
    private final int dyemjCountPerPage = dyemjCountPerRow * (dyemjRowNumPerPage);
    /**
     * Packages in tab order; empty packages stay in the list but get no tab and no pages, so index
     * math elsewhere skips them.
     */
    private List<EmojiPackage> dynamicEmojis;
    private LinearLayout baseEmojily;
    private LinearLayout dynamicEmojily;
    private boolean enableDynamicEmoji = false;

    public SmileyPanel(Context context) {
        this(context, null);
    }

    public SmileyPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.im_chat_smiley_panel, this, true);
        pageSelect = (LinearLayout) findViewById(R.id.common_page_dots);
        viewPager = (ViewPager) findViewById(R.id.common_view_pager);
        baseEmojily = (LinearLayout) findViewById(R.id.base_emoji_ly);
        dynamicEmojily = (LinearLayout) findViewById(R.id.dynamic_emoji_ly);
        //hidden panel by default
        setVisibility(GONE);
        init();
    }

    public SmileyPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Rebuilds pages and tabs only when the flag actually changes, then refreshes indicator and
     * grid for page 0.
     */
    public void setEnableDynamicEmoji(boolean enable) {
        if (enableDynamicEmoji != enable) {
            enableDynamicEmoji = enable;
            init();
            showPage(0);
        }
    }

    public void initListener(OnMessageSendListener msgSender) {
        this.msgSender = msgSender;
    }

    /**
     * Runs from the constructor and again on each toggle, so every derived count, the tab strip
     * and the grid list are rebuilt from scratch instead of appended to.
     */
    private void init() {
        baseEmojily.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Page 0 is the first static emoji page.
                viewPager.setCurrentItem(0);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        //动态表情
        if (enableDynamicEmoji) {
            // A null result from the manager is treated like dynamic emoji being off: an empty
            // list, leaving only static pages.
            dynamicEmojis = DynamicEmojiManager.getInstance().getAssertsPackages();
            if (dynamicEmojis == null) {
                dynamicEmojis = new ArrayList<EmojiPackage>();
            }
        } else {
            dynamicEmojis = new ArrayList<EmojiPackage>();
        }
        emojiResIdArray = EmojiFactory.getEmojiResIdArray();
        emojiCount = emojiResIdArray.length;
        //基础emoji页面数(分页)
        basePageNum = (emojiCount % smileyCountPerPage) > 0 ?
                (emojiCount / smileyCountPerPage + 1) : (emojiCount / smileyCountPerPage);
        LogUtil.d(TAG, "init->basePageNum = %d", basePageNum);
        // Dynamic pages are numbered after the static ones, so the running count starts at
        // basePageNum and grows per package.
        pageNum = basePageNum;
        // Clears tabs from an earlier init so they are not duplicated.
        dynamicEmojily.removeAllViews();
        for (int i = 0; i < dynamicEmojis.size(); i++) {
            EmojiPackage pkg = dynamicEmojis.get(i);
            //可显示的表情
            int itemCount = pkg.items.size();
            // Packages with no items get neither a tab nor pages.
            if (itemCount > 0) {
                LinearLayout layout = new LinearLayout(context);
                layout.setLayoutParams(new LinearLayout.LayoutParams(DimenUtil.dip2px(getContext(), 60), LinearLayout.LayoutParams.MATCH_PARENT));
                layout.setGravity(Gravity.CENTER);
                layout.setBackgroundColor(getResources().getColor(R.color.base_tab_bg_grey));
                ImageView view = new ImageView(context);
                LinearLayout.LayoutParams laparams = new LinearLayout.LayoutParams(DimenUtil.dip2px(getContext(), 26), DimenUtil.dip2px(getContext(), 26));
                laparams.setMargins(DimenUtil.dip2px(getContext(), 17), 0, DimenUtil.dip2px(getContext(), 17), 0);
                view.setLayoutParams(laparams);
                layout.addView(view);
                // The tab's tag is the global index of its package's first page, taken before
                // pageNum grows; with 3 static pages, the first package's tab jumps to page 3.
                int pn = pageNum;
                layout.setTag(pn);
                layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        int pn = (Integer) v.getTag();
                        viewPager.setCurrentItem(pn);
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                dynamicEmojily.addView(layout);
                if (pkg.isAsserts) {
                    LocalBitmapLoader.setAssertBitmap(context, pkg.logo, view, R.mipmap.albums_default_icon);
                } else {
                    LocalBitmapLoader.setBitmap(context, pkg.logo, view, R.mipmap.albums_default_icon);
                }
                //分页的页面数
                pageNum = pageNum + (((itemCount % dyemjCountPerPage) > 0) ? (itemCount / dyemjCountPerPage + 1) : (itemCount / dyemjCountPerPage));
            }
        }
        // Grids are created empty here; showPage attaches their adapters when a page is selected.
        gridViewList = new ArrayList<GridView>(pageNum);
        for (int i = 0; i < pageNum; i++) {
            if (i < basePageNum) {
                GridView gridView = (GridView) inflater.inflate(R.layout.im_chat_smiley_page, null);
                gridView.setNumColumns(smileyCountPerRow);
                gridView.setGravity(Gravity.CENTER);
                gridViewList.add(gridView);
            } else {
                // The panel is passed as parent only to resolve layout params; the view is not
                // attached, since the pager adapter adds it.
                GridView gifGridView = (GridView) inflater.inflate(R.layout.im_dynamic_emoji_grid_layout, this, false);
                gifGridView.setNumColumns(dyemjCountPerRow);
                gifGridView.setGravity(Gravity.CENTER);
                gridViewList.add(gifGridView);
            }
        }
        // Setting the adapter again makes the pager pick up the new pageNum and grid list after a
        // rebuild.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(listener);
    }

    /**
     * Page selection drives showPage, so each grid is filled when it becomes the selected page.
     */
    ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int page) {
            NBSActionInstrumentation.onPageSelectedEnter(page, this);
            LogUtil.d(TAG, "onPageSelected->page = %d", page);
            showPage(page);
            NBSActionInstrumentation.onPageSelectedExit();
        }

        @Override
        public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
            LogUtil.d(TAG, "onPageScrolled->currentPage = %d", page);
            // Closes any preview popup of a dynamic grid while its page scrolls; static pages have
            // no popup.
            if (page >= basePageNum) {
                DyGridView dyGridView = (DyGridView) gridViewList.get(page);
                if (dyGridView.getPopView() != null)  {
                    dyGridView.getPopView().dismiss();
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            LogUtil.d(TAG, "onPageScrollStateChanged->state: ", state);
        }
    };
    /**
     * Serves the prebuilt grids from gridViewList; each page's view is also its key object, hence
     * the identity check in isViewFromObject.
     */
    PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        public int getCount() {
            return pageNum;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            LogUtil.d(TAG, "destroyItem->position = %d", position);
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            LogUtil.d(TAG, "instantiateItem->position = %d", position);
            ((ViewPager) container).addView(gridViewList.get(position));
            return gridViewList.get(position);
        }
    };

    /**
     * Walks the non-empty packages, counting the page offset down once per page. With basePageNum
     * 3 and packages A (10 items, 2 pages) and B (3 items, 1 page), page 5 gives offset 2; A uses
     * up 2, then B matches with pkgIndex 1, index 0. Returns null for static pages, pages past
     * pageNum or a null list.
     */
    private SelectPackgeInfo getCurrentPackage(int currentPage) {
        SelectPackgeInfo info = null;
        if (dynamicEmojis == null) {
            return info;
        }
        if (currentPage < basePageNum || currentPage >= pageNum) {
            return info;
        }
        currentPage = currentPage - basePageNum;
        for (int i = 0; i < dynamicEmojis.size(); i++) {
            EmojiPackage pkg = dynamicEmojis.get(i);
            int itemCount = pkg.items.size();
            if (itemCount > 0) {
                int count = (itemCount % dyemjCountPerPage) > 0 ? (itemCount / dyemjCountPerPage + 1) : (itemCount / dyemjCountPerPage);
                for (int j = 0; j < count; j++) {
                    if (currentPage == 0) {
                        info = new SelectPackgeInfo();
                        info.pkgIndex = i;
                        info.pkg = pkg;
                        info.index = j;
                        return info;
                    } else {
                        currentPage--;
                    }
                }
            }
        }
        return info;
    }

    /**
     * Resets every tab to the unselected colour first, then builds dots and highlights exactly one
     * tab for the group the page belongs to.
     */
    private void refreshPageSelect(int currentPage) {
        pageSelect.removeAllViews();
        baseEmojily.setBackgroundColor(getResources().getColor(R.color.base_tab_bg_grey));
        for (int i = 0; i < dynamicEmojily.getChildCount(); i++) {
            LinearLayout layout = (LinearLayout) dynamicEmojily.getChildAt(i);
            layout.setBackgroundColor(getResources().getColor(R.color.base_tab_bg_grey));
        }
        pages = new ArrayList<ImageView>();
        int count = 0;
        // All static pages share one row of basePageNum dots, with this page's dot enabled, and
        // the static tab is highlighted.
        if (currentPage < basePageNum) {
            for (int i = 0; i < basePageNum; i++) {
                ImageView pageIndicator = new ImageView(context);
                LinearLayout.LayoutParams laParams = new LinearLayout.LayoutParams(7, 7);
                laParams.setMargins(11, 11, 11, 11);
                pageIndicator.setLayoutParams(laParams);
                pageIndicator.setScaleType(ImageView.ScaleType.MATRIX);
                pageIndicator.setBackgroundResource(R.drawable.page_indicator_bg);
                pageIndicator.setEnabled(false);
                pages.add(pageIndicator);
                pageSelect.addView(pageIndicator);
            }
            pages.get(currentPage).setEnabled(true);
            baseEmojily.setBackgroundColor(getResources().getColor(R.color.base_tab_selbg_grey));
        } else {
            SelectPackgeInfo info = getCurrentPackage(currentPage);
            if (info != null && info.pkg != null) {
                EmojiPackage pkg = info.pkg;
                int itemCount = pkg.items.size();
                if (itemCount > 0) {
                    count = (itemCount % dyemjCountPerPage) > 0 ? (itemCount / dyemjCountPerPage + 1) : (itemCount / dyemjCountPerPage);
                    // Skips indicator and tab work when the package page index lies outside the
                    // package's page range.
                    if (count > info.index && info.index >= 0) {
                        // A package that fits on one page gets no dots.
                        if (count > 1) {
                            for (int i = 0; i < count; i++) {
                                ImageView pageIndicator = new ImageView(context);
                                LinearLayout.LayoutParams laParams = new LinearLayout.LayoutParams(7, 7);
                                laParams.setMargins(11, 11, 11, 11);
                                pageIndicator.setLayoutParams(laParams);
                                pageIndicator.setScaleType(ImageView.ScaleType.MATRIX);
                                pageIndicator.setBackgroundResource(R.drawable.page_indicator_bg);
                                pageIndicator.setEnabled(false);
                                pages.add(pageIndicator);
                                pageSelect.addView(pageIndicator);
                            }
                            pages.get(info.index).setEnabled(true);
                        }
                        // Only non-empty packages have tabs, so those before this package give
                        // its tab's child index.
                        int tabIndex = 0;
                        for (int i = 0; i < info.pkgIndex; i++) {
                            if (dynamicEmojis.get(i).items.size() > 0) {
                                tabIndex++;
                            }
                        }
                        LinearLayout layout = (LinearLayout) dynamicEmojily.getChildAt(tabIndex);
                        if (layout != null)  {
                            layout.setBackgroundColor(getResources().getColor(R.color.base_tab_selbg_grey));
                        }
                    }
                }
            }

        }
    }

    /**
     * The dot row shows only when there is more than one page in total. A static page always
     * returns to page 0, and showPage is called directly so the grid fills even when page 0 is
     * already current and the pager fires no selection. A dynamic page is restored only while it
     * is still within the adapter's count.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        if (pageNum > 1) {
            pageSelect.setVisibility(VISIBLE);
        } else {
            pageSelect.setVisibility(GONE);
        }
        LogUtil.d(TAG, "panel.height = %d, pageSelect.height = %d", getHeight(), pageSelect.getHeight());
        if (currentPage < basePageNum) {
            viewPager.setCurrentItem(0);
            showPage(0);
        } else {
            PagerAdapter pagerAdp = viewPager.getAdapter();
            if (currentPage >= 0 && pagerAdp != null && pagerAdp.getCount() > currentPage)
                viewPager.setCurrentItem(currentPage);
        }
    }

    public void hidden() {
        viewPager.setVisibility(View.GONE);
        pageSelect.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }

    /**
     * 根据页码显示相应表情 页码<0 或者 >=pageNum 时不做任何操作
     */
    void showPage(int page) {
        if (page < 0 || page >= pageNum) {
            return;
        }
        // Recorded before the early returns below, so show() comes back to this page even if its
        // grid is left unfilled.
        currentPage = page;
        refreshPageSelect(page);
        if (page < basePageNum) {
            GridView gridView = gridViewList.get(page);
            // Only the last static page can be short: with 45 emoji, page 2 holds 45 − 20 × 2 = 5.
            int curPageCount = (page == (basePageNum - 1)) ? (emojiCount - smileyCountPerPage * page) : smileyCountPerPage;
            //使用实际表情数， 最后一个直接放置删除键
            Integer[] currentPageSmiley = new Integer[imageCountPerPage];
            // Copies this page's slice starting at 20 × page; slots after the real count get the
            // blank drawable, and slot 20 always gets the delete icon.
            System.arraycopy(emojiResIdArray, page * smileyCountPerPage, currentPageSmiley, 0, curPageCount);
            if (curPageCount < smileyCountPerPage) {
                for (int i = curPageCount; i < smileyCountPerPage; i++) {
                    currentPageSmiley[i] = R.drawable.im_emoji_blank;
                }
            }
            currentPageSmiley[smileyCountPerPage] = R.mipmap.chat_smiley_del;
            gridView.setAdapter(new GridEmojiAdapter(currentPageSmiley));
            // The listener receives 21 as its count, so its last position, 20, is treated as the
            // delete cell.
            gridView.setOnItemClickListener(new OnSmileyItemClickListener(page, imageCountPerPage));
            gridView.invalidateViews();
        } else {
            DyGridView dyGridView = (DyGridView) gridViewList.get(page);
            SelectPackgeInfo info =  getCurrentPackage(page);
            if (info == null || info.pkg == null) {
                return;
            }
            EmojiPackage pkg = info.pkg;
            int itemCount = pkg.items.size();
            if (itemCount <= 0) {
                return;
            }
            int pageCount = (itemCount % dyemjCountPerPage) > 0 ? (itemCount / dyemjCountPerPage + 1) : (itemCount / dyemjCountPerPage);
            // Stops when the page index lies past the package's last page.
            if (pageCount < 1 || pageCount <= info.index) {
                return;
            }
            // Adapter, send listener and package info are set afresh every time the page is shown.
            dyGridView.setAdapter(new GridDynamicEmojiAdapter(info));
            dyGridView.setSenderListener(msgSender);
            dyGridView.setPackageInfo(info);
            dyGridView.invalidateViews();
        }

    }

    /**
     * Binding the editor also installs both tap listeners, which read chatMsgTV directly; this has
     * to happen before any emoji or delete cell is tapped.
     */
    public void setChatMsgTV(EmojiIconEditText chatMsgTV) {
        this.chatMsgTV = chatMsgTV;
        setListenerForSmileyPanel();
    }

    public void setOnDelBtnClickListener() {
        delBtnClickListener = new onDelBtnClickListener() {
            @Override
            public void onClick() {
                onDelBtnClick();
            }
        };
    }

    /**
     * Deletes backwards from the cursor, or from the end of the text when there is no selection.
     * If the last EmojiIconSpan found in [0, index] ends exactly at the cursor, its whole range is
     * deleted at once. Otherwise only the single character before the cursor goes, and a cursor at
     * 0 deletes nothing.
     */
    private void onDelBtnClick() {
        LogUtil.d(TAG, "onClick->delBtn clicked");
        int index = chatMsgTV.getSelectionStart();
        if (index < 0) {
            index = chatMsgTV.length();
        }
        LogUtil.i(TAG, "delSmiley-> index = %d", index);
        if (index > 0) {
            EmojiIconSpan[] spans = chatMsgTV.getEditableText().getSpans(0, index, EmojiIconSpan.class);
            if (spans != null && spans.length > 0) {
                EmojiIconSpan delSpan = spans[spans.length - 1];
                int startIndex = chatMsgTV.getEditableText().getSpanStart(delSpan);
                int endIndex = chatMsgTV.getEditableText().getSpanEnd(delSpan);
                LogUtil.i(TAG, "delSmiley->startIndex = %d, endIndex = %d", startIndex, endIndex);
                if (endIndex == index) {
                    chatMsgTV.getEditableText().delete(startIndex, endIndex);
                    chatMsgTV.getEditableText().removeSpan(delSpan);
                } else {
                    chatMsgTV.getEditableText().delete(index - 1, index);
                }
            } else {
                chatMsgTV.getEditableText().delete(index - 1, index);
            }
        }

    }

    public void setOnItemSelectListener() {
        itemSelectListener = new onItemSelectListener() {
            @Override
            public void onSelect(String emojiCodePointStr) {
                LogUtil.d(TAG, "onSelect->select smiley emojiCodePoint = %s", emojiCodePointStr);
                // Inserts the emoji text at the cursor, or appends it when the editor reports no
                // selection (a negative start).
                int index = chatMsgTV.getSelectionStart();
                if (index >= 0) {
                    chatMsgTV.getEditableText().insert(index, getEmojiStrValue(emojiCodePointStr));
                } else {
                    chatMsgTV.append(getEmojiStrValue(emojiCodePointStr));
                }
            }
        };
    }

    private String getEmojiStrValue(String emojiCodePointStr) {
        return EmojiParser.getEmojiStrValue(emojiCodePointStr);
    }

    public void setListenerForSmileyPanel() {
        setOnDelBtnClickListener();
        setOnItemSelectListener();
    }

    public interface onItemSelectListener {
        void onSelect(String key);
    }

    public interface onDelBtnClickListener {
        void onClick();
    }

    /**
     * Backs a static page with one cell per array entry, 21 in all; a positive id shows that
     * drawable and any other value hides the image.
     */
    class GridEmojiAdapter extends BaseAdapter {
        private Integer[] emojiIdArray;

        public GridEmojiAdapter(Integer[] emojiIdArray) {
            this.emojiIdArray = emojiIdArray;
        }

        @Override
        public int getCount() {
            return emojiIdArray.length;
        }

        @Override
        public Integer getItem(int position) {
            return emojiIdArray[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled cells keep their ViewHolder in the tag, so the layout is inflated only for
            // new cells.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.im_chat_smiley_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.emoji_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            int resId = getItem(position);
            if (resId > 0) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.imageView.setImageResource(resId);
            } else {
                viewHolder.imageView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            public ImageView imageView;
        }
    }

    /**
     * Backs one page of a dynamic package, showing items pkgInfo.index × 8 through pkgInfo.index ×
     * 8 + 7.
     */
    class GridDynamicEmojiAdapter extends BaseAdapter {
        private SelectPackgeInfo pkgInfo;

        public GridDynamicEmojiAdapter(SelectPackgeInfo info) {
            pkgInfo = info;
        }

        @Override
        public int getCount() {
            int c = dyemjCountPerPage;
            int itemCount = pkgInfo.pkg.items.size();
            int count = (itemCount % (dyemjCountPerPage)) > 0 ? (itemCount / dyemjCountPerPage + 1) : (itemCount / dyemjCountPerPage);
            // Full pages hold 8 items and the last holds the remainder, or 8 when the count
            // divides evenly: 10 items give 8 then 2, while 16 give 8 then 8.
            if (pkgInfo.index >= count - 1) {
                c = itemCount % dyemjCountPerPage;
                if (c == 0)
                    c = dyemjCountPerPage;
            }
            return c;
        }

        @Override
        public EmojiItem getItem(int position) {
            int itemCount = pkgInfo.pkg.items.size();
            int count = (itemCount % dyemjCountPerPage) > 0 ? (itemCount / dyemjCountPerPage + 1) : (itemCount / dyemjCountPerPage);
            // Item index within the package: page 1, position 1 gives 1 × 8 + 1 = 9; an index past
            // the end yields null.
            final int index = pkgInfo.index * dyemjCountPerPage + position;
            return (index < itemCount) ? pkgInfo.pkg.items.get(index) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.im_chat_dyemoji_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.dyemoji_icon);
                viewHolder.textview = (TextView) convertView.findViewById(R.id.dyemoji_des);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final EmojiItem item = getItem(position);
            if (item != null) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                if (pkgInfo.pkg.isAsserts) {
                    LocalBitmapLoader.setAssertBitmap(context, item.previewPath, viewHolder.imageView, R.mipmap.albums_default_icon);
                } else {
                    LocalBitmapLoader.setBitmap(context, item.previewPath, viewHolder.imageView, R.mipmap.albums_default_icon);
                }
                // English description when DeviceUtil.isEn reports true and one exists, else the
                // Chinese one, else empty text, so a recycled cell does not show a previous item's
                // label.
                if (DeviceUtil.isEn(context) && !StrUtil.isEmpty(item.des_en)) {
                    viewHolder.textview.setText(item.des_en);
                } else if (!StrUtil.isEmpty(item.des_ch)) {
                    viewHolder.textview.setText(item.des_ch);
                } else {
                    viewHolder.textview.setText("");
                }

            } else {
                viewHolder.imageView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            public ImageView imageView;
            public TextView textview;
        }
    }

    /**
     * An ArrayAdapter that reads count, items and positions from its own smileyArray rather than
     * from the superclass's list.
     */
    class SmileyAdapter extends ArrayAdapter<Integer> {
        private Integer[] smileyArray;

        public SmileyAdapter(Context context, int textViewResourceId, Integer[] smileyArray) {
            super(context, textViewResourceId);
            this.smileyArray = smileyArray;
            LogUtil.d(TAG, "SmileyAdapter");
        }

        @Override
        public int getCount() {
            return smileyArray.length;
        }

        @Override
        public Integer getItem(int position) {
            return smileyArray[position];
        }

        @Override
        public int getPosition(Integer item) {
            int itemCount = getCount();
            for (int i = 0; i < itemCount; i++) {
                // Linear search matching by equals, where a null item matches a null slot; returns
                // −1 when nothing matches.
                if (item != null ? item.equals(smileyArray[i]) : smileyArray[i] == null) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogUtil.d(TAG, "getView->position = %d", position);
            int resId = getItem(position);
            // Cells are plain ImageViews built in code, square at the emojiPanelIconSize dimension
            // with padding, instead of inflated layouts.
            ImageView itemView = (ImageView) convertView;
            if (itemView == null) {
                itemView = new ImageView(context);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams((int) getResources().getDimension(R.dimen.emojiPanelIconSize),
                        (int) getResources().getDimension(R.dimen.emojiPanelIconSize));
                itemView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                itemView.setPadding(10, 10, 10, 10);
                itemView.setLayoutParams(params);
                itemView.setBackgroundResource(R.drawable.emoji_icon_bg);
            }
            if (resId > 0) {
                itemView.setImageResource(resId);
                itemView.setAdjustViewBounds(true);
            } else {
                itemView.setVisibility(INVISIBLE);
            }
            return itemView;
        }
    }

    /**
     * Handles taps on a static page: the cell at curPageCount − 1 triggers the delete listener,
     * and any other cell maps to the global emoji index 20 × curPage + position.
     */
    @NBSInstrumented
    class OnSmileyItemClickListener implements AdapterView.OnItemClickListener {
        private int curPage;
        private int curPageCount;

        public OnSmileyItemClickListener(int curPage, int curPageCount) {
            this.curPage = curPage;
            this.curPageCount = curPageCount;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            NBSActionInstrumentation.onItemClickEnter(view, position, this);
            if (position == (curPageCount - 1)) {
                if (delBtnClickListener != null) {
                    delBtnClickListener.onClick();
                }
            } else {
                // Page 2, position 4 gives 20 × 2 + 4 = 44; blank cells beyond emojiCount land in
                // the log branch and insert nothing.
                int totalPosition = smileyCountPerPage * curPage + position;
                if (totalPosition >= 0 && totalPosition < emojiCount){
                    // The inserted code point is read from EmojiData.EmojiPanelData at the same
                    // index used to pick the cell's image from emojiResIdArray.
                    itemSelectListener.onSelect(EmojiData.EmojiPanelData[totalPosition]);
                } else {
                    LogUtil.i(TAG, "onItemClick->not  found smiley at position %d", totalPosition);
                }
            }
            NBSActionInstrumentation.onItemClickExit();
        }
    }
}
