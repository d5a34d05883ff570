/*
 * Shows a swipeable full-screen gallery of images picked from the host activity's intent: a list
 * of local paths, one cloud file, or every image file in the opened cloud file's folder. Nothing
 * loads until read-storage permission is granted. initData then builds mImageFileList and
 * mLocalIndex, and bindView hands them to the pager adapter. Each page change updates mLocalIndex
 * and the action-bar title, counter and last-modified text. onCreateOptionsMenu reads the current
 * file's permission data into isFileShare and isFileRead, which gate the share, save, send and
 * add-to-album actions, and a tap toggles the action bar and description.
 */
package com.velvovik.cloud.fragmentitem;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.FileAttributeActivity;
import com.velvovik.cloud.activitys.LinkSettingActivity;
import com.velvovik.cloud.activitys.MemberSelectActivity;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.LocalFileData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.file.HandleFileDialogManger;
import com.velvovik.cloud.gallery.touchview.UrlTouchImageView;
import com.velvovik.cloud.gallery.touchwedgit.BasePagerAdapter;
import com.velvovik.cloud.gallery.touchwedgit.GalleryViewPager;
import com.velvovik.cloud.gallery.touchwedgit.UrlPagerAdapter;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.FileHelper;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.exception.FileOperationException;
import com.velvovik.library.fragment.BaseFragment;
import com.velvovik.library.util.SHA1;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.library.util.UtilFile;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;

@NBSInstrumented
public class GalleryPreviewFragment extends BaseFragment implements View.OnClickListener {

    public NBSTraceUnit _nbs_trace;
    /**
     * Pages shown by the pager. initData fills it with LocalFileData in mode 2 and FileData in the
     * other modes, and onOptionsItemSelected also handles String entries, so every reader checks
     * the element type before casting.
     */
    private ArrayList<Object> mImageFileList = new ArrayList<>();
    /**
     * Position of the shown page in mImageFileList. It stays -1 when indexOf cannot find the
     * opened path, and the page-change listener keeps it current afterwards.
     */
    private int mLocalIndex = -1;
    private UrlPagerAdapter mPagerAdapter;
    /**
     * Read from "preview_type". A value of 1 makes the menu use the file's own permission data,
     * shows save-to-library instead of attribute, and sends share straight to member selection.
     */
    private int mViewFileType;
    /**
     * isFileShare and isFileRead are written only in onCreateOptionsMenu for a valid index and
     * start false. Until then, share, save, send and add-to-album all show the no-right toast.
     */
    private boolean isFileShare;
    private boolean isFileRead;
    /**
     * Read from "gallery_mode": 2 is a local path list, 0 and 4 are a single file, and 1 is the
     * images of the file's folder. Modes 2 and 4 also suppress the options menu.
     */
    private int mGalleryMode;
    private boolean hasDetail = true;//图片预览的最后修改信息
    private TextView mTv_Desc;
    private GalleryViewPager mViewPager;
    private boolean isUCPreview;//uc预览

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The NBS session begin and end calls bracket the whole view creation, so they stay the
        // first and last statements.
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.GalleryPreviewFragment");
        // onCreateOptionsMenu only runs with this flag set. setUpView invalidates the menu again
        // once data exists.
        setHasOptionsMenu(true);
        // Inflated without a parent, so layout_ attributes on the layout's root element are not
        // applied.
        View view = inflater.inflate(R.layout.yk_fragment_gallery_view, null);
        initView(view);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.velvovik.cloud.fragmentitem.GalleryPreviewFragment");
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read-storage permission is requested with REQUESTCODE_PERMISSION_REQUEST_READ. If it is
        // already granted, the data loads right away; otherwise it loads from
        // onRequestPermissionsResult after a grant. If the user declines, nothing is ever loaded.
        boolean check = YKUtil.checkPermissionInFragment(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUESTCODE_PERMISSION_REQUEST_READ);
        if (check) {
            setUpView();
        }
    }

    /**
     * Loads the images, then invalidates the options menu so onCreateOptionsMenu runs again with
     * the list and mLocalIndex set. The first menu build saw mLocalIndex -1 and skipped the
     * permission lookup.
     */
    private void setUpView() {
        initData();
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.REQUESTCODE_PERMISSION_REQUEST_READ:
                // An empty grantResults array means the request was interrupted, so that case
                // loads nothing, just like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setUpView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only looks the views up; bindView and refreshTitleAndIndex fill them later.
     */
    private void initView(View view) {
        mTv_Desc = (TextView) view.findViewById(R.id.gallery_lasttime_desc_tv);
        mViewPager = (GalleryViewPager) view.findViewById(R.id.viewer);
    }

    /**
     * Builds the adapter over the current mImageFileList, starting at mLocalIndex, and passes this
     * fragment along. It must run after initData has set the list, index and mode.
     */
    private void bindView() {
        mTv_Desc.setVisibility(hasDetail ? View.VISIBLE : View.GONE);
        mPagerAdapter = new UrlPagerAdapter(getActivity(), mImageFileList, mLocalIndex, mGalleryMode, this);
        mPagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
            @Override
            public void onItemChange(int currentPosition) {
                // Keeping mLocalIndex in sync means a later menu rebuild reads the permissions of
                // the page actually shown.
                mLocalIndex = currentPosition;
                refreshTitleAndIndex(currentPosition);
            }
        });
        mViewPager.setAdapter(mPagerAdapter);
        // Keeps three pages on each side of the current one alive, so nearby images are not
        // rebuilt on every swipe.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_margin));
        // Jumps to the opened image without a scroll animation.
        mViewPager.setCurrentItem(mLocalIndex, false);
    }

    /**
     * Fills mImageFileList and mLocalIndex from the intent extras according to the mode. An
     * unlisted mode leaves the list empty, so only the not-exist toast appears.
     */
    private void initData() {
        Intent intent = getActivity().getIntent();
        mGalleryMode = intent.getIntExtra("gallery_mode", 0);
        mViewFileType = intent.getIntExtra("preview_type", 0);
        isUCPreview = intent.getBooleanExtra("extra_is_uc_preview", false);
        ArrayList<String> imgUrlList = new ArrayList<>();

        // mode 2: list of local paths; modes 0 and 4: a single file; mode 1: the images of the file's folder
        if (mGalleryMode == 2) {
            // The index is the opened path's position in pic_array_list. For example, list [a, b,
            // c] with path b gives 1, and a path not in the list gives -1.
            String initCurrentFilePath = intent.getStringExtra("localFilePath");
            imgUrlList = intent.getStringArrayListExtra("pic_array_list");
            mLocalIndex = imgUrlList.indexOf(initCurrentFilePath);
            // The list is replaced, with each LocalFileData wrapping one path in the same order as
            // pic_array_list, so mLocalIndex still lines up.
            mImageFileList = new ArrayList<>();
            for (int i = 0; i < imgUrlList.size(); i++) {
                LocalFileData localFileData = new LocalFileData();
                localFileData.setFullpath(imgUrlList.get(i));
                mImageFileList.add(localFileData);
            }
        } else if (mGalleryMode == 0 || mGalleryMode == 4) {
            // A single file has no neighbours, so the "n of m" counter in the custom action-bar
            // view is hidden.
            if (getActivity() instanceof AppCompatActivity) {
                if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    TextView tvCount = (TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.gallery_indexer_tv);
                    tvCount.setVisibility(View.INVISIBLE);
                }
            }
            FileData localFileData = intent.getParcelableExtra("filedata");
            // The last-modified line shows only with a positive dateline and a non-empty member
            // name. For example, a dateline of 0 hides it.
            hasDetail = localFileData.getDateline() > 0 && !TextUtils.isEmpty(localFileData.getLastMemberName());
            mImageFileList.add(localFileData);
            mLocalIndex = 0;
        } else if (mGalleryMode == 1) {
            String initCurrentFilePath = intent.getStringExtra("localFilePath");
            int mount_id = intent.getIntExtra("mount_id", -1);
            ArrayList<FileData> mImageList = new ArrayList<>();
            // The parent path gets a trailing "/" unless it is empty, so the database query always
            // uses that form. For example, "photos" becomes "photos/".
            String parentPath = Util.getParentPath(initCurrentFilePath);
            if (!parentPath.equals("") && !parentPath.endsWith("/")) {
                parentPath += "/";
            }
            ArrayList<FileData> fileList = FileDataBaseManager.getInstance().getFilesFromDataBase(parentPath, mount_id, false);
            // With no records for the folder, the activity is finished, and the return skips
            // bindView and the fallback toast.
            if (fileList.size() == 0) {
                UtilDialog.showNormalToast(R.string.tip_file_not_exist);
                getActivity().finish();
                return;
            }

            // Keeps only entries that are not directories and whose filename is an image, in
            // database order. Their full paths are collected alongside so the opened file's
            // position can be found.
            for (FileData localFileData : fileList) {
                if (localFileData.getDir() != 1 && UtilFile.isImageFile(localFileData.getFilename())) {
                    imgUrlList.add(localFileData.getFullpath());
                    mImageList.add(localFileData);
                }
            }

            // indexOf compares full paths. It gives -1 when the opened file was filtered out or is
            // missing, and the menu then skips its permission lookup.
            mLocalIndex = imgUrlList.indexOf(initCurrentFilePath);
            mImageFileList.addAll(mImageList);
        }

        // Unlike the empty-folder case in mode 1, an empty list here only shows a toast and leaves
        // the activity open.
        if (mImageFileList.size() > 0) {
            bindView();
        } else {
            UtilDialog.showNormalToast(R.string.tip_file_not_exist);
        }
    }

    /**
     * Writes a 1-based counter and the file name into the custom action-bar view. For example,
     * position 2 of 5 files gives "3 of 5". FileData pages also fill mTv_Desc with the last editor
     * and date. Nothing happens when the host has no support action bar.
     */
    private void refreshTitleAndIndex(int position) {
        if (getActivity() instanceof AppCompatActivity) {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                View view = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
                String indexString = (position + 1) + " of " + mImageFileList.size();
                Object object = mImageFileList.get(position);
                String filename = "";
                /**
                 *
                 * 注意这里文件属性可能是FileData,也可能是LocalFileData,需要分辨出是哪一种
                 *
                 */
                if (object instanceof FileData) {
                    FileData data = ((FileData) mImageFileList.get(position));
                    filename = data.getFilename();
                    // dateline is multiplied by 1000L, so it is treated as seconds and the product
                    // is computed in long arithmetic, which cannot overflow int.
                    mTv_Desc.setText(String.format(getString(R.string.format_the_lasttime_fixed_desc)
                            , data.getLastMemberName()
                            , Util.formateTime(data.getDateline() * 1000L, "yyyy-MM-dd", getActivity())));
                } else if (object instanceof LocalFileData) {
                    // For local pages only the file name is taken, and no description text is set
                    // here.
                    LocalFileData data = ((LocalFileData) mImageFileList.get(position));
                    filename = data.getFilename();
                }
                ((TextView) view.findViewById(R.id.gallery_indexer_tv)).setText(indexString);
                ((TextView) view.findViewById(R.id.gallery_title_tv)).setText(filename);
            }
        }
    }

    /**
     * The description shows only when it is both requested and allowed by hasDetail. The null
     * check covers calls made before onCreateView has found the view.
     */
    public void setDescriptionVisible(boolean visible) {
        if (mTv_Desc != null) {
            mTv_Desc.setVisibility(visible && hasDetail ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu appears only in cloud modes 0 and 1 outside isUCPreview. In mode 2 the list
        // holds LocalFileData, which the FileData cast below would reject.
        if (mGalleryMode != 4 && mGalleryMode != 2 && !isUCPreview) {
            inflater.inflate(R.menu.menu_gallery, menu);
            // These locals shadow the fields; the results are copied into the fields once the
            // lookup finishes.
            boolean isFileRead = false;
            boolean isFileLink = false;
            // -1 occurs on the build before data is loaded, or when the opened file is not in the
            // list. The fields then keep their previous values.
            if (mLocalIndex != -1) {
                FileData currentFile = (FileData) mImageFileList.get(mLocalIndex);
                CompareMount compareMount = MountDataBaseManager.getInstance().getMountByMountId(currentFile.getMountId());
                PropertyData mountPropertyData = compareMount.getPropertyData();
                int entId = compareMount.getEntId();
                // For preview_type 1, the file's own permission data decides.
                if (mViewFileType == 1) {
                    PropertyData propertyData = currentFile.getPermissionPropertyData();
                    isFileRead = propertyData.isFileRead();
                    isFileLink = propertyData.isFileLink();
                    menu.findItem(R.id.btn_save_to_library).setVisible(true);
                    menu.findItem(R.id.btn_attribute).setVisible(false);
                } else {
                    // Otherwise, with mount property data present, the record found by
                    // getUpFullpath supplies the permissions when entId is above 0 and it has
                    // permission data; in every other case the mount's data is used. With no mount
                    // property data, both flags stay false.
                    if (mountPropertyData != null) {
                        FileData fileData = FileDataBaseManager.getInstance().getFileByPath(currentFile.getUpFullpath(), currentFile.getMountId());
                        if (fileData != null) {
                            PropertyData propertyData = fileData.getPermissionPropertyData();
                            if (entId > 0 && propertyData != null) {
                                isFileRead = propertyData.isFileRead();
                                isFileLink = propertyData.isFileLink();
                            } else {
                                isFileRead = mountPropertyData.isFileRead();
                                isFileLink = mountPropertyData.isFileLink();
                            }
                        } else {
                            isFileRead = mountPropertyData.isFileRead();
                            isFileLink = mountPropertyData.isFileLink();
                        }
                    }
                    // Without read permission, a watermark string generated for entId is passed to
                    // addWaterMarkView. This happens on every menu build that reaches this point.
                    if (!isFileRead) {
                        String markWaterString = YKUtil.generateWaterMarkStringByEntId(entId);
                        addWaterMarkView(markWaterString);
                    }
                    menu.findItem(R.id.btn_save_to_library).setVisible(false);
                    menu.findItem(R.id.btn_attribute).setVisible(true);
                }
                // onOptionsItemSelected reads these fields when it gates the actions.
                this.isFileShare = isFileLink;
                this.isFileRead = isFileRead;
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        // The page is taken from the adapter's current position, not from mLocalIndex. It is null
        // when nothing is bound, and then no branch below runs.
        Object object = mPagerAdapter == null || mImageFileList.isEmpty() ? null : mImageFileList.get(mPagerAdapter.getCurrentPosition());
        if (object instanceof FileData) {
            final FileData data = (FileData) object;
            int itemId = item.getItemId();
            if (itemId == R.id.btn_share) {
                // When the preview_type is 1, share goes straight to member selection with ent_id
                // from the intent, send type 2 and check mode 3; any other type opens shareAction
                // with type 2.
                if (isFileShare) {
                    if (mViewFileType == 1) {
                        int entId = getActivity().getIntent().getIntExtra("ent_id", 0);
                        Intent intent = new Intent(getActivity(), MemberSelectActivity.class);
                        intent.putExtra("filedata", data);
                        intent.putExtra("ent_id", entId);
                        intent.putExtra("send_file_type", 2);
                        intent.putExtra("check_mode", 3);
                        startActivity(intent);
                    } else {
                        shareAction(data, 2);
                    }
                } else {
                    UtilDialog.showNormalToast(R.string.yk_no_right_to_operate);
                }
            } else if (itemId == R.id.btn_attribute) {
                Intent fileAttrIntent = new Intent(getActivity(), FileAttributeActivity.class);
                fileAttrIntent.putExtra("filedata", data);
                startActivity(fileAttrIntent);
            } else if (itemId == R.id.btn_save_to_library) {
                // Save-to-library and both HandleFileDialogManger actions require isFileRead. The
                // handler gets an action code and the download type looked up from mViewFileType.
                if (isFileRead) {
                    FileHelper.getInstance().dumpFile(data, getActivity());
                } else {
                    UtilDialog.showNormalToast(R.string.yk_no_right_to_operate);
                }
            } else if (itemId == R.id.btn_add_cellphone_photo) {
                if (isFileRead) {
                    HandleFileDialogManger.getInstance().handle(getActivity(), data, 5
                            , Constants.DOWNLOAD_TYPE_MAP.get(mViewFileType));
                } else {
                    UtilDialog.showNormalToast(R.string.yk_no_right_to_operate);
                }
            } else if (itemId == R.id.btn_send) {
                if (isFileRead) {
                    HandleFileDialogManger.getInstance().handle(getActivity(), data, 2
                            , Constants.DOWNLOAD_TYPE_MAP.get(mViewFileType));
                } else {
                    UtilDialog.showNormalToast(R.string.yk_no_right_to_operate);
                }
            }
        } else if (object instanceof String) {
            if (item.getItemId() == R.id.btn_add_cellphone_photo) {
                String urlString = (String) object;
                String filehash = null;
                String query = null;

                try {
                    query = new URI(urlString).getQuery();
                } catch (URISyntaxException e) {
                    // A malformed URL leaves query null, so the SHA1 fallback below is used.
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(query)) {
                    Map<String, String> querys = Util.getQueryMap(query);
                    filehash = querys.get("filehash");
                }

                if (TextUtils.isEmpty(filehash)) {
                    filehash = SHA1.hex_sha1(urlString) + "_url";
                }

                String hash = YKConfig.getBigThumbPath(filehash);
                String mark = YKUtil.generateImageName();
                try {
                    // The success toast sits after the copy inside the try, so a failed copy only
                    // prints the stack trace and shows nothing.
                    YKUtil.copyToAlbumPath(hash, mark);
                    YKUtilDialog.showNormalToast(R.string.toast_add_cellphone_photo_success);
                } catch (FileOperationException e) {
                    e.printStackTrace();
                }
            }
        }
        // The result of super is kept so the NBS exit call can run before returning.
        boolean onOptionsItemSelected = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return onOptionsItemSelected;
    }

    /**
     * Uses the same rule as the menu to check the right to share: the file's permission data when
     * entId is above 0 and it exists, otherwise the mount's. Without that right, entId 0 gets the
     * pay-for-sharing toast and any other entId gets the no-right toast. With it, a bottom sheet
     * opens; colleagues goes to member selection, and the other options map to shareType 1 to 5,
     * which also picks the title at items[shareType - 1]. For example, email gives 3, which picks
     * items[2].
     */
    private void shareAction(final FileData data, final int type) {
        if (!Util.isNetworkAvailableEx()) {
            YKUtilDialog.showNetDisconnectDialog();
        } else {
            final CompareMount compareMount = data.generateMountData();
            int entId = compareMount.getEntId();
            PropertyData mountPropertyData = compareMount.getPropertyData();
            PropertyData fileProperty = data.getPermissionPropertyData();
            boolean isShare = true;
            if (entId > 0 && fileProperty != null) {
                isShare = fileProperty.isFileLink();
            } else {
                isShare = mountPropertyData.isFileLink();
            }
            if (!isShare) {
                if (entId == 0) {
                    UtilDialog.showNormalToast(getString(R.string.need_pay_for_sharing_function));
                } else {
                    YKUtilDialog.showNoRightToast(getString(R.string.share));
                }
            } else {
                final String[] items = getResources().getStringArray(R.array.filedetail_share_items);
                BottomSheet mSheet = new BottomSheet.Builder(getActivity())
                        .title(R.string.share)
                        .sheet(R.menu.menu_sheet_share)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                int shareType = 0;
                                if (which == R.id.action_colleagues) {
                                    Intent intent = new Intent(getActivity(), MemberSelectActivity.class);
                                    intent.putExtra("filedata", data);
                                    intent.putExtra("mount_id", data.getMountId());
                                    intent.putExtra("send_file_type", type);
                                    intent.putExtra("check_mode", 3);
                                    startActivity(intent);
                                } else {
                                    if (which == R.id.action_link) {
                                        shareType = 1;
                                    } else if (which == R.id.action_sms) {
                                        shareType = 2;
                                    } else if (which == R.id.action_email) {
                                        shareType = 3;
                                    } else if (which == R.id.action_wechat) {
                                        shareType = 4;
                                    } else if (which == R.id.action_friend) {
                                        shareType = 5;
                                    }

                                    String shareTitle = items[shareType - 1];
                                    Intent intent = new Intent(getActivity(), LinkSettingActivity.class);
                                    intent.putExtra("shareAction", shareType);
                                    intent.putExtra("shareTitle", shareTitle);
                                    intent.putExtra("filedata", data);
                                    intent.putExtra("mount_property_data", compareMount.getPropertyData());
                                    intent.putExtra("org_id", compareMount.getOrgId());
                                    intent.putExtra("ent_id", compareMount.getEntId());
                                    startActivity(intent);
                                }
                            }
                        })
                        .grid()
                        .build();
                Menu shareMenu = mSheet.getMenu();
                // The colleagues option is hidden when entId is 0 or the mount's org type is 20.
                if (compareMount.getEntId() == 0 || compareMount.getOrgType() == 20) {
                    shareMenu.findItem(R.id.action_colleagues).setVisible(false);
                }
                mSheet.show();
            }
        }
    }

    /**
     * A tap toggles full-screen viewing. A visible action bar is hidden along with the
     * description, with the system bars set to low profile; otherwise everything is restored.
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (getActivity() instanceof AppCompatActivity) {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                if (((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                    setDescriptionVisible(false);
                } else {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                    setDescriptionVisible(true);
                }
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation values other than portrait and landscape are ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // the adapter only exists once the data has been bound
            if (mViewPager != null && mPagerAdapter != null) {
                mPagerAdapter.notifyDataSetChanged();
                // After the refresh, the current page's view is found by the tag "iv" plus its
                // position, for example "iv3" for position 3, and its data and mode are set again.
                UrlTouchImageView iv = (UrlTouchImageView) mViewPager.findViewWithTag("iv" + mPagerAdapter.getCurrentPosition());
                iv.setData(mImageFileList.get(mPagerAdapter.getCurrentPosition()), mGalleryMode);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate, and the NBS end call follows it.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        // As in the other lifecycle methods, each NBS call wraps the super call in the same place.
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.GalleryPreviewFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.GalleryPreviewFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.velvovik.cloud.fragmentitem.GalleryPreviewFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.GalleryPreviewFragment");
    }
}
