/*
 * Builds a chat emoji panel: a ViewPager whose pages are GridViews kept in gridViewList, in the
 * order base emoji pages, then custom emoji pages, then dynamic emoji package pages. The three
 * page counts mark where each section starts and ends. Each grid is filled only when its page is
 * selected, through showPage, which also redraws the page dots and tab highlight. Base emoji taps
 * insert text into, or delete text from, the EmojiIconEditText passed to setChatMsgTV. Custom
 * emojis come from a background task that reads the local store and/or the server and rebuilds the
 * custom pages through initCustom.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.LocalBitmapLoader;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.EmojiIconEditText;
import com.sellelor.uc.base.widget.EmojiIconSpan;
import com.sellelor.uc.base.widget.emoji.EmojiData;
import com.sellelor.uc.base.widget.emoji.EmojiFactory;
import com.sellelor.uc.base.widget.emoji.EmojiParser;
import com.sellelor.uc.biz.emojis.CustomEmojiGridView;
import com.sellelor.uc.biz.emojis.CustomEmojiItem;
import com.sellelor.uc.biz.emojis.DyGridView;
import com.sellelor.uc.biz.emojis.DynamicEmojiManager;
import com.sellelor.uc.biz.emojis.EmojiItem;
import com.sellelor.uc.biz.emojis.EmojiPackage;
import com.sellelor.uc.biz.emojis.SelectPackgeInfo;
import com.sellelor.uc.rest.UCClient;

import java.util.ArrayList;
import java.util.List;

public class SmileyPanel extends LinearLayout
{
    public static final String TAG = "SmileyPanel";

    /**
     * Base emoji pages are a grid of 7 columns by 3 rows.
     */
    private final int smileyCountPerRow = 7;

    private final int rowNumPerPage = 3;

    /**
     * 7 * 3 - 1 = 20 emojis per base page, because the last of the 21 cells always holds the
     * delete button.
     */
    private final int smileyCountPerPage = smileyCountPerRow * rowNumPerPage - 1;

    /**
     * 21 cells per base page: the 20 emoji slots plus the delete cell.
     */
    private final int imageCountPerPage = smileyCountPerPage + 1;

    /**
     * Length of emojiResIdArray, set in initBase; OnSmileyItemClickListener checks its global
     * positions against it.
     */
    private int emojiCount = 0;

    private LayoutInflater inflater;

    private Context context;

    private LinearLayout baseEmojily;

    private LinearLayout customEmojily;

    private LinearLayout dynamicEmojily;

    private LinearLayout pageSelect;

    /**
     * Pager position last passed to showPage. getItemPosition and show() read it to decide whether
     * pages are rebuilt and which page to restore.
     */
    private int currentPage = 0;

    private int basePageNum;

    private ViewPager viewPager;

    private EmojiIconEditText chatMsgTV;

    onDelBtnClickListener delBtnClickListener;

    onItemSelectListener itemSelectListener;

    /**
     * Every pager page in adapter order, so a list index equals a ViewPager position. Custom pages
     * are inserted at basePageNum and dynamic pages are appended at the end.
     */
    private List<GridView> gridViewList;

    /**
     * The custom pages currently inside gridViewList, kept so that initCustom can remove exactly
     * those grids before it inserts new ones.
     */
    private List<GridView> customGrid;

    /**
     * Drawable ids of the base emojis. Index i must match EmojiData.EmojiPanelData[i], which the
     * click listener uses to pick the inserted text.
     */
    private Integer[] emojiResIdArray;

    /**
     * Custom items shown on the custom pages. After initCustom, index 0 is always the settings
     * icon item.
     */
    private List<CustomEmojiItem> customEmojis; // 自定义表情

    private List<EmojiPackage> dynamicEmojis; // 动态表情

    private int customPageNum;// 自定义表情的页数

    private int dynamicPageNum;// 动态表情的页数

    private AdapterView.OnItemClickListener onCustomEmojiItemClickListener;

    private OnMessageSendListener msgSender;

    public SmileyPanel(Context context)
    {
        this(context, null);
    }

    public SmileyPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.chat_smiley_panel, this, true);

        pageSelect = (LinearLayout) this.findViewById(R.id.common_page_dots);
        viewPager = (ViewPager) this.findViewById(R.id.common_view_pager);
        baseEmojily = (LinearLayout) this.findViewById(R.id.base_emoji_ly);
        customEmojily = (LinearLayout) this.findViewById(R.id.custom_emoji_ly);
        dynamicEmojily = (LinearLayout) this.findViewById(R.id.dynamic_emoji_ly);

        // The panel starts hidden; show() makes it and the pager visible.
        this.setVisibility(View.GONE);
        // Only the base pages exist after construction. Custom and dynamic pages are added later
        // by the two setEnable methods.
        initBase();
    }

    public SmileyPanel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Read by initDynamic to choose between loading the packages and clearing them.
     */
    private boolean enableDynamicEmoji;

    private boolean enableCustomEmoji;

    public void setEnableDynamicEmoji(boolean enable)
    {
        // Only a change of state does anything. Enabling builds the dynamic tabs and pages, and
        // disabling removes them.
        if (enableDynamicEmoji != enable)
        {
            enableDynamicEmoji = enable;
            initDynamic();
        }
    }

    /**
     * Only a change of state does anything. Enabling shows the custom tab and starts a load from
     * the local store followed by the server; disabling only hides the tab, and the custom pages
     * stay in gridViewList.
     */
    public void setEnableCustomEmoji(boolean enable)
    {
        if (enableCustomEmoji != enable)
        {
            enableCustomEmoji = enable;
            if (enable)
            {
                customEmojily.setVisibility(VISIBLE);
                new CustomEmojiLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, true, true);
            }
            else
            {
                customEmojily.setVisibility(GONE);
            }
        }
    }

    /**
     * The sender is passed to custom and dynamic grids when they are filled, so it must be set
     * before those pages are shown.
     */
    public void initListener(OnMessageSendListener msgSender)
    {
        this.msgSender = msgSender;
    }

    /**
     * Creates one empty GridView per base page and attaches the pager adapter and page listener.
     * The base tab jumps to position 0.
     */
    private void initBase()
    {
        baseEmojily.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                viewPager.setCurrentItem(0);
            }
        });
        emojiResIdArray = EmojiFactory.getEmojiResIdArray();
        emojiCount = emojiResIdArray.length;
        // Ceiling division. For example, 45 emojis give 45 / 20 = 2 with remainder 5, so 3 pages;
        // 40 emojis give exactly 2 pages.
        basePageNum = emojiCount % smileyCountPerPage > 0 ? emojiCount / smileyCountPerPage + 1 : emojiCount / smileyCountPerPage;
        gridViewList = new ArrayList<GridView>(basePageNum);

        GridView gridView = null;
        for (int i = 0; i < basePageNum; i++)
        {
            // The page has no parent here; instantiateItem attaches it, and showPage sets its
            // adapter.
            gridView = (GridView) inflater.inflate(R.layout.chat_smiley_page, null);
            gridView.setNumColumns(smileyCountPerRow);// 设置每行列数
            gridView.setGravity(Gravity.CENTER);// 位置居中

            gridViewList.add(gridView);
        }

        // Set after gridViewList is filled, because getCount reads the page totals.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(listener);

    }

    /**
     * Custom and dynamic pages use a 4 by 2 grid, 8 items per page, with no delete cell.
     */
    private final int dyemjCountPerRow = 4;

    private final int dyemjRowNumPerPage = 2;

    private final int dyemjCountPerPage = dyemjCountPerRow * dyemjRowNumPerPage;

    /**
     * Rebuilds the dynamic tabs and dynamic pages from the manager's packages, or with an empty
     * list when disabled. It assumes the dynamic pages are the last dynamicPageNum entries of
     * gridViewList.
     */
    private void initDynamic()
    {
        if (enableDynamicEmoji)
        {
            dynamicEmojis = DynamicEmojiManager.getInstance().getAssertsPackages();
            if (dynamicEmojis == null)
            {
                dynamicEmojis = new ArrayList<EmojiPackage>();
            }
        }
        else
        {
            dynamicEmojis = new ArrayList<EmojiPackage>();
        }

        // The tab strip is rebuilt from scratch, one tab for each non-empty package.
        dynamicEmojily.removeAllViews();
        // Dynamic pages sit at the end of gridViewList; the previous ones are dropped first.
        gridViewList.subList(gridViewList.size() - dynamicPageNum, gridViewList.size()).clear();
        // Reset so the loop below can sum the page count again.
        dynamicPageNum = 0;
        // 添加小表情包
        for (int i = 0; i < dynamicEmojis.size(); i++)
        {
            EmojiPackage pkg = dynamicEmojis.get(i);
            int itemCount = pkg.items.size();
            // Empty packages get neither a tab nor pages; refreshPageSelect and getCurrentPackage
            // depend on this skip.
            if (itemCount > 0)
            {
                LinearLayout layout1 = new LinearLayout(context);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(DimenUtil.dp2px(60), ViewGroup.LayoutParams.MATCH_PARENT);
                layout1.setLayoutParams(lp1);
                layout1.setGravity(Gravity.CENTER);
                layout1.setBackgroundColor(getResources().getColor(R.color.base_tab_bg_grey));

                ImageView view = new ImageView(context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DimenUtil.dp2px(26), DimenUtil.dp2px(26));
                lp.setMargins(DimenUtil.dp2px(17), 0, DimenUtil.dp2px(17), 0);
                view.setLayoutParams(lp);
                layout1.addView(view);
                // The tag stores base pages plus the dynamic pages of earlier packages. The custom
                // count is added only at click time, because custom pages can be rebuilt later.
                int pn = basePageNum + dynamicPageNum;
                layout1.setTag(pn);
                layout1.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        // With basePageNum 3, an earlier package of 2 pages and customPageNum 1,
                        // the tag is 5 and the click goes to position 6.
                        int pn = (Integer) v.getTag() + customPageNum;
                        viewPager.setCurrentItem(pn);
                    }
                });

                dynamicEmojily.addView(layout1);
                if (pkg.isAsserts)
                {
                    LocalBitmapLoader.setAssertBitmap(context, pkg.logo, view, R.drawable.albums_default_icon);
                }
                else
                {
                    LocalBitmapLoader.setBitmap(context, pkg.logo, view, R.drawable.albums_default_icon);
                }
                // Ceiling division by 8: 10 items give 2 pages, and 8 items give 1 page.
                dynamicPageNum += itemCount % dyemjCountPerPage > 0 ? itemCount / dyemjCountPerPage + 1 : itemCount / dyemjCountPerPage;
            }
        }

        List<GridView> dynamicGrid = new ArrayList<GridView>(dynamicPageNum);

        // 添加动态表情
        GridView gifGridView;
        for (int i = 0; i < dynamicPageNum; i++)
        {
            // The panel is passed only for layout params; false leaves the grid unattached until
            // instantiateItem adds it to the pager.
            gifGridView = (GridView) inflater.inflate(R.layout.dynamic_emoji_grid_layout, this, false);
            gifGridView.setNumColumns(dyemjCountPerRow);// 设置每行列数
            gifGridView.setGravity(Gravity.CENTER);// 位置居中
            dynamicGrid.add(gifGridView);
        }
        gridViewList.addAll(dynamicGrid);

        // Makes the ViewPager read the new page count.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the custom section with data, or with an empty list when data is null. It inserts
     * the settings icon item at index 0 of that list, so the section always has at least one page.
     * With refresh, the currently shown custom page is filled at once.
     */
    private void initCustom(List<CustomEmojiItem> data, boolean refresh)
    {
        customEmojis = data;
        if (customEmojis == null)
        {
            customEmojis = new ArrayList<CustomEmojiItem>(1);
        }

        CustomEmojiItem item = new CustomEmojiItem();
        item.isResource = true;
        item.id = R.drawable.uc_custom_emoji_setting_icon;

        customEmojis.add(0, item);
        // With 15 stored emojis, the list holds 16 items, which gives 2 pages. With none, it holds
        // 1 item, which gives 1 page.
        customPageNum = customEmojis.size() % dyemjCountPerPage > 0 ? customEmojis.size() / dyemjCountPerPage + 1 : customEmojis.size() / dyemjCountPerPage;

        // Tapping the custom tab opens the first custom page and asks the server for updates.
        customEmojily.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                viewPager.setCurrentItem(basePageNum);

                reloadCustomEmoji(true);
            }
        });

        if (customGrid != null)
        {
            // Removes the previous custom grids by identity, so the base and dynamic pages stay in
            // place.
            gridViewList.removeAll(customGrid);
        }
        customGrid = new ArrayList<GridView>(customPageNum);

        // 添加自定义表情
        GridView gifGridView;
        for (int i = 0; i < customPageNum; i++)
        {
            gifGridView = (GridView) inflater.inflate(R.layout.uc_custom_emoji_grid_layout, this, false);
            gifGridView.setNumColumns(dyemjCountPerRow);// 设置每行列数
            gifGridView.setGravity(Gravity.CENTER);// 位置居中
            if (getOnCustomEmojiItemClickListener() != null)
            {
                gifGridView.setOnItemClickListener(getOnCustomEmojiItemClickListener());
            }
            customGrid.add(gifGridView);
        }
        // Insertion at basePageNum keeps the section order and shifts the dynamic pages back by
        // customPageNum.
        gridViewList.addAll(basePageNum, customGrid);

        // After a rebuild, the grid at currentPage may be a new, empty custom grid, and the pager
        // selection has not changed. It is filled here directly; the instanceof check skips this
        // when the current page is a base or dynamic one.
        if (refresh)
        {
            GridView view = gridViewList.get(currentPage);
            if (view instanceof CustomEmojiGridView)
            {
                CustomEmojiGridView customEmojiGridView = (CustomEmojiGridView) view;
                int pageIndex = currentPage - basePageNum;

                List<CustomEmojiItem> list;
                // Below 8 items, the one page shows the whole list. Otherwise it shows an 8-item
                // slice: with 16 items, page index 1 takes subList(8, 16).
                if (customEmojis.size() < dyemjCountPerPage)
                {
                    list = customEmojis;
                }
                else
                {
                    int end = (pageIndex + 1) * dyemjCountPerPage;
                    list = customEmojis.subList(pageIndex * dyemjCountPerPage, customEmojis.size() <= end ? customEmojis.size() : end);
                }
                customEmojiGridView.setAdapter(new GridCustomEmojiAdapter(list));
                customEmojiGridView.setSenderListener(msgSender);
                customEmojiGridView.setData(list);

                List<ImageView> pages = new ArrayList<ImageView>();

                pageSelect.removeAllViews();
                // 表情面板的页码
                for (int i = basePageNum; i < basePageNum + customPageNum && customPageNum > 1; i++)
                {
                    ImageView pageIndicator = new ImageView(context);
                    LinearLayout.LayoutParams layoutParamsWW = new LinearLayout.LayoutParams(20, 20);
                    layoutParamsWW.setMargins(11, 11, 11, 11);
                    pageIndicator.setLayoutParams(layoutParamsWW);
                    pageIndicator.setScaleType(ImageView.ScaleType.MATRIX);

                    pageIndicator.setBackgroundResource(R.drawable.page_indicator_bg);
                    pageIndicator.setEnabled(false);
                    pages.add(pageIndicator);
                    pageSelect.addView(pageIndicator);
                }
                if (pageIndex >= 0 && pageIndex < pages.size())
                {
                    pages.get(pageIndex).setEnabled(true);
                }

                customEmojily.setBackgroundColor(getResources().getColor(R.color.base_tab_selbg_grey));
            }
        }

        // When currentPage is a custom page, getItemPosition returns POSITION_NONE, so this call
        // makes the pager rebuild its pages and pick up the new grids.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Total page count, which is also the pager adapter's count.
     */
    private int getToatalNum()
    {
        return basePageNum + customPageNum + dynamicPageNum;
    }

    /**
     * Maps a pager position in the dynamic section to its package and to the page inside that
     * package by counting down across the non-empty packages. It returns null for base or custom
     * positions, and for positions past the end.
     */
    private SelectPackgeInfo getCurrentPackage(int pageIndex)
    {
        SelectPackgeInfo info = null;
        if (dynamicEmojis == null || pageIndex < basePageNum || pageIndex >= basePageNum + customPageNum + dynamicPageNum)
        {
            return info;
        }
        // With basePageNum 3, customPageNum 1, and packages of 2 and 3 pages, position 6 gives
        // index 2. The first package uses 2, so the result is pkgIndex 1, index 0.
        int index = pageIndex - basePageNum - customPageNum;
        for (int i = 0; i < dynamicEmojis.size(); i++)
        {
            EmojiPackage pkg = dynamicEmojis.get(i);
            int itemCount = pkg.items.size();
            if (itemCount > 0)
            {
                int count = itemCount % dyemjCountPerPage > 0 ? itemCount / dyemjCountPerPage + 1 : itemCount / dyemjCountPerPage;
                for (int j = 0; j < count; j++)
                {
                    if (index == 0)
                    {
                        info = new SelectPackgeInfo();
                        info.pkg = pkg;
                        info.pkgIndex = i;
                        info.index = j;
                        return info;
                    }
                    index--;
                }
            }
        }
        return info;
    }

    /**
     * Resets every tab to the unselected colour. Then it draws the dots for the section that holds
     * pageIndex, enables the dot for this page and highlights that section's tab.
     */
    private void refreshPageSelect(int pageIndex)
    {
        pageSelect.removeAllViews();
        baseEmojily.setBackgroundColor(getResources().getColor(R.color.base_tab_bg_grey));
        customEmojily.setBackgroundColor(getResources().getColor(R.color.base_tab_bg_grey));
        LinearLayout lyout;
        for (int i = 0; i < dynamicEmojily.getChildCount(); i++)
        {
            lyout = (LinearLayout) dynamicEmojily.getChildAt(i);
            lyout.setBackgroundColor(getResources().getColor(R.color.base_tab_bg_grey));
        }

        List<ImageView> pages = new ArrayList<ImageView>();
        // 基础表情页的页码
        if (pageIndex < basePageNum)
        {

            // 表情面板的页码
            for (int i = 0; i < basePageNum; i++)
            {
                ImageView pageIndicator = new ImageView(context);
                LinearLayout.LayoutParams layoutParamsWW = new LinearLayout.LayoutParams(20, 20);
                layoutParamsWW.setMargins(11, 11, 11, 11);
                pageIndicator.setLayoutParams(layoutParamsWW);
                pageIndicator.setScaleType(ImageView.ScaleType.MATRIX);

                pageIndicator.setBackgroundResource(R.drawable.page_indicator_bg);
                pageIndicator.setEnabled(false);
                pages.add(pageIndicator);
                pageSelect.addView(pageIndicator);
            }
            // In range because this branch only runs when pageIndex is less than basePageNum.
            pages.get(pageIndex).setEnabled(true);

            baseEmojily.setBackgroundColor(getResources().getColor(R.color.base_tab_selbg_grey));
        }
        else if (pageIndex < basePageNum + customPageNum)
        {
            // 表情面板的页码
            for (int i = basePageNum; i < basePageNum + customPageNum && customPageNum > 1; i++)
            {
                ImageView pageIndicator = new ImageView(context);
                LinearLayout.LayoutParams layoutParamsWW = new LinearLayout.LayoutParams(20, 20);
                layoutParamsWW.setMargins(11, 11, 11, 11);
                pageIndicator.setLayoutParams(layoutParamsWW);
                pageIndicator.setScaleType(ImageView.ScaleType.MATRIX);

                pageIndicator.setBackgroundResource(R.drawable.page_indicator_bg);
                pageIndicator.setEnabled(false);
                pages.add(pageIndicator);
                pageSelect.addView(pageIndicator);
            }
            if (pageIndex - basePageNum >= 0 && (pageIndex - basePageNum) < pages.size())
            {
                pages.get(pageIndex - basePageNum).setEnabled(true);
            }

            customEmojily.setBackgroundColor(getResources().getColor(R.color.base_tab_selbg_grey));
        }
        else
        {
            // Null means the position does not map to a non-empty package, so the tabs are left
            // unselected.
            SelectPackgeInfo info = getCurrentPackage(pageIndex);
            if (info == null || info.pkg == null)
            {
                return;
            }
            EmojiPackage pkg = info.pkg;
            int itemCount = pkg.items.size();
            if (itemCount > 0)
            {
                int count = itemCount % dyemjCountPerPage > 0 ? itemCount / dyemjCountPerPage + 1 : itemCount / dyemjCountPerPage;

                // Guards info.index against the package's page count before it is used as a dot
                // index.
                if (count <= info.index || info.index < 0)
                {
                    return;
                }
                else if (count > 1)
                {
                    for (int i = 0; i < count; i++)
                    {
                        ImageView pageIndicator = new ImageView(context);
                        LinearLayout.LayoutParams layoutParamsWW = new LinearLayout.LayoutParams(20, 20);
                        layoutParamsWW.setMargins(11, 11, 11, 11);
                        pageIndicator.setLayoutParams(layoutParamsWW);
                        pageIndicator.setScaleType(ImageView.ScaleType.MATRIX);

                        pageIndicator.setBackgroundResource(R.drawable.page_indicator_bg);
                        pageIndicator.setEnabled(false);
                        pages.add(pageIndicator);
                        pageSelect.addView(pageIndicator);
                    }
                    pages.get(info.index).setEnabled(true);
                }
                // Only non-empty packages have tabs, so those before this package give its tab's
                // child index.
                int tabIndex = 0;
                for (int i = 0; i < info.pkgIndex; i++)
                {
                    if (dynamicEmojis.get(i).items.size() > 0)
                    {
                        tabIndex++;
                    }
                }
                lyout = (LinearLayout) dynamicEmojily.getChildAt(tabIndex);
                if (lyout != null)
                {
                    lyout.setBackgroundColor(getResources().getColor(R.color.base_tab_selbg_grey));
                }
            }
        }

    }

    /**
     * Shows the panel and restores the last page. Base pages always restart at the first page; a
     * custom or dynamic page is restored only while it is still within the adapter's count.
     */
    public void show()
    {
        this.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);

        // One page or none needs no dot row.
        if (getToatalNum() > 1)
        {
            pageSelect.setVisibility(View.VISIBLE);
        }
        else
        {
            pageSelect.setVisibility(View.GONE);
        }
        LogUtil.d(TAG, "panel.height = %d, pageSelect.height = %d", this.getHeight(), pageSelect.getHeight());
        if (currentPage < basePageNum)
        {
            // The first page is filled directly, rather than relying on the page-change callback.
            showPage(0); // 显示默认第一页
            viewPager.setCurrentItem(0);
        }
        else
        {
            PagerAdapter pagerAdp = viewPager.getAdapter();
            if (currentPage >= 0 && pagerAdp != null && pagerAdp.getCount() > currentPage)
            {
                viewPager.setCurrentItem(currentPage);
            }
        }
    }

    /**
     * Hides the pager, the dots and the panel; currentPage is kept, so show() can return to it.
     */
    public void hidden()
    {
        viewPager.setVisibility(View.GONE);
        pageSelect.setVisibility(View.GONE);
        this.setVisibility(View.GONE);
    }

    /**
     * Records the page, redraws the indicators, and fills the grid for that position. Positions
     * outside 0 to total - 1 are ignored, and currentPage is left unchanged.
     */
    void showPage(int page)
    {
        if (page < 0 || page >= getToatalNum())
        {
            return;
        }

        currentPage = page;
        refreshPageSelect(page);

        if (page < basePageNum)
        {
            GridView gridView = gridViewList.get(page);
            int totalCount = emojiCount;
            // Every page except the last holds 20 emojis; the last holds the rest. With 45 emojis,
            // page 2 holds 45 - 40 = 5.
            int curPageCount = (page + 1) != basePageNum ? smileyCountPerPage : (totalCount - page * smileyCountPerPage);
            Integer[] currentPageSmiley = new Integer[imageCountPerPage];
            // Copies this page's slice of ids into a 21-slot array.
            System.arraycopy(emojiResIdArray, page * smileyCountPerPage, currentPageSmiley, 0, curPageCount);
            if (curPageCount < smileyCountPerPage)
            {
                for (int i = curPageCount; i < smileyCountPerPage; i++)
                {
                    // Empty slots show a blank drawable, so the delete button stays in the last
                    // cell.
                    currentPageSmiley[i] = R.drawable.blank_background;
                }
            }
            // The last cell is always the delete button.
            currentPageSmiley[currentPageSmiley.length - 1] = R.drawable.btn_expression_del_selector;
            gridView.setAdapter(new GridEmojiAdapter(currentPageSmiley));
            // The listener treats position 20, the 21st cell, as delete.
            gridView.setOnItemClickListener(new OnSmileyItemClickListener(page, imageCountPerPage));
            gridView.invalidateViews();
        }
        else if (page < basePageNum + customPageNum)
        {
            // The cast relies on the uc_custom_emoji_grid_layout used in initCustom inflating a
            // CustomEmojiGridView.
            CustomEmojiGridView customEmojiGridView = (CustomEmojiGridView) gridViewList.get(page);

            List<CustomEmojiItem> data;
            int pageIndex = page - basePageNum;
            if (customEmojis.size() < dyemjCountPerPage)
            {
                data = customEmojis;
            }
            else
            {
                int end = (pageIndex + 1) * dyemjCountPerPage;
                data = customEmojis.subList(pageIndex * dyemjCountPerPage, customEmojis.size() <= end ? customEmojis.size() : end);
            }
            customEmojiGridView.setAdapter(new GridCustomEmojiAdapter(data));
            customEmojiGridView.setSenderListener(msgSender);
            customEmojiGridView.setData(data);
            customEmojiGridView.invalidateViews();
        }
        else
        {
            // The cast relies on the dynamic_emoji_grid_layout inflating a DyGridView.
            DyGridView dyGridView = (DyGridView) gridViewList.get(page);
            SelectPackgeInfo info = getCurrentPackage(page);
            if (info == null || info.pkg == null)
            {
                return;
            }
            EmojiPackage pkg = info.pkg;
            int itemCount = pkg.items.size();
            if (itemCount > 0)
            {
                int count = itemCount % dyemjCountPerPage > 0 ? itemCount / dyemjCountPerPage + 1 : itemCount / dyemjCountPerPage;
                // Fills the grid only when this page index exists within the package.
                if (count >= 1 && count > info.index)
                {
                    dyGridView.setAdapter(new GridDynamicEmojiAdapter(info));
                    dyGridView.setSenderListener(msgSender);
                    dyGridView.setPackageInfo(info);
                    dyGridView.invalidateViews();
                }			
            }
        }
    }

    /**
     * Each page object is the GridView itself, so isViewFromObject compares identity and the list
     * index is the position.
     */
    PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public int getCount()
        {
            return getToatalNum();
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager destroy and re-create its pages on
            // notifyDataSetChanged, and it is used only while a custom page is current. Otherwise
            // the existing pages stay as they are.
            if (currentPage < basePageNum + customPageNum && currentPage >= basePageNum)
            {
                return PagerAdapter.POSITION_NONE;
            }
            else
            {
                return PagerAdapter.POSITION_UNCHANGED;
            }
        }

        @Override
        public void destroyItem(View container, int position, Object object)
        {
            // Positions beyond the current total are skipped, so a position whose page was removed
            // is never looked up.
            if (position < getToatalNum())
            {
                GridView gridView = gridViewList.get(position);
                ViewPager pager = (ViewPager) container;
                if (gridView instanceof CustomEmojiGridView)
                {
                    // While a custom page is destroyed, it also removes pager children no longer
                    // in gridViewList, which are stale grids left from an earlier custom rebuild.
                    // They are collected first, so removing them does not shift the child indices
                    // during the scan.
                    boolean t = false;
                    View[] delete = new View[pager.getChildCount()];
                    for (int i = 0; i < pager.getChildCount(); i++)
                    {
                        if (!gridViewList.contains(pager.getChildAt(i)))
                        {
                            delete[i] = pager.getChildAt(i);
                            t = true;
                        }
                    }
                    if (t)
                    {
                        for (View v : delete)
                        {
                            if (v != null)
                            {
                                pager.removeView(v);
                            }
                        }
                    }
                }
                pager.removeView(gridViewList.get(position));
            }
        }

        @Override
        public Object instantiateItem(View container, int position)
        {
            GridView gridView = gridViewList.get(position);
            // A grid that is still attached elsewhere is detached first, because ViewGroup.addView
            // rejects a child that already has a parent.
            if (gridView.getParent() != null && gridView.getParent() instanceof ViewGroup)
            {
                ((ViewGroup) gridView.getParent()).removeView(gridView);
            }
            ((ViewPager) container).addView(gridView);// 一定要把gridView添加到viewpager中哦
            gridView.setTag(position);// 把当前页数充当gridView标签绑定上
            return gridView;
        }
    };

    ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels)
        {
            // Dismisses any popup that a dynamic page shows while the pager scrolls.
            if (page >= basePageNum)
            {
                GridView gridView = gridViewList.get(page);
                if (gridView instanceof DyGridView)
                {
                    DyGridView dyGridView = (DyGridView) gridView;
                    if (dyGridView.getPopView() != null)
                    {
                        dyGridView.getPopView().dismiss();
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int page)
        {
            // Each selection fills its grid, so a page gets an adapter only when it is reached.
            showPage(page);
        }

    };

    public interface onDelBtnClickListener
    {

        void onClick();
    }

    /**
     * Shared by all three adapters. The textview is set only by GridDynamicEmojiAdapter.
     */
    class ViewHolder
    {

        public ImageView imageView;

        public TextView textview;

    }

    /**
     * Shows the 21 drawable ids that showPage built for one base page.
     */
    class GridEmojiAdapter extends BaseAdapter
    {

        private Integer[] emojiIdArray;

        public GridEmojiAdapter(Integer[] emojiIdArray)
        {
            this.emojiIdArray = emojiIdArray;
        }

        @Override
        public int getCount()
        {
            return emojiIdArray.length;
        }

        @Override
        public Integer getItem(int position)
        {
            return emojiIdArray[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            ViewHolder viewHolder;

            if (convertView == null)
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.chat_smiley_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.emoji_icon);

                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            int resId = getItem(position);
            // Positive values are drawable ids; any other value leaves an invisible cell that
            // keeps its place.
            if (resId > 0)
            {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.imageView.setImageResource(resId);
            }
            else
            {
                viewHolder.imageView.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

    }

    /**
     * Installs a delete handler that edits chatMsgTV. setChatMsgTV calls this, so the field is set
     * first.
     */
    public void setOnDelBtnClickListener()
    {
        this.delBtnClickListener = new onDelBtnClickListener() {

            @Override
            public void onClick()
            {
                onDelBtnClick();
            }
        };
    }

    /**
     * Deletes backward from the cursor. If an emoji span ends exactly at the cursor, the whole
     * span is removed; otherwise one character is removed. A cursor at 0 does nothing.
     */
    private void onDelBtnClick()
    {
        LogUtil.d(TAG, "onClick->delBtn clicked");
        int index = chatMsgTV.getSelectionStart();
        if (index < 0)
        {
            // A selection start below 0 means there is no cursor, so deletion works from the end
            // of the text.
            index = chatMsgTV.length();
        }
        LogUtil.i(TAG, "delSmiley-> index = %d", index);
        if (index > 0)
        {
            EmojiIconSpan[] spans = chatMsgTV.getEditableText().getSpans(0, index, EmojiIconSpan.class);
            if (spans != null && spans.length > 0)
            {
                // The last span returned for the range 0 to the cursor is the one checked against
                // the cursor.
                EmojiIconSpan delSpan = spans[spans.length - 1];
                int startIndex = chatMsgTV.getEditableText().getSpanStart(delSpan);
                int endIndex = chatMsgTV.getEditableText().getSpanEnd(delSpan);
                LogUtil.i(TAG, "delSmiley->startIndex = %d, endIndex = %d", startIndex, endIndex);
                // If a span covers 2 to 4 and the cursor is at 4, the range 2 to 4 is deleted.
                // With the cursor at 3, only one character is deleted.
                if (endIndex == index)
                {
                    chatMsgTV.getEditableText().delete(startIndex, endIndex);
                    chatMsgTV.getEditableText().removeSpan(delSpan);
                }
                else
                {
                    chatMsgTV.getEditableText().delete(index - 1, index);
                }
            }
            else
            {
                chatMsgTV.getEditableText().delete(index - 1, index);
            }
        }
    }

    /**
     * Binds the input field and installs the delete and insert handlers that act on it. Base emoji
     * taps need this call first.
     */
    public void setChatMsgTV(EmojiIconEditText chatMsgTV)
    {
        this.chatMsgTV = chatMsgTV;

        setListenerForSmileyPanel();
    }

    public interface onItemSelectListener
    {

        void onSelect(String emojiCodePointStr);
    }

    /**
     * Turns an emoji code string into its text with EmojiParser, then inserts it at the cursor or
     * appends it when there is no cursor.
     */
    public void setOnItemSelectListener()
    {
        this.itemSelectListener = new onItemSelectListener() {

            @Override
            public void onSelect(String emojiCodePointStr)
            {
                LogUtil.d(TAG, "onSelect->select smiley emojiCodePoint = %s", emojiCodePointStr);
                int index = chatMsgTV.getSelectionStart();
                if (index >= 0)
                {
                    chatMsgTV.getEditableText().insert(index, getEmojiStrValue(emojiCodePointStr));
                }
                else
                {
                    chatMsgTV.append(getEmojiStrValue(emojiCodePointStr));
                }
            }
        };
    }

    private String getEmojiStrValue(String emojiCodePointStr)
    {
        return EmojiParser.getEmojiStrValue(emojiCodePointStr);
    }

    /**
     * Shows one 8-item page of a dynamic package, chosen by pkgInfo.index.
     */
    class GridDynamicEmojiAdapter extends BaseAdapter
    {
        private SelectPackgeInfo pkgInfo;

        public GridDynamicEmojiAdapter(SelectPackgeInfo info)
        {
            this.pkgInfo = info;
        }

        @Override
        public int getCount()
        {
            int itemCount = pkgInfo.pkg.items.size();
            int count = itemCount % dyemjCountPerPage > 0 ? itemCount / dyemjCountPerPage + 1 : itemCount / dyemjCountPerPage;
            // Every page but the last is full. With 10 items, page 0 shows 8 and page 1 shows 10 %
            // 8 = 2; with 16 items, the last page shows a full 8.
            if (pkgInfo.index < count - 1)
            {
                return dyemjCountPerPage;
            }
            int c = itemCount % dyemjCountPerPage;
            if (c == 0)
            {
                return dyemjCountPerPage;
            }
            else
            {
                return c;
            }
        }

        @Override
        public EmojiItem getItem(int position)
        {
            int itemCount = pkgInfo.pkg.items.size();
            // Offset into the package: page 1, position 3 gives item 11.
            int index = pkgInfo.index * dyemjCountPerPage + position;
            if (index < itemCount)
            {
                return pkgInfo.pkg.items.get(index);
            }
            else
            {
                return null;
            }
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            ViewHolder viewHolder;

            if (convertView == null)
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.chat_dyemoji_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.dyemoji_icon);
                viewHolder.textview = (TextView) convertView.findViewById(R.id.dyemoji_des);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            EmojiItem item = getItem(position);
            if (item != null)
            {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                if (pkgInfo.pkg.isAsserts)
                {
                    LocalBitmapLoader.setAssertBitmap(context, item.previewPath, viewHolder.imageView, R.drawable.albums_default_icon);
                }
                else
                {
                    LocalBitmapLoader.setBitmap(context, item.previewPath, viewHolder.imageView, R.drawable.albums_default_icon);
                }
                // The English description is used on English devices when it exists; otherwise the
                // Chinese one is used if present.
                if (DeviceUtil.isEn(context) && !StringUtil.isEmpty(item.des_en))
                {
                    viewHolder.textview.setText(item.des_en);
                }
                else if (!StringUtil.isEmpty(item.des_ch))
                {
                    viewHolder.textview.setText(item.des_ch);
                }
            }
            else
            {
                viewHolder.imageView.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

    }

    /**
     * Maps a tap on a base page to the delete action or to the emoji at its global position.
     */
    class OnSmileyItemClickListener implements AdapterView.OnItemClickListener
    {

        private int curPage;

        private int curPageCount;

        public OnSmileyItemClickListener(int curPage, int curPageCount)
        {
            this.curPage = curPage;
            this.curPageCount = curPageCount;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The last cell, position 20 of 21, is the delete button.
            if (position == curPageCount - 1)
            {
                if (delBtnClickListener != null)
                {
                    delBtnClickListener.onClick();
                }

            }
            else
            {
                // Page 2, position 3 gives 2 * 20 + 3 = 43. Blank cells on the last page map past
                // emojiCount and are only logged.
                int totalPosition = curPage * smileyCountPerPage + position;
                if (totalPosition >= 0 && totalPosition < emojiCount)
                {
                    itemSelectListener.onSelect(EmojiData.EmojiPanelData[totalPosition]);
                }
                else
                {
                    LogUtil.w(TAG, "onItemClick->not  found smiley at position %d", totalPosition);
                }

            }
        }

    }

    public AdapterView.OnItemClickListener getOnCustomEmojiItemClickListener()
    {
        return onCustomEmojiItemClickListener;
    }

    /**
     * Applied only to custom grids created by initCustom after this call.
     */
    public void setOnCustomEmojiItemClickListener(AdapterView.OnItemClickListener onCustomEmojiItemClickListener)
    {
        this.onCustomEmojiItemClickListener = onCustomEmojiItemClickListener;
    }

    /**
     * Shows one slice of custom items. The settings item draws from a resource id; the others
     * decode their base64 thumbnail, or show no image when none is stored.
     */
    class GridCustomEmojiAdapter extends BaseAdapter
    {
        private List<CustomEmojiItem> data;

        public GridCustomEmojiAdapter(List<CustomEmojiItem> data)
        {
            this.data = data;
        }

        @Override
        public int getCount()
        {
            return data != null ? data.size() : 0;
        }

        @Override
        public CustomEmojiItem getItem(int position)
        {
            return data.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            ViewHolder viewHolder;

            if (convertView == null)
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.chat_custom_emoji_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.dyemoji_icon);

                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            CustomEmojiItem item = getItem(position);

            if (item.isResource)
            {
                viewHolder.imageView.setImageResource(item.id);
            }
            else
            {
                if (!TextUtils.isEmpty(item.thumbnail))
                {
                    viewHolder.imageView.setImageBitmap(ImageUtil.getThumbFromBase64Data(item.thumbnail));
                }
                else
                {
                    viewHolder.imageView.setImageBitmap(null);
                    LogUtil.w(TAG, "thumbnail is null :" + item.index + " " + item.url);
                }
            }

            return convertView;
        }

    }

    /**
     * Must run after chatMsgTV is set, since both handlers write to it.
     */
    public void setListenerForSmileyPanel()
    {
        setOnDelBtnClickListener();
        setOnItemSelectListener();
    }

    /**
     * true reloads from the server only, with the arguments false, true; false reloads from the
     * local store only, with true, false.
     */
    public void reloadCustomEmoji(boolean fromServer)
    {
        if (fromServer)
        {
            new CustomEmojiLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, false, true);
        }
        else
        {
            new CustomEmojiLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, true, false);
        }
    }

    /**
     * params[0] asks for the local list, which is published to the UI thread and applied through
     * initCustom. params[1] asks for a server sync, whose merged result is applied in
     * onPostExecute.
     */
    class CustomEmojiLoadTask extends AsyncTask<Boolean, List<CustomEmojiItem>, ReturnMessage>
    {
        boolean fromLocal;

        boolean fromServer;

        @Override
        protected ReturnMessage doInBackground(Boolean... params)
        {
            fromLocal = params[0];
            if (fromLocal)
            {
                List<CustomEmojiItem> data = AppFactory.getExpressionDAO().getExpressions();
                publishProgress(data);
            }
            fromServer = params[1];
            if (fromServer)
            {
                // The last stored sync time for 'e' and the current user is sent as the starting
                // point; the second argument is 0 when such a time exists and 1 otherwise.
                long time = AppFactory.getTimestampDAO().queryMax('e', MyApplication.getInstance().getAppUserId());
                ReturnMessage result = UCClient.getInstance().getExpressionList(time, time > 0 ? 0 : 1);
                if (result.isSuccessFul())
                {
                    long curtime = System.currentTimeMillis();
                    if (result.other != null)
                    {
                        // The server-supplied time, when present, replaces the local clock as the
                        // next sync point.
                        curtime = (Long) result.other;
                    }
                    AppFactory.getTimestampDAO().insertOrUpdate('e', MyApplication.getInstance().getAppUserId(), curtime);
                    if (result.body != null)
                    {
                        List<CustomEmojiItem> list = (List<CustomEmojiItem>) result.body;
                        if (!list.isEmpty())
                        {
                            // New items are saved, then the whole stored list is re-read, so the
                            // panel shows the merged set and not only the new items.
                            AppFactory.getExpressionDAO().saveExpressions(list);
                            List<CustomEmojiItem> data = AppFactory.getExpressionDAO().getExpressions();
                            result.body = data;
                            return result;
                        }
                    }
                }
                else
                {
                    LogUtil.w(TAG, "CustomEmojiLoadTask-> return  err");
                }

            }
            // Null, returned when nothing new arrived or the call failed, leaves the panel
            // unchanged in onPostExecute.
            return null;
        }

        @Override
        protected void onProgressUpdate(List<CustomEmojiItem>... values)
        {
            if (values != null)
            {
                // refresh is passed only for a local-only load; a load that includes the server
                // refreshes from onPostExecute.
                initCustom(values[0], fromLocal && !fromServer ? true : false);
            }
        }

        @Override
        protected void onPostExecute(ReturnMessage result)
        {
            if (result != null && result.isSuccessFul())
            {
                initCustom((List<CustomEmojiItem>) result.body, true);
            }
        }
    }
}
