package com.ZalneTia.LogUploader;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

/**
 * Zips the log folder into the temp folder and hands the archives to UploadLogManager. All state
 * is static, so setBaseInfo() on any instance configures every instance.
 */
public class LogUploadTask implements Runnable {
	private  static final String TAG = LogUploadTask.class.getSimpleName();

	private static Context mContext = null; // The context of APP
	private static boolean isInit = false;  // make sure init() called only once.
	private static String mZipLogFilePath; //zip path for upload
	private static HttpParameters mParams = null;
	private static String Upload_Url;
	private static QsLogUploaderManager mConfManager = null;  // mobile confManager 
	private static String mZipLogFileName;
	private static String mUploadResultDesc;
	private static String mFilePrefix = null; // log file prefix
	private static String mFileSuffix = null; // log file suffix
	private static String mLogPath = Constants.DEFAULT_LOG_PATH;  //original log storage path, ex: "/mnt/sdcard/QSAppLogs"
	private static String mTempZipPath = Constants.DEFAULT_ZIP_FILE_PATH;  //zip path storing zip file, eg: "/mnt/sdcard/QSAppLogs/tmpLogs/

	@Override
	public void run() {
		// If zipping fails, the manager is not notified here.
		if (zipLogFiles()) {
			// once zip log file succeed, start upload file.
			int ret = startUpload(false);
			// With LOG_UPLOAD_RUNNING the handler thread reports the result and still needs the
			// temp zips, so they are only cleared on the early-failure codes.
			if (ret != Constants.LOG_UPLOAD_RUNNING) {
				// upload operation finished, call mConfManager to notify APP.
				ClearTempZipFiles(mTempZipPath);
				mConfManager.onLogUploadDone(ret, mUploadResultDesc);
			}
		} else {
			Log.e(TAG, "Failed to zip log files, upload terminated.");
		}
	}

	/**
	 * Initialize the LogUploadTask Class
	 * 
	 * @param c: APP context.
	 * @param mgr: The QsLogUploaderManager which is notified when the log upload task finished.
	 */
	
	static public void init(Context c, QsLogUploaderManager mgr) {
		// Only the first call with a non-null context takes effect. Later calls keep the first
		// manager; a null context leaves the task uninitialized.
		if (c != null && !isInit) {
			mConfManager = mgr;
			mContext = c;
			mParams = new HttpParameters();
			Log.i(TAG, "--------====LogUploadTask initialized.");
			
			// set ConfManager to UploadLogManager, because UploadLogManager will
			// do a part of work.
			UploadLogManager.getInstance(mContext).setManager(mgr);
			
			isInit = true;
		} 
		return;
	}
	
	/**
	 * set the upload interface's information
	 * @param destUrl: The upload interface's full url.
	 * @param strLogPath: Original folder which will be zipped for upload process.
	 * @param prefix: log file prefix, set to null if not used
	 * @param suffix: log file suffix, set to null if not used
	 * 
	 */
	public boolean setBaseInfo(String destUrl, String strLogPath, String prefix, String suffix) {
		// The temp folder is a "temp" sibling of the last path segment:
		// "/mnt/internal_sd/QSAppLogs/log" gives "/mnt/internal_sd/QSAppLogs/temp/". strLogPath
		// must contain a separator, otherwise substring(0, -1) throws.
		String strTempZipPath = strLogPath.substring(0, strLogPath.lastIndexOf(File.separator))+File.separator +
				"temp" + File.separator;
		Log.d(TAG, "temp zip path: "+strTempZipPath);
		
		File fileLogPath = new File(strLogPath);
		// On a false return the previous prefix, suffix, url and paths stay in effect.
		if(!fileLogPath.exists() && !fileLogPath.isDirectory())
		{
			Log.e(TAG, "Not found this path : " + strLogPath + ", try to create it.");
			// Not found log path, try to create it.
			if (!fileLogPath.mkdirs()) {
						Log.e(TAG, "Failed to create :" + strLogPath + ", did you have permission to write this location?");
					return false;
			}
		}
		File fileTempPath = new File(strTempZipPath);
		if(!fileTempPath.exists()  && !fileTempPath.isDirectory())
		{
			Log.e(TAG, "Not found this path : " + strTempZipPath + ", try to create it.");
			// Not found log path, try to create it.
			if (!fileTempPath.mkdirs()) {
						Log.e(TAG, "Failed to create :" + strTempZipPath + ", did you have permission to write this location?");
					return false;
			}			
		}
		
		// A null prefix or suffix means that part is left out of the zip name.
		if (prefix == null) {
			mFilePrefix = null;
		} else {
			mFilePrefix = prefix;
		}
		
		if (suffix == null) {
			mFileSuffix = null;
		} else {
			mFileSuffix = suffix;
		}
		
		// save the destination url to a local static variable.
		Upload_Url = destUrl;
		//save the original log file path to a local static variable.
		mLogPath = strLogPath;
		// the local static variable generated by split function.
		mTempZipPath = strTempZipPath;

		return true;
	}

	/**
	 * Generate a file name for the temp log zip file.
	 * The name is built from the prefix, the current date and the suffix.
	 * 
	 * @return String: file name for temp log zip file
	 */
	private String createZipFilePathName() {
		String dateStr = DateUtil.formatDate(new Date(), 1);
		String ret;
		
		// "prefix_date_suffix.zip" or "prefix_date.zip". With a null prefix the suffix is dropped
		// too, giving "date.zip".
		if (mFilePrefix != null && mFileSuffix != null) {
			ret = mFilePrefix + "_"+dateStr + "_" + mFileSuffix+".zip";
		} else if (mFilePrefix == null) {
			ret = dateStr+".zip";
		} else {		// if mFilePrefix != null && mFileSuffix == null
			ret = mFilePrefix + "_"+dateStr+".zip";
		}
		
		return ret;
	}
	
	/**
	 * Deletes plain files whose names contain ".z0" or ".zip", which covers split parts, archives
	 * and their re-wrapped ".z01.zip" forms. strFolder must be an existing directory, since
	 * listFiles() returns null otherwise.
	 */
	public void ClearTempZipFiles(String strFolder) {
		ArrayList<String> filelist= new ArrayList<String>();
		File root = new File(strFolder);
		
		File [] files = root.listFiles();
		
		for (File file : files) {
			if (!file.isDirectory()) {
				if (file.getName().contains(".z0") || file.getName().contains(".zip")) {
					filelist.add(file.getAbsolutePath());
				}
			}
		}
		
		for (int i=0; i<filelist.size(); i++) {
			Log.d(TAG, "delete useless file: "+filelist.get(i));
			File file = new File(filelist.get(i));
			file.delete();
		}
		return;
	}
	
	/**
	 * When the archive was split, each part is wrapped in its own zip named original + ".zip", for
	 * example "a.z01" becomes "a.z01.zip" and "a.zip" becomes "a.zip.zip". The uploader only picks
	 * ".zip" names, so this makes every part uploadable. The originals are deleted afterwards.
	 */
	private void RenameSplitZipFiles(String strFolder) {
		
		boolean bExistSplitZipFile = false;
		ArrayList<String> filelist= new ArrayList<String>();
		File root = new File(strFolder);
		
		File [] files = root.listFiles();
		
		//find out whether the zip is splitted or not
		for (File file : files) {
			if (!file.isDirectory()) {
				if (file.getName().contains(".z0")) {
					bExistSplitZipFile = true;
					break;
				}
			}
		}
		
		//compress again the splitted compress files
		if (bExistSplitZipFile) {
			Log.d(TAG, "Found splitted compress file, do compress more...");
			//compress files
			for (File file : files) {
				if (!file.isDirectory()) {
					if (file.getName().contains(".z0") || file.getName().contains(".zip")) {
						try {
							ZipFile zipFile = new ZipFile(file.getAbsolutePath()+".zip");
							ZipParameters parameters = new ZipParameters();
							parameters.setCompressionLevel(5); // Set the compression level (normal)
							
							parameters.setCompressionMethod(8); // set compression method to deflate compression
							
							zipFile.addFile(file.getAbsoluteFile(), parameters);
						} catch (ZipException e) {
							e.printStackTrace();
						}
						
						Log.d(TAG, "Compress done: "+file.getAbsolutePath());
						filelist.add(file.getAbsolutePath());
					}
				}
			}
			
			// delete old files
			for (int i=0; i<filelist.size(); i++) {
				Log.d(TAG, "Remove original compress file : "+filelist.get(i));
				File file = new File(filelist.get(i));
				file.delete();
			}
		}
		
		return;
	}
	
	
	/**
	 * Temp files are cleared before zipping so archives from an earlier run are not uploaded with
	 * this one. Returns false only on ZipException.
	 */
	public boolean zipLogFiles() {
		boolean ret = true;
		mZipLogFileName = createZipFilePathName();
		mZipLogFilePath = mTempZipPath + mZipLogFileName;
		Log.v(TAG, "Create log zip file : "+mZipLogFilePath);
		
		// Clear useless log files in temp folder
		ClearTempZipFiles(mTempZipPath);
		
		try {
		    ZipFile zipFile = new ZipFile(mZipLogFilePath);
		    ZipParameters parameters = new ZipParameters();
		    parameters.setCompressionLevel(5); // Set the compression level (normal)
		 
		    parameters.setCompressionMethod(8); // set compression method to deflate compression
		 
		    // Create a zip file from a folder, split into parts of at most MAX_ZIP_FILE_SIZE bytes
		    zipFile.createZipFileFromFolder(mLogPath, parameters, true, Constants.MAX_ZIP_FILE_SIZE);
			
			// rename files if they were splitted
			RenameSplitZipFiles(mTempZipPath);
			
		 } catch (ZipException e) {
		    e.printStackTrace();
		    ret = false;
		 }
		
		return ret;
	}
	
	/**
	 * Cleared on every upload so no entry from an earlier run, such as tangLogFileName, is carried
	 * over.
	 */
	private void initHeader() {
		mParams.clear();
		mParams.add("sessionKey", "YOUR_SESSION_KEY");
		mParams.add("tangLogFolder", "AppBox");
		mParams.add("Content-Type", "multipart/form-data; boundary=---------------------------7db4452f0e0e");
	}
	
	/**
	 * Start a non-blocking thread.
	 * Upload log media documentd which are compressed files to server by invoking 
	 * UploadLogManager.uploadAllZipFiles() where will start a upload thread to do upload operation.
	 * @param isWifiOnly: set to true when you want to upload only when Wifi is connected. Set to false 
	 * 					  if any connected network may be used.
	 * @return: upload operation result. Possible return value includes : 
	 * 				LOG_UPLOAD_FAILED_NETWORK_NOT_AVAILABLE:  Network is not connected, or isWifiOnly
	 * 														   is set to true and Wifi is not
	 * 														   connected.
	 * 				LOG_UPLOAD_FAILED_INVLIAD_PARAMS: 		  LogUploadTask is not initialized.    
	 * 				LOG_UPLOAD_INTERNAL_ERROR: 				  Upload thread could not be started.
	 * 				LOG_UPLOAD_RUNNING: 					  Upload thread is started.
	 */
	
	public int startUpload(boolean isWifiOnly) {
		int ret;
		
		//check if parameters have been initialized or not
		if (!isInit || mContext == null || Upload_Url == null) {
			mUploadResultDesc = "Cannot upload until you initialized LogUploadTask.";
			Log.e(TAG, mUploadResultDesc);
			return Constants.LOG_UPLOAD_FAILED_INVLIAD_PARAMS;
		}
		
		// check if network is up.
		if (!LogCollectorUtility.isNetworkConnected(mContext)) {
			mUploadResultDesc = "Cannot upload until network is connected.";
			Log.w(TAG, mUploadResultDesc);
			return Constants.LOG_UPLOAD_FAILED_NETWORK_NOT_AVAILABLE;
		}  else {
			// Only upload in WiFi mode is allowed.
			boolean isWifiMode = LogCollectorUtility.isWifiConnected(mContext);
			// Wifi-only with another network connected returns the same code and description as no
			// network.
			if (isWifiOnly && !isWifiMode) {
				mUploadResultDesc = "Cannot upload until network is connected.";
				Log.w(TAG, mUploadResultDesc);
				return Constants.LOG_UPLOAD_FAILED_NETWORK_NOT_AVAILABLE;
			}
		}
		
		// initialize the Header
		initHeader();
		
		// assign the task job to UploadLogManager to handle the upload.
		boolean isSuccess = UploadLogManager.getInstance(mContext).uploadAllZipFiles(mTempZipPath,
														  Upload_Url, mParams);
		
	     if (isSuccess == false) {
	    	mUploadResultDesc = "Something wrong when starting upload thread.";
			Log.w(TAG, mUploadResultDesc);
	    	ret = Constants.LOG_UPLOAD_INTERNAL_ERROR;			// Failed to start upload thread
	    } else {
	    	// Here mConfManager will be notified with real result. 
	     	mUploadResultDesc = "Upload thread is started successfully.";
	    	Log.v(TAG, mUploadResultDesc);
	   	// RUNNING means the final result arrives later through onLogUploadDone() on the handler
	   	// thread.
	   	ret = Constants.LOG_UPLOAD_RUNNING;		// Upload thread is started successfully.
	    }

		return ret;
	}
	
	static public boolean isInit() {
		return isInit;
	}
}
