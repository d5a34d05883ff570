/*
 * Backs a list of subtask rows. It keeps its own list, which setDataSet refills by copying and add
 * extends, and it finds or removes entries by uid. getView inflates a row or reuses one, then
 * binds the completion box, the name colour and an optional extra area with the executor, the
 * deadline and a relevance icon. Checkbox changes go through one shared listener, which reads the
 * row position stored on the box as a tag and forwards it to OnCompleteBoxChangeListener.
 * Relevance icon clicks forward the subtask's uid instead.
 */
package com.sellelor.tasksdk.ui.task;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.widget.CircleImageView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.TimeUtil;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubTaskAdapter extends BaseAdapter
{
	private static final String TAG = SubTaskAdapter.class.getSimpleName();
	private Context context;
	private SlideAndDragListView listView;
	private List<SubTask> list;
	private OnCompleteBoxChangeListener checkListener;
	private OnRelevanceClickListener relevanceClickListener;

	/**
	 * When true, rows are bound with their completion box disabled. It is read only while binding,
	 * so rows already on screen keep their state until they are bound again.
	 */
	private boolean readOnlyMode;
    
    public SubTaskAdapter(Context context, SlideAndDragListView listView)
    {
        this.context = context;
        this.listView = listView;
        this.list = new ArrayList<>();
    }

	public OnCompleteBoxChangeListener getCheckListener()
	{
		return checkListener;
	}

	public void setCheckListener(OnCompleteBoxChangeListener listener)
	{
		this.checkListener = listener;
	}

	public void setOnRelevanceClickListener(OnRelevanceClickListener listener)
	{
		this.relevanceClickListener = listener;
	}

	public void setReadOnlyMode(boolean readOnlyMode)
	{
		this.readOnlyMode = readOnlyMode;
	}
	
    @Override
    public int getCount()
    {
        return list.size();
    }
    
    @Override
    public SubTask getItem(int position)
    {
    	// Returns null instead of throwing for positions out of range, such as -1 or getCount().
    	SubTask task = null;
		if (position >= 0 && position < getCount())
		{
			task = list.get(position);
		}
    	return task;
    }
    
    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids of later items shift when an item is removed.
        return position;
    }
    
    public void add(SubTask task)
    {
        list.add(task);
        notifyDataSetChanged();
    }

	/**
	 * Linear search that returns the first subtask whose uid matches, or null. uid must be
	 * non-null because equals is called on it.
	 */
	public SubTask queryByUid(String uid)
	{
		SubTask result = null;
		for (Iterator iterator = list.iterator(); iterator.hasNext();)
		{
			final SubTask task = (SubTask) iterator.next();
			if (uid.equals(task.uid))
			{
				result = task;
				break;
			}
		}
		return result;
	}

	public void deleteByUid(String uid)
	{
		// Removes only the first match and refreshes only if something was removed.
		// iterator.remove lets the list change during the loop.
		for (Iterator iterator = list.iterator(); iterator.hasNext();)
		{
			final SubTask task = (SubTask) iterator.next();
			if (uid.equals(task.uid))
			{
				iterator.remove();
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * 设置子任务列表
	 */
	public void setDataSet(List<SubTask> dataSet)
	{
		// A null list leaves the current rows as they are instead of clearing them.
		if (dataSet == null)
		{
			LogUtil.e(TAG, "setDataSet->Invalid dataSet null");
			return;
		}
		// The entries are copied into the adapter's own list, so later changes to dataSet's list
		// object do not reach the adapter.
		list.clear();
		list.addAll(dataSet);
		LogUtil.i(TAG, "setDataSet->size: %d", dataSet.size());
		notifyDataSetChanged();
	}

	/**
	 * 获取子任务列表
	 */
	public List<SubTask> getDataSet()
	{
		// Returns the live internal list. Changing it without notifyDataSetChanged leaves the
		// shown rows stale.
		return list;
	}
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
		if (convertView == null)
        {
			convertView = View.inflate(context, R.layout.ts_task_detail_child_list_item, null);
			holder = new ViewHolder();
        	
        	holder.iv_complete = (CheckBox) convertView.findViewById(R.id.ts_subtask_item_complete_box);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.extraAreaLL = (LinearLayout) convertView.findViewById(R.id.ts_subtask_extra_area);
			holder.executeAvatarCIV = (CircleImageView) convertView.findViewById(R.id.ts_subtask_execute_avatar);
			holder.executeNameTV = (TextView) convertView.findViewById(R.id.ts_subtask_execute_name);
			holder.deadlineTV = (TextView) convertView.findViewById(R.id.ts_subtask_deadline);
			holder.relevanceIV = (ImageView) convertView.findViewById(R.id.ts_subtask_relevance_icon);
			// The shared listener is attached only when a row is created. Reused rows keep it and
			// learn which item they show from the position tag set during binding.
			holder.iv_complete.setOnCheckedChangeListener(completeCheckListener);
        	convertView.setTag(holder);
        }
		else
        {
			holder = (ViewHolder) convertView.getTag();
        }
        
		final SubTask subTask = list.get(position);
		// The tag must be set before setChecked. setChecked calls completeCheckListener whenever
		// the state flips, so binding a reused row can also reach checkListener, and the call must
		// carry this row's position.
		holder.iv_complete.setTag(R.id.ts_item_position_tag, position);
		holder.iv_complete.setEnabled(!readOnlyMode);
		holder.iv_complete.setChecked(subTask.isComplete);
		holder.tvName.setText(subTask.subtaskName);
		// Completed subtasks show their name in the hint colour, open ones in the title colour.
		if (subTask.isComplete)
		{
			holder.tvName.setTextColor(context.getResources().getColor(R.color.ts_common_hint_color));
		}
		else
		{
			holder.tvName.setTextColor(
					context.getResources().getColor(R.color.ts_item_title_color));
		}

		// The extra area appears if any of these is set: an executor (id > 0), a deadline (> 0) or
		// relevance. Each part is then shown or hidden on its own, because a reused row may still
		// carry visibility from another item.
		if (subTask.executorId > 0 || subTask.deadline > 0 || subTask.isRelevance)
		{
			holder.extraAreaLL.setVisibility(View.VISIBLE);
			if (subTask.executorId > 0)
			{
				holder.executeAvatarCIV.setVisibility(View.VISIBLE);
				holder.executeNameTV.setVisibility(View.VISIBLE);
				AvatarUtil.setMemberAvatar(holder.executeAvatarCIV, subTask.executorId);
				UserUtil.setMemberName(holder.executeNameTV, subTask.executorId, false);
			}
			else
			{
				holder.executeAvatarCIV.setVisibility(View.GONE);
				holder.executeNameTV.setVisibility(View.GONE);
			}

			if (subTask.deadline > 0)
			{
				holder.deadlineTV.setVisibility(View.VISIBLE);
				TimeUtil.setDeadlineTime(context, holder.deadlineTV, subTask);
			}
			else
			{
				holder.deadlineTV.setVisibility(View.GONE);
			}

			if (subTask.isRelevance)
			{
				holder.relevanceIV.setVisibility(View.VISIBLE);
				holder.relevanceIV.setImageResource(R.mipmap.ts_subtask_relevance_enable_icon);
				// A new listener is made on each bind so that it captures this row's subTask and
				// reports that uid on click.
				holder.relevanceIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tracing enter and exit calls bracket the click handling.
						NBSActionInstrumentation.onClickEventEnter(v, this);
						if (relevanceClickListener != null)
						{
							relevanceClickListener.onRelevanceClick(v, subTask.uid);
						}
						NBSActionInstrumentation.onClickEventExit();
					}
				});
			}
			else
			{
				holder.relevanceIV.setVisibility(View.GONE);
			}
		}
		else
		{
			holder.extraAreaLL.setVisibility(View.GONE);
		}

        return convertView;
    }
    
    public static class ViewHolder
    {
		CheckBox iv_complete;
        TextView tvName;

		LinearLayout extraAreaLL;
		CircleImageView executeAvatarCIV;
		TextView executeNameTV;
		TextView deadlineTV;
		ImageView relevanceIV;
    }
    
    public interface OnCompleteBoxChangeListener {
    	void onCompleteChange(CompoundButton v, int position, boolean isChecked);
    }

	public interface OnRelevanceClickListener {
		void onRelevanceClick(View v, String uid);
	}

	private CompoundButton.OnCheckedChangeListener completeCheckListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked)
		{
			// Null means no position has been bound to this box yet. The change is then logged and
			// dropped.
			Integer position = (Integer) v.getTag(R.id.ts_item_position_tag);
			if (position == null)
			{
				LogUtil.w(TAG, "onCompleteCheck->invalid tag of position null");
				return;
			}
			if (checkListener != null)
			{
				checkListener.onCompleteChange(v, position, isChecked);
			}
		}
	};
    
}
