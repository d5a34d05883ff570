/*
 * Full-screen image viewer that pages through a list of attachments passed in the launching
 * intent, opening at a given index. onCreate reads the list and start position, then showMedia
 * builds a pager adapter that reports every item as the same media type, supplies its download URL
 * and resolves a local path for it. A tap closes the screen. A long press opens a bottom menu
 * whose single entry copies the current image into the gallery through MediaUtil and reports the
 * outcome as a toast. The lifecycle overrides wrap the framework calls with NBS instrumentation
 * hooks.
 */
package com.sellelor.tasksdk.ui.task;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.sellelor.base.data.UrlPathHelper;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.touchgallery.GalleryWidget.BasePagerAdapter;
import com.sellelor.base.touchgallery.GalleryWidget.GalleryViewPager;
import com.sellelor.base.touchgallery.GalleryWidget.UrlPagerAdapter;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.widget.BottomMenu;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.util.MediaUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: ViewImageActivity
 * @Description: 查看图片界面
 *
 */
@NBSInstrumented
public class ViewImageActivity extends Activity {
    private static final String TAG = ViewImageActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;

    private Context context;
    /**
     * Start index read from the intent; showMedia checks it against the list size before handing
     * it to the pager.
     */
    private int currentItem;
    private GalleryViewPager viewPager;
    /**
     * Attachments shown by the pager, in pager order; saveToDCIM indexes it with the adapter's
     * current position, and onDestroy drops the reference.
     */
    private ArrayList<Attach> imgList;
    private BottomMenu bottomMenu;
    private UrlPagerAdapter<Attach> pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ts_view_img);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;

        // The launching intent must carry both extras: getExtras() returns null for an intent with
        // no extras, and getInt falls back to 0 when the position key is absent.
        Bundle extras = getIntent().getExtras();
        currentItem = extras.getInt("extra_task_attach_position");
        imgList = extras.getParcelableArrayList("extra_task_attach_list");
        // Must run after imgList is assigned, because the adapter is built directly from that
        // list.
        showMedia();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * 多媒体显示和事件监听处理
     */
    private void showMedia() {
        viewPager = (GalleryViewPager) findViewById(R.id.albums_gallery_view);
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new UrlPagerAdapter<Attach>(this, imgList) {
            @Override
            public int getMediaType(Attach fileData) {
                LogUtil.d(TAG, "getMediaType");
                // The same type value 1 is returned for every attachment, whatever its actual
                // content.
                return 1;
            }

            @Override
            public String getMediaPathOrUrl(Attach fileData) {
                LogUtil.d(TAG, "getMediaPathOrUrl");
                return fileData.getDownUrl();
            }
        };

        pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
            @Override
            public void onItemChange(int currentPosition) {
                LogUtil.d(TAG, "onItemChange->currentItem = %d", currentPosition);
            }
        });

        pagerAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // A single tap leaves the viewer; finish() then plays the slide-right exit
                // animation.
                onBackPressed();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        pagerAdapter.setOnItemLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                // Returning true below stops the long press from also being handled as a click.
                showDialog();
                NBSActionInstrumentation.onLongClickEventExit();
                // Returning true consumes the long press.
                return true;
            }
        });

        pagerAdapter.setLocalPathListener(new BasePagerAdapter.OnGetLocalPathListener<Attach>() {
            @Override
            public String onGetLocalPath(Attach fileData) {
                String localPath;

                // A path that is already local is used as is; otherwise UrlPathHelper derives the
                // local path from the file name and URL.
                if (FileUtil.isLocalPath(fileData.fileUrl)) {
                    localPath = fileData.fileUrl;
                } else {
                    localPath = UrlPathHelper.getUrlPath(fileData.fileName, fileData.fileUrl);
                }

                return localPath;
            }
        });
        viewPager.setAdapter(pagerAdapter);

        // An out-of-range index, for example 5 with three images or -1, is only logged, and the
        // pager stays on the page it opened on.
        if (currentItem >= 0 && currentItem < imgList.size()) {
            viewPager.setCurrentItem(currentItem);
        } else {
            LogUtil.w(TAG, "showMedia->invalid currentItem: %d", currentItem);
        }
    }

    private void showDialog() {
        List<String> buttonList = new ArrayList<String>();
        buttonList.add(getString(R.string.ts_common_save_img));

        // The menu has exactly one entry, so index 0 is the save action and any other index does
        // nothing.
        bottomMenu = new BottomMenu(context, buttonList, new BottomMenu.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(View v, int item_index, String item_content) {
                switch (item_index) {
                    case 0: {
                        saveToDCIM();
                        break;
                    }

                    default:
                        break;
                }
            }
        });

        if(bottomMenu != null && bottomMenu.isShowing()) {
            bottomMenu.dismiss();
        }
        bottomMenu.show();
    }

    private void saveToDCIM() {
        // Uses the adapter's position rather than currentItem, so the image saved is the one on
        // screen after any swiping.
        Attach attach = imgList.get(pagerAdapter.getCurrentPosition());
        // May be an empty string when the attachment has no download URL, or null when the URL's
        // local copy does not exist; MediaUtil receives that value as given.
        String mPath = getMediaPath(attach);
        ReturnData returnData = MediaUtil.saveToDCIM(context, mPath);

        // result codes returned by MediaUtil.saveToDCIM
        switch (returnData.getCode()) {
            case -1: {
                ToastUtil.showToast(context, getString(R.string.chat_media_save_failure_msg));
                break;
            }

            case 0: {
                String fileName = returnData.getMessage();
                // Strips the file name from the saved path, for example "/sdcard/DCIM/a.jpg"
                // becomes "/sdcard/DCIM". The message must contain a separator, since lastIndexOf
                // returns -1 otherwise and substring then throws.
                String savePath = fileName.substring(0, fileName.lastIndexOf(File.separatorChar));
                String toastMessage = getString(R.string.chat_image_savetophone_msg, savePath);
                ToastUtil.showToast(context, toastMessage);
                break;
            }

            case 150: {
                ToastUtil.showToast(context, getString(R.string.common_sdcard_full_msg));
                break;
            }

            case 151: {
                ToastUtil.showToast(context, getString(R.string.common_sdcard_notfound_msg));
                break;
            }

            case 152: {
                ToastUtil.showToast(context, getString(R.string.chat_mediasave_notfound_msg));
                break;
            }

            // Any other result code leaves the user without a toast.
            default: break;
        }
    }

    /**
     * Resolves a file path for saving: "" for an empty download URL, the URL itself when it starts
     * with '/', the derived local path when that file exists, and null when it does not.
     */
    private String getMediaPath(Attach attach) {
        String mPath = null;
        String downUrl = attach.getDownUrl();
        if (TxtUtil.isEmpty(downUrl)) {
            mPath = "";
        } else {
            char char_start = '/';
            if (downUrl.startsWith(String.valueOf(char_start))) {
                mPath = downUrl;
            } else {
                String localPath = UrlPathHelper.getUrlPath(attach.fileName, downUrl);
                if (FileUtil.fileExists(localPath)) {
                    mPath = localPath;
                }
            }
        }

        return mPath;
    }

    @Override
    public void finish() {
        super.finish();
        try {
            // Runs after super.finish() so the exit animation replaces the default transition; a
            // failure here is only printed and does not stop the activity from closing.
            overridePendingTransition(0, R.anim.base_slide_right_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Releases the view, context and list references; the activity's callbacks are not
        // expected to use them after this point.
        viewPager = null;
        context = null;
        imgList = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports the key press to instrumentation before normal key handling, and the superclass
        // result is returned unchanged.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // Each hook pair brackets the superclass call so that only the framework's own work is
        // timed.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        // The start is reported to the state monitor before the superclass call, and the start-end
        // hook runs after it.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        // The monitor is told the activity stopped before the framework handles onStop.
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
