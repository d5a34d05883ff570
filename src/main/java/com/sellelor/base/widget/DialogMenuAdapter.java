/*
 * Turns a list of string resource ids into dialog menu rows. Each row is a RadioButton whose text
 * is the resolved string plus an optional suffix taken from a parallel content list. When the
 * cancel row is enabled, the cancel title id is appended to the id list given to the constructor,
 * so it becomes the last row and uses its own layout and view type. A shared click listener reads
 * the id from the clicked button's tag: the cancel id dismisses the dialog, and any other id is
 * passed with the dialog to the OnMenuClickListener. Inflation and string lookup use the dialog's
 * context.
 */
package com.sellelor.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.sellelor.base.R;
import com.sellelor.base.util.TxtUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.List;

public class DialogMenuAdapter extends BaseAdapter {
    private boolean isCancelMenuVisible = true;
    private OnMenuClickListener listener;
    private List<Integer> menuIdList;
    private List<String> menuContentList;
    private Context context;
    private Dialog dialog;

    /**
     * The cancel id is added to the list object passed in, so the caller's list grows by one. For
     * example, ids [A, B] become [A, B, cancel] and getCount returns 3.
     */
    public DialogMenuAdapter(Dialog dialog, List<Integer> menuIds, List<String> menuContentList, OnMenuClickListener listener, boolean bCancleMenuVisible) {
        this.dialog = dialog;
        this.menuIdList = menuIds;
        this.listener = listener;
        this.menuContentList = menuContentList;
        this.isCancelMenuVisible = bCancleMenuVisible;
        if (isCancelMenuVisible) {
            this.menuIdList.add(R.string.base_menu_dialog_cancel_title);
        }

        if (null != dialog) {
            context = dialog.getContext();
        }
    }
    
    /**
     * The tag holds the row's string resource id. It is set when the row is created and again on
     * every bind, so a recycled button reports the id of the row it currently shows.
     */
    private View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	NBSActionInstrumentation.onClickEventEnter(v, this);
            Integer menuStrID = (Integer) v.getTag();
            if (menuStrID == R.string.base_menu_dialog_cancel_title) {
                dialog.dismiss();
            } else if (listener != null) {
                listener.onClick(dialog, menuStrID);
            }
        	NBSActionInstrumentation.onClickEventExit();
        }
    };
    
    public interface OnMenuClickListener {
        public abstract void onClick(Dialog dlg, int item);
    }
    
    @Override
    public int getCount() {
        return TxtUtil.isEmpty(menuIdList) ? 0 : menuIdList.size();
    }

    @Override
    public Object getItem(int position) {
        return TxtUtil.isEmpty(menuIdList) ? null : menuIdList.get(position);
    }

    /**
     * The row id is the string resource id itself, not the position.
     */
    @Override
    public long getItemId(int position) {
        return menuIdList.get(position);
    }

    /**
     * Cancel rows return type 1 and all others type 0. This keeps both values below the count of
     * 2, and the list recycles a cancel row only into another cancel row.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return menuIdList.get(position) == R.string.base_menu_dialog_cancel_title ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = createItemView(position);
        }
        ChatMagMenuHolder holder = (ChatMagMenuHolder) convertView.getTag();
        setItemContent(holder, position);
        return convertView;
    }

    /**
     * The suffix is matched by position. If the content list is shorter than the id list, rows
     * past its end show only the resolved id text; with one suffix and ids [A, cancel], A gets the
     * suffix and cancel does not.
     */
    private void setItemContent(ChatMagMenuHolder holder, int position) {
        String menuName = "";
        if (null != menuContentList && position < menuContentList.size()) {
            menuName = context.getString(menuIdList.get(position)) + menuContentList.get(position);
        } else {
            menuName = context.getString(menuIdList.get(position));
        }
        if (holder.menuItemRadioBtn != null) {
            holder.menuItemRadioBtn.setText(menuName);
            holder.menuItemRadioBtn.setTag(menuIdList.get(position));
        }

    }

    /**
     * The holder's button reference is checked for null because the row layout may not contain the
     * button id; in that case the row shows no text and has no click handling.
     */
    private View createItemView(int position) {

        ChatMagMenuHolder holder = new ChatMagMenuHolder();

        Integer menuStrID = menuIdList.get(position);
        View convertView;
        // The cancel row uses its own layout. The click tag is refreshed each time a row is
        // bound.
        if (menuStrID == R.string.base_menu_dialog_cancel_title) {
            convertView = LayoutInflater.from(context).inflate(R.layout.base_menu_dialog_cancle_item, null);
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.base_menu_dialog_item, null);
        }

        holder.menuItemRadioBtn = (RadioButton) convertView.findViewById(R.id.base_menu_item_btn);

        if (holder.menuItemRadioBtn != null) {
            holder.menuItemRadioBtn.setTag(menuStrID);
            holder.menuItemRadioBtn.setOnClickListener(menuListener);
        }

        convertView.setTag(holder);
        return convertView;

    }

    final class ChatMagMenuHolder {

        RadioButton menuItemRadioBtn;

    }

    /**
     * This only stores the flag. Whether the cancel id is in the list was decided in the
     * constructor.
     */
    public void setCancelMenuVisible(boolean visible) {
        this.isCancelMenuVisible = visible;
    }

    /**
     * The new list is used exactly as given: no cancel id is appended to it.
     */
    public void setMenuIdList(List<Integer> menuIdList) {
        this.menuIdList = menuIdList;
    }
}
