/*
 * Shows a list of strings in a dialog pinned to the bottom of the screen, full width over a dimmed
 * backdrop, with a cancel text below the list. All constructors chain to the three-argument one,
 * which stores the context, list and listener and then runs init. init sets up the window,
 * inflates the content, and binds the list through setMenuList. Tapping a row dismisses the dialog
 * and passes the row position and its string, read from the menuList field, to the listener.
 * Tapping outside or on the cancel text only dismisses the dialog.
 */
package com.sellelor.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.base.R;
import com.sellelor.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.List;

/**
 * bottom menu
 * 
 * <br>
 * Class: BottomMenu <br>
 */
@NBSInstrumented
public class BottomMenu extends Dialog implements AdapterView.OnItemClickListener {
    private static final String TAG = BottomMenu.class.getSimpleName();
    private Context mContext;

    private ListView mListView;
    private List<String> menuList;
    private MenuItemAdapter mAdapter;
    private OnMenuItemClickListener menuItemListener;

    public BottomMenu(Context context) {
        this(context, null);
    }

    public BottomMenu(Context context, List<String> menuList) {
        this(context, menuList, null);
    }

    /**
     * BottomMenu constructor
     * 
     * @param context Context
     * @param menuList the menu list
     * @param menuListener OnMenuItemClickListener
     */
    public BottomMenu(Context context, List<String> menuList, OnMenuItemClickListener menuListener) {
        super(context);
        this.mContext = context;
        this.menuList = menuList;
        this.menuItemListener = menuListener;
        init();
    }

    /**
     * initWindow has to run before setContentView because requestWindowFeature only takes effect
     * before content is set. mListView must be assigned before setMenuList, which calls setAdapter
     * on it.
     */
    private void init() {
        initWindow();

        View view = View.inflate(mContext, R.layout.base_bottom_menu_list, null);
        setCanceledOnTouchOutside(true);
        setContentView(view);
        mListView = (NoScrollListView) view.findViewById(R.id.base_bottom_menu_lv);
        mListView.setOnItemClickListener(this);

        TextView tvCancel = (TextView) view.findViewById(R.id.base_bottom_menu_cancel_tv);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        setMenuList(menuList);
    }

    private void initWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Padding, background, fullscreen and soft-input settings are applied to the dialog's own
        // window, so they affect only this dialog and not the activity behind it.
        Window window = getWindow();
        // 去除掉背景的padding
        window.getDecorView().setPadding(0, 0, 0, 0);
        // 全屏展示
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 透明背景
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // 隐藏软键盘并平移窗口
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // dimAmount 0.5 darkens what is behind the dialog halfway between clear and black. Full
        // width, content height and bottom gravity together make the dialog sit as a sheet along
        // the bottom edge.
        WindowManager.LayoutParams params = window.getAttributes();
        // 设置对话框的背景的亮度值
        params.dimAmount = 0.5f;
        // 设置对话框的大小
        mContext.getResources().getDisplayMetrics();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;

        window.setAttributes(params);
        window.setWindowAnimations(R.style.BottomMenuPopStyle);
    }

    /**
     * The dialog is dismissed before the list is checked, so a tap always closes the menu even
     * when no item can be reported. Every return path calls onItemClickExit, so each enter call is
     * paired with an exit.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        if (isShowing()) {
            dismiss();
        }
        if (null == menuList || menuList.isEmpty()) {
            Log.e(TAG, "invalid menulist empty");
            NBSActionInstrumentation.onItemClickExit();
            return;
        }
        // The position is used to index menuList directly, not the adapter. This works because
        // setMenuList always builds the adapter from the same list it stores.
        String item = menuList.get(position);
        if (null == menuItemListener) {
            Log.e(TAG, "invalid menuItemListener not set");
        } else {
            menuItemListener.onMenuItemClick(view, position, item);
        }

        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * menu Item Click Listener.
     * 
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(View view, int position, String item);
    }

    /**
     * Passes 0 as the row layout because getView inflates its own layout. The items are added into
     * the adapter's own storage, so later edits to the caller's list are not shown until
     * setMenuList runs again.
     */
    private class MenuItemAdapter extends ArrayAdapter<String> {

        public MenuItemAdapter(Context context) {
            super(context, 0);
        }

        public MenuItemAdapter(Context context, List<String> objects) {
            super(context, 0);
            if (objects != null) {
                addAll(objects);
            }
        }

        /**
         * On first inflation the title TextView is stored as the row's tag, so recycled rows get
         * it back without calling findViewById again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogUtil.v(TAG, "getView->position: %d", position);

            TextView titleTV;

            if (null == convertView) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.base_bottom_menu_item,
                        null, false);
                titleTV = (TextView) convertView.findViewById(R.id.base_bottom_menu_item_tv);
                convertView.setTag(titleTV);
            } else {
                titleTV = (TextView) convertView.getTag();
            }

            String menuTitle = getItem(position);
            titleTV.setText(menuTitle);

            return convertView;
        }
    }

    public OnMenuItemClickListener getMenuItemListener() {
        return menuItemListener;
    }

    /**
     * The listener is read at click time, so a replacement set while the dialog is showing handles
     * the next tap.
     */
    public void setMenuItemListener(OnMenuItemClickListener menuItemListener) {
        this.menuItemListener = menuItemListener;
    }

    public List<String> getMenuList() {
        return menuList;
    }

    /**
     * set menulist
     * 
     * @param menuList the menu list
     */
    public void setMenuList(List<String> menuList) {
        // A fresh adapter is built on every call. A null list yields an empty adapter, and in that
        // case onItemClick only logs and returns.
        this.menuList = menuList;

        mAdapter = new MenuItemAdapter(mContext, menuList);
        mListView.setAdapter(mAdapter);
    }

}
