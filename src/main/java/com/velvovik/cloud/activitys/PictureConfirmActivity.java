/*
 * Previews a list of local image paths before sending them, either to a mounted folder or into a
 * dialog conversation. initData turns the "pic_array_list" extra into LocalFileData entries and
 * finds the starting page from "localFilePath". bindView then builds the gallery pager and the
 * original-size checkbox, and each page change updates the "n of m" counter in the custom action
 * bar. The send menu item picks a route by whether a mount id or a dialog id came with the intent,
 * and the checkbox decides whether the images are sent compressed. The upload helper created on
 * send is cancelled when the activity is destroyed.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.LocalFileData;
import com.velvovik.cloud.gallery.touchwedgit.BasePagerAdapter;
import com.velvovik.cloud.gallery.touchwedgit.GalleryViewPager;
import com.velvovik.cloud.gallery.touchwedgit.UrlPagerAdapter;
import com.velvovik.cloud.net.UploadCountHelper;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.util.Util;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

@NBSInstrumented
public class PictureConfirmActivity extends BaseActionBarActivity {

    public NBSTraceUnit _nbs_trace;
    /**
     * Built in initData and shared by the pager adapter and both send routes.
     */
    private ArrayList<LocalFileData> mImageFileList;
    private UploadCountHelper mHelper;
    /**
     * 0 when the intent carries no "mount_id", which steers sending toward the dialog route.
     */
    private int mMountId;
    private String mPath;
    private String mDialogId;

    private CheckBox mCB_OriginalCheck;

    private GalleryViewPager mViewPager;
    private UrlPagerAdapter mPagerAdapter;
    /**
     * The page currently shown. It starts at the position of the starting path and is updated by
     * the adapter's change callback.
     */
    private int mLocalIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        // The overlay feature must be requested before super.onCreate and setContentView, so the
        // action bar floats over the image instead of pushing it down.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.yk_activity_picture_confirm);
        // initData must run first because bindView builds the adapter from mImageFileList and
        // mLocalIndex.
        initData();
        bindView();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.yk_menu_picture_confirm, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        // Only the send item is acted on here; every item, send included, still goes on to the
        // base class.
        switch (item.getItemId()) {
            case R.id.menu_btn_send:
                uploadSelectedFileList();
                break;
        }

        boolean handled = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return handled;
    }

    private void initData() {
        Intent intent = getIntent();

        mMountId = intent.getIntExtra("mount_id", 0);
        mPath = intent.getStringExtra("fullpath");
        mDialogId = intent.getStringExtra("dialogId");
        String initCurrentFilePath = intent.getStringExtra("localFilePath");
        ArrayList<String> imgUrlList = intent.getStringArrayListExtra("pic_array_list");
        // indexOf yields -1 when the starting path is not in the list.
        mLocalIndex = imgUrlList.indexOf(initCurrentFilePath);

        mImageFileList = new ArrayList<LocalFileData>();

        for (int i = 0; i < imgUrlList.size(); i++) {
            LocalFileData data = new LocalFileData();
            data.setFullpath(imgUrlList.get(i));
            data.setFilename(Util.getNameFromPath(data.getFullpath()));
            mImageFileList.add(data);
        }


        // Only the first image is marked selected, whatever the starting index; an empty list
        // marks none.
        if (imgUrlList.size() >= 1) {
            mImageFileList.get(0).setSelected(true);
        }

    }

    private void bindView() {
        this.setDivideLineVisible(false);
        this.setContentView(R.layout.yk_activity_picture_confirm);
        // The built-in title is replaced by a custom view that holds the page counter
        // refreshTitleAndIndex fills in.
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);

        this.getSupportActionBar().setCustomView(R.layout.yk_picture_confirm_title);
        this.findViewById(R.id.include_original_check_ll).setVisibility(View.VISIBLE);

        // The adapter receives the starting index and reports later page moves through the
        // listener set next.
        mPagerAdapter = new UrlPagerAdapter<LocalFileData>(this, mImageFileList, mLocalIndex, 2, null);
        mPagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
            @Override
            public void onItemChange(int currentPosition) {
                mLocalIndex = currentPosition;
                refreshTitleAndIndex(currentPosition);
            }
        });
        mViewPager = (GalleryViewPager) findViewById(R.id.picture_confirm_viewer);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setPageMargin(this.getResources().getDimensionPixelSize(
                R.dimen.view_pager_margin));
        // false skips the scroll animation, so the pager opens directly on the starting image.
        mViewPager.setCurrentItem(mLocalIndex, false);

        mCB_OriginalCheck = ((CheckBox) findViewById(R.id.include_original_check_cb));
        // The checkbox starts from the saved original-upload setting, and its state is read again
        // only when send is pressed.
        mCB_OriginalCheck.setChecked(YKConfig.getOriginalUploadStatus(this));


    }

    private void refreshTitleAndIndex(int currentPosition) {
        View customViewContainer = this.getSupportActionBar().getCustomView();
        // Positions are zero-based, so position 0 of 5 images shows "1 of 5".
        String indexText = (currentPosition + 1) + " of " + mImageFileList.size();
        TextView indexTV = ((TextView) customViewContainer.findViewById(R.id.gallery_indexer_tv));
        indexTV.setText(indexText);
    }

    private void uploadSelectedFileList() {
        // Each send makes a new helper, and onDestroy cancels only the latest one.
        mHelper = new UploadCountHelper<LocalFileData>(mImageFileList, this);
        // A non-zero mount id takes priority over a dialog id; with neither, pressing send creates
        // the helper but sends nothing.
        if (mMountId != 0) {
            // The first argument inverts the checkbox: original checked gives false, unchecked
            // gives true, the same value sent as is_compress_upload below.
            mHelper.uploadSelectedFileList(mCB_OriginalCheck.isChecked() ? false : true, mPath, mMountId);
        } else if (!TextUtils.isEmpty(mDialogId)) {
            // Every path is sent, whatever selected flag initData set on it.
            ArrayList<String> localpaths = new ArrayList<String>();
            for (LocalFileData data : mImageFileList) {
                localpaths.add(data.getFullpath());
            }
            Intent sendigDialogIntent = new Intent(this, DialogMessageActivity.class);
            sendigDialogIntent.putExtra("is_compress_upload", mCB_OriginalCheck.isChecked() ? false : true);
            sendigDialogIntent.putExtra("dialog_message_upload_localpaths", localpaths);
            startActivity(sendigDialogIntent);
            // This screen finishes after handing off to the dialog, while the mount route leaves
            // it open.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mHelper stays null until send is pressed, hence the check.
        if (mHelper != null) {
            mHelper.cancelTask();
        }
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
}
