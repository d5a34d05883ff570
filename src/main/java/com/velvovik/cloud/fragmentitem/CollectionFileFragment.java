/*
 * Shows the favourite (collected) files of one collect type in the file list inherited from
 * FileFragment. bindCollectData must set the type before bindView or refresh calls
 * getFavouriteData, which asks FileListManager for the list with this fragment as the callback.
 * Results come back through onReceiveCacheData and onReceiveHttpData and are applied to
 * mCloudFileAdapter on mHandler's thread. onItemClick opens readable folders in FileListActivity,
 * views files, and routes the more and share buttons.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.Intent;
import android.view.View;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.adapter.FileListAdapter;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.file.FileListManager;
import com.velvovik.cloud.tansinterface.YKUtilDialog;

import java.util.ArrayList;

public class CollectionFileFragment extends FileFragment {
    /**
     * Stays -1 until bindCollectData; it is passed on to getCollectListData and showMoreAction.
     */
    private int mCollectType = -1;

    public static synchronized CollectionFileFragment newInstance() {
        return new CollectionFileFragment();
    }

    public void bindCollectData(int collectType) {
        this.mCollectType = collectType;
    }

    @Override
    public void onReceiveCacheData(final ArrayList<FileData> results) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // The first result builds the adapter and later ones replace its list. The list
                // scrolls to the top unless refresh set isCloudRefresh, which is cleared here so
                // that only one result keeps the position.
                if (mCloudFileAdapter == null) {
                    initCloudFileList(results);
                } else {
                    mCloudFileAdapter.setList(results);
                    mCloudFileAdapter.notifyDataSetChanged();
                }
                isViewInited = true;
                if (!isCloudRefresh) {
                    mLv_FileList.setSelection(0);
                } else {
                    isCloudRefresh = false;
                }

            }
        });
    }

    @Override
    public void onReceiveHttpData(final ArrayList<FileData> results,
                                  String fullpath, int mountId) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // mCloudFileAdapter must already exist here, as built by onReceiveCacheData. The
                // collect empty view is made visible whatever the size of results.
                mCloudFileAdapter.setList(results);
                mCloudFileAdapter.notifyDataSetChanged();
                mTV_CloudEmpty.setText(R.string.empty_folder);
                mCollectEmptyView.setVisibility(View.VISIBLE);
                onRefreshComplete();
            }
        });

    }

    @Override
    protected void onMountRefresh(int mountId) {

    }

    @Override
    protected void onMountFinish(int mountId) {

    }

    @Override
    public void refresh() {
        // Does nothing until a first result has built the adapter; the flag keeps the scroll
        // position when the refreshed result arrives.
        if (mCloudFileAdapter != null) {
            isCloudRefresh = true;
            getFavouriteData();
        }
    }

    @Override
    protected void setRedirectPath(String path) {}

    @Override
    public void bindView() {
        // getFavouriteData passes getActivity, so loading starts only while the fragment is
        // attached.
        if (isAdded()) {
            getFavouriteData();
        }
    }

    private void getFavouriteData() {
        // Shows the loading text and hides both empty views while the request runs; the add button
        // is also hidden.
        mTV_CloudEmpty.setText(R.string.tip_is_loading);
        mCollectEmptyView.setVisibility(View.GONE);
        mInternetEmptyView.setVisibility(View.GONE);
        FileListManager.getInstance().getCollectListData(this.getActivity(),
                this, mCollectType);
        mBtn_Add.hide();
    }

    @Override
    public void onItemClick(FileListAdapter fileListAdapter, View view,
                            int position) {

        FileData data = (FileData) fileListAdapter.getItem(position);
        CompareMount compareMount = data.generateMountData();
        int memberId = compareMount.getEntId();
        PropertyData mountProperty = compareMount.getPropertyData();
        // Both the item row and the return view open the item.
        if ((view.getId() == R.id.file_item_rl)||(view.getId() == R.id.file_list_return)) {

	    	/*收藏数据 默认可读*/
            boolean isReadOnly = true;
	    	/*如果是内部文件夹  要看 permissionString 权限  如果查看权限判断是否有读写权限*/
            PropertyData propertyData = data.getPermissionPropertyData();
            if (data.getDir() == 1) {
                if (this.isError) {
                    resumeViewFromErrorStat();
                }
                // The item's own permission applies only when memberId > 0 and it has permission
                // data; otherwise the mount's permission decides. For example, memberId 0 uses the
                // mount property. Either read or preview rights allow opening.
                if ((memberId > 0)&&(propertyData!=null)) {
                    isReadOnly = propertyData.isFileRead()||propertyData.isFilePreview();
                } else {
                    isReadOnly = mountProperty.isFileRead() || mountProperty.isFilePreview();
                }
                if(!isReadOnly){
                    YKUtilDialog.showNoRightToast(getString(R.string.view_this_folder));
                }else{
                    Intent intent = new Intent(getActivity(), FileListActivity.class);
                    intent.putExtra("fullpath", data.getFullpath());
                    intent.putExtra("mount_id", data.getMountId());
                    intent.putExtra("dir", data.getDir());
                    // The folder is opened as a redirect, with its path, mount id and dir flag.
                    intent.putExtra("is_redirect", true);
                    startActivity(intent);
                }
            } else {
                viewFile(data, memberId, mountProperty);
            }
        } else if (view.getId() == R.id.file_item_drop_down_control_more) {
            showMoreAction(data, memberId, mCollectType);
        } else if (view.getId() == R.id.file_item_drop_down_control_share) {
            doShareAction(data, memberId, mountProperty, 1);
        } else {
            super.onItemClick(fileListAdapter, view, position);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
