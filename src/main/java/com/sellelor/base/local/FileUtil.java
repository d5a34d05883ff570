/*
 * Static helpers for working with files on the device: string operations on paths and extensions,
 * filesystem tasks (existence, size, listing, directory creation, deletion, copying, moving,
 * saving bytes or streams), choosing a file-type icon for an ImageView, and launching an app to
 * open a file. Several methods build on each other: moveFile tries a rename and falls back to
 * copyFile followed by deleteFile, and the stream form of saveFile creates the parent directory
 * through mkdirs first. show checks that the file exists, sends an APK to installUpgrade, and
 * otherwise maps the extension through getMimeType into a chooser built from getFileViewIntent.
 * The log tag is the only shared state; nothing else is kept between calls.
 */
package com.sellelor.base.local;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.R;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.ToastUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FileUtil {

	private static final String TAG = FileUtil.class.getSimpleName();

	/**
	 * 得到完整的文件路径名
	 * 
	 * @param prefix
	 *            完整目录名
	 * @param suffix
	 *            文件名 { 如果是文件名返回完整文件路径名，否则则返回完整目录名}
	 * @return
	 */
	public static String join(final String prefix, final String suffix) {
		// A separator is added only when neither the end of prefix nor the start of suffix already
		// has one. For example, join("/sdcard", "a.txt") gives "/sdcard/a.txt", join("/sdcard/",
		// "a.txt") gives the same, and an empty prefix with "a.txt" gives "/a.txt". Both arguments
		// must be non-null because their lengths are read.
		boolean haveSlash = false;
		int length = prefix.length();
		if (length > 0) {
			final char ch = prefix.charAt(length - 1);
			if (ch == File.separatorChar) {
				haveSlash = true;
			}
		}
		if (!haveSlash) {
			length = suffix.length();
			if (length > 0) {
				final char ch = suffix.charAt(0);
				if (ch == File.separatorChar) {
					haveSlash = true;
				}
			}
		}
		return haveSlash ? prefix + suffix
				: prefix + File.separatorChar + suffix;
	}

	/**
	 * 得到文件是否存在
	 * 
	 * @return
	 */
	public static boolean fileExists(String file) {
		// A null path counts as not existing instead of throwing.
		if (file == null) {
			return false;
		}
		File dir = new File(file);
		return dir.exists();
	}
	/**
	 * 判断路径是否是本地路径，不是一定是网络路径
	 * @return
	 */
	public static boolean isLocalPath(String path){
		return !TextUtils.isEmpty(path) && (path.startsWith("file://") || path.startsWith("/"));
	}

	/**
	 * 得到文件的大小
	 * 
	 * @return
	 */
	public static long getFileSize(String file) {
		// Yields 0 for a null path, a missing path and an empty file, so callers cannot tell these
		// cases apart from the result.
		long fileSize = 0;
		if (file != null) {
			File dir = new File(file);
			if (dir.exists()) {
				fileSize = dir.length();
			}
		}
		return fileSize;
	}

	/**
	 * 删除文件
	 * 
	 * @param file
	 */
	public static void deleteFile(String file) {
		// Null is ignored, and a path that does not exist is left alone without running rm.
		if (file == null)
			return;
		File dir = new File(file);
		if (dir.exists()) {
			// File.delete fails on a non-empty directory, so the fallback removes it recursively
			// through "rm -r -f" and waits for the process to finish.
			if(!dir.delete()){
				Process process = null;
				try {
					process = Runtime.getRuntime().exec(new String[] { "rm", "-r", "-f", file });
					process.waitFor();
				} catch (IOException e) {
					Log.w(TAG,"deleteFile->delete file by rm: " + e.getMessage());
				} catch (InterruptedException e) {
					// Restores the interrupt flag so callers further up can still see the
					// interruption after it was caught here.
					Thread.currentThread().interrupt();
					Log.w(TAG,"deleteFile->delete file by rm: " + e.getMessage());
				} finally {
					if (process != null) {
						// Destroying the process in every outcome releases its resources, even
						// when waitFor was interrupted.
						process.destroy();
					}
				}
			}
		}
	}

	/**
	 * 得到所有的文件
	 */
	public static File[] listFiles(String dirPath) {
		return listFiles(dirPath, null);
	}

	public static File[] listFiles(String dirPath, FilenameFilter filter) {
		// Returns null when the path is null or missing. File.listFiles itself also yields null
		// for a non-directory or a read failure, so callers must check for null as well as an
		// empty array. A null filter lists every entry.
		File[] fileList = null;
		if (dirPath != null) {
			File dir = new File(dirPath);
			if (dir.exists()) {
				fileList = filter != null ? dir.listFiles(filter) : dir
						.listFiles();
			}
		}
		return fileList;
	}

	/**
	 * 判断是否是绝对路径
	 */
	public static boolean isAbsolutePath(String dirPath) {
		boolean ret = false;
		// A null path is reported as not absolute instead of being passed to File.
		if (dirPath == null) {
			return ret;
		}
		File dir = new File(dirPath);
		return dir.isAbsolute();
	}

	/**
	 * 得到去掉后缀的文件名
	 */
	public static String getFileName(String filePath) {
		String fileName = filePath;
		if (filePath == null) {
			return fileName;
		} else {
			// Cuts at the last dot of the whole string, e.g. "/sd/x.tar.gz" becomes "/sd/x.tar". A
			// path without any dot is returned unchanged.
			int lastIndex = filePath.lastIndexOf('.');
			if (lastIndex >= 0) {
				fileName = filePath.substring(0, lastIndex);
			}
		}
		return fileName;
	}

	public static String getFileDir(String filePath) {
		// The path must be non-null and contain a separator, because with none lastIndexOf returns
		// -1 and substring(0, -1) throws. For example, "/sd/a.txt" gives "/sd" without a trailing
		// separator.
		int lastIndexOf = filePath.lastIndexOf(File.separatorChar);
		return filePath.substring(0, lastIndexOf);
	}

	public static String getFullFileName(String filePath) {
		// With no separator the index is -1, so the whole string comes back. For example,
		// "/sd/a.txt" gives "a.txt" with its extension kept.
		int lastIndexOf = filePath.lastIndexOf(File.separatorChar);
		return filePath.substring(lastIndexOf + 1);
	}

	/**
	 * 得到文件的类型名称
	 */
	public static String getFileSuffix(String filePath) {
		String fileName = null;
		if (filePath == null) {
			return fileName;
		} else {
			int lastIndex = filePath.lastIndexOf('.');
			// A trailing dot yields null instead of an empty string, e.g. "a." gives null and
			// "a.txt" gives "txt".
			if (lastIndex >= 0 && filePath.length() > lastIndex + 1) {
				fileName = filePath.substring(lastIndex + 1);
			}
		}
		return fileName;
	}

	public static boolean saveFile(byte[] content, String fileName) {
		boolean bOk = false;
		FileOutputStream fos = null;
		try {
			// Opening the stream truncates any existing file. True is returned only after both
			// write and flush succeed, and a failure on close is ignored.
			fos = new FileOutputStream(fileName);
			fos.write(content);
			fos.flush();
			bOk = true;
		} catch (FileNotFoundException fe) {
			Log.e(TAG, fe.getMessage());
		} catch (IOException ioe) {
			Log.e(TAG, ioe.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return bOk;
	}

	public static long saveFile(InputStream inputstream, String installFile) {
		// Delegates with -1 as the total length.
		return saveFile(inputstream, installFile, -1);
	}

	/**
	 * 保存文件到手机指定文件
	 * 
	 * @param inputstream
	 *            输入流
	 * @param installFile
	 *            输出文件全路径名字
	 * @return 写入的字节数，失败时为0
	 */
	public static long saveFile(InputStream inputstream, String installFile,
			float totalLength) {
		if (inputstream == null) {
			return 0;
		}
		File file = new File(installFile);
		// The parent directory is created first so the FileOutputStream can be opened. A bare file
		// name has no parent, and mkdirs then just returns false.
		mkdirs(file.getParent());
		long bytes = 0;
		FileOutputStream fileoutputstream = null;
		try {
			fileoutputstream = new FileOutputStream(installFile);
			byte[] buffer = new byte[1024];
			int count = 0;
			// Copies in 1 KB chunks and flushes after each one. The input stream is left open for
			// the caller to close.
			while ((count = inputstream.read(buffer)) != -1) {
				fileoutputstream.write(buffer, 0, count);
				fileoutputstream.flush();
				bytes += count;
			}
		} catch (FileNotFoundException fe) {
			Log.e(TAG, fe.getMessage());
			// On any failure the count is reset to 0 even though some bytes may already be in the
			// file, so 0 is the only failure signal.
			bytes = 0;
		} catch (IOException ioe) {
			Log.e(TAG, ioe.getMessage());
			bytes = 0;
		} finally {
			if (fileoutputstream != null) {
				try {
					fileoutputstream.close();
				} catch (IOException e) {
				}
			}
		}
		return bytes;
	}

	/**
	 * 移动文件
	 * 
	 * @param srcPath
	 * @param destPath
	 * @return
	 */
	public static boolean moveFile(String srcPath, String destPath) {
		boolean result = true;
		if (srcPath != null && destPath != null) {

			File srcFile = new File(srcPath);
			File destFile = new File(destPath);
			if (srcFile.exists()) {
				// A rename is tried first; when it fails, as it can across filesystems, the file
				// is copied with append off so any existing target is overwritten. The source is
				// deleted only after the copy succeeds.
				if (srcFile.renameTo(destFile)) {
					return result;
				} else {
					if (copyFile(srcFile, destFile, false)) {
						FileUtil.deleteFile(srcPath);
						return result;
					} else {
						Log.i(TAG, String.format("moveFile->%s to %s failed",
								srcPath, destPath));
					}
				}
			}
		} else {
			Log.w(TAG, String
					.format("copyFile->Invalid param of sourceFile %s or targetFile %s",
							srcPath, destPath));
		}
		// Reached for null arguments, a missing source or a failed copy. A missing source is not
		// logged on this path.
		result = false;
		return result;
	}

	/**
	 * 复制文件
	 * 
	 * @param sourceFile
	 *            源文件
	 * @param targetFile
	 *            目的文件
	 * @param append
	 *            若目标文件存在是否追加
	 * @return true or false
	 * 
	 * */
	public static boolean copyFile(File sourceFile, File targetFile,
			boolean append) {
		// A missing source fails early, without creating or truncating the target.
		if (!sourceFile.exists()) {
			Log.e(TAG,
					"Copy file failure, sourceFile "
							+ sourceFile.getAbsolutePath() + " not exist!");
			return false;
		}

		boolean result = false;

		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;

		try {
			// The target is opened with the append flag: true adds the source bytes after any
			// existing content, and false truncates the target first.
			Log.i(TAG, "targetPath: " + targetFile.getAbsolutePath());
			// 新建文件输入流并对它进行缓冲
			inBuff = new BufferedInputStream(new FileInputStream(sourceFile));

			// 新建文件输出流并对它进行缓冲
			outBuff = new BufferedOutputStream(new FileOutputStream(targetFile,
					append));

			// 缓冲数组
			byte[] b = new byte[1024];
			int len;
			long totalBytes = 0;
			Log.d(TAG, "Begin copy ...");
			// Reads and writes in 1 KB chunks until read returns -1. totalBytes is only used for
			// the log line.
			while ((len = inBuff.read(b)) != -1) {
				outBuff.write(b, 0, len);
				totalBytes += len;
			}

			// 刷新此缓冲的输出流
			outBuff.flush();
			Log.d(TAG, "copyFile->copy successful1! Total bytes of copy Content: "
					+ totalBytes + "B");
			// Success is set only after the final flush, so a failure while flushing buffered
			// bytes still returns false.
			result = true;
		} catch (IOException ie) {
			Log.e(TAG, "copyFile->Exception in copy file method. " + ie);
		} finally {
			// 关闭流
			if (null != inBuff) {
				// Each stream is closed in its own try, so a failure closing the input does not
				// stop the output from being closed.
				try {
					inBuff.close();
				} catch (IOException e) {
					Log.w(TAG, e.getMessage());
				}
			}

			if (null != outBuff) {
				try {
					outBuff.close();
				} catch (IOException e) {
					Log.w(TAG, e.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * 创建文件夹
	 */
	public static boolean mkdirs(String path) {
		if (path == null) {
			return false;
		}
		// Returns true when anything already exists at the path. Otherwise File.mkdirs creates all
		// missing parent directories and reports whether that worked.
		boolean result = true;
		File file = new File(path);
		if (!file.exists()) {
			result = file.mkdirs();
		}
		return result;
	}

	public static boolean isCode(Context context, String suffix) {
		boolean result = false;
		if (suffix != null) {
			// The suffix is normalised to a lowercase form with a leading dot before the lookup,
			// e.g. "PY" becomes ".py".
			if(!suffix.startsWith(".")){
				suffix = "." + suffix;
			}
			// 代码文件后缀
			String codeSuffixs[] = context.getResources().getStringArray(
					R.array.code_suffix_array);
			// Arrays.binarySearch only works when the resource array is sorted in natural String
			// order and holds lowercase entries with leading dots. A null suffix never reaches
			// this line and gives false.
			int pos = Arrays.binarySearch(codeSuffixs, suffix.toLowerCase());
			if (pos >= 0) {
				result = true;
			}
		}
		return result;
	}

	public static void setFileIcon(ImageView avatarIV, String filename) {
		setFileIcon(avatarIV, null, filename);
	}

	/**
	 * 获取文件图标
	 * 
	 * @param avatarIV
	 * @param fileFormatTV
	 *            可选
	 * @param filename
	 */
	public static void setFileIcon(ImageView avatarIV, TextView fileFormatTV,
			String filename) {
		// The context for the resource lookup in isCode comes from the ImageView, which must
		// therefore be non-null.
		Context context = avatarIV.getContext();
		String fileFormat = "";
		if (!TextUtils.isEmpty(filename)) {
			// The extension is whatever follows the last dot. Without a dot it stays empty, so
			// none of the extension comparisons below match.
			int index = filename.lastIndexOf('.');
			if (index >= 0) {
				fileFormat = filename.substring(index + 1);
			}
		}

		// Branches are tested in order and the first match wins, so office formats are decided
		// before the media checks and the code-suffix lookup. Anything unmatched keeps the default
		// icon.
		int iconResId = R.drawable.file_type_default;
		// defineFormat controls whether the optional extension label is visible. It is set for
		// images, videos, audio and unrecognised types, and stays false for every other branch.
		boolean defineFormat = false;
		// The media checks receive the whole file name, while the others receive only the
		// extension.
		if ("DOC".equalsIgnoreCase(fileFormat)
				|| "DOCX".equalsIgnoreCase(fileFormat)
				|| "RTF".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_word;
		} else if ("XLS".equalsIgnoreCase(fileFormat)
				|| "XLSX".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_xls;
		} else if ("PPT".equalsIgnoreCase(fileFormat)
				|| "PPTX".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_ppt;
		} else if (MediaType.isImageFileType(filename)) {
			defineFormat = true;
			iconResId = R.drawable.file_type_image;
		} else if (MediaType.isVideoFileType(filename)) {
			defineFormat = true;
			iconResId = R.drawable.file_type_video;
		} else if (MediaType.isAudioFileType(filename)) {
			defineFormat = true;
			iconResId = R.drawable.file_type_audio;
		} else if (FileUtil.isCode(context, fileFormat)) {
			iconResId = R.drawable.file_type_code;
		} else if ("TXT".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_txt;
		} else if ("PDF".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_pdf;
		} else if ("DMG".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_dmg;
		} else if ("ISO".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_iso;
		} else if ("IPA".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_ipa;
		} else if ("APK".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_apk;
		} else if ("MD".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_markdown;
		} else if ("CDR".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_cdr;
		} else if ("GKNOTE".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_gknote;
		} else if ("AI".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_ai;
		} else if ("PSD".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_psd;
		} else {
			defineFormat = true;
		}
		if (fileFormatTV != null) {
			fileFormatTV.setVisibility(defineFormat ? View.VISIBLE
					: View.GONE);
			// The label text is the upper-cased extension, e.g. "clip.mp4" shows "MP4". It is
			// empty when the name has no dot.
			fileFormatTV.setText(fileFormat.toUpperCase());
		}
		avatarIV.setImageResource(iconResId);
	}

	public static void setFileSmallIcon(ImageView avatarIV, String filename) {
		Context context = avatarIV.getContext();
		// Here the extension stays null when there is no dot. equalsIgnoreCase and isCode both
		// return false for null, so the default small icon is used unless a media check matches
		// the full name.
		String fileFormat = null;
		if (!TextUtils.isEmpty(filename)) {
			int index = filename.lastIndexOf('.');
			if (index >= 0) {
				fileFormat = filename.substring(index + 1);
			}
		}

		// The small set has fewer categories than setFileIcon, with no audio, archive or design
		// types, and it checks code suffixes only after TXT and PDF.
		int iconResId = R.drawable.file_type_default_small;
		if ("DOC".equalsIgnoreCase(fileFormat)
				|| "DOCX".equalsIgnoreCase(fileFormat)
				|| "RTF".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_word_small;
		} else if ("XLS".equalsIgnoreCase(fileFormat)
				|| "XLSX".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_xls_small;
		} else if ("PPT".equalsIgnoreCase(fileFormat)
				|| "PPTX".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_ppt_small;
		} else if (MediaType.isImageFileType(filename)) {
			iconResId = R.drawable.file_type_image_small;
		} else if (MediaType.isVideoFileType(filename)) {
			iconResId = R.drawable.file_type_video_small;
		} else if ("TXT".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_txt_small;
		} else if ("PDF".equalsIgnoreCase(fileFormat)) {
			iconResId = R.drawable.file_type_pdf_small;
		} else if (FileUtil.isCode(context, fileFormat)) {
			iconResId = R.drawable.file_type_code_small;
		}
		// Unlike setFileIcon, the icon is applied as the view's background rather than its image.
		avatarIV.setBackgroundResource(iconResId);
	}

	/**
	 * 复制文件
	 * 
	 * @param sourceFile
	 *            源文件的完整路径名字
	 * @param targetFile
	 *            目标文件的完整路径名字
	 * @param append
	 *            若目标文件存在是否追加
	 * @return true or false
	 * 
	 * */
	public static boolean copyFile(String sourceFile, String targetFile,
			boolean append) {
		boolean result = false;
		// Null paths are logged and reported as false instead of reaching the File-based overload.
		if (sourceFile != null && targetFile != null) {
			result = copyFile(new File(sourceFile), new File(targetFile),
					append);
		} else {
			LogUtil.w(TAG,
					"copyFile->Invalid param of sourceFile %s or targetFile %s",
					sourceFile, targetFile);
		}
		return result;
	}

	/**
	 * 显示文件，若本地文件不存在则提示
	 * 
	 * @param context
	 * @param localSavePath
	 */
	public static void show(final Context context, String localSavePath) {
		if (FileUtil.fileExists(localSavePath)) {
			String fileFormat = FileUtil.getFileFormat(localSavePath);
			// APK files go to the package installer. Every other file is opened through a chooser,
			// with a MIME type guessed from its extension.
			if ("apk".equalsIgnoreCase(fileFormat)) {
				FileUtil.installUpgrade(context, localSavePath);
			} else {
				String mineType = FileUtil.getMimeType(fileFormat);
				FileUtil.showFileViewIntent(context, localSavePath, mineType);
			}
		} else {
			// A missing or null path only shows a toast, and nothing is launched.
			ToastUtil.showToast(context, context.getString(R.string.chat_file_notexist_msg));
		}
	}

	/**
	 * 跳到可打开该文件的应用
	 * 
	 * @param context
	 * @param localPath
	 *            文件在本地的路径
	 * @param mimeType
	 *            文件的MIME类型
	 */
	public static void showFileViewIntent(Context context, String localPath,
			String mimeType) {
		LogUtil.i(TAG, "showFileViewIntent->localPath = %s, mimeType = %s",
				localPath, mimeType);
		Intent chooserIntent = getFileViewIntent(localPath, mimeType);
		// The chooser lets the user pick the app each time. If no activity can handle the intent,
		// the exception is turned into an alert dialog instead of propagating.
		Intent it = Intent.createChooser(chooserIntent, context
				.getString(R.string.common_choose_open_mode));
		try {
			context.startActivity(it);
		} catch (ActivityNotFoundException e) {
			LogUtil.w(TAG, "showFileViewIntent->exception: %s", e.getMessage());
			DialogUtil.showAlertMessage(context
					.getString(R.string.common_prompt_dialog_title), context
					.getString(R.string.common_choose_open_failure_msg),
					context);
		}
	}

	public static Intent getFileViewIntent(String localPath, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK is added so the intent can be started from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(localPath);
		Uri uri = Uri.fromFile(file);
		if (TextUtils.isEmpty(mimeType)) {
			intent.setData(uri);
		} else {
			intent.setDataAndType(uri, mimeType);
		}
		return intent;
	}

	public static String getFileFormat(String fileName) {
		String fileFormat = null;
		if (fileName != null) {
			int index = fileName.lastIndexOf('.');
			// Same rule as getFileSuffix: null for a null name, a name without a dot, or a
			// trailing dot.
			if (index >= 0 && fileName.length() > index + 1) {
				fileFormat = fileName.substring(index + 1);
			}
		}
		return fileFormat;
	}

	public static void installUpgrade(Context context, String localFileName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(localFileName)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Unlike showFileViewIntent, this method does not catch ActivityNotFoundException, so it
		// reaches the caller.
		context.startActivity(intent);
	}

	public static String getMimeType(String fileFormat) {
		String mimeType = null;
		// Matching ignores case, and RTF shares the Word type with DOC and DOCX. Unlisted
		// extensions are looked up in MediaType with a leading dot, falling back to
		// application/octet-stream when MediaType returns nothing.
		if ("DOC".equalsIgnoreCase(fileFormat)
				|| "DOCX".equalsIgnoreCase(fileFormat)) {
			mimeType = "application/msword";
		} else if ("XLS".equalsIgnoreCase(fileFormat)
				|| "XLSX".equalsIgnoreCase(fileFormat)) {
			mimeType = "application/vnd.ms-excel";
		} else if ("PPT".equalsIgnoreCase(fileFormat)
				|| "PPTX".equalsIgnoreCase(fileFormat)) {
			mimeType = "application/vnd.ms-powerpoint";
		} else if ("PDF".equalsIgnoreCase(fileFormat)) {
			mimeType = "application/pdf";
		} else if ("RTF".equalsIgnoreCase(fileFormat)) {
			mimeType = "application/msword";
		} else if ("HTML".equalsIgnoreCase(fileFormat)) {
			mimeType = "text/html";
		} else if ("APK".equalsIgnoreCase(fileFormat)) {
			mimeType = "application/vnd.android.package-archive";
		} else if ("TXT".equalsIgnoreCase(fileFormat)) {
			mimeType = "text/plain";
		} else if ("GKNOTE".equalsIgnoreCase(fileFormat)) {
			mimeType = "text/gknote";
		} else {
			MediaType.MediaFileType fileType = MediaType.getFileType("."
					+ fileFormat);
			if (fileType != null) {
				mimeType = fileType.mimeType;
			} else {
				mimeType = "application/octet-stream";
			}
		}
		return mimeType;
	}
}
