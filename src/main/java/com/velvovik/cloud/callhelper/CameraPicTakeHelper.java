/*
 * Starts the camera app to take a photo saved into a new MediaStore image entry, and keeps that
 * entry's URI for whoever handles the activity result.
 */
package com.velvovik.cloud.callhelper;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.library.Config;
import com.velvovik.library.util.Util;

public class CameraPicTakeHelper {

    /**
     * URI of the entry created by the last createPicture call that passed the permission check.
     */
    private Uri mCameraImageUri;

    public Uri getCameraImageUri() {
        return mCameraImageUri;
    }

    public void createPicture(Activity activity) {
        // Returns with no further action when Util.checkPermission reports false for CAMERA;
        // REQUESTCODE_PERMISSION_REQUEST_CAMERA is passed along with the check.
        if (!Util.checkPermission(activity, new String[]{Manifest.permission.CAMERA}, Constants.REQUESTCODE_PERMISSION_REQUEST_CAMERA)) {
            return;
        }
        ContentValues values = new ContentValues();
        String fileName = YKUtil.generateImageName();
        String path = Config.DCIM_PATH + "/" + fileName;

        values.put(MediaStore.Images.Media.TITLE, "my image");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DESCRIPTION, "image captured by camera");
        // The entry is inserted before launching so its URI can go in EXTRA_OUTPUT, which tells
        // the camera where to write the full image.
        mCameraImageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
        try {
            // If starting the capture throws, for example when no app handles
            // ACTION_IMAGE_CAPTURE, a long toast is shown instead.
            activity.startActivityForResult(intent, Constants.REQUESTCODE_TAKE_PIC);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.tip_no_available_device_to_take_camera, Toast.LENGTH_LONG).show();
        }
    }
}
