/*
 * Lets the user pick one storage point from a list passed in the launch intent, and returns the
 * choice as the activity result when the menu's OK item is tapped. An entry whose storage point is
 * the empty string is treated as the remote entry and drawn with its own row layout. All other
 * entries use the private layout, with a section header above the first of them. Tapping a row
 * records its storage point and redraws the list so the check mark follows the selection, while
 * the remaining lifecycle overrides only wrap the superclass calls with NBS tracing hooks.
 */
package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.UCConstants;
import com.velvovik.cloud.data.LibStoragePointData;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

@NBSInstrumented
public class StoragePointActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

	public NBSTraceUnit _nbs_trace;

	/**
	 * True when any list entry has an empty storage point; getView uses it to decide which
	 * position carries the section header.
	 */
	private boolean containRemotePoint;
	/**
	 * Starts as the value passed in the intent and may be null; each row's storage point is
	 * compared to it with equals to place the check marks.
	 */
	private String mSelectedStoragePoint;
	private ArrayList<LibStoragePointData> mStoragePointList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storage_point_select);
		setTitle(R.string.create_cloud_node);
		
		Intent intent = getIntent();
		mStoragePointList = intent.getParcelableArrayListExtra(UCConstants.EXTRA_STORAGE_POINT_LIST);
		mSelectedStoragePoint = intent.getStringExtra(UCConstants.EXTRA_STORAGE_POINT);
		
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new StoragePointAdapter(this));
		listView.setOnItemClickListener(this);
		
		// A null list leaves the flag false, and the adapter then reports zero rows.
		if (mStoragePointList != null) {
			for (LibStoragePointData data : mStoragePointList) {
				if (data.getStoragePoint().equals("")) {
					containRemotePoint = true;
					break;
				}
			}
		}
		NBSAppInstrumentation.activityCreateEndIns();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_uc_storage_point, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
		
		int id = item.getItemId();
		// Returns the current selection and finishes; the selection can still be null if none was
		// passed in and no row was tapped. The superclass still receives the item afterwards.
		if (id == R.id.btn_menu_ok) {
			Intent intent = new Intent();
			intent.putExtra(UCConstants.EXTRA_STORAGE_POINT, mSelectedStoragePoint);
			setResult(RESULT_OK, intent);
			finish();
		}
		
		boolean handled = super.onOptionsItemSelected(item);
		NBSActionInstrumentation.onOptionsItemSelectedExit();
		return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
	{
		NBSActionInstrumentation.onItemClickEnter(view, pos, this);

		LibStoragePointData data = (LibStoragePointData) parent.getItemAtPosition(pos);
		// Picking the remote entry stores the empty string. Notifying the adapter redraws every
		// visible row, so only rows that match the new value show the check.
		mSelectedStoragePoint = data.getStoragePoint();
		((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
		NBSActionInstrumentation.onItemClickExit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
		super.onRestart();
		NBSAppInstrumentation.activityRestartEndIns();
	}

	@Override
	protected void onResume() {
		NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
		super.onResume();
		NBSAppInstrumentation.activityResumeEndIns();
	}

	@Override
	protected void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
	}

	@Override
	protected void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
		super.onStop();
	}
	
	/**
	 * storage and section are filled only for private rows, so in remote rows they stay null.
	 */
	static class ViewHolder {
		private TextView name;
		private TextView storage;
		private View check;
		private TextView section;
	}

	class StoragePointAdapter extends BaseAdapter {

		
		public StoragePointAdapter(Context context) {
			
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {

			return mStoragePointList == null ? 0 : mStoragePointList.size();
		}

		@Override
		public Object getItem(int pos) 
		{
			return mStoragePointList == null ? null : mStoragePointList.get(pos);
		}

		/**
		 * ListView requires getItemViewType to return values from 0 to TYPE_COUNT - 1, which the
		 * two constants below satisfy, and it then hands back recycled views only of the matching
		 * type, so a reused holder always fits its layout.
		 */
		@Override
		public int getViewTypeCount()
		{
			return TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			LibStoragePointData data = mStoragePointList.get(position); 
			return data.getStoragePoint().equals("") ? ITEM_TYPE_REMOTE : ITEM_TYPE_PRIVATE;
		}
		
		@Override
		public long getItemId(int pos) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final int type = getItemViewType(position);
			
			ViewHolder holder;
			// A new row inflates the layout for its type and keeps its child views in a holder
			// stored as the tag; a recycled row reuses that holder instead of looking the views up
			// again.
			if (convertView == null) 
			{
				holder = new ViewHolder();
				switch (type) 
				{
					case ITEM_TYPE_REMOTE:
						convertView = mInflater.inflate(R.layout.storage_point_remote_item, null);
						break;
						
					case ITEM_TYPE_PRIVATE:
						convertView = mInflater.inflate(R.layout.storage_point_private_item, null);
						break;

					default:
						break;
				}

				switch (type) 
				{
					case ITEM_TYPE_REMOTE:
						holder.name = (TextView) convertView.findViewById(R.id.storage_point_remote_name_tv);
						holder.check = convertView.findViewById(R.id.storage_point_remote_check_iv);
						break;
						
					case ITEM_TYPE_PRIVATE:
						holder.name = (TextView) convertView.findViewById(R.id.storage_point_private_name_tv);
						holder.storage = (TextView) convertView.findViewById(R.id.storage_point_private_storage_tv);
						holder.check = convertView.findViewById(R.id.storage_point_private_check_iv);
						holder.section = (TextView) convertView.findViewById(R.id.storage_point_section_name_tv);
						break;

					default:
						break;
				}
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			LibStoragePointData data = mStoragePointList.get(position);
			switch (type) 
			{
				case ITEM_TYPE_REMOTE:
					holder.name.setText(data.getName());
					break;
					
				case ITEM_TYPE_PRIVATE:
					holder.name.setText(data.getName());
					holder.storage.setText(data.getStoragePoint());
					// Shows the header only on the first private row. With a remote entry present
					// that is position 1, so for [remote, A, B] the header sits above A; without
					// one it is position 0. This relies on the remote entry, when present, coming
					// first.
					holder.section.setVisibility((containRemotePoint && position == 1) || (!containRemotePoint && position == 0) ? View.VISIBLE : View.GONE);
					break;

				default:
					break;
			}
			
			// The check is hidden when nothing is selected and shown on each row whose storage
			// point equals the selection, for either row type.
			holder.check.setVisibility((mSelectedStoragePoint == null || !mSelectedStoragePoint.equals(data.getStoragePoint())) ? View.GONE : View.VISIBLE);
			
			return convertView;
		}
		static final int ITEM_TYPE_REMOTE = 0;
		static final int ITEM_TYPE_PRIVATE = 1;
		
		static final int TYPE_COUNT = 2;
		
		/**
		 * Created once in the constructor from the activity context and used for every inflation.
		 */
		private LayoutInflater mInflater;
	}

}
