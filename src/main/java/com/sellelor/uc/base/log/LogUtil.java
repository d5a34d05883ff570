package com.sellelor.uc.base.log;

import android.content.Context;

import com.sellelor.uc.base.util.DateUtil;

import java.util.Date;

/**
 * Log日志输出封装类
 */
public class LogUtil {
	private static final String TAG = "Log";

	/** 打印日志前缀 */
	public static final String PREFIX = "UC->>";

    public static final String CONNECTOR = "->";

	/** 是否把日志写入文件中 */
	public static boolean WRITE_LOG_TO_FILE = true;

	/** log等级 高于此等级可以打印log */
	public static int LOG_LEVEL = android.util.Log.INFO;

	/** log写入文件的等级 高于此等级 写入文件等级 */
	public static int LOG_FILE_LEVEL = android.util.Log.INFO;

	static {
		android.util.Log.d(TAG, "BuildConfig.Debug = false");
		LOG_LEVEL = android.util.Log.INFO;
	}

	/**
	 * Send a DEBUG log message.
	 * 
	 * @param tag
	 *            Tag
	 * @param message
	 *            The message you would like logged.
	 * @param args
	 *            the given argument list
	 */
	public static void d(String tag, String message, Object... args) {
		// With LOG_LEVEL at INFO, DEBUG messages are dropped here before reaching logcat or the
		// file. Calling log(tag, level, ...) directly skips this check.
		if (LOG_LEVEL <= android.util.Log.DEBUG) {
			log(tag, android.util.Log.DEBUG, message, args);
		}
	}

	/**
	 * Send a DEBUG log message and log the exception.
	 * 
	 * @param tag
	 *            Tag
	 * @param message
	 *            The message you would like logged.
	 * @param e
	 *            An exception to log
	 */
	public static void d(String tag, String message, Throwable e) {
		if (LOG_LEVEL <= android.util.Log.DEBUG) {
			// A call shaped d(tag, "text", throwable) binds to this overload, because Java tries
			// non-varargs methods first. The throwable is therefore logged as a stack trace, not
			// as a format argument.
			log(tag, e, android.util.Log.DEBUG, message);
		}
	}

	/**
	 * Send a VERBOSE log message.
	 * 
	 * @param tag
	 *            Tag
	 * @param message
	 *            The message you would like logged.
	 * @param args
	 *            the given argument list
	 */
	public static void v(String tag, String message, Object... args) {
		if (LOG_LEVEL <= android.util.Log.VERBOSE) {
			log(tag, null, android.util.Log.VERBOSE, message, args);
		}
	}

	/**
	 * Send a VERBOSE log message and log the exception.
	 * 
	 * @param tag
	 *            Tag
	 * @param message
	 *            The message you would like logged.
	 * @param e
	 *            An exception to log
	 */
	public static void v(String tag, String message, Throwable e) {
		if (LOG_LEVEL <= android.util.Log.VERBOSE) {
			log(tag, e, android.util.Log.VERBOSE, message);
		}
	}

	/**
	 * Send an INFO log message.
	 * 
	 * @param tag
	 *            Tag
	 * @param message
	 *            The message you would like logged.
	 * @param args
	 *            the given argument list
	 */
	public static void i(String tag, String message, Object... args) {
		if (LOG_LEVEL <= android.util.Log.INFO) {
			log(tag, null, android.util.Log.INFO, message, args);
		}
	}

	/**
	 * Send an INFO log message.
	 * 
	 * @param context
	 *            context
	 * @param message
	 *            The message you would like logged.
	 * @param args
	 *            the given argument list
	 */
	public static void i(Context context, String tag, String message, Object... args) {
		if (LOG_LEVEL <= android.util.Log.INFO) {
			log(context, tag, null, android.util.Log.INFO, message, args);
		}
	}

	/**
	 * Send a INFO log message and log the exception.
	 * 
	 * @param tag
	 *            Tag
	 * @param message
	 *            The message you would like logged.
	 * @param e
	 *            An exception to log
	 */
	public static void i(String tag, String message, Throwable e) {
		if (LOG_LEVEL <= android.util.Log.INFO) {
			log(tag, e, android.util.Log.INFO, message);
		}
	}

	/**
	 * Send a WARN log message.
	 * 
	 * @param tag
	 *            Tag
	 * @param message
	 *            The message you would like logged.
	 * @param args
	 *            the given argument list
	 */
	public static void w(String tag, String message, Object... args) {
		if (LOG_LEVEL <= android.util.Log.WARN) {
			log(tag, null, android.util.Log.WARN, message, args);
		}
	}

	/**
	 * Send a WARN log message and log the exception.
	 * 
	 * @param tag
	 *            Tag
	 * @param message
	 *            The message you would like logged.
	 * @param e
	 *            An exception to log
	 */
	public static void w(String tag, String message, Throwable e) {
		if (LOG_LEVEL <= android.util.Log.WARN) {
			log(tag, e, android.util.Log.WARN, message);
		}
	}

	/**
	 * Send an ERROR log message.
	 * 
	 * @param tag
	 *            Tag
	 * @param message
	 *            The message you would like logged.
	 * @param args
	 *            the given argument list
	 */
	public static void e(String tag, String message, Object... args) {
		if (LOG_LEVEL <= android.util.Log.ERROR) {
			log(tag, null, android.util.Log.ERROR, message, args);
		}
	}

	/**
	 * Send an ERROR log message and log the exception.
	 * 
	 * @param tag
	 *            Tag
	 * @param message
	 *            The message you would like logged.
	 */
	public static void e(String tag, String message, Throwable e) {
		if (LOG_LEVEL <= android.util.Log.ERROR) {
			log(tag, e, android.util.Log.ERROR, message);
		}
	}

	/**
	 * Send ERROR, WARN, INFO, DEBUG, VERBOSE log message with of several diff.
	 * 
	 * @param tag
	 *            Tag
	 * @param level
	 *            the level of logging, android.util.Log.DEBUG etc
	 * @param message
	 *            The message you would like logged.
	 * @param args
	 *            the given argument list
	 */
	public static void log(String tag, int level, String message, Object... args) {
		log(tag, null, level, message, args);
	}

	/**
	 * Send log message and log the exception.
	 * 
	 * @param tag
	 *            Tag
	 * @param message
	 *            The message you would like logged.
	 * @param e
	 *            An exception to log
	 * @param level
	 *            the level of logging, android.util.Log.DEBUG etc
	 * @param args
	 *            the given argument list
	 */
	public static void log(String tag, Throwable e, int level, String message, Object... args) {
		log(null, tag, e, level, message, args);
	}

	/**
	 * Send log message and log the exception.
	 * 
	 * @param context
	 *            context
	 * @param tag
	 *            Tag
	 * @param message
	 *            The message you would like logged.
	 * @param e
	 *            An exception to log
	 * @param level
	 *            the level of logging, android.util.Log.DEBUG etc
	 * @param args
	 *            the given argument list
	 */
	public static void log(Context context, String tag, Throwable e, int level, String message, Object... args) {
		String logText;
		try {
			// A literal '%' or a format that does not match args throws here. The raw PREFIX +
			// message is then logged instead, so the call never fails.
			logText = String.format(PREFIX + message, args);
		} catch (Exception e1) {
			android.util.Log.e(TAG, "log->exception:" + e1.getMessage() + "\n tag = " + tag + ", level = " + level
					+ ", message = " + message + ", args = " + args);
			logText = PREFIX + message;
		}

		// Levels not matched by the switch keep LEVEL_DEBUG, so they are written to the file with
		// tang level 5.
		TangLogLevel tangLevelTag = TangLogLevel.LEVEL_DEBUG;

		switch (level) {
		case android.util.Log.VERBOSE:
			if (level >= LOG_LEVEL) {
				if (e == null) {
					android.util.Log.v(tag, logText);
				} else {
					android.util.Log.v(tag, logText, e);
				}
			}
			tangLevelTag = TangLogLevel.LEVEL_ALL;
			break;

		case android.util.Log.DEBUG:
			if (level >= LOG_LEVEL) {
				if (e == null) {
					android.util.Log.d(tag, logText);
				} else {
					android.util.Log.d(tag, logText, e);
				}
			}
			tangLevelTag = TangLogLevel.LEVEL_DEBUG;
			break;

		case android.util.Log.INFO:
			if (level >= LOG_LEVEL) {
				if (e == null) {
					android.util.Log.i(tag, logText);
				} else {
					android.util.Log.i(tag, logText, e);
				}
			}
			tangLevelTag = TangLogLevel.LEVEL_INFO;
			break;

		case android.util.Log.WARN:
			if (level >= LOG_LEVEL) {
				if (e == null) {
					android.util.Log.w(tag, logText);
				} else {
					android.util.Log.w(tag, logText, e);
				}
			}
			tangLevelTag = TangLogLevel.LEVEL_WARNING;
			break;

		case android.util.Log.ERROR:
			if (level >= LOG_LEVEL) {
				if (e == null) {
					android.util.Log.e(tag, logText);
				} else {
					android.util.Log.e(tag, logText, e);
				}
			}
			tangLevelTag = TangLogLevel.LEVEL_ERR;
			break;

		// ASSERT goes to logcat through Log.e but is tagged LEVEL_EMERG in the file.
		case android.util.Log.ASSERT:
			if (level >= LOG_LEVEL) {
				if (e == null) {
					android.util.Log.e(tag, logText);
				} else {
					android.util.Log.e(tag, logText, e);
				}
			}
			tangLevelTag = TangLogLevel.LEVEL_EMERG;
			break;

		default:
			break;
		}

		// The file gate is separate from the logcat gate. Any level at or above LOG_FILE_LEVEL is
		// written, including values outside the switch.
		if (level >= LOG_FILE_LEVEL && WRITE_LOG_TO_FILE) {
			writeLogToFile(context, tangLevelTag.getLevel(), tag, logText, e);
		}
	}

	private static void writeLogToFile(Context context, int tangLogLevel, String tag, String message, Throwable e) {
		// The stack trace goes into the file text only, after a newline.
		message = message + (e == null ? "" : ("\n" + android.util.Log.getStackTraceString(e)));

		String logTime = DateUtil.formatDate(new Date(), 4);

		// Fields are time, tag, thread name, thread id, "tag.java : line", tang level and the
		// quoted message. The tag is reused as the file name, and the line is -1 when there is no
		// throwable.
		String logMsg = String.format("%s , %s , %s, %d , \"%s.java : %d\" , %d , \"%s\"", logTime, tag,
				getThreadName(), getThreadID(), tag, getLineNumber(e), tangLogLevel, message);

		LogService.cacheLog(logMsg);
	}

	
	/**
	 * Severity runs opposite to android.util.Log: 1 is the most severe and 6 the most verbose.
	 */
	enum TangLogLevel {
		LEVEL_NONE(0), LEVEL_EMERG(1), LEVEL_ERR(2), LEVEL_WARNING(3), LEVEL_INFO(4), LEVEL_DEBUG(5), LEVEL_ALL(6);

		private int level;

		TangLogLevel(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}

    }

	private static int getLineNumber(Throwable e) {
		int lineNum = -1;
		if (e != null) {
			StackTraceElement[] stackTraces = e.getStackTrace();
			if (stackTraces != null && stackTraces.length > 0) {
				// This is the line where the throwable was created, taken from its top frame, not
				// the line of the log call.
				lineNum = stackTraces[0].getLineNumber();
			}
		}

		return lineNum;
	}

	private static long getThreadID() {
		return Thread.currentThread().getId();
	}

	private static String getThreadName() {
		return Thread.currentThread().getName();
	}
}
