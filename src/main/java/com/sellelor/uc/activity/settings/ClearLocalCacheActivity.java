/*
 * Shows how much device storage the app takes compared with other used space and free space, and
 * lets the user clear the app's caches. On creation getPackageSize queries the app's size through
 * StorageStatsManager on Android O and later, or through a reflective PackageManager call with an
 * async observer on older releases. Each result goes to sendAppSize, which adds the size of the
 * root directory from Configuration and posts the total to mHandler. handleMessage then computes
 * the shares, fills the labels and tip, and animates the ring chart. The clear button deletes
 * cache directories through CleanDataManager after a short delay, then runs the same query again
 * to refresh the view.
 */
package com.sellelor.uc.activity.settings;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.view.PieRingView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings("deprecation")
@NBSInstrumented
public class ClearLocalCacheActivity extends BaseActivity implements View.OnClickListener
{
    private static String TAG = "ClearLocalCacheActivity";
    public NBSTraceUnit _nbs_trace;
    private Context context;
    
    private TextView titleTv;
    private ImageView backBtn;
    private PieRingView pieRingView;
    private Button clearDataBtn;
    private TextView usedTextTv;
    private TextView appSizeTv;
    private TextView otherSizeTv;
    private TextView availableSizeTv;
    
    /**
     * Message code for a finished size query. Its value 0 matches the default what of a message
     * from obtainMessage, which is the only kind sendAppSize posts.
     */
    private final int PKGINFO_COMPLETED = 0;
    /**
     * Bundle key under which sendAppSize stores the size and from which handleMessage reads it
     * back.
     */
    private static String BEE_APPSIZE = "bee_appsize";
    
    /**
     * Bytes counted for the app. Each query sets it, then sendAppSize raises it by the root
     * directory's size, and handleMessage reads it for the labels and the app ring.
     */
    public long beeAppSize = 0;
    public long availableSize = 0;
    public long otherSize = 0;
    /**
     * Becomes true after the first successful per-volume query on Android O and later and is never
     * reset, so it is what getPackageSize returns on that path.
     */
    private boolean queryFlag = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clear_cache_layout);
        LogUtil.i(TAG, "onCreate");
        context = this;
        initView();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    private void initView()
    {
        pieRingView = (PieRingView)findViewById(R.id.ring_pieinfo_view);
        clearDataBtn = (Button)findViewById(R.id.clear_cache_btn);
        titleTv = (TextView)findViewById(R.id.common_title_tv);
        backBtn = (ImageView)findViewById(R.id.common_back_btn);
        usedTextTv = (TextView)findViewById(R.id.cache_instruction_txt);
        appSizeTv = (TextView)findViewById(R.id.bee_text_info);
        otherSizeTv = (TextView)findViewById(R.id.other_text_info);
        availableSizeTv = (TextView)findViewById(R.id.available_text_info);
        
        titleTv.setText(R.string.setting_base_clear_local_cache);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
        clearDataBtn.setOnClickListener(this);
    }
    
    private void initData()
    {
        // If the query cannot even start there is nothing to show, so the screen reports the
        // failure and closes.
        boolean result = getPackageSize(context);
        if (!result)
        {
            LogUtil.e(TAG, "getPackageSizeInfo failed!");
            Toast.makeText(context, R.string.setting_base_getapp_package_info_failed, Toast.LENGTH_LONG).show();
            finish();
        }
    }
    
    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn)
        {
            onBackPressed();
        }
        else if (id == R.id.clear_cache_btn)
        {
            // The popup and the disabled button stay until the delayed runnable has run, so
            // repeated taps cannot queue a second clear.
            final PopupWindow pop = PromptUtil.showProgressMsg(context, v, getString(R.string.setting_base_clear_caching));
            clearDataBtn.setClickable(false);
            // The runnable is posted through mHandler, so removeCallbacksAndMessages in onDestroy
            // drops it if the screen closes within the 600 ms.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    LogUtil.i(TAG, "clear_cache_btn -> delay");
                    // The popup is dismissed only while the activity is alive; the cleaning below
                    // runs either way.
                    if (!ViewUtil.isActivityDead(context))
                    {
                        pop.dismiss();
                    }
                    
                    // Clears the internal cache, the fixed internal media folders and the external
                    // root, then the path given here, which is emptied only one level deep.
                    CleanDataManager.cleanAppDataCache(context, "/data/data/com.sellelor.uc/cache/");
                    AppFactory.getFinalBitmap().clearMemoryCache();
                    
                    // Runs the size query again so handleMessage redraws the chart with the
                    // figures after clearing; the returned flag is ignored here.
                    getPackageSize(context);
                    
                    clearDataBtn.setClickable(true);
                }
            }, 600);
        }
        NBSActionInstrumentation.onClickEventExit();
    }
    
    /**
     * Built with the no-argument Handler, so it is bound to the looper of the thread that creates
     * the activity. handleMessage therefore updates views on that thread even if the pre-O
     * observer reports from another thread.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case PKGINFO_COMPLETED:
                    // This local copy from the message drives the percentage, while the labels and
                    // rings below read the field of the same name.
                    long beeAppSize = msg.getData().getLong(BEE_APPSIZE);
                    LogUtil.i(TAG, "getPackageInfo finished, beeAppSize: " + beeAppSize);
                    
                    long totalSize = DeviceUtil.getTotalExternalMemorySize();
                    availableSize = DeviceUtil.getAvailableExternalMemorySize();
                    // Other used space is total minus free minus the app's share, e.g. 64 GB
                    // total, 20 GB free and 4 GB app gives 40 GB.
                    otherSize = totalSize - availableSize - ClearLocalCacheActivity.this.beeAppSize;
                    // Share of the whole volume as a percentage, e.g. 3 GB of 10 GB gives 30.0,
                    // printed with one decimal in the Chinese locale's number format.
                    float ratio = (float)beeAppSize / (float)totalSize * 100.0F;
                    String rateStr = String.format(Locale.CHINESE, "%.1f", ratio);
                    
                    usedTextTv.setText(context.getString(R.string.setting_base_local_cache_text_tip, rateStr));
                    // At 30 percent or more, the label that prompts clearing replaces the plain
                    // tip set on the line above.
                    if (ratio >= 30)
                    {
                        usedTextTv.setText(context.getString(R.string.setting_base_cache_clear_operation_label, rateStr));
                    }
                    appSizeTv.setText(StringUtil.getFileLength(ClearLocalCacheActivity.this.beeAppSize));
                    otherSizeTv.setText(StringUtil.getFileLength(otherSize));
                    availableSizeTv.setText(StringUtil.getFileLength(availableSize));
                    
                    List<PieRingView.RingInfoHolder> ringInfoHolders = new ArrayList<PieRingView.RingInfoHolder>();
                    // Three rings in order: app in yellow at 65 dp, other used space at 60 dp, and
                    // free space in light grey at 60 dp. setData gets the list before the 500 ms
                    // animation starts.
                    ringInfoHolders.add(new PieRingView.RingInfoHolder(ClearLocalCacheActivity.this.beeAppSize, ContextCompat.getColor(context, R.color.base_yellow), DeviceUtil
                            .dip2px(context, 65)));
                    ringInfoHolders.add(new PieRingView.RingInfoHolder(otherSize, ContextCompat.getColor(context, R.color.base_bg_chat), DeviceUtil.dip2px(context, 60)));
                    ringInfoHolders.add(new PieRingView.RingInfoHolder(availableSize, ContextCompat.getColor(context, R.color.lightgrey), DeviceUtil.dip2px(context, 60)));
                    
                    pieRingView.setData(ringInfoHolders);
                    pieRingView.startAnimation(500);
                    
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * The return value only says whether the query started or succeeded. The sizes themselves
     * always arrive asynchronously through mHandler.
     */
    public boolean getPackageSize(final Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            StorageStatsManager storageStatsManager = (StorageStatsManager) getSystemService(Context.STORAGE_STATS_SERVICE);
            StorageManager storageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
            if ((storageStatsManager != null) && (storageManager != null))
            {
                // Each volume is queried separately. Each success overwrites beeAppSize with that
                // volume's app bytes and posts its own message, so the chart shows the last volume
                // that answered.
                List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
                UserHandle uh = android.os.Process.myUserHandle();
                for (StorageVolume storageVolume : storageVolumes)
                {
                    String uuidStr = storageVolume.getUuid();
                    try
                    {
                        // A null UUID marks the primary volume, which StorageStatsManager
                        // addresses as UUID_DEFAULT. A malformed string throws, and the catch
                        // skips that volume.
                        UUID uuid = uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);
                        StorageStats storageStats = storageStatsManager.queryStatsForPackage(uuid, getPackageName(), uh);
                        LogUtil.i(TAG, "getAppBytes:" + StringUtil.getFileLength(storageStats.getAppBytes()) + " getCacheBytes:" + StringUtil.getFileLength(storageStats.getCacheBytes()) + " getDataBytes:" + StringUtil.getFileLength(storageStats.getDataBytes()));
                        // Only getAppBytes is counted here, while the pre-O path adds cache, data
                        // and code together.
                        beeAppSize = storageStats.getAppBytes();
                        queryFlag = true;
                        sendAppSize();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // If both services exist but every volume failed, this returns false and initData
                // closes the screen. If either service is null, control falls through to the final
                // false.
                return queryFlag;
            }
        }
        else
        {
            try
            {
                // getPackageSizeInfo is looked up by name through reflection. Any failure of the
                // lookup or the call lands in the Throwable catch, and the method returns false.
                Method getPackageSizeInfo = PackageManager.class.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                getPackageSizeInfo.invoke(context.getPackageManager(), context.getPackageName(), new IPackageStatsObserver.Stub()
                {
                    @Override
                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException
                    {
                        LogUtil.d(TAG, "cache size=" + Formatter.formatFileSize(context, pStats.cacheSize) + "\ndate size="
                            + Formatter.formatFileSize(context, pStats.dataSize) + "\napp size=" + Formatter.formatFileSize(context, pStats.codeSize));
                        
                        // On this path the app size is cache plus data plus code, e.g. 10 MB + 50
                        // MB + 40 MB = 100 MB, before sendAppSize adds the root directory.
                        beeAppSize = pStats.cacheSize + pStats.dataSize + pStats.codeSize;
                        sendAppSize();
                    }
                });
                
                // True means only that the request was issued; the observer fires later.
                return true;
            }
            catch (Throwable e)
            {
                Log.e(TAG, "invoke getPackageSizeInfo failed: " + e);
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Adds the size of the Configuration.getRootPath directory when it exists, then posts the
     * total under BEE_APPSIZE. Because it adds to the field, it must follow a fresh assignment of
     * beeAppSize, as both callers do.
     */
    private void sendAppSize()
    {
        File sdFile = new File(Configuration.getRootPath());
        if (sdFile.exists())
        {
            long sdCacheSize = FileUtil.getDirSize(sdFile);
            beeAppSize += sdCacheSize;
            LogUtil.i(TAG, "sd cache size = " + sdCacheSize);
        }
        
        Message msg = mHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putLong(BEE_APPSIZE, this.beeAppSize);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }
    
    @Override
    protected void onDestroy()
    {
        LogUtil.i(TAG, "onDestroy");
        // Drops the pending clear runnable and any size messages, so neither reaches the views
        // after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onRestart()
    {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }
    
    @Override
    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
    
    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
    
    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
    
    /**
     * Static helpers for deleting app files. Only cleanAppDataCache is reachable from outside, and
     * it runs every clean step in a fixed order.
     */
    public static class CleanDataManager
    {
        
        /** 清除内部缓存目录下的文件 */
        private static void cleanInternalCache(Context context)
        {
            LogUtil.d(TAG, "delete " + context.getCacheDir());
            deleteFilesByDirectory(context.getCacheDir());
        }
        
        /** 清除指定目录下的文件 */
        private static void cleanCustomFiles(String filePath)
        {
            LogUtil.d(TAG, "delete " + filePath);
            deleteFilesByDirectory(new File(filePath));
        }
        
        private static void cleanExternalFiles()
        {
            FileUtil.deleteDir(Configuration.getRootPath());
        }
        
        private static void cleanInternalFiles()
        {
            // Each listed subfolder under the internal root is removed whole by
            // FileUtil.deleteDir; other folders there are left alone.
            FileUtil.deleteDir(Configuration.getInternalROOTPath() + "video/");
            FileUtil.deleteDir(Configuration.getInternalROOTPath() + "image/");
            FileUtil.deleteDir(Configuration.getInternalROOTPath() + "voice/");
            FileUtil.deleteDir(Configuration.getInternalROOTPath() + "avatar/");
            FileUtil.deleteDir(Configuration.getInternalROOTPath() + "docs/");
            FileUtil.deleteDir(Configuration.getInternalROOTPath() + "temp/");
            FileUtil.deleteDir(Configuration.getInternalROOTPath() + "download/");
        }
        
        /** 删除目录下的文件 */
        private static void deleteFilesByDirectory(File directory)
        {
            // Removes only the direct children. File.delete fails on a non-empty subdirectory, so
            // such folders keep their contents.
            if ((directory != null) && (directory.exists()) && (directory.isDirectory()))
            {
                for (File item : directory.listFiles())
                {
                    item.delete();
                }
            }
        }
        
        /**
         * Order: internal cache, fixed internal folders, external root, then each extra path. With
         * no extra paths, only the first three steps run.
         */
        public static void cleanAppDataCache(Context context, String... filePath)
        {
            cleanInternalCache(context);
            cleanInternalFiles();
            cleanExternalFiles();
            
            for (String path : filePath)
            {
                cleanCustomFiles(path);
            }
        }
    }
}
