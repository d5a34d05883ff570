/*
 * Shows a grid of media menu entries and passes a tapped entry to the registered click listener.
 * Construction inflates the layout, wires the grid to its adapter, and then loads five default
 * entries. setFuncConfig rebuilds the visible set from the config flags, and setMenuListData
 * replaces it with a caller's list. Both paths go through updateMenuData, which sizes the columns
 * and hands the list to the adapter. The five MediaMenu fields keep the default entries, so a
 * later config reuses the same objects.
 */
package com.sellelor.library.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.config.ChatFuncConfig;
import com.sellelor.library.im.listener.OnMediaPanelClickListener;
import com.sellelor.library.im.media.SelectForWhat;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.List;

public class ChatMediaPanel extends LinearLayout
{
    private static final String TAG = "ChatMediaPanel";

    private Context mContext;

    private GridView gridView;

    private ChatMediaPanelAdapter adapter;

    private OnMediaPanelClickListener menuClickListener;

    /** 表情键盘 */
    private SmileyPanel smileyPanel;

    /** 聊天功能控制 */
    private ChatFuncConfig funcConfig;

    private boolean onlyPicture;

    /** 当前拍摄的视频名称 */
    private String curShootFileName;

    /** 目前的用途 */
    private SelectForWhat selectForWhat;

    /** 会议 */
    private MediaMenu confChatMedia;

    /** 照片 */
    private MediaMenu photoChatMedia;

    /** 拍摄 */
    private MediaMenu shootChatMedia;

    /** 电话 */
    private MediaMenu callChatMedia;

    /** 云文件 */
    private MediaMenu cloudChatMedia;

    public ChatMediaPanel(Context context)
    {
        this(context, null);
    }

    public ChatMediaPanel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.im_chat_media_panel, this, true);
        initGridView();
        initData();
    }

    /**
     * This constructor and the three-argument one inflate the layout and fill the grid, and the
     * one-argument constructor delegates here. initGridView must run before initData, because updateMenuData
     * writes into gridView and adapter.
     */
    public ChatMediaPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.im_chat_media_panel, this, true);
        initGridView();
        initData();
    }

    /**
     * 设置数据
     * 
     * @param menuList 自定义数据列表
     */
    public void setMenuListData(List<MediaMenu> menuList)
    {
        // Empty input is only logged and the current menu stays. Non-empty input replaces the
        // whole menu, including the defaults.
        if (TxtUtil.isEmpty(menuList))
        {
            LogUtil.w(TAG, "Invalid params of menuList empty: %s", menuList);
        }
        else
        {
            updateMenuData(menuList);
        }
    }

    /**
     * Builds the five default entries with ids 1 to 5 and keeps each one in a field, so
     * configMenuData can later pick from the same objects. The ids also set the display order,
     * because the adapter sorts by id.
     */
    private void initData()
    {
        List<MediaMenu> list = new ArrayList<>();

        confChatMedia = new MediaMenu(1, R.drawable.im_app_panel_conf, R.string.im_chat_media_conf_label);
        list.add(confChatMedia);

        photoChatMedia = new MediaMenu(2, R.drawable.im_app_panel_pic, R.string.im_chat_media_photo_label);
        list.add(photoChatMedia);

        shootChatMedia = new MediaMenu(3, R.drawable.im_app_panel_video, R.string.im_chat_media_shoot_label);
        list.add(shootChatMedia);

        callChatMedia = new MediaMenu(4, R.mipmap.app_panel_phone_call,
            R.string.im_chat_media_audiocall_label);
        list.add(callChatMedia);

        cloudChatMedia = new MediaMenu(5, R.drawable.im_app_panel_cloud, R.string.im_chat_media_cloud_label);
        list.add(cloudChatMedia);

        updateMenuData(list);
    }

    private void initGridView()
    {
        gridView = (GridView)findViewById(R.id.gridView);

        // Looks up the tapped entry by grid position, which follows the adapter's id-sorted order,
        // and passes it on. When no listener is set, the tap is only logged.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                MediaMenu menu = adapter.getItem(position);
                LogUtil.i(TAG, "onItemClick->menu: %s", menu);

                if (menuClickListener != null)
                {
                    menuClickListener.onMenuItemClick(menu);
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });

        // The adapter is assigned after the click listener is installed, but the listener reads it
        // only when a tap happens, and the adapter is set by then.
        adapter = new ChatMediaPanelAdapter(mContext);
        gridView.setAdapter(adapter);
    }

    public OnMediaPanelClickListener getMenuClickListener()
    {
        return menuClickListener;
    }

    public void setMenuClickListener(OnMediaPanelClickListener menuClickListener)
    {
        this.menuClickListener = menuClickListener;
    }

    /**
     * Empty lists are rejected before they reach the adapter, so once the defaults are loaded the
     * adapter keeps at least one entry.
     */
    public boolean isAvailable()
    {
        return !adapter.isEmpty();
    }

    public String getCurShootFileName()
    {
        return curShootFileName;
    }

    public void setCurShootFileName(String curShootFileName)
    {
        this.curShootFileName = curShootFileName;
    }

    public SmileyPanel getSmileyPanel()
    {
        return smileyPanel;
    }

    public void setSmileyPanel(SmileyPanel smileyPanel)
    {
        this.smileyPanel = smileyPanel;
    }

    public void setSelectForWhat(SelectForWhat selectForWhat)
    {
        this.selectForWhat = selectForWhat;
    }

    public ChatFuncConfig getFuncConfig()
    {
        return funcConfig;
    }

    /**
     * The menu is rebuilt at once from the default entry fields, which initData has already filled
     * during construction. A null config leaves the current menu unchanged.
     */
    public void setFuncConfig(ChatFuncConfig funcConfig)
    {
        this.funcConfig = funcConfig;
        configMenuData();
    }

    public boolean isOnlyPicture()
    {
        return onlyPicture;
    }

    /**
     * Adds an entry only for each enabled feature. Photo and shoot also need fileSendAvailable
     * plus a matching select or capture flag. For example, with only cloudFileAvailable,
     * fileSendAvailable and imageCaptureAvailable set, the list gets cloud and then shoot, and the
     * grid shows shoot (id 3) before cloud (id 5) after the adapter sorts by id.
     */
    private void configMenuData()
    {
        if (funcConfig != null)
        {
            // The capacity of 2 is only a starting size. The list grows to five entries when every
            // flag qualifies.
            List<MediaMenu> menuList = new ArrayList<>(2);
            if (funcConfig.cloudFileAvailable)
            {
                menuList.add(cloudChatMedia);
            }
            if (funcConfig.fileSendAvailable)
            {
                if (funcConfig.imageSelectAvailable || funcConfig.videoSelectAvailable)
                {
                    menuList.add(photoChatMedia);
                }
            }
            if (funcConfig.fileSendAvailable)
            {
                if (funcConfig.imageCaptureAvailable || funcConfig.videoCaptureAvailable)
                {
                    menuList.add(shootChatMedia);
                }
            }
            if (funcConfig.callPhoneAvailable)
            {
                menuList.add(callChatMedia);
            }
            if (funcConfig.confAddAvailable)
            {
                menuList.add(confChatMedia);
            }

            // If no flag qualifies, the list is empty, and updateMenuData logs it and keeps the
            // previous entries.
            updateMenuData(menuList);
        }
    }

    /**
     * The column count is the entry count capped at four. Three entries give three columns in one
     * row. Five entries give four columns, and the fifth entry wraps to a second row.
     */
    private void updateMenuData(List<MediaMenu> menuList)
    {
        if (menuList.isEmpty())
        {
            LogUtil.w(TAG, "invalid params of menuList empty");
        }
        else
        {
            final int maxColumns = 4;
            int columnCount = menuList.size() <= maxColumns ? menuList.size() : maxColumns;
            gridView.setNumColumns(columnCount);
            // The adapter keeps this list object and sorts it in place by id.
            adapter.setDataSet(menuList);
        }
    }

    /**
     * The position refers to the adapter's id-sorted order, not to the order in which the list was
     * supplied. An out-of-range position throws from List.get.
     */
    public MediaMenu getMenuItem(int position)
    {
        return adapter.getItem(position);
    }

    /**
     * Holds a menu id plus a drawable resource id and a string resource id. The adapter binds the
     * two resources into a grid cell and sorts entries by the id.
     */
    public static class MediaMenu
    {
        public int id;

        public int imgId;

        public int txtId;

        public MediaMenu(int id, int imgId, int txtId)
        {
            this.id = id;
            this.imgId = imgId;
            this.txtId = txtId;
        }

        @Override
        public String toString()
        {
            return "MediaMenu{" + "id=" + id + ", imgId=" + imgId + ", txtId=" + txtId + '}';
        }
    }
}
