/*
 * Builds the rows of a menu shown in a dialog. Each row is a radio button labelled from a list of
 * string resource ids, a list of texts, or both joined. When the id list is non-empty it decides
 * the count, the item and the id; otherwise the text list does. A tapped row calls the menu
 * listener with the dialog and either the row's resource id or its position. The cancel row is
 * given its own layout and view type.
 */
package com.sellelor.uc.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.base.util.VerifyUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.List;

public class  ChatMsgMenuAdapter extends BaseAdapter
{

    /**
     * String resource ids; each serves both as the label source and as the value passed on click.
     */
    private List<Integer> menuIdList;
    //菜单上显示的具体内容
    private List<String> menuContentList;
    private Dialog dialog;
    private Context context;
    private OnMenuClickListener listener;

    public ChatMsgMenuAdapter(Dialog dialog, List<Integer> menuIdList, List<String> menuContentList,
            OnMenuClickListener listener)
    {
        this.dialog = dialog;
        this.menuIdList = menuIdList;
        this.listener = listener;
        this.menuContentList = menuContentList;

        if (dialog != null)
        {
            // Strings and layouts are resolved through the dialog's context; with a null dialog it
            // stays null.
            context = dialog.getContext();
        }

    }

    @Override
    public int getCount()
    {
        // The id list wins when non-empty, so with both lists set the text list only adds suffixes
        // and never changes the count.
        return !VerifyUtil.isNullOrEmpty(menuIdList) ? menuIdList.size() : (!VerifyUtil.isNullOrEmpty(menuContentList) ? menuContentList.size()
                : 0);
    }

    @Override
    public Object getItem(int position)
    {
        return (!VerifyUtil.isNullOrEmpty(menuIdList) ? menuIdList.get(position)
                : (!VerifyUtil.isNullOrEmpty(menuContentList) ? menuContentList.get(position) : null));
    }

    @Override
    public long getItemId(int position)
    {
        // With ids present the row id is the resource id itself, which getItemViewType compares
        // against the cancel title's id.
        return (!VerifyUtil.isNullOrEmpty(menuIdList) ? menuIdList.get(position) : position);
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // The cancel row has a layout of its own, so a reused row always has the right layout. A
        // cancel row is recognized by its text matching the cancel title when only texts exist,
        // or by its id equalling the cancel resource id.
        return (VerifyUtil.isNullOrEmpty(menuIdList) && getItem(position) != null
                && getItem(position).equals(MyApplication.getInstance().getString(R.string.msg_cancel_menu_title)))
                || getItemId(position) == R.string.msg_cancel_menu_title ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // The layout is fixed when the row is first created. Binding updates the label and the
            // click target.
            convertView = createItemView(position);
        }

        // Rows made by createItemView always carry a holder tag.
        ChatMagMenuHolder holder = (ChatMagMenuHolder)convertView.getTag();
        setItemcontent(holder, position);
        return convertView;
    }

    private void setItemcontent(ChatMagMenuHolder holder, int position)
    {

        String menuName;
        // With both lists the label is the resource text followed by the content text; for
        // example, id text "Copy" and content " 3" give "Copy 3". Positions past the end of the
        // text list use the resource text alone.
        if (menuContentList != null && position < menuContentList.size())
        {
            if (!VerifyUtil.isNullOrEmpty(menuIdList))
            {
                menuName = context.getString(menuIdList.get(position)) + menuContentList.get(position);
            }
            else
            {
                menuName = menuContentList.get(position);
            }
        }
        else
        {
            menuName = context.getString(menuIdList.get(position));
        }

        if (holder.menuItemRadioBtn != null)
        {
            holder.menuItemRadioBtn.setText(menuName);
            if (!VerifyUtil.isNullOrEmpty(menuIdList))
            {
                // The click value is the resource id when ids exist, otherwise the row position.
                holder.menuItemRadioBtn.setOnClickListener(new OnMenuClick(menuIdList.get(position), listener, dialog));
            }
            else
            {
                holder.menuItemRadioBtn.setOnClickListener(new OnMenuClick(position, listener,dialog));
            }
        }
    }

    private View createItemView(int position)
    {
        ChatMagMenuHolder holder = new ChatMagMenuHolder();
        View convertView;
        // Cancel rows (see getItemViewType) get the cancel layout.
        if (getItemViewType(position) == 1)
        {
            // The layout is chosen by view type, so a recycled row of the other type is never
            // handed back here.
            convertView = LayoutInflater.from(context).inflate(R.layout.chat_msg_menu_cancle_item, null);
        }
        else
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.chat_msg_menu_item, null);
        }

        holder.menuItemRadioBtn = (RadioButton)convertView.findViewById(R.id.menu_item_btn);

        convertView.setTag(holder);

        return convertView;
    }

    final class ChatMagMenuHolder
    {
        RadioButton menuItemRadioBtn;
    }

    /**
     * Carries its own copies of the listener, dialog and click value, fixed when the row is bound.
     */
    @NBSInstrumented()
    class OnMenuClick implements View.OnClickListener
    {
        private OnMenuClickListener listener;
        private int which;
        private Dialog dialog;

        public OnMenuClick(int which, OnMenuClickListener listener, Dialog dialog)
        {
            this.which = which;
            this.listener = listener;
            this.dialog = dialog;
        }

        public void onClick(View v)
        {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            if (listener != null)
            {
                // Passes the dialog along so the listener can use or dismiss it; with no listener
                // the tap does nothing.
                listener.onClick(dialog, which);
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }
}
