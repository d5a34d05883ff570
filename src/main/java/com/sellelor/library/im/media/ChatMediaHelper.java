/*
 * Launches the chat's media capture and selection screens, checks storage and camera or microphone
 * permissions, and turns picked files into image, video and voice message data. Each launch method
 * first calls hasSdcard and, for camera actions, checkCameraPermission; when a check fails it
 * shows an alert and starts nothing. Results come back to the caller's onActivityResult under the
 * given request code. After selection, convertMediaInfoToData dispatches each entry to
 * genImageData or genVideoData, and those builders fill the message fields from the file on disk.
 * parseMediaDuration supplies durations in whole seconds for video and voice data.
 */
package com.sellelor.library.im.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.LocalFileHelper;
import com.sellelor.base.local.NetworkUtil;
import com.sellelor.base.local.PermissionUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.ImageUtil;
import com.sellelor.base.util.SecurityUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.util.VideoUtil;
import com.sellelor.base.widget.DialogMenuAdapter;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.data.VoiceData;
import com.sellelor.library.im.listener.OnCaptureMenuClickListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatMediaHelper {
    private static final String TAG = ChatMediaHelper.class.getSimpleName();

    /**
     * Unlike the system-capture methods, this one runs no storage or permission check before
     * opening the in-app capture screen.
     */
    public static void startCaptureVideo(Activity context, int requestCode, Bundle extraData) {
        Intent intent = new Intent(context, VideoCaptureActivity.class);
        if (extraData != null) {
            // Extras are added last, so caller values override nothing set here and reach
            // VideoCaptureActivity unchanged.
            intent.putExtras(extraData);
        }
        context.startActivityForResult(intent, requestCode);
    }

    public static void chooseImageForResult(Activity context, int requestCode, Bundle extraData) {
        if (hasSdcard(context)) {
            Intent intent = new Intent(context, AlbumsActivity.class);
            // The defaults are put first and extraData is merged afterwards, so any key the caller
            // passes with the same name replaces these defaults.
            intent.putExtra("extra_media_type", 1);
            intent.putExtra("picture_picken_action_name", PicturePickenAction.CHOOSE_IMG.getValue());
            intent.putExtra("extra_media_max_count", 8);
            intent.putExtra("extra_media_max_duration", 60);
            intent.putExtra("extra_media_max_size", 209715200);

            if (extraData != null) {
                intent.putExtras(extraData);
            }

            context.startActivityForResult(intent, requestCode);
        }
    }

    public static void chooseImage(Context context, Bundle extraData) {
    }

    public static boolean startCaptureVideoBySystem(Activity context, int requestCode, Bundle extraData) {
        boolean result = false;
        // Audio permission is not checked here, because false is passed; only the camera
        // permission and storage are required before launching the system recorder.
        if (hasSdcard(context) && checkCameraPermission(context, false)) {
            Intent capIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            capIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
            capIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            capIntent.putExtra("android.intent.extra.quickCapture", true); // specify take video directly
            // resolveActivity returns null when no installed app handles video capture; the method
            // then logs and returns false rather than letting startActivityForResult throw.
            if (capIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivityForResult(capIntent, requestCode);
                LogUtil.d(TAG, "shootVideo->start video capture");
                result = true;
            } else {
                LogUtil.e(TAG, "not found video capture intent for action: %s", MediaStore.ACTION_VIDEO_CAPTURE);
            }
        }

        return result;
    }

    /**
     * 系统拍摄图片
     *
     * @return 返回拍摄后的图片保存路径
     */
    public static String startCaptureImage(Activity context, int requestCode, Bundle extraData) {
        LogUtil.d(TAG, "startCaptureImage->requestCode: %d", requestCode);
        String outputPath = null;
        if (hasSdcard(context) && checkCameraPermission(context, false)) {
            Intent capIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (extraData != null) {
                // Caller extras go on the intent first; EXTRA_OUTPUT is set afterwards, so any
                // output value in extraData is replaced by the path chosen here.
                capIntent.putExtras(extraData);
                outputPath = extraData.getString("extra_file_path");
            }
            // A missing or relative extra_file_path falls back to a generated .jpg path, so the
            // camera always receives an absolute file location.
            if (!FileUtil.isAbsolutePath(outputPath)) {
                outputPath = LocalFileHelper.getDownloadFilePathWithSuffix(".jpg");
            }

            File tempFile = new File(outputPath);
            // An existing file at the path is reused as is; only a missing one is created empty so
            // the capture app has a target file.
            if (!tempFile.exists()) {
                try {
                    tempFile.createNewFile();
                } catch (IOException e) {
                    LogUtil.e(TAG, "startCaptureImage->create temp imagefile io exception: %s", e.getMessage());

                    return null;
                }
            }
            Uri uri = Uri.fromFile(tempFile);

            capIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            context.startActivityForResult(capIntent, requestCode);
        }

        return outputPath;
    }

    /**
     * Returns true only when a dialog was shown, which needs at least one of the two flags and a
     * non-null listener; otherwise it logs and returns false.
     */
    public static boolean showCaptureMenuDialog(Activity context, boolean isCaptureImage, boolean isCaptureVideo, final OnCaptureMenuClickListener
            menuClickListener) {
        boolean result = false;
        if (isCaptureImage || isCaptureVideo) {
            boolean hasParam = true;
            if (menuClickListener == null) {
                hasParam = false;
                LogUtil.e(TAG, "invalid param of menuClickListener can't be null");
            }

            if (hasParam) {
                final OnCaptureMenuClickListener userMenuListener = menuClickListener;
                // Menu entries are identified by their string resource ids, so the click handler
                // can tell which one was chosen without tracking positions.
                List<Integer> menuIdList = new ArrayList<Integer>(3);
                if (isCaptureImage) {
                    menuIdList.add(R.string.im_chat_media_image_capture_label);
                }
                if (isCaptureVideo) {
                    menuIdList.add(R.string.im_chat_media_video_capture_label);
                }

                DialogMenuAdapter.OnMenuClickListener innerMenuClickListener = new DialogMenuAdapter.OnMenuClickListener() {

                    @Override
                    public void onClick(Dialog dialog, int which) {
                        // The comparison treats which as the chosen entry's string resource id,
                        // not its position, so it depends on the menu reporting ids.
                        if (which == R.string.im_chat_media_image_capture_label) {
                            userMenuListener.onImageMenuClick(dialog);
                        } else if (which == R.string.im_chat_media_video_capture_label) {
                            userMenuListener.onVideoMenuClick(dialog);
                        }

                        // The dialog is dismissed after the user callback runs, whichever entry
                        // was chosen.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                };
                DialogUtil.showMenuDialog(null, menuIdList, context, innerMenuClickListener, false);
                result = true;
            }

        } else {
            LogUtil.e(TAG, "invalid params, neither image nor video are all false");
        }

        return result;
    }

    /**
     * A false result has already shown an alert to the user, so callers only need to stop, not
     * show their own message.
     */
    public static boolean hasSdcard(Context context) {
        boolean result = false;
        if (!DeviceUtil.hasSDCard()) {
            // 没有SDCard
            DialogUtil.showAlertMessage(null, context.getString(R.string.common_sdcard_notfound_msg), context);
            LogUtil.w(TAG, "hasSdcard->sdcard not found");
        } else {
            result = true;
        }

        return result;
    }

    /**
     * With isCheckAudio true, audio is checked only after camera permission passes, so at most one
     * alert is shown per call.
     */
    public static boolean checkCameraPermission(Context context, boolean isCheckAudio) {
        boolean result = false;
        boolean hasPermesion = PermissionUtil.checkCameraPermission(context);
        if (!hasPermesion) {
            // 没有摄像头权限
            DialogUtil.showAlertMessage(context.getString(R.string.common_camera_shoot_dialog_title),
                    context.getString(R.string.common_camera_open_permission_error), context);
            LogUtil.w(TAG, "checkCameraPermission->not have camera permission");
        } else {
            if (!isCheckAudio) {
                result = true;
            } else {
                boolean hasAudioPermission = PermissionUtil.checkAudioPermission(context);
                if (!hasAudioPermission) {
                    // 没有录音权限
                    DialogUtil.showAlertMessage(context.getString(R.string.common_camera_shoot_dialog_title),
                            context.getString(R.string.common_camera_shoot_audio_permission_error), context);
                    LogUtil.w(TAG, "checkCameraPermission->not have audio permission");
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean checkRecordPermission(Context context) {
        boolean result = false;
        boolean hasAudioPermission = PermissionUtil.checkAudioPermission(context);
        if (!hasAudioPermission) {
            // 没有录音权限
            DialogUtil.showAlertMessage(context.getString(R.string.common_record_permission_title),
                    context.getString(R.string.common_record_permission_error), context);
            LogUtil.w(TAG, "checkRecordPermission->not have audio permission");
        } else {
            result = true;
        }

        return result;
    }

    /**
     * 检测并显示网络流量提示对话框，非wifi网络且文件较大时显示提示
     *
     * @param context
     * @param totalSize
     * @param dialogBtnClickListener
     */
    public static void checkAndShowNetTrafficPrompt(Context context, int totalSize, DialogInterface.OnClickListener dialogBtnClickListener) {
        if (!NetworkUtil.isWifi(context) && totalSize >= 1048576) {
            DialogUtil.showAlertMessage(context.getString(R.string.common_prompt_dialog_title),
                    context.getString(R.string.chat_largemedia_send_prompt_msg, TxtUtil.getFileLength(totalSize)), context,
                    dialogBtnClickListener, dialogBtnClickListener, false);
        }
    }

    /**
     * 将处理后的媒体列表数据转换为消息内容展示数据，仅支持图片和视频数据类型
     *
     * @param selectedMediaList 处理后的图片或视频数据
     */
    public static List<BaseData> convertMediaInfoToData(CopyOnWriteArrayList<MediaInfo> selectedMediaList) {
        // Output order follows the input, but entries that fail or have a type other than 1 or 3
        // are logged and skipped, so the result can be shorter than the input.
        List<BaseData> mediaList = new ArrayList<>(selectedMediaList.size());
        for (MediaInfo info : selectedMediaList) {
            BaseData data = null;
            if (info.mediaType == 1) {
                // 压缩图片，生成缩略图
                data = genImageData(info.data);
            } else if (info.mediaType == 3) {
                // 生成视频缩略图
                data = genVideoData(info.data);
            }

            if (data == null) {
                LogUtil.e(TAG, "convertMediaInfoToData->failed, mediaInfo: %s", info);
                continue;
            }

            mediaList.add(data);
        }

        return mediaList;
    }

    /**
     * Each call writes a new temp .jpg named by a random UUID, so repeated calls on the same
     * source never overwrite each other. Returns null only when compression yields no bitmap.
     */
    public static ImageData genImageData(String mediaPath) {
        String fileKey = SecurityUtil.generateRandomUUID();
        String targetPath = LocalFileHelper.getTempFilePath(fileKey + ".jpg");
        ImageData content = new ImageData();
        Bitmap bitmap = ImageUtil.compressImage(mediaPath, 921600);
        if (bitmap == null) {
            LogUtil.e(TAG, "compress image failed, source path: %s", mediaPath);
            return null;
        }

        ImageUtil.saveImgFile(bitmap, targetPath);
        // The thumbnail is built from the compressed file just saved rather than from the source,
        // so it matches the file that mediaDownUrl points to.
        bitmap = ImageUtil.generateImgThumb(targetPath);
        String base64Text = ImageUtil.convertThumbToBase64Data(bitmap);

        content.mediaDownUrl = targetPath;
        content.mediaThumb = base64Text;
        content.mediaThumbType = 1;
        content.mediaFileName = FileUtil.getFullFileName(targetPath);
        // The file size is cast from long to int, so sizes above Integer.MAX_VALUE do not fit.
        content.mediaSize = (int) FileUtil.getFileSize(targetPath);

        return content;
    }

    /**
     * Unlike genImageData, this keeps the original file path and never returns null; a failed
     * duration read leaves mediaDuration at 0.
     */
    public static VideoData genVideoData(String mediaPath) {
        VideoData content = new VideoData();
        content.mediaDownUrl = mediaPath;

        Bitmap bitmap = VideoUtil.generateVideoThumb(mediaPath);
        String base64Text = ImageUtil.convertThumbToBase64Data(bitmap);
        content.mediaThumb = base64Text;
        content.mediaThumbType = 1;

        content.mediaFileName = FileUtil.getFullFileName(mediaPath);
        content.mediaSize = (int) FileUtil.getFileSize(mediaPath);

        content.mediaDuration = parseMediaDuration(mediaPath);

        return content;
    }

    /**
     * No thumbnail is set for voice data; only path, name, duration and size are filled.
     */
    public static VoiceData genVoiceData(String voicePath) {
        VoiceData content = new VoiceData();
        content.mediaDownUrl = voicePath;
        content.mediaFileName = FileUtil.getFullFileName(voicePath);
        content.mediaDuration = parseMediaDuration(voicePath);
        content.mediaSize = (int) FileUtil.getFileSize(voicePath);

        LogUtil.d(TAG, "genVoiceData->%s", content);
        return content;
    }

    /**
     * Sums the on-disk size of every entry's file; an empty list gives 0.
     */
    public static long getSpaceNeed(List<MediaInfo> mediaList) {
        long needSize = 0;
        if (TxtUtil.isEmpty(mediaList)) {
            return needSize;
        }

        for (MediaInfo media : mediaList) {
            needSize += FileUtil.getFileSize(media.data);
        }

        return needSize;
    }

    public static long getSpaceNeed(String path) {
        return FileUtil.getFileSize(path);
    }

    /**
     * Returns the duration in whole seconds, truncated: a metadata value of "2500" milliseconds
     * becomes 2500 / 1000 = 2. Any RuntimeException while reading leaves the result at 0.
     */
    public static int parseMediaDuration(String mediaPath) {
        int duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(mediaPath);
            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = StrUtil.stringToInt(durationStr);
            // millseconds -> seconds
            duration = duration / 1000;
        } catch (RuntimeException ex) {
            Log.e(TAG, "parseMediaDuration->failed: " + ex.getMessage());
        } finally {
            // The retriever is released in finally so it is freed on both success and failure, and
            // a release error is logged instead of masking the result.
            try {
                mmr.release();
            } catch (Exception ex) {
                Log.e(TAG, "parseMediaDuration->release failed: " + ex.getMessage());
            }
        }

        return duration;
    }

}
