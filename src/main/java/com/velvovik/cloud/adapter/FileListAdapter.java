/*
 * Adapts a list of FileData rows to a ListView, picking one of six row layouts per item: normal
 * rows with a drop-down action bar, upload-progress rows, cache-progress rows, a return header,
 * checkbox rows and search rows. getItemViewType classifies each item, getView inflates or reuses
 * a layout for that class and binds the item to it, and onClick turns taps on tagged views back
 * into list positions. Taps are handled here for the cancel, re-upload and state controls of
 * upload rows and for the cancel control of cache rows; every other tap goes to the
 * FileListItemListener. Progress rows are registered with a ProgressSyncManager, and image
 * thumbnails come from the shared ImageFetcher; both are paused while the list scrolls. The list
 * is sorted in place, keeping an optional header item pinned at index 0.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.animation.AnimationFrameLayout;
import com.velvovik.cloud.animation.AnimationItemAdapter;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.ProgressLibraryFileSyncData;
import com.velvovik.cloud.data.ProgressSyncData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.database.DatabaseColumns;
import com.velvovik.cloud.file.ProgressSyncManager;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.NetManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.callback.ParamsCallBack;
import com.velvovik.library.imageutils.ImageFetcher;
import com.velvovik.library.imageutils.Utils;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.library.util.UtilFile;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Extends AnimationItemAdapter, whose constructor receives the ListView and whose getView wraps
 * every row this class builds; the adapter itself is the click listener for most row controls.
 */
@NBSInstrumented
public class FileListAdapter extends AnimationItemAdapter implements View.OnClickListener {

    /**
     * Row layout classes returned by getItemViewType; they must stay in the range 0 to
     * MAX_TYPE_COUNT - 1 so the ListView recycler can index them.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_UPLOAD = 1;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_CHECK = 3;
    private static final int TYPE_SEARCH = 4;
    private static final int TYPE_CACHE = 5;
    private Context mContext;
    /**
     * When true, rows that are not header, upload or cache rows are shown as checkbox rows, and
     * the header's return text is disabled.
     */
    private Boolean mIsShowCheck = false;
    private LayoutInflater mInflater;
    private ImageFetcher mImageFetcher;
    private ArrayList<FileData> mList;
    private ProgressSyncManager mProgressManager;
    private FileListItemListener mListener;
    private Handler mHandler;
    /**
     * Sort key passed to sortList: 0 by name, 1 by modification time, 2 by size; any other value
     * leaves the order unchanged.
     */
    private int mSortType;
    /**
     * Full path of the row to highlight once; getView sets it back to null on the first normal row
     * that matches, so the highlight is not repeated when the row is rebound.
     */
    private String mHighlightItemStr;
    private boolean isRedirect;
    /**
     * When set, normal file rows show the attribute control in place of the discuss control.
     */
    private boolean isHideDiscuss;
    /**
     * Equals the six TYPE_ constants (0 to 5); getViewTypeCount returns it, so adding a row type
     * means raising it.
     */
    private static final int MAX_TYPE_COUNT = 6;

    /**
     * Receives every tap that onClick does not handle itself, with the tapped view and the row
     * position read from that view's tag.
     */
    public interface FileListItemListener {
        public void onItemClick(FileListAdapter adapter, View view, int position);
    }

    public interface ListScrollEventListener {
        public void onScrollUp();

        public void onScrollDown();
    }

    /**
     * Caches a row's child views in the row's tag so reused rows skip findViewById; which fields
     * are filled depends on the row type, so for example search rows have no file view or lock
     * view.
     */
    private static class ViewHolder {
        private AnimationFrameLayout mAnimationFrameLayout;
        private TextView mTV_Name;
        private TextView mTV_Time;
        private TextView mLastMemberName;
        private TextView mTv_Size;
        private View mFileView;
        private View mHeadView;
        private ImageView mLock;
        private Button mBtn_dropDown;
        private ProgressBar mProgressBar;
        private ImageView mCBi_Check;
        private ImageView mReActionBtn;
        private ImageView mCancelCloseImg;
        private TextView mRunningState;
        private View mReturnText;
        private ImageView mImgV_Pic;
        private View mShare;
        private View mDiscuss;
        private View mDelete;
        private View mMore;
        private View mAttr;
        private View mCache;
        private View mDivider;
        private View mFootOffset;

    }

    /**
     * The list is sorted as soon as it is taken in, so rows first render in the saved order; the
     * given list is the one that is reordered, not a copy.
     */
    public FileListAdapter(Context c, ArrayList<FileData> l, ListView listView, ImageFetcher fetcher,
            FileListItemListener listener) {
        super(listView);
        mContext = c;
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reads the saved sort type; sortList writes it straight back to the same setting.
        mSortType = YKConfig.getListSortType(c);
        mList = l;
        sortList(mSortType);
        // mListView is the list the superclass received; the scroll listener pauses thumbnail and
        // progress work while the list moves.
        mListView.setOnScrollListener(onScrollListener);
        mImageFetcher = fetcher;
        mImageFetcher.setDefaultSourceId(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_img);
        mListener = listener;
        mHandler = new Handler();
        // Upload and cache rows register their views with this manager in getView, and the scroll
        // listener pauses and resumes it.
        mProgressManager = new ProgressSyncManager(this);
    }

    public void setIsShowCheck(Boolean isShow) {
        this.mIsShowCheck = isShow;
    }

    /**
     * Only normal rows use the highlight; isRedirect selects a persistent sticky background over a
     * short flash.
     */
    public void setHighlightItemString(String highlightItemStr, boolean isRedirect) {
        this.mHighlightItemStr = highlightItemStr;
        this.isRedirect = isRedirect;
    }

    public void setHideDiscuss(boolean hideDiscuss) {
        this.isHideDiscuss = hideDiscuss;
    }

    public ArrayList<FileData> getList() {
        return mList;
    }

    /**
     * Collects the selected items and passes them to the callback only if every one may be
     * deleted. An item's own permission decides; an item with none falls back to parentProperty,
     * which must then be non-null. The first item that fails shows a no-right toast naming the
     * delete action and returns without calling back.
     */
    public void getSelectedDatasAndAct(PropertyData parentProperty, ParamsCallBack callBack) {
        ArrayList<FileData> filedatas = new ArrayList<FileData>();
        // The scan and the callback both run while holding the list's monitor, so the callback
        // runs with the list still locked.
        synchronized (mList) {
            for (FileData data : mList) {
                if (data.getSelected()) {
                    filedatas.add(data);
                    PropertyData currentProperty = data.getPermissionPropertyData();
                    if (currentProperty == null) {
                        if (parentProperty.isFileDelete()) {
                            continue;
                        } else {
                            YKUtilDialog.showNoRightToast(mContext.getString(R.string.delete));
                            return;
                        }
                    } else {
                        if (currentProperty.isFileDelete()) {
                            continue;
                        } else {
                            YKUtilDialog.showNoRightToast(mContext.getString(R.string.delete));
                            return;
                        }
                    }
                }
            }
            // Reached only when no selected item failed; with nothing selected the callback gets
            // an empty list.
            callBack.callBack(filedatas);
        }
    }

    /**
     * Same scan as getSelectedDatasAndAct, but the check depends on whetherMove: a move needs
     * delete permission and a copy needs read permission, judged by the item's own PropertyData or
     * else by parentProperty.
     */
    public void getSelectedPathsAndAct(PropertyData parentProperty, boolean whetherMove,
            ParamsCallBack callBack) {
        synchronized (mList) {
            ArrayList<FileData> filedatas = new ArrayList<FileData>();
            for (FileData data : mList) {
                if (data.getSelected()) {
                    filedatas.add(data);
                    PropertyData currentProperty = data.getPermissionPropertyData();
                    if (currentProperty == null) {
                        // An item without its own permission data is judged by the parent: move
                        // needs isFileDelete, copy needs isFileRead.
                        if (whetherMove) {
                            if (parentProperty.isFileDelete()) {
                                continue;
                            } else {
                                YKUtilDialog.showNoRightToast(mContext.getString(R.string.move));
                                return;
                            }
                        } else {
                            if (parentProperty.isFileRead()) {
                                continue;
                            } else {
                                YKUtilDialog.showNoRightToast(mContext.getString(R.string.copy));
                                return;
                            }
                        }
                    } else {
                        if (whetherMove) {
                            // Any non-empty collection type on the item blocks a move with its own
                            // toast, checked before the delete permission; this check is not made
                            // for items that fall back to the parent's permission.
                            if (!TextUtils.isEmpty(currentProperty.getCollectionType())) {
                                UtilDialog.showNormalToast(R.string.tip_collection_folder_can_not_move);
                                return;
                            } else {
                                if (currentProperty.isFileDelete()) {
                                    continue;
                                } else {
                                    YKUtilDialog.showNoRightToast(mContext.getString(R.string.move));
                                    return;
                                }
                            }

                        } else {
                            // A copy only needs read permission on the item itself.
                            if (currentProperty.isFileRead()) {
                                continue;
                            } else {
                                YKUtilDialog.showNoRightToast(mContext.getString(R.string.copy));
                                return;
                            }
                        }
                    }
                }
            }
            // Selected items whose checks all passed, in list order.
            callBack.callBack(filedatas);
        }
    }

    /**
     * Replaces and sorts the backing list without notifying; the caller must call
     * notifyDataSetChanged to redraw.
     */
    public void setList(ArrayList<FileData> l) {
        mList = l;
        sortList(mSortType);
    }

    /**
     * With the list null, getCount returns 0 and getItem returns null, so the view empties on the
     * refresh.
     */
    public void clearList() {
        mList = null;
        notifyDataSetChanged();
    }

    /**
     * Sorts with the new key, which sortList also saves to settings, then redraws.
     */
    public void setSortType(int type) {
        mSortType = type;
        sortList(type);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    public Object getItem(int position) {
        return mList != null ? mList.get(position) : null;
    }

    /**
     * Clears every item's flag, header included, without notifying; the list must not be null
     * here.
     */
    public void clearSelected() {
        for (FileData item : mList) {
            item.setSelected(false);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds or reuses the row for one position. The row type picks the layout, click wiring and
     * progress registration on first inflation, and the per-type binding on each call. Fields
     * shared by most types (name, icon, lock, size, time) are bound at the end, and the result
     * goes through the superclass getView before it is returned.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemViewType = getItemViewType(position);
        // Returns null when the recycled view's root id does not belong to the expected layout,
        // which forces a fresh inflate below.
        View resultV = checkConvertView(convertView, itemViewType);
        final ViewHolder holder;
        if (resultV == null) {
            holder = new ViewHolder();
            switch (itemViewType) {
                case TYPE_NORMAL:
                    // Inflated with no parent, so the layout's root layout parameters are not
                    // applied here.
                    resultV = mInflater.inflate(R.layout.file_item_normal, null);
                    holder.mBtn_dropDown = (Button) resultV.findViewById(R.id.file_item_dropdown_btn);
                    holder.mFileView = resultV.findViewById(R.id.file_item_rl);
                    holder.mAnimationFrameLayout = (AnimationFrameLayout) resultV
                            .findViewById(R.id.animation_frame_layout);
                    holder.mCache = resultV.findViewById(R.id.file_item_drop_down_control_cache);
                    holder.mShare = resultV.findViewById(R.id.file_item_drop_down_control_share);
                    holder.mMore = resultV.findViewById(R.id.file_item_drop_down_control_more);
                    holder.mDelete = resultV.findViewById(R.id.file_item_drop_down_control_delete);
                    holder.mDiscuss = resultV.findViewById(R.id.file_item_drop_down_control_discuss);
                    holder.mAttr = resultV.findViewById(R.id.file_item_drop_down_control_attr);
                    holder.mLock = (ImageView) resultV.findViewById(R.id.file_item_lock);
                    holder.mLastMemberName = (TextView) resultV.findViewById(R.id.file_item_lastmembername);
                    holder.mTV_Time = (TextView) resultV.findViewById(R.id.file_item_dateline);
                    holder.mTv_Size = (TextView) resultV.findViewById(R.id.file_item_size);
                    holder.mFootOffset = resultV.findViewById(R.id.file_item_foot_offset_view);
                    // Every action control shares this adapter as its listener; onClick tells them
                    // apart by view id and finds the row through the position stored in each
                    // view's tag.
                    holder.mAnimationFrameLayout.setListener(this);
                    holder.mFileView.setOnClickListener(this);
                    holder.mDiscuss.setOnClickListener(this);
                    holder.mCache.setOnClickListener(this);
                    holder.mShare.setOnClickListener(this);
                    holder.mDelete.setOnClickListener(this);
                    holder.mMore.setOnClickListener(this);
                    holder.mAttr.setOnClickListener(this);
                    // The drop-down button gets its own listener because it expands or collapses
                    // the row's animation frame through the inherited toggle and does not reach
                    // the FileListItemListener.
                    holder.mBtn_dropDown.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            NBSActionInstrumentation.onClickEventEnter(view, this);
                            // The tag is rewritten with the current position on every bind, so a
                            // reused row toggles the item it now shows.
                            int position = (Integer) view.getTag();
                            toggle(holder.mAnimationFrameLayout, position);
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
                    break;
                case TYPE_UPLOAD:
                    resultV = mInflater.inflate(R.layout.file_item_upload, null);
                    holder.mLock = (ImageView) resultV.findViewById(R.id.file_item_lock);
                    holder.mFileView = resultV.findViewById(R.id.file_item_rl);
                    holder.mCancelCloseImg = (ImageView) resultV
                            .findViewById(R.id.file_item_uploading_cancel_imgbtn);
                    holder.mReActionBtn = (ImageView) resultV.findViewById(R.id.file_item_uploading_reupload_imgbtn);
                    holder.mProgressBar = (ProgressBar) resultV.findViewById(R.id.file_item_uploading_progress_pb);
                    holder.mRunningState = (TextView) resultV.findViewById(R.id.file_item_uploading_state_tv);
                    holder.mCancelCloseImg.setOnClickListener(this);
                    holder.mReActionBtn.setOnClickListener(this);
                    holder.mRunningState.setOnClickListener(this);
                    holder.mFootOffset = resultV.findViewById(R.id.file_item_foot_offset_view);
                    // Registers the row's view and the ids of its progress bar, state text and
                    // re-upload button with the progress manager once per inflated view; binding
                    // later only starts or stops syncing that view.
                    mProgressManager.createTimerTask(holder.mFileView, R.id.file_item_uploading_progress_pb,
                            R.id.file_item_uploading_state_tv,
                            R.id.file_item_uploading_reupload_imgbtn);
                    break;
                case TYPE_HEADER:
                    resultV = mInflater.inflate(R.layout.file_item_header, null);
                    holder.mHeadView = resultV.findViewById(R.id.file_list_return);
                    holder.mReturnText = resultV.findViewById(R.id.file_list_return_text);
                    holder.mHeadView.setOnClickListener(this);
                    break;
                case TYPE_CHECK:
                    resultV = mInflater.inflate(R.layout.file_item_check, null);
                    holder.mCBi_Check = (ImageView) resultV.findViewById(R.id.file_item_check);
                    holder.mFileView = resultV.findViewById(R.id.file_item_rl);
                    holder.mLock = (ImageView) resultV.findViewById(R.id.file_item_lock);
                    holder.mLastMemberName = (TextView) resultV.findViewById(R.id.file_item_lastmembername);
                    holder.mTV_Time = (TextView) resultV.findViewById(R.id.file_item_dateline);
                    holder.mTv_Size = (TextView) resultV.findViewById(R.id.file_item_size);
                    holder.mFileView.setOnClickListener(this);
                    break;
                case TYPE_SEARCH:
                    resultV = mInflater.inflate(R.layout.search_file_item, null);
                    holder.mLastMemberName = (TextView) resultV.findViewById(R.id.file_item_lastmembername);
                    holder.mTV_Time = (TextView) resultV.findViewById(R.id.file_item_dateline);
                    holder.mTv_Size = (TextView) resultV.findViewById(R.id.file_item_size);
                    break;
                case TYPE_CACHE:
                    resultV = mInflater.inflate(R.layout.file_item_cache, null);
                    holder.mLock = (ImageView) resultV.findViewById(R.id.file_item_lock);
                    holder.mFileView = resultV.findViewById(R.id.file_item_rl);
                    holder.mProgressBar = (ProgressBar) resultV.findViewById(R.id.file_item_cache_progress_pb);
                    holder.mRunningState = (TextView) resultV.findViewById(R.id.file_item_cache_state_tv);
                    holder.mCancelCloseImg = (ImageView) resultV.findViewById(R.id.file_item_cache_cancel_imgbtn);
                    holder.mCancelCloseImg.setOnClickListener(this);
                    holder.mFootOffset = resultV.findViewById(R.id.file_item_foot_offset_view);
                    // Cache rows have no re-upload button and pass 0 in that slot.
                    mProgressManager.createTimerTask(holder.mFileView, R.id.file_item_cache_progress_pb,
                            R.id.file_item_cache_state_tv, 0);
                    break;
            }
            // Looked up for every row type; layouts without these ids leave the fields null, which
            // is why the header type is skipped in the shared binding below.
            holder.mImgV_Pic = (ImageView) resultV.findViewById(R.id.file_item_pic);
            holder.mTV_Name = (TextView) resultV.findViewById(R.id.file_item_name);
            holder.mDivider = resultV.findViewById(R.id.item_divider);
            resultV.setTag(holder);
        } else {
            holder = (ViewHolder) resultV.getTag();
        }

        // getView assumes mList is non-null here; the ListView only asks for positions below
        // getCount.
        FileData data = mList.get(position);

        final int listSize = mList.size();
        switch (itemViewType) {
            case TYPE_NORMAL:
                holder.mBtn_dropDown.setTag(position);
                holder.mFileView.setTag(position);
                holder.mCache.setTag(position);
                holder.mShare.setTag(position);
                holder.mDiscuss.setTag(position);
                holder.mDelete.setTag(position);
                holder.mMore.setTag(position);
                holder.mAttr.setTag(position);
                holder.mAnimationFrameLayout.setTag(position);
                resultV.setClickable(false);

                // Only the first normal row whose path matches is highlighted, because the field
                // is cleared right after; any row that does not match falls back to the normal
                // selector background, clearing a highlight left on a reused view.
                if (mHighlightItemStr != null && mHighlightItemStr.equals(data.getFullpath())) {

                    if (isRedirect) {
                        holder.mFileView.setBackgroundResource(R.drawable.sticky_item_selector);
                    } else {
                        startAnimation(holder.mFileView);
                    }
                    mHighlightItemStr = null;
                } else {
                    holder.mFileView.setBackgroundResource(R.drawable.listview_selector);
                }
                // The last row hides its divider and shows a footer spacer; every other row does
                // the reverse, and both must be set each time because the views are reused.
                if (listSize - 1 == position) {
                    holder.mDivider.setVisibility(View.INVISIBLE);
                    holder.mFootOffset.setVisibility(View.VISIBLE);
                } else {
                    holder.mDivider.setVisibility(View.VISIBLE);
                    holder.mFootOffset.setVisibility(View.GONE);
                }
                // Directories (getDir() == 1) show delete and attribute and hide cache and
                // discuss; files show cache, plus either discuss or, when isHideDiscuss is set,
                // attribute.
                holder.mCache.setVisibility(data.getDir() == 1 ? View.GONE : View.VISIBLE);
                holder.mDelete.setVisibility(data.getDir() == 1 ? View.VISIBLE : View.GONE);
                holder.mAttr.setVisibility(data.getDir() == 1 || isHideDiscuss ? View.VISIBLE : View.GONE);
                holder.mDiscuss.setVisibility(data.getDir() == 1 || isHideDiscuss ? View.GONE : View.VISIBLE);
                // A file already present in the local cache, matched by hash, size and name, is
                // drawn in blue with the cache-style drop-down button; otherwise the default grey
                // text colours are restored.
                if (YKUtil.isCacheFileExist(data.getFilehash(), data.getFilesize(),
                        data.getFilename())) {
                    holder.mTV_Name.setTextColor(mContext.getResources().getColor(
                            R.color.standard_text_blue_color));
                    holder.mLastMemberName.setTextColor(mContext.getResources().getColor(
                            R.color.standard_text_blue_color));
                    holder.mTv_Size.setTextColor(mContext.getResources().getColor(
                            R.color.standard_text_blue_color));
                    holder.mTV_Time.setTextColor(mContext.getResources().getColor(
                            R.color.standard_text_blue_color));
                    holder.mBtn_dropDown.setBackgroundResource(R.drawable.yk_dropdown_btn_cache_selector);
                } else {
                    holder.mTV_Name.setTextColor(mContext.getResources().getColor(R.color.color_2));
                    holder.mLastMemberName.setTextColor(mContext.getResources().getColor(R.color.color_9));
                    holder.mTv_Size.setTextColor(mContext.getResources().getColor(R.color.color_9));
                    holder.mTV_Time.setTextColor(mContext.getResources().getColor(R.color.color_9));
                    holder.mBtn_dropDown.setBackgroundResource(R.drawable.dropdown_btn_selector);
                }
                break;
            case TYPE_HEADER:
                resultV.setClickable(false);
                holder.mHeadView.setTag(position);
                holder.mReturnText.setEnabled(!mIsShowCheck);
                break;
            case TYPE_UPLOAD:
                holder.mFileView.setTag(position);
                holder.mCancelCloseImg.setTag(position);
                holder.mReActionBtn.setTag(position);
                holder.mRunningState.setTag(position);
                resultV.setClickable(false);

                // The progress bar's tag carries the mount, path, hash and sync type identifying
                // this upload; it is replaced on each bind so a reused row follows its new item.
                ProgressLibraryFileSyncData uploadingItemData = new ProgressLibraryFileSyncData(data.getMountId(),
                        data.getFullpath(), data.getFilehash(), ProgressSyncData.SyncType.UPLOAD_FILE_LIST);
                holder.mProgressBar.setTag(uploadingItemData);

                // Uploading or queued: show progress and cancel only, and start syncing progress
                // for this row view.
                if ((data.getState() == DatabaseColumns.SyncStatus.UPLOADING.ordinal()
                        || data.getState() == DatabaseColumns.SyncStatus.ADDED_UPLOAD_QUEUE.ordinal())
                        && data.getDir() != 1) {
                    holder.mFileView.setEnabled(false);
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    holder.mCancelCloseImg.setVisibility(View.VISIBLE);
                    holder.mReActionBtn.setVisibility(View.GONE);
                    holder.mRunningState.setVisibility(View.GONE);
                    mProgressManager.sync(holder.mFileView);
                } else if (data.getState() == DatabaseColumns.SyncStatus.UPLOAD_CANCELING.ordinal()
                        && data.getDir() != 1) {
                    // Canceling: stop syncing this row and show only a text state without an icon.
                    holder.mFileView.setEnabled(false);
                    mProgressManager.stop(holder.mFileView);
                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mCancelCloseImg.setVisibility(View.GONE);
                    holder.mReActionBtn.setVisibility(View.GONE);
                    holder.mRunningState.setVisibility(View.VISIBLE);
                    holder.mRunningState.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    holder.mRunningState.setText(R.string.tip_is_canceling);
                } else if (data.getState() == DatabaseColumns.SyncStatus.UPLOADING_ERROR.ordinal()) {
                    // Upload error: stop syncing, show cancel and re-upload, and show a failure
                    // text with an error icon at its end; the state text doubles as a button that
                    // shows the stored error message.
                    holder.mFileView.setEnabled(false);
                    mProgressManager.stop(holder.mFileView);
                    holder.mProgressBar.setVisibility(View.GONE);
                    holder.mCancelCloseImg.setVisibility(View.VISIBLE);
                    holder.mReActionBtn.setVisibility(View.VISIBLE);
                    holder.mRunningState.setVisibility(View.GONE);
                    holder.mRunningState.setVisibility(View.VISIBLE);
                    holder.mRunningState.setText(R.string.upload_failed);
                    holder.mRunningState.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            GKApplication.getInstance().getResources().getDrawable(
                                    R.drawable.signup_error),
                            null);
                }
                if (listSize - 1 == position) {
                    holder.mDivider.setVisibility(View.INVISIBLE);
                    holder.mFootOffset.setVisibility(View.VISIBLE);
                } else {
                    holder.mDivider.setVisibility(View.VISIBLE);
                    holder.mFootOffset.setVisibility(View.GONE);
                }
                break;
            case TYPE_CACHE:
                holder.mFileView.setTag(position);
                holder.mCancelCloseImg.setTag(position);
                resultV.setClickable(false);

                // Cache rows always show progress and cancel and always sync, since only items in
                // the CACHING state get this type.
                ProgressLibraryFileSyncData cacheItem = new ProgressLibraryFileSyncData(data.getMountId(),
                        data.getFullpath(), data.getFilehash(), ProgressSyncData.SyncType.CACHE_FILE_LIST);
                holder.mProgressBar.setTag(cacheItem);
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mRunningState.setVisibility(View.GONE);
                holder.mCancelCloseImg.setVisibility(View.VISIBLE);
                DebugFlag.logBugTracer("caching:" + data.getFilename());
                mProgressManager.sync(holder.mFileView);
                if (listSize - 1 == position) {
                    holder.mDivider.setVisibility(View.INVISIBLE);
                    holder.mFootOffset.setVisibility(View.VISIBLE);
                } else {
                    holder.mDivider.setVisibility(View.VISIBLE);
                    holder.mFootOffset.setVisibility(View.GONE);
                }
                break;
            case TYPE_CHECK:
                holder.mFileView.setTag(position);
                holder.mCBi_Check.setImageResource(R.drawable.checkbox_normal);
                // Items that are uploading, queued or canceling hide the checkbox, so they show no
                // selection mark.
                if (data.getState() == DatabaseColumns.SyncStatus.UPLOADING.ordinal()
                        || data.getState() == DatabaseColumns.SyncStatus.ADDED_UPLOAD_QUEUE.ordinal()
                        || data.getState() == DatabaseColumns.SyncStatus.UPLOAD_CANCELING.ordinal()) {
                    holder.mCBi_Check.setVisibility(View.INVISIBLE);
                } else {
                    holder.mCBi_Check.setVisibility(View.VISIBLE);
                    if (data.getSelected())
                        holder.mCBi_Check.setImageResource(R.drawable.checkbox_checked);
                    else
                        holder.mCBi_Check.setImageResource(R.drawable.checkbox_normal);
                }
                // The dateline is scaled by 1000 as a long, so large values cannot overflow int;
                // for example 3,000,000 × 1000 = 3,000,000,000, which is beyond the int range.
                holder.mTV_Time.setText(Util.formateTime(data.getDateline() * 1000L, "yyyy-MM-dd HH:mm", mContext));
                holder.mLastMemberName.setText(data.getLastMemberName());
                // Directories show no size; files show the formatted size followed by a comma that
                // separates it from the next field.
                holder.mTv_Size.setText(data.getDir() == 1 ? "" : (Util.formatFileSize(mContext, data.getFilesize()) + ","));
                break;
        }
        // The header layout has none of the shared views, so all common binding is skipped for it.
        if (itemViewType != TYPE_HEADER) {
            // Member name, size and time are bound only for the three layouts that contain them;
            // progress rows do not have these fields.
            if (itemViewType == TYPE_SEARCH || itemViewType == TYPE_CHECK
                    || itemViewType == TYPE_NORMAL) {
                holder.mLastMemberName.setText(data.getLastMemberName());
                holder.mTv_Size.setText(data.getDir() == 1 ? "" : (Util.formatFileSize(mContext, data.getFilesize()) + ","));
                holder.mTV_Time.setText(Util.formateTime(data.getDateline() * 1000L, "yyyy-MM-dd HH:mm", mContext));
            }
            // Search rows have no lock icon; directories never show one.
            if (itemViewType != TYPE_SEARCH) {
                if (data.getDir() == 1) {
                    holder.mLock.setVisibility(View.GONE);
                } else {
                    // Any positive lock value shows the icon: 1 uses the locked-by-other image and
                    // every other positive value uses the locked-by-me image.
                    holder.mLock.setVisibility(data.getLock() > 0 ? View.VISIBLE : View.GONE);
                    holder.mLock.setImageResource(data.getLock() == 1 ? R.drawable.ic_lock_by_other : R.drawable.ic_lock_by_me);
                }
            }

            // The name goes through the inherited highlight helper, which is given an empty extra
            // string.
            holder.mTV_Name.setText(getHighlightString(mContext, data.getFilename(), ""));
            // Clears any background drawable a reused row might still carry before the icon is
            // set.
            holder.mImgV_Pic.setBackgroundDrawable(null);
            if (data.getDir() == 1) {
                PropertyData propertyData = data.getPermissionPropertyData();
                if (propertyData != null) {
                    // A directory's icon depends on its permission data's collection type:
                    // "private" and "public" have their own folder icons, and anything else, or no
                    // permission data, gets the plain folder icon.
                    if (propertyData.getCollectionType().equals("private")) {
                        holder.mImgV_Pic.setImageResource(R.drawable.yk_ic_collection_folder);
                    } else if (propertyData.getCollectionType().equals("public")) {
                        holder.mImgV_Pic.setImageResource(R.drawable.yk_ic_public_folder);
                    } else {
                        holder.mImgV_Pic.setImageResource(R.drawable.yk_ic_dir);
                    }
                } else {
                    holder.mImgV_Pic.setImageResource(R.drawable.yk_ic_dir);
                }
            } else {
                // The extension icon is set first, so it stays in place when thumbnail loading is
                // skipped below.
                holder.mImgV_Pic.setImageResource(data.getExt(mContext));
                if (UtilFile.isImageFile(data.getFilename())) {
                    // The tag records the image kind on the icon view: 2 for ai, 1 for psd, 0 for
                    // other images.
                    if (UtilFile.getExtension(data.getFilename()).equals("ai")) {
                        holder.mImgV_Pic.setTag(2);
                    } else if (UtilFile.getExtension(data.getFilename()).equals("psd")) {
                        holder.mImgV_Pic.setTag(1);
                    } else {
                        holder.mImgV_Pic.setTag(0);
                    }
                    // With the Wi-Fi-only thumbnail setting on and no Wi-Fi, the row is returned
                    // early and keeps its extension icon.
                    if (YKConfig.getSettingeDisplayThumbnailsInWifi(mContext)) {
                        if (!Util.isNetworkWifi(mContext)) {
                            return super.getView(position, resultV, parent);
                        }
                    }
                    String thumbNailUrl = data.getThumbSmall();

                    // Items still being uploaded, queued or failed have no server thumbnail yet,
                    // so the image is loaded from the local transfer temp path keyed by file hash;
                    // all others load their small thumbnail URL.
                    if (data.getState() == DatabaseColumns.SyncStatus.UPLOADING.ordinal()
                            || data.getState() == DatabaseColumns.SyncStatus.ADDED_UPLOAD_QUEUE.ordinal()
                            || data.getState() == DatabaseColumns.SyncStatus.UPLOADING_ERROR.ordinal()) {
                        mImageFetcher.loadImage(YKConfig.getTransferTempPath(data.getFilehash()),
                                holder.mImgV_Pic, false);

                    } else {
                        mImageFetcher.loadImage(thumbNailUrl, holder.mImgV_Pic, false);
                    }
                }
            }
        }

        return super.getView(position, resultV, parent);
    }

    /**
     * 判断复用的View是否与当前类型匹配，不匹配则返回null
     */
    private View checkConvertView(View resultV, int itemViewType) {
        // Each layout's root id identifies its type, so a recycled view whose id differs from the
        // expected one is discarded; check and search rows fall to the default branch and are
        // returned unchecked.
        if (resultV != null) {
            switch (itemViewType) {
                case TYPE_NORMAL:
                    if (resultV.getId() != R.id.file_item_view_normal) {
                        resultV = null;
                        DebugFlag.logBugTracer("check item error normal");
                    }
                    break;
                case TYPE_UPLOAD:
                    if (resultV.getId() != R.id.file_item_view_upload) {
                        resultV = null;
                        DebugFlag.logBugTracer("check item error upload");
                    }
                    break;
                case TYPE_HEADER:
                    if (resultV.getId() != R.id.file_item_view_header) {
                        resultV = null;
                        DebugFlag.logBugTracer("check item error header");
                    }
                    break;
                case TYPE_CACHE:
                    if (resultV.getId() != R.id.file_item_view_cache) {
                        resultV = null;
                        DebugFlag.logBugTracer("check item error normal");
                    }
                    break;
                default:
                    break;
            }
        }
        return resultV;
    }

    /**
     * Every view wired to this listener carries its row position as an Integer tag. Upload cancel,
     * re-upload, upload state and cache cancel are handled here; all other views go to the
     * FileListItemListener. Nothing happens at all when no listener is set.
     */
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (mListener != null) {
            int position = (Integer) v.getTag();
            if (v.getId() == R.id.file_item_uploading_cancel_imgbtn) {
                // The database entry is marked cancelled and the list redrawn first, so the row
                // shows the canceling state while the server is asked whether the file already
                // exists.
                final FileData data = mList.get(position);
                FileDataBaseManager.getInstance().cancelUploadingData(data);
                notifyDataSetChanged();
                // The server's answer decides the outcome: status 200 reverts the item to its
                // server copy, error code 40402 deletes it locally, and any other failure puts the
                // upload back in the queue.
                YKHttpEngine.getInstance().getFileInfo(data.getFullpath(), data.getMountId(), "",
                        new HttpEngine.DataListener() {
                            @Override
                            public void onReceivedData(int apiId, Object object, int
                                    errorId) {
                                boolean isSuccess = true;
                                // When the network is unavailable, a disconnect dialog is shown
                                // and the item is re-queued.
                                if (errorId == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
                                    YKUtilDialog.showNetDisconnectDialog();
                                    isSuccess = false;
                                } else if (object != null) {
                                    FileData currentData = (FileData) object;
                                    int statusCode = currentData.getCode();
                                    int errorCode = currentData.getErrorCode();
                                    if (statusCode == 200) {
                                        // The server has the file, so the local entry is reverted
                                        // and its uploading record removed.
                                        FileDataBaseManager.getInstance().revertData(data);
                                        NetManager.getInstance().deleteUploadingItem(CustomApplication.getInstance(),
                                                data.getFullpath(), data.getMountId());
                                        notifyDataSetChanged();
                                    } else if (errorCode == 40402) {
                                        try {
                                            // The list may have changed while the request ran, so
                                            // the row is removed only if the position is still in
                                            // range and still holds the same path.
                                            FileDataBaseManager.getInstance().deleteFile(data);
                                            if (mList.size() > 0 && position < mList.size()
                                                    && data.getFullpath().equals(mList.get(position).getFullpath())) {
                                                mList.remove(position);
                                            }
                                            // When removing the row leaves only the header, the
                                            // header is removed too, leaving the list empty.
                                            if (mList.size() > 0 && mList.get(0).isHeader()
                                                    && mList.size() == 1) {
                                                mList.remove(0);
                                            }
                                            NetManager.getInstance().deleteUploadingItem(
                                                    CustomApplication.getInstance(), data.getFullpath(),
                                                    data.getMountId());
                                            notifyDataSetChanged();
                                        } catch (Exception e) {
                                            DebugFlag.logException(FileListAdapter.class.getSimpleName(), e.getMessage());
                                        }
                                    } else {
                                        isSuccess = false;
                                        UtilDialog.showNormalToast(currentData.getErrorMsg());
                                    }

                                } else {
                                    isSuccess = false;
                                    UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                                }
                                // Every failure path, including network, unknown error and null
                                // response, puts the item back in the upload queue state.
                                if (!isSuccess) {
                                    FileDataBaseManager.getInstance().flagUploadQueueAdded(data);
                                    notifyDataSetChanged();
                                }
                            }
                        });

            } else if (v.getId() == R.id.file_item_uploading_reupload_imgbtn) {
                FileData data = mList.get(position);
                FileDataBaseManager.getInstance().reUploadFile(data);
                // The state is set locally as well, so the redraw shows progress at once instead
                // of the error layout.
                data.setState(DatabaseColumns.SyncStatus.UPLOADING.ordinal());
                notifyDataSetChanged();
            } else if (v.getId() == R.id.file_item_uploading_state_tv) {
                FileData data = mList.get(position);
                // Looks up the stored uploading record by path, mount and hash, and shows the
                // description string it holds, or a generic connection-failure text when that
                // string is empty.
                Cursor cursor = NetManager.getInstance().getUploadingItem(CustomApplication.getInstance(),
                        data.getFullpath(), data.getMountId(), data.getFilehash());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String errorDescription = cursor.getString(22);
                    if (!TextUtils.isEmpty(errorDescription)) {
                        UtilDialog.showNormalToast(errorDescription);
                    } else {
                        UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                    }
                }
                // Closed whether or not a row was found.
                if (cursor != null) {
                    cursor.close();
                }
            } else if (v.getId() == R.id.file_item_cache_cancel_imgbtn) {
                FileData data = mList.get(position);
                // Cancelling a cache download resets the item to SYNCED, removes its pending
                // download record and deletes the partly written cache file.
                String cachePath = YKUtil.getFileCachePath(data.getFilehash(), data.getFilename());
                FileDataBaseManager.getInstance().updateFileState(data, DatabaseColumns.SyncStatus.SYNCED);
                NetManager.getInstance().deleteSpecialItem(mContext, data.getFullpath(),
                        Constants.DOWNLOAD_TYPE_MAP.get(0));
                Util.deleteFile(cachePath);
                notifyDataSetChanged();
            } else {
                // Covers the file row itself, the header and the normal row's share, discuss,
                // delete, more, attribute and cache controls.
                mListener.onItemClick(this, v, position);
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public int getItemViewType(int position) {
        // A non-empty inherited search keyword makes every row a search row, header items
        // included, and the list item is not read at all.
        if (!TextUtils.isEmpty(mKeyWord)) {
            return TYPE_SEARCH;
        } else {
            // Checked in order: header, then a non-directory upload state, then non-directory
            // caching, then check mode, and otherwise normal. Directories never get the upload or
            // cache types.
            FileData data = mList.get(position);
            if (data.isHeader()) {
                return TYPE_HEADER;
            } else if ((data.getState() == DatabaseColumns.SyncStatus.UPLOADING.ordinal() ||
                    data.getState() == DatabaseColumns.SyncStatus.ADDED_UPLOAD_QUEUE.ordinal() ||
                    data.getState() == DatabaseColumns.SyncStatus.UPLOADING_ERROR.ordinal() ||
                    data.getState() == DatabaseColumns.SyncStatus.UPLOAD_CANCELING.ordinal()) && data.getDir() != 1) {
                return TYPE_UPLOAD;
            } else if (data.getState() == DatabaseColumns.SyncStatus.CACHING.ordinal() && data.getDir() != 1) {
                return TYPE_CACHE;
            } else if (mIsShowCheck) {
                return TYPE_CHECK;
            } else {
                return TYPE_NORMAL;
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must be larger than the highest TYPE_ value, or the ListView's recycler would be indexed
        // out of range.
        return MAX_TYPE_COUNT;
    }

    /**
     * 对list进行排序
     */
    private void sortList(int sortType) {
        // The key is saved even when the list is empty or null, so a later list uses the same
        // order.
        YKConfig.saveListSortType(mContext, sortType);

        if (mList == null || mList.size() <= 0) {
            return;
        }

        boolean isHead = false;
        // The header is taken out so it does not move during sorting, and a new header item from
        // createHeadData is put back at index 0 afterwards.
        if (mList.get(0).isHeader()) {
            isHead = true;
            mList.remove(0);
        }
        switch (sortType) {
            case 0:
                FileNameComparator comparator = new FileNameComparator();
                Collections.sort(mList, comparator);
                break;
            case 1:
                DatelineComparator dateLineComparator = new DatelineComparator();
                Collections.sort(mList, dateLineComparator);
                break;
            case 2:
                FileSizeComparator fileSizeComparator = new FileSizeComparator();
                Collections.sort(mList, fileSizeComparator);
                break;
        }
        // Runs for any sort type, including unknown ones that skip sorting.
        if (isHead) {
            mList.add(0, FileData.createHeadData());
        }
    }

    /**
     * 进行按文件size排序的比较器
     */
    private class FileSizeComparator implements Comparator<Object> {
        /**
         * Size order puts files before directories; in each group larger sizes come first, with
         * ties broken by first-character type and then by first letters. For sizes 10 and 20,
         * compare returns 1, so the 20 item comes first.
         */
        @Override
        public int compare(Object lhs, Object rhs) {
            int result = -1;
            FileData lhsData = (FileData) lhs;
            FileData rhsData = (FileData) rhs;
            // The result starts at -1, which stands whenever the left item has the smaller getDir
            // value, putting it first.
            if (lhsData.getDir() >= rhsData.getDir()) {
                if (lhsData.getDir() > rhsData.getDir()) {
                    result = 1;
                } else if (lhsData.getFilesize() < rhsData.getFilesize()) {
                    result = 1;
                } else if (lhsData.getFilesize() > rhsData.getFilesize()) {
                    result = -1;
                } else if (lhsData.getFirstCharacterType() < rhsData.getFirstCharacterType()) {
                    result = -1;
                } else if (lhsData.getFirstCharacterType() > rhsData.getFirstCharacterType()) {
                    result = 1;
                } else {
                    result = lhsData.getFirstLetters().compareTo(rhsData.getFirstLetters());
                }
            }
            return result;
        }
    }

    /**
     * 进行按修改时间排序的比较器
     */
    private class DatelineComparator implements Comparator<Object> {
        /**
         * Newest first: a smaller dateline compares as 1 and goes later, and equal datelines fall
         * back to first-character type and then first letters. Directories and files are mixed.
         */
        @Override
        public int compare(Object lhs, Object rhs) {
            int result = -1;
            FileData lhsData = (FileData) lhs;
            FileData rhsData = (FileData) rhs;

            // A larger left dateline skips the block and keeps -1, putting the newer item first.
            if (lhsData.getDateline() <= rhsData.getDateline()) {
                if (lhsData.getDateline() < rhsData.getDateline()) {
                    result = 1;
                } else if (lhsData.getFirstCharacterType() < rhsData.getFirstCharacterType()) {
                    result = -1;
                } else if (lhsData.getFirstCharacterType() > rhsData.getFirstCharacterType()) {
                    result = 1;
                } else {
                    result = lhsData.getFirstLetters().compareTo(rhsData.getFirstLetters());
                }
            }
            return result;
        }
    }

    /**
     * 进行按名字排序的比较器
     */
    private class FileNameComparator implements Comparator<Object> {
        /**
         * Directories come before files: a smaller getDir value compares as 1, so for a file (0)
         * against a folder (1) the folder sorts first. Within a group, the order is by
         * first-character type and then by first letters.
         */
        @Override
        public int compare(Object lhs, Object rhs) {
            int result = -1;
            FileData lhsData = (FileData) lhs;
            FileData rhsData = (FileData) rhs;
            if (lhsData.getDir() <= rhsData.getDir()) {
                if (lhsData.getDir() < rhsData.getDir()) {
                    result = 1;
                } else if (lhsData.getFirstCharacterType() < rhsData.getFirstCharacterType()) {
                    result = -1;
                } else if (lhsData.getFirstCharacterType() > rhsData.getFirstCharacterType()) {
                    result = 1;
                } else {
                    result = lhsData.getFirstLetters().compareTo(rhsData.getFirstLetters());
                }
            }
            return result;
        }
    }

    /**
     * Flashes the selected colour on the row, then restores the list selector after 500 ms through
     * a Handler bound to the thread that built the adapter.
     */
    private void startAnimation(final View counterView) {
        counterView.setBackgroundColor(counterView.getResources().getColor(R.color.list_item_selected));
        // If the row is reused within the 500 ms, the restore is applied to the view whatever item
        // it now shows.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                counterView.setBackgroundResource(R.drawable.listview_selector);
            }
        }, 500);
    }

    /**
     * Skips the header so it never counts as selected, and redraws so checkbox rows update.
     */
    public void selectAll(boolean checkSelected) {
        if (mList != null) {
            for (FileData data : mList) {
                if (!data.isHeader()) {
                    data.setSelected(checkSelected);
                }
            }
            notifyDataSetChanged();
        }
    }

    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Pausing happens only on Honeycomb or later; leaving the scroll state resumes both
            // workers on every version.
            if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                if (Utils.hasHoneycomb()) {
                    mImageFetcher.setPauseWork(true);
                    mProgressManager.setPauseAllWork(true);
                }
            } else {
                // Resuming when scrolling stops lets the rows bound during the fling load their
                // thumbnails and progress.
                mImageFetcher.setPauseWork(false);
                mProgressManager.setPauseAllWork(false);
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }
    };

}
