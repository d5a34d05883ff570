/*
 * Collects recent logs, the ANR trace and feedback images into one zip in the temp directory,
 * uploads it through FileTransportManager, and reports the outcome to a JobHandler as JOB_SUCCEED
 * (with the download URL), JOB_FAILED or JOB_ERROR. run first tries to resend a download URL from
 * an upload whose zip was made in the last five minutes; otherwise zipLogFiles reuses a recent zip
 * from a failed upload or builds a new one with zipLog, and startUpload hands it to the transfer
 * layer, which reports back through callBack. Outcomes are kept in PreferenceMgr under the
 * last_logupd_* and last_ziplog_path keys, which is how a later task's reuse checks find them.
 * cancelTask and the start of the upload share the object's lock, so a cancel either stops the
 * upload before it starts or cancels the running transfer by its task id.
 */
package com.sellelor.uc.base.log;

import android.os.Message;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ZipUtil;
import com.sellelor.uc.biz.settings.FeedAttach;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own upload callback: startUpload passes this to fsUpload, so progress and results
 * arrive in callBack.
 */
public class LogUploadTask implements FileTransportFS.FSUploadCallBack, Runnable
{
    /**
     * Cap per log family in bytes (15,728,640). canUploadLog checks it before adding a file's
     * size, so a family's total can end above it.
     */
    private static final int LOG_MAXSIZE_PERTYPE = 15 * 1024 * 1024;
    private static final String TAG = "LogUploader";
    
    /** 上传多少天内的日志 */
    private static final int UPLOAD_LOG_DAYS = 3;
    // 当前日志数据大小
    private int appLogSize = 0;
    private int ucasLogSize = 0;
    private int ftLogSize = 0;
    private int otherLogSize = 0;
    
    private JobHandler handler;
    
    /** 是否已经取消上传 **/
    private boolean isCanceled;
    /**
     * Id returned by fsUpload. It stays 0 until an upload is accepted, which is how cancelTask
     * tells whether there is a transfer to cancel.
     */
    private long taskId;
    
    public LogUploadTask(JobHandler jobHandler) {
        // Every outcome message goes to this handler, so a null one is rejected up front.
        if (jobHandler == null) {
            throw new IllegalArgumentException("Invalid param of jobHandler is null");
        }
        
        this.handler = jobHandler;
    }
    
    @Override
    public void run() {
        // Reuse sends JOB_SUCCEED with the saved URL and skips zipping entirely.
        if (!attempReuseLastLogUrl()) {
            zipAndUpload(handler);
        }
    }
    
    /** 如果最近5分钟上传日志成功了没发送成功，直接发送那个URL **/
    private boolean attempReuseLastLogUrl() {
        boolean lastFeedBackResult = PreferenceMgr.getInstance().getBooleanConfigValue(
                "last_feedback_result");
        boolean lastUpdResult = PreferenceMgr.getInstance().getBooleanConfigValue("last_logupd_result");
        String lastUpdUrl = PreferenceMgr.getInstance().getStringConfigValue("last_logupd_url");
        long lastZipTime = PreferenceMgr.getInstance().getLongConfigValue(
                "last_logupd_time");
        boolean reused = true;
        // Reuse needs four things: the last upload succeeded, the feedback it was for did not, a
        // URL was saved, and the zip was made under 300,000 ms ago. last_logupd_time is written
        // when zipLog finishes, not when the upload ends.
        if (lastUpdResult && !lastFeedBackResult && !TextUtils.isEmpty(lastUpdUrl)
                && System.currentTimeMillis() - lastZipTime < 5 * 60 * 1000) {
            LogUtil.i(TAG, "attempReuseLastLogUrl->lastUpdUrl = %s", lastUpdUrl);
            Message message = new Message();
            message.obj = lastUpdUrl;
            message.what = JobHandler.JOB_SUCCEED;
            handler.sendMessage(message);
        } else {
            reused = false;
        }
        return reused;
    }
    
    /**
     * 压缩日志文件并上传；没有可上传的日志文件时通过handler通知失败
     * 
     * @param handler
     *            回调
     */
    public void zipAndUpload(JobHandler handler)
    {
        File zipFile = zipLogFiles();
        if (zipFile != null && zipFile.exists())
        {
            LogUtil.d(TAG, "zipFile->" + zipFile.getName() + ", path==" + zipFile.getAbsolutePath());
            // isCanceled is checked and the upload started under the same lock as cancelTask: a
            // cancel that comes first blocks the upload, and one that comes after finds taskId
            // already set.
            synchronized (this)
            {
                if (!isCanceled)
                {
                    startUpload(zipFile.getAbsolutePath(), handler);
                }
            }
        }
        else
        {
            // No zip was produced, so failure code 1 is sent. When zipLogFiles has already sent
            // the free-space failure (code 5), the handler gets both messages.
            Message message = Message.obtain(handler);
            message.what = JobHandler.JOB_FAILED;
            message.obj = 1;
            handler.sendMessage(message);
        }
    }
    
    /**
     * 取消上传
     */
    public void cancelTask() {
        synchronized (this) {
            isCanceled = true;
            if (taskId > 0) {
                LogUtil.w(TAG, "zipAndUpload -> task is start but canceled by user, so cancel FS Task");
                FileTransportManager.instance().cancelFSUploadByTaskId(taskId);
            }
        }
    }
    
    public File zipLogFiles()
    {
        boolean lastUpdResult = PreferenceMgr.getInstance().getBooleanConfigValue("last_logupd_result");
        String lastZipPath = PreferenceMgr.getInstance().getStringConfigValue("last_ziplog_path");
        File zipFile = new File(lastZipPath);
        // A zip left by a failed upload is reused if it still exists and was modified under 5
        // minutes ago, so a retry skips re-zipping.
        if (!lastUpdResult && System.currentTimeMillis() - zipFile.lastModified() < 5 * 60 * 1000
                && zipFile.exists()) {
            LogUtil.i(TAG, "zipLogFiles->reuse last logzipfile: %s size: %d", lastZipPath, zipFile.length());
        } else {
            String path = Configuration.getLogDirectoryPath();
            String fileName = createZipFileName();
            // At least 10 MB (10,485,760 bytes) must be free under the log directory. Otherwise
            // failure code 5 is sent and null is returned.
            if (!DeviceUtil.isPathHasSpace(path, 10 * 1024 * 1024))
            {
                Message message = Message.obtain(handler);
                message.what = JobHandler.JOB_FAILED;
                message.obj = 5;
                handler.sendMessage(message);
                zipFile = null;
            }
            else
            {
                // The ANR trace is copied into the log directory first so that zipLog's listing
                // picks it up.
                copyTraceLog();
                zipFile = zipLog(path, fileName);
            }
        }
        return zipFile;
    }
    
    /**
     * @param localpath
     *            本地要上传的文件路径
     * @param handler
     *            回调
     */
    public void startUpload(String localpath, JobHandler handler)
    {
        ReturnMessage rm = FileTransportManager.instance().fsUpload(localpath,
                Math.round(Math.random() * 1000),
                82,
                this);
        // On acceptance the body holds the transfer's task id, and the outcome later arrives in
        // callBack. A refusal sends JOB_ERROR and marks the upload failed, which lets the next
        // zipLogFiles reuse this zip.
        if (rm.isSuccessFul())
        {
            taskId = (Long) rm.body;
        }
        else
        {
            handler.sendEmptyMessage(JobHandler.JOB_ERROR);
            PreferenceMgr.getInstance().setBooleanConfigValue("last_logupd_result", false);
        }
    }
    
    /**
     * 按规则对日志路径下的日志文件进行压缩处理
     */
    public File zipLog(String filePath, String fileName)
    {
        File tempDirPath = new File(Configuration.getTempDirectoryPath());
        if (!tempDirPath.exists())
        {
            tempDirPath.mkdir();
        }
        List<File> fileList = new ArrayList<File>();
        File zipFile = null;
        File zipDir = new File(filePath);
        // A log path that is a regular file yields null with nothing zipped.
        if (zipDir.isFile())
        {
            LogUtil.w(TAG, "zipLog->Log path should not be a file: %s", filePath);
        }
        else
        {
            // 删除老的images的缓存
            String imagePath = filePath + "images/".substring(0, "images/".length() - 1);
            // Old images are removed first so that only the current feedback's attachments go into
            // the zip. Entries with no path or a missing file are skipped.
            FileUtil.deleteDir(imagePath);
            // 从缓存中得到图片列表复制到imagePath目录下
            Object list = MyApplication.getInstance().pullFromCache("extra_feedback_imagelist");
            if (list != null)
            {
                List<FeedAttach> feedAttachList = (List<FeedAttach>) list;
                FileUtil.mkdirs(imagePath);
                for (FeedAttach attach : feedAttachList)
                {
                    if (TextUtils.isEmpty(attach.filePath))
                    {
                        continue;
                    }
                    File srcFile = new File(attach.filePath);
                    if (srcFile.exists())
                    {
                        File dstFile = new File(filePath + File.separator + "images/" + srcFile.getName());
                        FileUtil.copyFile(srcFile, dstFile, false);
                    }
                }
            }
            File[] files = zipDir.listFiles();
            if (files != null && files.length > 0)
            {
                // Sorting newest first makes the per-family caps in canUploadLog keep the most
                // recent files and drop the older ones.
                Arrays.sort(files, logComparator);
                
                for (File logFile : files)
                {
                    if (logFile.isDirectory() && logFile.getName().equals("images/".substring(0, "images/".length() - 1)))
                    {
                        fileList.add(logFile);
                    }
                    else if (canUploadLog(logFile))
                    {
                        fileList.add(logFile);
                        LogUtil.d(TAG, "zipLog->logFileName = %s, path = %s", logFile.getName(), logFile.getAbsolutePath());
                    }
                    else
                    {
                        // Directories also pass through canUploadLog, and one modified within
                        // three days is added whole and counted in the other-log total. Only
                        // entries it rejects get here: uploadDirectoryLogs adds the contents of a
                        // breakpad, tanglogs or cloudlogs directory, and a rejected plain file
                        // adds nothing.
                        String[] logDirectory = { "breakpad/", "tanglogs/", "cloudlogs/" };
                        List<File> dirFiles = uploadDirectoryLogs(logFile, logDirectory);
                        fileList.addAll(dirFiles);
                    }
                }
                zipFile = new File(tempDirPath + File.separator + fileName);
                LogUtil.i(TAG, "zipLog->zipFileName: %s, size = %d", zipFile.getName(), fileList.size());
                try
                {
                    // The path and time are saved only after zipping succeeds, and they feed the
                    // reuse checks in zipLogFiles and attempReuseLastLogUrl. An IOException
                    // returns null, which zipAndUpload reports as failure code 1.
                    ZipUtil.zipFiles(fileList, zipFile);
                    PreferenceMgr.getInstance().setStringConfigValue("last_ziplog_path", zipFile.getAbsolutePath());
                    PreferenceMgr.getInstance().setLongConfigValue("last_logupd_time", System.currentTimeMillis());
                }
                catch (IOException e)
                {
                    LogUtil.e(TAG, "zipLog->exception", e);
                    zipFile = null;
                }
            }
            else
            {
                LogUtil.w(TAG, "zipLog->no log can upload in dir: %s", filePath);
            }
        }
        return zipFile;
    }
    
    /**
     * 获取指定日志目录下的所有文件
     */
    private List<File> uploadDirectoryLogs(File logFile, String[] directory)
    {
        List<File> fileList = new ArrayList<File>();
        File[] subfiles;
        
        for (String dir : directory)
        {
            // Each name is compared with its trailing slash removed, so breakpad/ matches a
            // directory named breakpad. Only that directory's direct entries are added.
            if (logFile.isDirectory() && logFile.getName().equals(dir.substring(0, dir.length() - 1)))
            {
                subfiles = logFile.listFiles();
                for (File sublogFile : subfiles)
                {
                    fileList.add(sublogFile);
                }
            }
        }
        
        return fileList;
    }
    
    private String createZipFileName()
    {
        Date date = new Date();
        String dateStr = DateUtil.formatDate(date, 2);
        long time = date.getTime();
        // The millisecond time keeps names distinct for zips made at different moments.
        return "UC_Android_" + dateStr + "_" + time + "_log.zip";
    }
    
    /**
     * 是不是可以上传的日志，3天内日志、每类最多15M日志
     */
    private boolean canUploadLog(File logFile)
    {
        long lastModified = logFile.lastModified();
        
        Calendar calendar = Calendar.getInstance();
        // The cutoff is the same clock time three calendar days back: at 10:00 on a Thursday it is
        // 10:00 on Monday. Older files are rejected before any size is counted.
        calendar.add(Calendar.DAY_OF_MONTH, -UPLOAD_LOG_DAYS);
        long deadLineTime = calendar.getTimeInMillis();
        
        if (lastModified < deadLineTime)
        {
            return false;
        }
        
        String fileName = logFile.getName();
        // Groups are picked by name fragment in this order, and the byte totals are kept for the
        // instance without being reset. A file is accepted while its group is below the cap, then
        // its size is added: with 14 MB counted, a 5 MB file is still taken (19 MB), and every
        // later file of that group is refused. UC_ANR_ files are accepted without being counted.
        if (fileName.contains("UC_Android_"))
        {
            if (appLogSize >= LOG_MAXSIZE_PERTYPE)
                return false;
            appLogSize += logFile.length();
        }
        else if (fileName.contains("UC_AccessClient_"))
        {
            if (ucasLogSize >= LOG_MAXSIZE_PERTYPE)
                return false;
            ucasLogSize += logFile.length();
        }
        else if (fileName.contains("UC_FileTransport_"))
        {
            if (ftLogSize >= LOG_MAXSIZE_PERTYPE)
                return false;
            ftLogSize += logFile.length();
        }
        else if (!fileName.contains("UC_ANR_"))
        {
            if (otherLogSize >= LOG_MAXSIZE_PERTYPE)
                return false;
            otherLogSize += logFile.length();
        }
        
        return true;
    }
    
    private boolean canUploadBreakpadLog(File logFile)
    {
        String fileName = logFile.getName();
        
        long lastModified = logFile.lastModified();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -UPLOAD_LOG_DAYS);
        long deadLineTime = calendar.getTimeInMillis();
        
        if (lastModified < deadLineTime)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * 复制ANR日志
     */
    private void copyTraceLog()
    {
        String sourcePath = "/data/anr/traces.txt";
        // The UC_ANR_ prefix lets canUploadLog take this file without a size cap. If the common
        // trace file cannot be copied, the app-specific one is tried instead.
        String targetPath = Configuration.getLogDirectoryPath() + "UC_ANR_traces.txt";
        boolean result = FileUtil.copyFile(sourcePath, targetPath, false);
        if (!result)
        {
            FileUtil.copyFile("/data/anr/traces_com.sellelor.uc.txt", targetPath, false);
        }
    }
    
    /**
     * 上传完日志后清除缓存的zip日志文件
     */
    private void clearZipLog()
    {
        File tempDirPath = new File(Configuration.getTempDirectoryPath());
        if (tempDirPath != null)
        {
            // Every entry directly under the temp directory is deleted, not only the uploaded zip.
            // File.delete returns false instead of throwing for a non-empty directory.
            File[] files = tempDirPath.listFiles();
            LogUtil.log(TAG, 4, "clearZipLog->上传完日志后清除缓存压缩文件");
            if (files != null && files.length > 0)
            {
                for (File file : files)
                {
                    try
                    {
                        file.delete();
                    }
                    catch (Exception e)
                    {
                        LogUtil.log(TAG, 6, "clearZipLog->" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    @Override
    public void callBack(long taskId, String serverURL, String localSavePath, int result, int percent, String downURL,
            String cvtDownloadURL)
    {
        // Result 0 below 100 percent is progress and is ignored. Only completion clears the temp
        // files, sends the URL and saves the URL and success for reuse.
        if (result == 0)
        {
            if (percent >= 100)
            {
                LogUtil.d(TAG, "callBack->downURL = %s", downURL);
                clearZipLog();
                Message message = new Message();
                message.obj = downURL;
                message.what = JobHandler.JOB_SUCCEED;
                handler.sendMessage(message);
                PreferenceMgr.getInstance().setStringConfigValue("last_logupd_url", downURL);
                PreferenceMgr.getInstance().setBooleanConfigValue("last_logupd_result", true);
            }
        }
        else if (result == 1 && percent == 33)
        {
            // Result 1 at 33 percent is passed on as failure code 33, and every other result is a
            // plain JOB_FAILED. Both mark the upload failed so that the zip can be reused.
            Message msg = new Message();
            msg.what = JobHandler.JOB_FAILED;
            msg.obj = 33;
            handler.sendMessage(msg);
            PreferenceMgr.getInstance().setBooleanConfigValue("last_logupd_result", false);
        }
        else
        {
            handler.sendEmptyMessage(JobHandler.JOB_FAILED);
            PreferenceMgr.getInstance().setBooleanConfigValue("last_logupd_result", false);
        }
    }
    
    // 按最后修改时间从新到旧排序
    private Comparator<File> logComparator = new Comparator<File>()
    {
        @Override
        public int compare(File lhs, File rhs)
        {
            if (lhs == null)
            {
                return 1;
            }
            if (rhs == null)
            {
                return -1;
            }
            
            // Returning only the sign of the long difference avoids the sign flip that casting a
            // large difference to int could cause. A larger lastModified sorts first, and null
            // entries sort last.
            long diff = rhs.lastModified() - lhs.lastModified();
            if (diff > 0)
            {
                return 1;
            }
            else if (diff == 0)
            {
                return 0;
            }
            else
            {
                return -1;
            }
        }
    };
}
