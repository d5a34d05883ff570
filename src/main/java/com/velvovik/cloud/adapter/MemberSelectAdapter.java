/*
 * Member picker rows with email always searchable through the inherited filter. In check mode,
 * each row shows a checkbox. Clicking a row hands the listener the inverse of the member's current
 * selected flag, and the adapter does not change the flag itself. Outside check mode, clicks go to
 * onItemClick. Selection state lives on the MemberData objects, which the filtered and original
 * lists share, so selections survive filtering. unSelect and selectAll change those flags and
 * redraw.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.library.data.ItemDataSelectListener;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.Collections;

public class MemberSelectAdapter extends MemberFilterWordAdapter<MemberData> {
	private Context mContext;
	private ItemDataSelectListener mListener;
	private LayoutInflater mInflater;
	private boolean mHideDisableStyle;

	/**
	 * Fixed at construction. Decides both the row style and which listener method a click calls.
	 */
	private boolean isCheck;

	public static class ViewItemHolder {
		LinearLayout item_ll;
		ImageView img;
		TextView name;
		TextView desc;
		ImageView arrow;
		ImageView check_iv;
	}

	public MemberSelectAdapter(Context context, ArrayList<MemberData> list, ItemDataSelectListener listener,
			boolean hideDisableStyle, boolean isCheck) {
		super(true);
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		this.mList = list;
		// The originals are cloned before sorting, so they keep the incoming order; filter results
		// are sorted again in publishResults.
		mOriginalValues = (ArrayList<MemberData>) mList.clone();
		mListener = listener;

		if (mList != null) {
			Collections.sort(mList, new MemberDataManager.MemberComparator());
		}
		mHideDisableStyle = hideDisableStyle;
		this.isCheck = isCheck;
	}

	@Override
	public ArrayList<MemberData> getList() {
		return mList;
	}

	@Override
	public void setList(ArrayList<MemberData> list) {
		super.setList(list);

		if (mList != null) {
			Collections.sort(mList, new MemberDataManager.MemberComparator());
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewItemHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_item, null);
			holder = new ViewItemHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.item_icon_iv);
			holder.name = (TextView) convertView.findViewById(R.id.item_title_tv);
			holder.desc = (TextView) convertView.findViewById(R.id.item_desc_tv);
			holder.arrow = (ImageView) convertView.findViewById(R.id.item_enter_iv);
			holder.check_iv = (ImageView) convertView.findViewById(R.id.item_check_iv);
			holder.item_ll = (LinearLayout) convertView.findViewById(R.id.item_ll);

			holder.item_ll.setOnClickListener(mItemClick);
			convertView.setTag(holder);
		} else {
			holder = (ViewItemHolder) convertView.getTag();
		}

		// The tag is refreshed on every bind; mItemClick uses it to index mList.
		holder.item_ll.setTag(position);
		MemberData memberData = mList.get(position);

		holder.name.setText(getHighlightString(mContext, memberData.getName(), memberData.getMemberLetter()));
		holder.desc.setText(getHighlightString(mContext, memberData.getEmail(), ""));

		ImageLoader.getInstance().loadImage(mContext, memberData, holder.img);
		if (isCheck) {
			// The disabled arrow appears only for members whose state isn't 1 and only when
			// hideDisableStyle is false.
			if (memberData.getState() == 1 || mHideDisableStyle) {
				holder.arrow.setVisibility(View.GONE);
				holder.check_iv.setVisibility(View.VISIBLE);

				// An already-checked member shows a gray box and a disabled row, so it cannot be
				// toggled. Other members use the selector, driven by isSelected.
				if (memberData.isChecked()) {
					holder.check_iv.setBackgroundResource(R.drawable.checkbox_gray);
					holder.item_ll.setEnabled(false);
				} else {
					holder.check_iv.setBackgroundResource(R.drawable.check_box_selector);
					holder.item_ll.setEnabled(true);

					holder.check_iv.setSelected(memberData.isSelected());
				}

			} else {
				holder.arrow.setVisibility(View.VISIBLE);
				holder.check_iv.setVisibility(View.GONE);
				holder.item_ll.setEnabled(false);

				holder.arrow.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
			}
		} else {
			holder.check_iv.setVisibility(View.GONE);
			holder.arrow.setVisibility(View.VISIBLE);

			if (memberData.getState() == 1) {
				holder.item_ll.setEnabled(true);
				holder.arrow.setBackgroundResource(R.drawable.ic_right_nav);
			} else {
				holder.item_ll.setEnabled(false);
				holder.arrow.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
			}
		}
		return convertView;
	}

	private View.OnClickListener mItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NBSActionInstrumentation.onClickEventEnter(v, this);
			int position = ((Integer) v.getTag());
			if (isCheck) {
				// The listener gets the requested new state and the position in the current,
				// possibly filtered, list.
				mListener.onCheckOnSelected(!mList.get(position).isSelected(), position);
			} else {
				mListener.onItemClick(position);
			}
			NBSActionInstrumentation.onClickEventExit();
		}
	};

	public void unSelect(MemberData data) {
		// Matches by member id, clears the first match only, and redraws only when a match is
		// found.
		for (MemberData memberData : mList) {
			if (memberData.getMemberId() == data.getMemberId()) {
				memberData.setSelected(false);
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Applies to the list currently shown, so after filtering only the matching members change.
	 */
	public void selectAll(boolean isCheck) {
		if (mList == null) {
			return;
		}

		for (MemberData data : mList) {
			data.setSelected(isCheck);
		}
		notifyDataSetChanged();
	}
}
