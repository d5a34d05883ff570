/*
 * Backs a member list with two lists: `data`, the full set kept sorted by a MemberListComparator
 * built from the manifest's manager id and the current user's id, and `tempData`, the members
 * matching the last non-empty filter. The isFilter flag picks which list getCount, getItem,
 * getView and removeItem read. A showCount other than -1 caps the row count. Additions skip
 * members already present by equals and re-sort, and removals by id touch both lists while
 * filtering. Rows show the name, with a "me" form for the current user, plus department, position,
 * avatar and a marker on the manager's row.
 */
package com.sellelor.tasksdk.ui.tasklist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.widget.CircleImageView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.comparator.MemberListComparator;
import com.sellelor.tasksdk.util.AvatarUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MemberListAdapter extends BaseAdapter {
	private Context context;
	private List<Member> data;
	/**
	 * Subset of data rebuilt only by setFilter(CharSequence); addAll and insert do not touch it,
	 * so members added while filtering appear only after the filter runs again.
	 */
	private List<Member> tempData;
	private Manifest mf;
	/**
	 * -1 means no cap; any other value limits getCount to at most this many rows.
	 */
	private int showCount = -1;
	private MemberListComparator comparator;

	private boolean isFilter;

	public static class ViewHolder {
		CircleImageView avatarIV;
		TextView nameTV;
		TextView deptNameTV;
		TextView positionTV;
		TextView creater;
		View subtitleArea;
	}

	public MemberListAdapter(Context context, Manifest manifest) {
		this.context = context;
		this.mf = manifest;
		data = new ArrayList<Member>();
		tempData = new ArrayList<Member>();
		// With no manifest, the comparator gets 0 as the manager id.
		long managerId = manifest != null ? manifest.getManagerId() : 0;
		long selfId = CacheManager.instance().getUserId();
		comparator = new MemberListComparator(managerId, selfId);
	}

	@Override
	public int getCount() {
		if (isFilter) {
			// Example: with showCount 3, five matches give a count of 3 and two matches give 2;
			// with -1 the list size is returned unchanged.
			return getShowCount() == -1 || tempData.size() <= getShowCount() ? tempData.size() : getShowCount();
		} else {
			return getShowCount() == -1 || data.size() <= getShowCount() ? data.size() : getShowCount();
		}
	}

	/**
	 * Replaces the contents. For a null or empty list, data ends up cleared; the list is notified
	 * either way.
	 */
	public void setData(List<Member> dataList) {
		data.clear();
		addAll(dataList);
		notifyDataSetChanged();
	}

	public void addAll(List<Member> dataList) {
		if (!TxtUtil.isEmpty(dataList)) {
			for (Member member : dataList) {
				// contains uses Member.equals, so an equal member is dropped; the list is sorted
				// once after the loop rather than per member.
				if (!data.contains(member)) {
					data.add(member);
				}
			}
			Collections.sort(data, comparator);
			notifyDataSetChanged();
		}
	}

	public void insert(Member item) {
		if (item != null && !data.contains(item)) {
			data.add(item);
			Collections.sort(data, comparator);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public Member getItem(int position) {
		Member member = null;
		// Checked against getCount, so a position past showCount returns null even when the list
		// holds more members.
		if (position >= 0 && position < getCount()) {
			member = isFilter ? tempData.get(position) : data.get(position);
		}
		return member;
	}

	public Member removeItem(int position) {
		Member member = null;
		if (position >= 0 && position < getCount()) {
			if (isFilter) {
				// position refers to the filtered list, so remove the same member from the full list
				member = tempData.remove(position);
				data.remove(member);
			} else {
				member = data.remove(position);
			}
			notifyDataSetChanged();
		}
		return member;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever sorting, filtering or removal shifts
		// rows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberListAdapter.ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.ts_task_list_member_item, null);
			holder.avatarIV = (CircleImageView) convertView
					.findViewById(R.id.ts_common_item_avatar_iv);
			holder.nameTV = (TextView) convertView
					.findViewById(R.id.ts_common_item_title_tv);
			holder.creater = (TextView) convertView
					.findViewById(R.id.ts_task_list_member_item_creater);
			holder.deptNameTV = (TextView) convertView.findViewById(R.id.ts_member_item_dept_tv);
			holder.positionTV = (TextView) convertView.findViewById(R.id.ts_member_item_position_tv);
			holder.subtitleArea = convertView.findViewById(R.id.ts_common_item_sub_area);
			// The holder keeps the looked-up views on the row, so recycled rows skip findViewById.
			convertView.setTag(holder);
		} else {
			holder = (MemberListAdapter.ViewHolder) convertView.getTag();
		}
		final Member member = isFilter ? tempData.get(position) : data.get(position);
		String name = "";
		// The current user's row uses the "me" string, formatted with the user's name.
		if (CacheManager.instance().getUserId() == member.userId) {
			name = context.getString(R.string.ts_search_member_me, member.userName);
		} else {
			name = member.userName;
		}

		holder.nameTV.setText(name);
		holder.avatarIV.setTag(member.avatarUrl);
		holder.deptNameTV.setText(member.deptName);
		holder.positionTV.setText(member.position);
		if (member.avatarUrl == null || holder.avatarIV.getTag().equals(member.avatarUrl)) {
			AvatarUtil.setMemberAvatar(holder.avatarIV, member);
		}
		// The subtitle area is hidden only when both department and position are empty.
		holder.subtitleArea.setVisibility(TxtUtil.isEmpty(member.deptName) && TxtUtil.isEmpty(member.position) ? View.GONE : View.VISIBLE);
		// The creator marker appears only on the row whose user id equals the manifest's manager
		// id.
		holder.creater.setVisibility(mf != null && member.userId == mf.getManagerId() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/**
	 * Returns the live list, so callers that change it bypass sorting and notification.
	 */
	public List<Member> getData() {
		return data;
	}

	public List<Member> getTempData() {
		return tempData;
	}

	/**
	 * Scans only the full list, whatever the filter state, and returns null when no member has
	 * that id.
	 */
	public Member getMemberById(int userId) {
		for (Member member : data) {
			if (member.userId == userId) {
				return member;
			}
		}
		return null;
	}

	public void removeMemberById(long userId) {
		// Only the first member with the id is removed, then the loop stops.
		for (Iterator<Member> iterator = data.iterator(); iterator.hasNext();) {
			Member member = iterator.next();
			if (userId == member.userId) {
				iterator.remove();
				notifyDataSetChanged();
				break;
			}
		}

		// While filtering, the same member is also dropped from the visible subset.
		if (isFilter) {
			for (Iterator<Member> iterator = tempData.iterator(); iterator.hasNext();) {
				Member member = iterator.next();
				if (userId == member.userId) {
					iterator.remove();
					notifyDataSetChanged();
					break;
				}
			}
		}
	}

	public int getShowCount() {
		return showCount;
	}

	public void setShowCount(int showCount) {
		this.showCount = showCount;
	}

	/**
	 * An empty or null constraint only turns filtering off and leaves tempData as it was.
	 * Otherwise a member matches on a case-sensitive substring of userName, or a case-insensitive
	 * one of namePinyin. For example, "zh" matches pinyin "zhangsan" because "ZHANGSAN" contains
	 * "ZH". Members with an empty userName are skipped even if their pinyin would match.
	 */
	public void setFilter(CharSequence constraint) {
		if (TextUtils.isEmpty(constraint)) {
			isFilter = false;
		} else {
			isFilter = true;
			tempData.clear();
			for (Member member : data) {
				if (!TextUtils.isEmpty(member.userName)) {
					if (member.userName.contains(constraint)
							|| member.namePinyin.toUpperCase().contains(constraint.toString().toUpperCase())) {
						tempData.add(member);
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	public boolean isFilter() {
		return isFilter;
	}

	/**
	 * Only flips the flag, without rebuilding tempData or notifying; the caller has to refresh the
	 * list.
	 */
	public void setFilter(boolean filter) {
		isFilter = filter;
	}
}
