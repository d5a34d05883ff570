/*
 * Shows icon, title and unread-count entries in a PopupWindow that drops down below an anchor
 * view. The constructor inflates the list, wraps it in a focusable, outside-touchable popup, and
 * fills an adapter with the given items. A tap looks up the item in the adapter, hands it to the
 * listener, and then dismisses the popup. Two flags control drawing: icon visibility is applied
 * when a row view is first inflated, and unread visibility is applied each time a row is bound.
 */
package com.sellelor.base.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellelor.base.R;
import com.sellelor.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.List;

/**
 * Popup Menu
 * 
 * <br>
 * Class: PopupMenu <br>
 */
@NBSInstrumented
public class PopupMenu implements AdapterView.OnItemClickListener {
    private static final String TAG = PopupMenu.class.getSimpleName();
    /**
     * Icons are shown and unread badges hidden unless the setters change these defaults.
     */
    private boolean iconVisible = true;
    private boolean unreadVisible = false;
    private Context context;
    private ListView mListView;
    private PopupWindow pop;
    private List<PopupMenuItem> menuList;
    private PopupMenuAdapter mAdapter;
    private OnMenuItemClickListener menuListener;

	/**
	 * PopupMenu constructor
	 * 
	 * @param context
	 *            Context
	 * @param menuList
	 *            List<PopupMenuItem>
	 * @param menuListener
	 *            OnMenuItemClickListener
	 */
	public PopupMenu(Context context, List<PopupMenuItem> menuList,
			OnMenuItemClickListener menuListener) {
		this.context = context;
		this.menuList = menuList;
		this.menuListener = menuListener;
		initView();
	}

    private void initView() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.base_popup_menu_list, null);
		mListView = (ListView) view.findViewById(R.id.base_popup_menu_list_view);
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A PopupWindow needs a background drawable for outside touches and the back key to
		// dismiss it. Being focusable lets it receive that back key.
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		mListView.setOnItemClickListener(this);
		mAdapter = new PopupMenuAdapter(context);
		// The items are copied into the adapter, so later changes to menuList do not appear in the
		// popup.
		mAdapter.addAll(menuList);
        mListView.setAdapter(mAdapter);
    }

    /**
     * setIconVisible
     * 
     * @param visible boolean is visible
     */
    public void setIconVisible(boolean visible) {
        // Read only when a row view is inflated. Recycled rows keep the visibility they were
        // created with, so call this before show.
        this.iconVisible = visible;
    }

    /**
     * setUnreadVisible
     * 
     * @param visible boolean is visible
     */
    public void setUnreadVisible(boolean visible) {
        // Read on every row bind, so the change shows the next time rows are drawn.
        this.unreadVisible = visible;
    }

    /**
     * onItemClick
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// The listener runs before dismiss, so it sees the popup still showing. Both return paths
    	// call onItemClickExit to pair with the enter call.
    	NBSActionInstrumentation.onItemClickEnter(view, position, this);
        PopupMenuItem mItem = mAdapter.getItem(position);
        if (null == mItem) {
            LogUtil.e(TAG, "not found item at pos: %d", position);
        	NBSActionInstrumentation.onItemClickExit();
            return;
        }

        if (null != menuListener) {
            menuListener.onMenuItemClick(view, position, mItem);
        }

        pop.dismiss();

        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * show PopupMenu
     * 
     * @param anchor the view on which to pin the popup window
     */
    public void show(View anchor) {
        // The popup opens below the anchor at full parent width and the height of its content.
        pop.showAsDropDown(anchor);
    }

    /**
     * MenuItemHolder
     * 
     * <br>
     * Class: MenuItemHolder <br>
     */
    class MenuItemHolder {
        /**
         * Caches the row's three child views in the row tag so binding does no view lookups.
         */
        ImageView iconIV;
        TextView titleTV;
		TextView unreadTV;
    }

    /**
     * menu Item Click Listener.
     * 
     */
    public static interface OnMenuItemClickListener {
        void onMenuItemClick(View view, int position, PopupMenuItem item);
    }
    
    /**
     * PopupMenuItem
     * 
     * <br>
     * Class: PopupMenuItem <br>
     */
    public static class PopupMenuItem {
        /**
         * Both resource ids are passed straight to setImageResource and setText, so they must be
         * valid drawable and string ids.
         */
        public int iconResId;
        public int titleResId;
        public int unreadCount;

        /**
         * PopupMenuItem consctructor
         * 
         * @param iconResId
         * @param titleResId
         * @param unreadCount
         */
        public PopupMenuItem(int iconResId, int titleResId, int unreadCount) {
            this.iconResId = iconResId;
            this.titleResId = titleResId;
            this.unreadCount = unreadCount;
        }

        @Override
        public String toString() {
            return "PopupMenuItem{" + "iconResId=" + iconResId + ", titleResId=" + titleResId
                    + ", unreadCount=" + unreadCount + '}';
        }
    }

    /**
     * PopupMenuAdapter
     * 
     * <br>
     * Class: PopupMenuAdapter <br>
     */
    public class PopupMenuAdapter extends ArrayAdapter<PopupMenuItem> {

        public PopupMenuAdapter(Context context) {
            super(context, 0);
        }

		/**
		 * The count text is always set, but the badge is visible only when unreadVisible is true
		 * and the count is above 0. With the flag on, a count of 3 shows "3", while a count of 0
		 * stays hidden.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItemHolder holder;
			if (null == convertView) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.base_popup_menu_item, null, false);
				holder = new MenuItemHolder();

				holder.iconIV = (ImageView) convertView
						.findViewById(R.id.base_pmenu_item_icon_iv);
				holder.titleTV = (TextView) convertView
						.findViewById(R.id.base_pmenu_item_title_tv);
				holder.unreadTV = (TextView) convertView
						.findViewById(R.id.base_pmenu_item_num_tv);

				holder.iconIV.setVisibility(iconVisible ? View.VISIBLE
						: View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (MenuItemHolder) convertView.getTag();
			}

			PopupMenuItem item = getItem(position);
			holder.iconIV.setImageResource(item.iconResId);
			holder.titleTV.setText(item.titleResId);
			holder.unreadTV.setText(String.valueOf(item.unreadCount));

			int visibility = unreadVisible && (item.unreadCount > 0) ? View.VISIBLE
					: View.GONE;
			holder.unreadTV.setVisibility(visibility);

			return convertView;
		}
    }

}
