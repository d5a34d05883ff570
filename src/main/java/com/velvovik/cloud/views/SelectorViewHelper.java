/*
 * Shows the currently selected items as a horizontal strip inside a caller-supplied container,
 * together with an optional role row and a confirm button. initView must run first to look up the
 * child views; bindList then shows or hides those views according to the list size and feeds the
 * list to a private adapter. That adapter draws members as avatars and groups as names. Tapping an
 * item hands it to every listener registered through addListener.
 */
package com.velvovik.cloud.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.library.data.Selectable;
import com.velvovik.library.views.HorizontalListView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@NBSInstrumented
@SuppressWarnings("rawtypes")
public class SelectorViewHelper<T extends Selectable> implements AdapterView.OnItemClickListener {
	/**
	 * Listeners keyed by tag: registering again with the same tag replaces the earlier listener,
	 * and every entry is called on each item click.
	 */
	private HashMap<String, RemoveListener<T>> mMap = new HashMap<String, RemoveListener<T>>();

	private Context mContext;
	private LinearLayout mLl_container;
	private LinearLayout mLL_Role;
	private HorizontalListView mListView;
	private TextView mTv_tilte;
	private Button mBtn_confirm;
	private SelectAdapter<T> mSelectAdapter;

	/**
	 * Read only in bindList, to decide whether the role row may be shown once items exist.
	 */
	private RoleAble mRoleAble;

	public interface RoleAble {
		int NO_ROLE_CONTROL_INDEX = -2;

		boolean roleSelectable();
	}

	public interface MultiFragmentSelectable<V extends Selectable> {
		int getRoleSelectedIndex();

		int getGroupId();

		int getOrgId();

		FileData getFileData();

		ArrayList<MemberData> getExistedtDatas();

		void addListener(RemoveListener listener, String tag);

		void refreshSelectedData(ArrayList<V> vs);

		ArrayList<V> getSelectDatas();
	}

	public interface RemoveListener<M extends Selectable> {
		public void onRemove(M data);
	}

	/**
	 * 选择器设置是否选择角色，部分用到选择器的界面不能选择角色
	 */
	public SelectorViewHelper(Context context, RoleAble roleAble) {
		mContext = context;
		mRoleAble = roleAble;
	}

	public void addListener(RemoveListener listener, String tag) {
		mMap.put(tag, listener);
	}

	/**
	 * Must be called before bindList or setOnConfirmButton, since those use the views found here;
	 * the strip and role row start hidden until data is bound.
	 */
	public void initView(LinearLayout ll) {
		mLl_container = ll;
		mLL_Role = (LinearLayout) mLl_container.findViewById(R.id.select_container_role_ll);
		mListView = (HorizontalListView) mLl_container.findViewById(R.id.select_container_member_selected_hls);
		mListView.setVisibility(View.GONE);
		mTv_tilte = (TextView) mLl_container.findViewById(R.id.select_container_member_role_name_tv);
		mLL_Role.setVisibility(View.GONE);
		mBtn_confirm = (Button) mLl_container.findViewById(R.id.select_container_member_selected_confirm_btn);
	}

	public void setTitle(String title) {
		if (mTv_tilte != null) {
			mTv_tilte.setText(title);
		}
	}

	//绑定数据
	public void bindList(final ArrayList<T> list) {
		if (mListView != null) {
			// An empty list hides the strip; the role row follows the same rule, but only when
			// roleSelectable() allows roles.
			mListView.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);
			if (mLL_Role != null && mRoleAble.roleSelectable()) {
				mLL_Role.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);
			}
			// The first call creates the adapter and registers this helper as the click listener;
			// later calls just swap the adapter's list reference and refresh.
			if (mSelectAdapter == null) {
				mSelectAdapter = new SelectAdapter<T>(mContext, list);
				mListView.setAdapter(mSelectAdapter);
				mListView.setOnItemClickListener(this);
			} else {
				mSelectAdapter.setList(list);
				mSelectAdapter.notifyDataSetChanged();
			}
			// Example: with 3 items lastIndex is 2, and the strip scrolls to item 2 after the
			// pending layout via post; with one item lastIndex is 0 and no scroll is queued.
			final int lastIndex = list.size() - 1;
			if (lastIndex > 0) {
				mListView.post(new Runnable() {
					@Override
					public void run() {
						mListView.setSelection(lastIndex);
					}
				});
			}
			// The confirm button is shown and enabled only when at least one item is bound.
			mBtn_confirm.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);
			mBtn_confirm.setEnabled(list.size() > 0 ? true : false);
		}
	}

	public void setOnConfirmButton(View.OnClickListener clickListener) {
		mBtn_confirm.setOnClickListener(clickListener);
	}

	private static class ViewHolder {
		TextView name;
		ImageView img;
	}

	/**
	 * Holds the caller's list by reference, so remove() changes that same list.
	 */
	private static class SelectAdapter<E extends Selectable> extends BaseAdapter {
		private Context mContext;
		private ArrayList<E> mList;
		private LayoutInflater mInflater;

		public SelectAdapter(Context context, ArrayList<E> selectedList) {
			this.mContext = context;
			this.mList = selectedList;
			mInflater = LayoutInflater.from(context);
		}

		public void setList(ArrayList<E> list){
			this.mList = list;
		}


		@Override
		public int getCount() {
			// A null list counts as empty.
			return mList != null ? mList.size() : 0;
		}

		public void remove(int position) {
			mList.remove(position);
			this.notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return mList != null ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every item id is 0; clicks are resolved by position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.select_container_item, null);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) convertView.findViewById(R.id.select_container_item_group_tv);
				viewHolder.img = (ImageView) convertView.findViewById(R.id.select_container_item_member_iv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A MemberData shows its avatar only when it is not checked; for a checked member, or
			// any type other than MemberData or GroupData, the views keep whatever the recycled
			// view last showed.
			E data = mList.get(position);
			if (data instanceof MemberData) {
				MemberData memberData = (MemberData) data;
				if (!memberData.isChecked()) {
					ImageLoader.getInstance().loadImage(mContext, memberData, viewHolder.img);
					viewHolder.name.setVisibility(View.GONE);
					viewHolder.img.setVisibility(View.VISIBLE);
					viewHolder.img.setSelected(true);
				}
			} else if (data instanceof GroupData) {
				GroupData groupData = (GroupData) data;
				viewHolder.name.setText(groupData.getName());
				viewHolder.name.setVisibility(View.VISIBLE);
				viewHolder.img.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The instrumentation enter and exit calls bracket the handler body.
		NBSActionInstrumentation.onItemClickEnter(view, position, this);
		// The tapped item comes from the parent's adapter; this helper removes nothing itself, and
		// each listener decides what to do, in HashMap iteration order.
		T data = (T) parent.getItemAtPosition(position);
		Iterator iter = mMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			RemoveListener<T> dynamicListener = (RemoveListener<T>) entry.getValue();
			dynamicListener.onRemove(data);
		}
		NBSActionInstrumentation.onItemClickExit();
	}
}
