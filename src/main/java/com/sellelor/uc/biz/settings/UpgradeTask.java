/*
 * Runs an app upgrade on a background thread and finishes on the UI thread. doInBackground gets
 * version info (from the server if none was given), asks the server for a package path, downloads
 * a zip into the download directory, unzips it into the temp directory and returns the apk path.
 * Download progress goes from the listener through publishProgress to onProgressUpdate, which
 * writes a percentage into the dialog opened in onPreExecute. onPostExecute then installs the apk
 * or offers a manual download page. Cancelling the dialog asks the user to confirm before the task
 * is cancelled. onPostExecute and onCancelled both null context, vInfo and the dialog, so an
 * instance serves one run.
 */
package com.sellelor.uc.biz.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.UmengUtil;
import com.sellelor.uc.base.util.ZipUtil;
import com.sellelor.uc.rest.UCClient;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

/**
 * version upgrade task
 */
public class UpgradeTask extends AsyncTask<Void, Float, ReturnMessage>
{
    private static final String TAG = "UpgradeTask";
    
    /**
     * Progress dialog created in onPreExecute and dismissed and cleared by onPostExecute or
     * onCancelled.
     */
    private Dialog pDialog;
    
    /**
     * Text view inside the dialog; it may be null if the dialog lacks that id, so onProgressUpdate
     * checks it before writing.
     */
    private TextView progress;
    
    private Context context;
    
    /**
     * Base waiting text; onProgressUpdate appends the percentage to it.
     */
    private String msg;
    
    /**
     * Highest percentage shown so far, starting at 0, so the text never moves backwards.
     */
    private int curProgress;
    
    private OnTaskFinishListener<Float> listener;
    
    /**
     * Version to install; when null, doInBackground fetches it from the server.
     */
    private VersionInfo vInfo;
    
    /**
     * Set in onPreExecute; the elapsed milliseconds are recorded on success.
     */
    long startTime;
    
    public UpgradeTask()
    {
        init();
    }
    
    /**
     * With no version info given, doInBackground asks the server for it.
     */
    public UpgradeTask(Context context)
    {
        this();
        this.context = context;
    }
    
    /**
     * Passing version info skips the server lookup in doInBackground.
     */
    public UpgradeTask(Context context, VersionInfo vInfo)
    {
        this();
        this.context = context;
        this.vInfo = vInfo;
    }
    
    private void init()
    {
        // Forwards each progress fraction from the download to publishProgress, so
        // onProgressUpdate handles it on the UI thread.
        listener = new OnTaskFinishListener<Float>()
        {
            @Override
            public void onFinish(Float result)
            {
                publishProgress(result);
            }
        };
    }
    
    /**
     * Returns errorCode -1 when no version info is available, the server's own result when
     * requestUpgrade or downloadFile fails, and 173 when the returned path is empty or unzipping
     * throws; on success body holds the extracted apk path.
     */
    @Override
    protected ReturnMessage doInBackground(Void... params)
    {
        ReturnMessage rm;
        if (vInfo == null)
        {
            vInfo = SystemInit.getVersionInfoFromServer();
            if (vInfo == null)
            {
                rm = new ReturnMessage(-1);
                return rm;
            }
        }
        // The server's body is read as a String path; it is turned into a full URL below.
        rm = UCClient.getInstance().requestUpgrade(vInfo.url, vInfo.versionName);
        
        if (rm.isSuccessFul())
        {
            // download and unzip apk file
            String downloadPath = (String) rm.body;
            if (!TextUtils.isEmpty(downloadPath))
            {
                // The zip name is the download directory plus app name, "_", versionName and
                // ".zip"; for versionName "2.1" that is "<dir><app name>_2.1.zip".
                String downloadUrl = Constants.getUpgradeDownloadPath(downloadPath, false);
                String zipPath = Configuration.getDownloadDirectoryPath() + context.getString(R.string.app_name) + "_"
                        + vInfo.versionName + ".zip";
                // Any earlier file at this path is deleted first so the download starts from an
                // empty file, and the parent directory is created if needed.
                File localFile = new File(zipPath);
                // delete exist file,
                FileUtil.deleteFile(localFile.getAbsolutePath());
                // create directory current the file
                FileUtil.mkdirs(localFile.getParent());
                
                // The listener reports progress while the file is written to localFile.
                rm = UCClient.getInstance().downloadFile(downloadUrl, localFile.getAbsolutePath(), listener);
                if (rm.isSuccessFul() && localFile.exists())
                {
                    try
                    {
                        LogUtil.i(TAG, "unzipFile->zipPath = %s, zipSize = %d", zipPath, localFile.length());
                        // unZipFile returns the extraction path, and vInfo.url is appended to it
                        // to form the apk path returned in body.
                        String unZipPath = ZipUtil.unZipFile(localFile, Configuration.getTempDirectoryPath());
                        rm.body = unZipPath + vInfo.url;
                        // The zip is removed once unpacked; only the extracted files are kept.
                        localFile.delete();
                    }
                    catch (ZipException e)
                    {
                        LogUtil.w(TAG, "unzipFile-> zip exception: %s", e.getMessage());
                        // Zip and I/O failures both map to errorCode 173, as an empty download
                        // path does.
                        rm.errorCode = 173;
                    }
                    catch (IOException e)
                    {
                        LogUtil.w(TAG, "unzipFile-> io exception: %s", e.getMessage());
                        rm.errorCode = 173;
                    }
                    
                }
            }
            else
            {
                rm.errorCode = 173;
            }
        }
        return rm;
    }
    
    @Override
    protected void onPreExecute()
    {
        startTime = System.currentTimeMillis();
        msg = context.getString(R.string.common_waiting_msg);
        // The cancel listener fires when the progress dialog is cancelled; it shows a yes/no
        // prompt. Yes calls cancel(true), which interrupts doInBackground and leads to
        // onCancelled. No shows the progress dialog again, because cancelling hid it.
        pDialog = PromptUtil.showProgressMessage(msg, context, new DialogInterface.OnCancelListener()
        {
            
            @Override
            public void onCancel(DialogInterface dialog)
            {
                String msg = context.getString(R.string.cancle_updategrade);
                PromptUtil.showCustomAlertMessage(null, msg, context.getString(R.string.common_yes_btn_title),
                        context.getString(R.string.common_no_btn_title), context, new DialogInterface.OnClickListener()
                        {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                cancel(true);
                            }
                        }, new DialogInterface.OnClickListener()
                        {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // pDialog may already be null if the task finished while the
                                // prompt was open.
                                if ((pDialog != null) && (!pDialog.isShowing()))
                                {
                                    pDialog.show();
                                }
                            }
                        }, false);
            }
        });
        
        progress = (TextView) pDialog.findViewById(R.id.common_progress_msg);
        
        super.onPreExecute();
    }
    
    @Override
    protected void onProgressUpdate(Float... values)
    {
        // values[0] is a fraction; for example 0.456f gives 45 after the int cast, and it is kept
        // only if it exceeds curProgress.
        int percent = (int) (values[0] * 100);
        if (percent > curProgress)
        { // only increase progress value
            curProgress = percent;
        }
        
        // Nothing is written until some progress is made; then the text reads like the waiting
        // message followed by "45%".
        if (curProgress > 0 && progress != null)
        {
            progress.setText(msg + curProgress + "%");
        }
    }
    
    @Override
    protected void onPostExecute(ReturnMessage result)
    {
        super.onPostExecute(result);
        if (pDialog != null)
        {
            pDialog.dismiss();
        }
        // On success the version info is stored, the apk at result.body is installed, and the
        // elapsed time is recorded under "update". Otherwise the user is offered a manual
        // download.
        if (result.isSuccessFul())
        {
            DeviceUtil.addVersionInfo(vInfo);
            String apkPath = (String) result.body;
            LogUtil.i(TAG, "onPostExecute->apkPath = %s, apkSize = %d", apkPath, FileUtil.getFileSize(apkPath));
            DeviceUtil.installUpgrade(apkPath);
            UmengUtil.record(context, "update", (int)(System.currentTimeMillis() - startTime));
        }
        else
        {
            showDownloadDialog(context);
        }
        // These are cleared only after showDownloadDialog has used context, so the finished task
        // keeps no reference to the context or dialog.
        vInfo = null;
        pDialog = null;
        context = null;
    }
    
    @Override
    protected void onCancelled()
    {
        // After cancel(true) this runs instead of onPostExecute, so it repeats the same dismissal
        // and clearing.
        LogUtil.i(TAG, "onCancelled->user has cancelled the upgrade task");
        if (pDialog != null)
        {
            pDialog.dismiss();
        }
        vInfo = null;
        pDialog = null;
        context = null;
        super.onCancelled();
    }
    
    /**
     * Both buttons share one listener. The positive button opens the download page in a browser;
     * any other button only logs.
     */
    private void showDownloadDialog(final Context context)
    {
        //if download the package of 'new apk' failed, let user download manually.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        String downURL = Constants.getUpgradeDownloadPath("/bee/client/download-html/download.php", false);
                        Uri downUri = Uri.parse(downURL);
                        //Open download page
                        DeviceUtil.openLinkByBrowser(downUri, ((Dialog) dialog).getContext());
                        LogUtil.i(TAG, "showDownloadDialog->user manual open downUrl: %s", downURL);
                        break;
                    default:
                        LogUtil.i(TAG, "showDownloadDialog->user cancel manual download");
                        break;
                }
            }
        };
        PromptUtil.showCustomAlertMessage(context.getString(R.string.common_prompt_dialog_title),
                context.getString(R.string.launch_manual_upgrade_dialog_message),
                context.getString(R.string.common_confirm_btn_title),
                context.getString(R.string.common_cancel_btn_title), context, listener, listener, false);
        
    }
}
