/*
 * Renders inbox rules as list rows with a title and entry and delete buttons, forwarding button
 * clicks to an OnItemClickListener. Rows are recycled through a ViewHolder stored as the row's
 * tag, and each button carries its row position as a tag so the click listeners, created once per
 * inflated row, resolve whichever item the row currently shows. setDataSet replaces the contents
 * and sends a single change notification.
 */
package com.sellelor.tasksdk.ui.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.InboxRule;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.List;

public class InboxRuleListAdapter extends ArrayAdapter<InboxRule> {

    /**
     * Used for inflating rows and formatting the title string.
     */
    private Context context;
    /**
     * Must be set through setOnItemClickListener before any button is clicked, since the click
     * handlers call it without a null check.
     */
    private OnItemClickListener onItemClickListener;
    /**
     * The row layout id passed by the caller; it must contain the title and both button ids looked
     * up in getView.
     */
    private int itemResourceId;

    public InboxRuleListAdapter(Context context, int itemResourceId) {
        super(context, itemResourceId);
        this.context = context;
        this.itemResourceId = itemResourceId;
        // Automatic notification is off so clear and addAll in setDataSet don't each refresh the
        // list; setDataSet notifies once itself.
        setNotifyOnChange(false);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final InboxRule item = getItem(position);
        if (convertView == null) {
            // Inflated without a parent; the view lookups and listener creation below happen only
            // for new rows, not recycled ones.
            convertView = LayoutInflater.from(context).inflate(itemResourceId, null, false);
            holder = new ViewHolder();
            holder.titleTV = (TextView) convertView.findViewById(R.id.ts_setting_inbox_rule_item_title);
            holder.entryBTN = (Button) convertView.findViewById(R.id.ts_setting_inbox_rule_item_entry_button);
            holder.entryBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // The position is read from the tag at click time, so a recycled row reports
                    // the item it shows now rather than the one it was created for.
                    InboxRule itemData = getItem((Integer) v.getTag());
                    if (itemData != null) {
                        onItemClickListener.onItemEntryClick(itemData);
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            holder.deleteBTN = (Button) convertView.findViewById(R.id.ts_setting_inbox_rule_item_delete_button);
            holder.deleteBTN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    InboxRule itemData = getItem((Integer) v.getTag());
                    if (itemData != null) {
                        onItemClickListener.onItemDeleteClick(itemData);
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Recycled rows must act on the row's current position
        holder.entryBTN.setTag(position);
        holder.deleteBTN.setTag(position);

        // The title is set only when both the manager's name and the folder's name are present;
        // otherwise it is cleared.
        if (item != null && item.fromManager != null && item.fromManager.userName != null
                && item.targetFolder != null && item.targetFolder.folderName != null) {
            String title = context.getString(R.string.ts_setting_inbox_rule_item, item.fromManager.userName, item.targetFolder.folderName);
            holder.titleTV.setText(title);
        } else {
            holder.titleTV.setText("");
        }

        return convertView;
    }

    public void setDataSet(List<InboxRule> inboxRules) {
        // A null list is ignored, leaving the current rows in place; an empty list clears them.
        if (inboxRules != null) {
            clear();
            addAll(inboxRules);
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Caches the row's views so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView titleTV;
        Button entryBTN;
        Button deleteBTN;
    }

    interface OnItemClickListener {
        void onItemEntryClick(InboxRule inboxRule);

        void onItemDeleteClick(InboxRule inboxRule);
    }
}
