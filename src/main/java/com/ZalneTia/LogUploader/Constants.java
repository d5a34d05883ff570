package com.ZalneTia.LogUploader;

/**
 * All constants used by log collector.
 */
public class Constants {
	/**
	 * Status codes returned by uploadLog() and startUpload() and passed to onLogUploadDone().
	 * LOG_UPLOAD_SUCCESS and LOG_UPLOAD_INVOKE_SUCCESS share the value 0.
	 */
	public static final int LOG_UPLOAD_SUCCESS = 0;		// log document upload success.
	public static final int LOG_UPLOAD_FAILED_INVLIAD_PARAMS = 1;	// one or more input 
									// parameters are invalid.
	public static final int LOG_UPLOAD_FAILED_NETWORK_NOT_AVAILABLE = 2; // network not available now	
	public static final int LOG_UPLOAD_RUNNING = 3;		// Log upload in progress.
	public static final int LOG_UPLOAD_INTERNAL_ERROR = 4; //internal error.
	public static final int LOAD_UPLOAD_FAILED_UNKNOWN = 5;  // upload log file failed due to unknown error
	public static final int LOAD_UPLOAD_HTTP_ERROR = 6; //Upload log failed due to HTTP status error
	public static final int LOG_UPLOAD_FILE_TOO_LARGE = 7;  // the file is too large to be uploaded
	/**
	 * lastResult holds this after start() and after initUploadStatus() when no upload is running.
	 */
	public static final int LOG_UPLOAD_NOT_START = 8;  // the task is not started
	
	public static final int LOG_UPLOAD_INVOKE_SUCCESS = 0;		// log document start upload success.
	
	public static final int HOST_TYPE_BOX = 0;
	public static final int HOST_TYPE_MOBILE = 1;
    
	/**
	 * 28*1024*1024 = 29,360,128 bytes. Archives larger than this are written as ".z01"-style parts
	 * plus a final ".zip".
	 */
	public static final long MAX_ZIP_FILE_SIZE = 28*1024*1024; // max size of one zip part, in bytes (28M); larger archives are split
	
	public static final String DEFAULT_LOG_PATH = "/mnt/internal_sd/QSAppLogs/log";  //default log path
	
	public static final String DEFAULT_ZIP_FILE_PATH = "/mnt/internal_sd/QSAppLogs/temp/";  //default zip file path
	
	public static final String UPLOAD_URL = "https://upload.example/log/formhandle.php?yhy_p=c";
	public static boolean DEBUG = false;
}
