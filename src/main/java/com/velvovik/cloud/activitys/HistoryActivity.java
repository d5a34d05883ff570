/*
 * Shows the version history of one file and lets the user open or revert a version. onCreate
 * unpacks the FileData extra into the mount id, the path and two permission sets, one for the file
 * and one for the mount, then requests the history. onReceivedData fills mList and builds the list
 * adapter. A successful revert fetches the history again, so the list is rebuilt. onItemClick
 * chooses between the two permission sets before opening or reverting an entry, and mTask holds
 * the latest request so onDestroy can cancel it.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.HistoryAdapter;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.HistoryData;
import com.velvovik.cloud.data.HistoryDataList;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.net.FileHelper;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

@NBSInstrumented
public class HistoryActivity extends BaseActionBarActivity implements HttpEngine.DataListener, HistoryAdapter.HistoryListItemListener {

	public NBSTraceUnit _nbs_trace;
	private int mMoundId;
	/**
	 * Enterprise id of the mount; a value above zero lets the file-level permissions decide
	 * whether a version may be viewed.
	 */
	private int mEntId;
	private String mFullPath;
	/**
	 * Entries shown by the adapter; each successful history reply replaces the whole list rather
	 * than appending to it.
	 */
	private ArrayList<HistoryData> mList;
	/**
	 * Permissions attached to the file itself; may be null, and then the mount's set is used
	 * instead.
	 */
	private PropertyData mFilePropertyData;
	private PropertyData mMountPropertyData;
	private AsyncTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Tracing starts here and ends at activityCreateEndIns, bracketing the whole of onCreate.
		NBSTraceEngine.startTracing(getClass().getName());
		enableProgress();
		super.onCreate(savedInstanceState);
		setTitle(R.string.history_record_title);
		setContentView(R.layout.history_item_view);

		FileData fileData = getIntent().getParcelableExtra("filedata");
		// The mount data supplies the mount-wide permissions and the enterprise id; the file data
		// supplies its own permissions.
		CompareMount mount = fileData.generateMountData();
		mMoundId = fileData.getMountId();
		mFullPath = fileData.getFullpath();
		mMountPropertyData = mount.getPropertyData();
		mEntId = mount.getEntId();
		mFilePropertyData = fileData.getPermissionPropertyData();
		// The progress indicator stays on until the history reply turns it off.
		setProgressVisible(true);
		// The history reply arrives as API_ID_HISTORY. The task is kept so onDestroy can cancel it.
		mTask = YKHttpEngine.getInstance().getHistory(this, mMoundId, mFullPath);
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void setUpView(){
		ListView listView = (ListView)findViewById(R.id.list);
		HistoryAdapter adapter = new HistoryAdapter(this, mList,this,listView);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTask != null) {
			mTask.cancel(true);
		}
	}

	@Override
	public void onReceivedData(int apiId, Object object, int errorId) {
		// Dismisses the sending dialog shown by a revert; the call is made for every reply,
		// history replies included.
		UtilDialog.dismissLoadingDialog(this);

		// ERROR_NETWORK_UNAVAILABLE is checked before apiId.
		if (errorId == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
			YKUtilDialog.showNetDisconnectDialog();
		} else if (apiId == YKHttpEngine.API_ID_HISTORY) {

			setProgressVisible(false);
			if (object != null) {
				HistoryDataList dataList = (HistoryDataList) object;
				if (dataList.getCode() == 200) {
					ArrayList<HistoryData> list = dataList.getHistoryList();
					// A null list becomes an empty one, so the adapter always receives a list and
					// an empty history shows as an empty list.
					if(list == null){
						mList = new ArrayList<HistoryData>();
					}else{
						mList = list;
					}
					// A new adapter is set on each reply, so after a revert the refreshed history
					// replaces the old rows.
					setUpView();
				} else {
					UtilDialog.showNormalToast(dataList.getErrorMsg());
				}
			} else {
				UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
			}
		} else if (apiId == YKHttpEngine.API_ID_REVERT) {
			if (object != null) {
				BaseData baseData = (BaseData) object;
				// A successful revert does not edit mList; it requests the full history again, and
				// that reply arrives as API_ID_HISTORY and rebuilds the list.
				if (baseData.getCode() == 200) {
					setProgressVisible(true);
					mTask = YKHttpEngine.getInstance().getHistory(this, mMoundId, mFullPath);
				} else {
					UtilDialog.showNormalToast(baseData.getErrorMsg());
				}

			} else {
				UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
			}
		}
	}

	@Override
	public void onItemClick(HistoryAdapter fileAdapter, View v, int pos) {
		HistoryData historyData = (HistoryData)fileAdapter.getItem(pos);
		int id = v.getId();
		if(id == R.id.file_item_drop_down_control_look){
			if(historyData != null){
				// Both flags start as true and are then overwritten by one of the two permission
				// sets below.
				boolean isCanRead = true;
				boolean isCanPreview = true;
				// The file's own set decides only for enterprise mounts. For example, with mEntId
				// 0 the mount set is used even when mFilePropertyData is present.
				if(mEntId > 0 && mFilePropertyData != null){
					isCanRead = mFilePropertyData.isFileRead();
					isCanPreview = mFilePropertyData.isFilePreview();
				}else{
					isCanRead = mMountPropertyData.isFileRead();
					isCanPreview = mMountPropertyData.isFilePreview();
				}
				// Opening is refused only when both reading and previewing are denied; a
				// preview-only user still opens the file, and isCanRead false is passed to the
				// opener.
				if(!isCanRead && !isCanPreview){
					YKUtilDialog.showNoRightToast(getString(R.string.view_this_file));
				}else{
					// The FileData is built from the chosen history entry, not from the intent's
					// file, so its hash, size, hid and author belong to that version.
					FileData fileData = new FileData();
					fileData.setFullpath(historyData.getFullPath());
					fileData.setFilehash(historyData.getFilehash());
					fileData.setFilesize(historyData.getFileSize());
					fileData.setLastMemberName(historyData.getMemberName());
					fileData.setDateline(historyData.getDateline());
					fileData.setMountId(historyData.getMountId());
					fileData.setFilename(historyData.getFilename());
					fileData.setDir(historyData.getDir());
					fileData.setHid(historyData.getHid());
					fileData.setUuidHash(historyData.getUuidHash());
					FileHelper.getInstance().openFile(this, fileData, isCanRead, 2, Constants.DOWNLOAD_TYPE_MAP.get(0).intValue(), 0);
				}
			}

		}else if(id == R.id.file_item_drop_down_control_revert){
			// Reverting checks the file's own write flag, or the mount's when the file has none.
			if(!(mFilePropertyData != null ? mFilePropertyData : mMountPropertyData).isFileWrite()){
				YKUtilDialog.showNoRightToast(getString(R.string.revert));
			}else{
				mTask = YKHttpEngine.getInstance().revert(mFullPath, historyData.getMountId(), historyData.getHid(), this);
				// The loading dialog stays up until the revert reply reaches onReceivedData.
				UtilDialog.showDialogLoading(this, getString(R.string.sending), mTask);
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		// The lifecycle overrides below only wrap the superclass call with instrumentation begin,
		// end, start or stop notices.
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
}
