/*
 * Chooses camera sizes: the largest supported picture size, and the size in a comma-separated
 * preview list that is closest to a given screen resolution.
 */
package com.jallerex.attendance.sdk.utils;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

public class CameraUtils {

    /**
     * 最大的照片尺寸
     */
    public static Camera.Size findBestPictureSize(Camera camera) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            // Areas are multiplied as long to avoid int overflow; the strict comparison keeps the
            // earliest of equally large sizes.
            if ((long) size.width * size.height > (long) best.width * best.height) {
                best = size;
            }
        }
        return best;
    }

    /**
     * 从"宽x高,宽x高"中找出最接近屏幕的预览尺寸
     */
    public static Point findBestPreviewSizeValue(CharSequence previewSizeValueString, Point screenResolution) {
        int bestX = 0;
        int bestY = 0;
        int diff = Integer.MAX_VALUE;
        // Entries without a lowercase 'x', or with non-integer parts, are skipped.
        for (String previewSize : previewSizeValueString.toString().split(",")) {
            previewSize = previewSize.trim();
            int dimPosition = previewSize.indexOf('x');
            if (dimPosition < 0) {
                continue;
            }
            int newX;
            int newY;
            try {
                newX = Integer.parseInt(previewSize.substring(0, dimPosition));
                newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
            } catch (NumberFormatException e) {
                continue;
            }
            // Distance is the sum of the width and height differences. For screen 1080x1920,
            // "1280x720" scores 200+1200=1400 and "1920x1080" scores 1680, so 1280x720 wins. An
            // exact match stops the search, and ties keep the earlier entry.
            int newDiff = Math.abs(newX - screenResolution.x) + Math.abs(newY - screenResolution.y);
            if (newDiff == 0) {
                bestX = newX;
                bestY = newY;
                break;
            } else if (newDiff < diff) {
                bestX = newX;
                bestY = newY;
                diff = newDiff;
            }
        }
        // Null unless the chosen entry has positive width and height, as with an empty or
        // unparseable list.
        if (bestX > 0 && bestY > 0) {
            return new Point(bestX, bestY);
        }
        return null;
    }
}
