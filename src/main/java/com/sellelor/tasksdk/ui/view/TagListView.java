/*
 * Shows a horizontal bar of tags that match a keyword, loaded through the task service.
 * show(keyword) either reuses the current list or starts an asynchronous query through loadData.
 * The result comes back in onTagQueryResult, which this view receives because init registers it
 * with the task listener. That callback fills the adapter and shows the bar, or hides it and
 * forgets the keyword. A tapped item's Tag is handed to the OnTagItemSelectedListener, and
 * recycle() unregisters the view and empties the list.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.widget.HorizontalListView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Tag;
import com.sellelor.tasksdk.core.event.TaskEvent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 标签列表
 */
@NBSInstrumented
@SuppressWarnings("all")
public class TagListView extends RelativeLayout implements TaskEvent.ITagQueryEvent, AdapterView.OnItemClickListener {

	private static final String TAG = TagListView.class.getSimpleName();
	
	private HorizontalListView mListView;
	private ImageView mBackBtn;
	
	private TagAdapter mAdapter;
	
	private OnTagItemSelectedListener listener;
	
	/**
	 * Set in show() before the query result arrives, and reset to null when the result is empty or
	 * failed, so the next show() with the same keyword queries again.
	 */
	private String lastKeyword; //上一次查询关键字
	
	public TagListView(Context context) {
		this(context, null);
	}

	public TagListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TagListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater.from(context).inflate(R.layout.ts_tag_list_bar, this, true);
		
		init();
	}
	
	private void init() {
		mListView = (HorizontalListView) findViewById(R.id.ts_tag_list);
		mBackBtn = (ImageView) findViewById(R.id.ts_common_back_btn);
		
		mListView.setOnItemClickListener(this);
		mListView.setAutoScrollToRight(false);
		
		mAdapter = new TagAdapter(getContext());
		mListView.setAdapter(mAdapter);
		
		// Registration happens in the constructor, so the view receives tag results until
		// recycle() or finalize() unregisters it.
		registerEvent();
	}
	
	public AdapterView.OnItemClickListener getItemClickListener() {
		return mListView.getOnItemClickListener();
	}
	
	/**
	 * Goes straight to the list view, so the listener passed in is installed in place of the one
	 * set in init.
	 */
	public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		mListView.setOnItemClickListener(itemClickListener);
	}
	
	/**
	 * A null collection is only logged, and the adapter keeps its old items.
	 */
	private void setDataSet(Collection<? extends Tag> dataSet) {
		if(dataSet == null) {
			LogUtil.e(TAG, "setDataSet->invalid param of collection null");
			return;
		}
		
		mAdapter.clear();
		mListView.setAdapter(mAdapter);
		
		// The adapter was built with setNotifyOnChange(true), so addAll refreshes the list
		// immediately.
		mAdapter.addAll(dataSet);
		LogUtil.i(TAG, "setDataSet, size= %d", dataSet.size());
	}
	
	public void recycle() {
		unregisterEvent();
		
		// Emptying the adapter makes getCount() zero, so the next show() always queries again,
		// even for the same keyword.
		mAdapter.clear();
		
		LogUtil.i(TAG, "recycle");
	}
	
	/**
	 * The cached list is reused only when it is non-empty and the keyword matches. String.valueOf
	 * turns a null keyword into "null", which never equals a stored null, so show(null) always
	 * reloads. show("a") followed by show("a") reloads only the first time, unless the result was
	 * empty or failed in between.
	 */
	public void show(String keyword) {
		//若上次查询的还是相同关键字，就不需再查询了
		if(mAdapter.getCount() > 0 && String.valueOf(keyword).equals(this.lastKeyword)) {
			LogUtil.i(TAG, "keyword equals to the last:%s, no need to reload tag list", lastKeyword);
			setVisibility(View.VISIBLE);
			return;
		}
		
		this.lastKeyword = keyword;
		loadData(keyword);
	}
	
	public void hide() {
		setVisibility(View.GONE);
	}
	
	private void loadData(final String tagKeyword) {
		// Requests page 1 with up to 1000 tags. The returned callId is only logged, and visibility
		// does not change until onTagQueryResult runs.
		int callId = ServiceFactory.instance().getTaskService().queryTagList(tagKeyword, 1, 1000);
		LogUtil.i(TAG, "loadData->callId = %d", callId);
	}

	@Override
	public void onTagQueryResult(int callId, ReturnData<List<Tag>> rs) {
		// The callId is not compared with the one from loadData, so every tag query result
		// delivered while the view is registered replaces the list.
		LogUtil.i(TAG, "onTagQueryResult->callId = %d, rs = %s", callId, rs);
		if(rs.isOK()) {
			List<Tag> tagList = rs.getData();
			// An empty result hides the bar and clears lastKeyword, so asking again for the same
			// keyword queries again.
			if(tagList.isEmpty()) {
				LogUtil.i(TAG, "query tag list result empty");
				this.lastKeyword = null;
				setVisibility(View.GONE);
			}else {
				setDataSet(tagList);
				setVisibility(View.VISIBLE);
			}
		}else {
			LogUtil.e(TAG, "onTAgQueryResult->invalid resultCode = %d", rs.getCode());
			this.lastKeyword = null;
			setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sorts the given list in place and returns that same list.
	 */
	private List<Tag> sortTag(List<Tag> tagList) {
		TagComparator comparator = new TagComparator();
		Collections.sort(tagList, comparator);
		return tagList;
	}

	/**
	 * Null tags go last, then higher frequency first, then names in ascending order. For example,
	 * frequency 5 sorts before frequency 3; at equal frequency, "a" comes before "b".
	 * String.valueOf turns a null left-hand name into "null".
	 */
	private class TagComparator implements Comparator<Tag> {
		@Override
		public int compare(Tag lhs, Tag rhs) {
			if(lhs == null) {
				return 1;
			}
			
			if(rhs == null) {
				return -1;
			}
			
			if(lhs.frequency > rhs.frequency) {
				return -1;
			}else if(lhs.frequency < rhs.frequency) {
				return 1;
			}
			
			String tagName1 = String.valueOf(lhs.tagName);
			return tagName1.compareTo(rhs.tagName); //名称小的排在前面
		}
	}
	
	public void setBackBtnVisible(boolean visible) {
		mBackBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setBackClickListener(OnClickListener listener) {
		mBackBtn.setOnClickListener(listener);
	}

	/**
	 * Passes resource id 0 to the superclass because getView inflates its own item layout.
	 */
	private class TagAdapter extends ArrayAdapter<Tag> {

		private final String TAG = TagAdapter.class.getSimpleName();
		
		public TagAdapter(Context context) {
			super(context, 0);
			setNotifyOnChange(true); //通过调用add或remove方法，在notifyDataSetChanged的时候，如果此项设置true，则可刷新界面
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView titleTV;
			if(convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.ts_tag_item, null, false);
				titleTV = (TextView) convertView.findViewById(R.id.ts_tag_item_content_tv);
				// The TextView is kept as the row's tag, so recycled rows skip findViewById.
				convertView.setTag(titleTV);
			}else {
				titleTV = (TextView) convertView.getTag();
			}
			
			Tag item = this.getItem(position);

			titleTV.setText(item.getFormatTagName());
			
			return convertView;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Every return path must call onItemClickExit after this enter call, which is why the
		// early return below calls it too.
		NBSActionInstrumentation.onItemClickEnter(view, position, this);
		LogUtil.i(TAG, "position = %d, uid = %d", position, id);
		
		// The item comes from this view's adapter at the clicked position, and it is forwarded
		// only when a selection listener is set.
		Tag tag = mAdapter.getItem(position);
		if(tag == null) {
			LogUtil.e(TAG, "unexpected tag null at position %d", position);
			NBSActionInstrumentation.onItemClickExit();
			return;
		}
		
		if(listener != null) {
			listener.onTagItemSelected(tag);
		}
		NBSActionInstrumentation.onItemClickExit();
	}
	
	private void registerEvent() {
		ServiceFactory.instance().getTaskListener().registerEvent(this);
	}
	
	private void unregisterEvent() {
		ServiceFactory.instance().getTaskListener().unregisterEvent(this);
	}
	
	public OnTagItemSelectedListener getOnItemSelectedListener() {
		return listener;
	}

	public void setOnItemSelectedListener(OnTagItemSelectedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 用户选中回调接口
	 */
	public interface OnTagItemSelectedListener {
		void onTagItemSelected(Tag tag);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Also unregisters when the object is finalized, as recycle() does.
		unregisterEvent();
		super.finalize();
	}
}
