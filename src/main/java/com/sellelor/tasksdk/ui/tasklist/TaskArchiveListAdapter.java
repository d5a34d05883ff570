/*
 * Keeps the archived task rows in its own list, which every mutator edits before calling
 * notifyDataSetChanged, while getCount and getItem read from that same list, so the ArrayAdapter's
 * own storage stays empty. Each row view is inflated once, its child views are cached in a holder
 * stored as the view's tag, and each bind fills the title, a disabled completion box and an
 * archive-time subtitle. The manager flag only changes which view type each row reports.
 */
package com.sellelor.tasksdk.ui.tasklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.widget.CircleImageView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.TaskAction;
import com.sellelor.tasksdk.ui.view.TagTextView;
import com.sellelor.tasksdk.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TaskArchiveListAdapter extends ArrayAdapter<TaskAction> {
    /**
     * Log lines are tagged with the archive activity's simple name, not this adapter's.
     */
    private final static String TAG = TaskArchiveListActivity.class.getSimpleName();
    private Context                    context;
    private List<TaskAction> dataList;

    private boolean isManager;

    public final static int ITEM_MENU_TYPE_COMMON  = 0;
    public final static int ITEM_MENU_TYPE_MANAGER = 1;

    public TaskArchiveListAdapter(Context context){
        // Resource id 0 and no backing array are passed because getView and the data overrides
        // below never use the parent's storage.
        super(context,0);
        this.context = context;
        this.dataList = new ArrayList<TaskAction>(0);
    }

    public void setManager(boolean isManager) {
        this.isManager = isManager;
    }

    public boolean isManager() {
        return isManager;
    }

    @Override
    public void add(TaskAction object)
    {
        // Goes through insert at index 0, so each added item appears at the top and null or
        // duplicate items are ignored.
        insert(object,0);
    }

    @Override
    public void insert(TaskAction object,int index)
    {
        // Duplicates are found with contains, so TaskAction equality decides; a rejected item
        // causes no refresh.
        if((object != null) && !dataList.contains(object))
        {
            // The index is clamped: with 3 items, index 7 becomes 3 and appends, and index -2
            // becomes 0.
            if(index < 0)
                index = 0;
            else if(index >= getCount())
                index = getCount();
            dataList.add(index, object);
            notifyDataSetChanged();
        }
    }

    public void setDataSet(Collection<? extends TaskAction> collection){
        // A null collection is only logged and leaves the current rows unchanged, while an empty
        // one clears them.
        if(collection != null)
        {
            dataList.clear();
            dataList.addAll(collection);
            notifyDataSetChanged();
        }else{
            LogUtil.w(TAG, "invalid params of collectoin null");
        }
    }

    @Override
    public void addAll(Collection<? extends TaskAction> collection)
    {
        // Unlike insert, this appends without skipping nulls or duplicates, and an empty or null
        // collection causes no refresh.
        if(!TxtUtil.isEmpty(collection))
        {
            dataList.addAll(collection);
            notifyDataSetChanged();
        }
    }

    @Override
    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public TaskAction getItem(int position) {
        // Returns null instead of throwing when the position is outside 0 to count minus one.
        return (position >= 0 && position < getCount())?dataList.get(position):null;
    }

    @Override
    public int getPosition(TaskAction item) {
        return (item == null)?-1:dataList. indexOf(item);
    }

    @Override
    public void remove(TaskAction object) {
        if(object != null)
        {
            boolean result = dataList.remove(object);
            // The list is refreshed only when an equal item was actually removed.
            if(result)
                notifyDataSetChanged();
        }
    }

    public TaskAction removeByUid(String taskUid)
    {
        if(!TxtUtil.isEmpty(taskUid))
        {
            Iterator<TaskAction> iterator = dataList.iterator();
            TaskAction item ;
            while(iterator.hasNext())
            {
                item = iterator.next();
                // The uid is turned into a string before comparing, so the caller passes its text
                // form; only the first match is removed and returned.
                if(String.valueOf(item.uid).equals(taskUid))
                {
                    iterator.remove();
                    notifyDataSetChanged();
                    return item;
                }
            }
        }
        // Null means the uid was empty or no row matched.
        return null;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every row gets the same type, chosen by the manager flag, so views recycled under one
        // flag are not reused after it changes.
        return isManager?ITEM_MENU_TYPE_MANAGER:ITEM_MENU_TYPE_COMMON;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must cover both menu type constants.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null)
        {
            // Only new views are inflated; recycled ones already carry their holder in the tag.
            convertView = createItemView(context, R.layout.ts_common_task_item);
        }
        TaskActionHolder holder = (TaskActionHolder)convertView.getTag();
        setItemValue(holder, position);
        return convertView;
    }

    public View createItemView(Context context,int layoutId){
        TaskActionHolder holder = new TaskActionHolder();
        LayoutInflater     inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the list view attaches the row itself.
        View               convertView = inflater.inflate(layoutId, null, false);
        holder.completeBox = (CheckBox)convertView.findViewById(R.id.ts_task_item_complete_box);
        holder.starBox = (CheckBox) convertView.findViewById(R.id.ts_task_item_star_box);
        holder.titleTV = (TagTextView)convertView.findViewById(R.id.ts_common_item_title_tv);
        holder.subArea = convertView.findViewById(R.id.ts_common_item_sub_area);
        holder.subTitleTV = (TextView)convertView.findViewById(R.id.ts_common_item_subtitle_tv);
        holder.mfNameTv = (TextView) convertView.findViewById(R.id.tv_mf_name);
        holder.commentIcon = (ImageView) convertView.findViewById(R.id.ts_task_item_comment_icon);
        holder.attachIcon = (ImageView) convertView.findViewById(R.id.ts_task_item_attach_icon);
        holder.avatarIV = (CircleImageView)convertView.findViewById(R.id.ts_common_item_avatar_iv);
        holder.progressArea = convertView.findViewById(R.id.ts_common_item_progress_area);
        holder.unreadTV = (TextView)convertView.findViewById(R.id.ts_common_item_unread_tv);

        // Visibility is set once here because setItemValue never touches these views, so recycled
        // rows keep these defaults.
        holder.subTitleTV.setVisibility(View.VISIBLE);
        holder.subArea.setVisibility(View.VISIBLE);
        holder.starBox.setVisibility(View.GONE);
        holder.attachIcon.setVisibility(View.GONE);
        holder.commentIcon.setVisibility(View.GONE);
        holder.mfNameTv.setVisibility(View.GONE);
        holder.avatarIV.setVisibility(View.GONE);
        holder.unreadTV.setVisibility(View.GONE);

        convertView.setTag(holder);
        return convertView;
    }

    public void setItemValue(TaskActionHolder holder,int position)
    {
        TaskAction object = getItem(position);
        holder.titleTV.setText(object.taskName);
        holder.completeBox.setChecked(object.isComplete);
        // The box only shows the archived completion state and cannot be toggled from the list.
        holder.completeBox.setEnabled(false);
        // The subtitle text comes from the action time and the acting user id.
        TimeUtil.setArchiveTime(context, holder.subTitleTV, object.actionTime, object.actionUserId);
    }

    private class TaskActionHolder{
        public TagTextView titleTV;
        public CheckBox    completeBox;
        public TextView    subTitleTV;
        public TextView    mfNameTv;
        public ImageView   commentIcon;
        public View progressArea;
        public CheckBox starBox;
        public ImageView attachIcon;
        public CircleImageView avatarIV;
        public View subArea;
        public TextView unreadTV;
    }
}
