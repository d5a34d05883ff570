/*
 * Decodes image files at a reduced size, turns them upright from their Exif orientation, and saves
 * or Base64-encodes the results. getBitmapOptions reads only the bounds and picks a power-of-two
 * sample size. compressImage decodes with those options and passes the bitmap to rotaingImageView,
 * and generateImgThumb is compressImage with a small pixel cap.
 */
package com.sellelor.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.sellelor.base.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理工具类
 */
public class ImageUtil {

	private static final String TAG = "ImageUtil";

	/** 缩略图最大像素数 */
	private static final int THUMB_MAX_PIXELS = 200 * 200;

	/** 缩略图压缩质量 */
	private static final int THUMB_QUALITY = 60;

	/**
	 * 读取图片尺寸，按最大像素数计算采样率，返回可直接用于解码的参数
	 */
	public static BitmapFactory.Options getBitmapOptions(String filePath, int maxPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass fills outWidth and outHeight without allocating pixels; the flag is
		// cleared afterwards so the returned options decode the image.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, maxPixels);
		options.inJustDecodeBounds = false;
		return options;
	}

	/**
	 * Doubles the sample size until the sampled pixel count fits, e.g. 4000x3000 under 2073600
	 * gives 4 (1000x750) and under 40000 gives 32; unknown sizes or a cap of zero or less give 1.
	 */
	private static int computeSampleSize(int width, int height, int maxPixels) {
		int sampleSize = 1;
		if (width <= 0 || height <= 0 || maxPixels <= 0) {
			return sampleSize;
		}
		// The long cast keeps the product from overflowing int for very large images.
		while ((long) (width / sampleSize) * (height / sampleSize) > maxPixels) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * 按照图片的Exif方向信息旋转图片
	 */
	public static Bitmap rotaingImageView(String filePath, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int degree = readPictureDegree(filePath);
		if (degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The input is recycled when a new bitmap is made, so callers must use only the returned
		// one.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	private static int readPictureDegree(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return 0;
		}
		try {
			ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Flipped and transposed orientations fall to 0, so only pure rotations are corrected.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			LogUtil.w(TAG, "readPictureDegree->read exif failed: %s", e.getMessage());
			return 0;
		}
	}

	/**
	 * 压缩图片到不超过maxPixels像素，并纠正方向
	 */
	public static Bitmap compressImage(String filePath, int maxPixels) {
		// Missing or empty paths return null, as does a file the decoder cannot read.
		if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
			return null;
		}
		BitmapFactory.Options options = getBitmapOptions(filePath, maxPixels);
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		return rotaingImageView(filePath, bitmap);
	}

	/**
	 * 以JPEG格式保存图片
	 */
	public static boolean saveImgFile(Bitmap bitmap, String filePath) {
		if (bitmap == null || TextUtils.isEmpty(filePath)) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			File file = new File(filePath);
			File parent = file.getParentFile();
			// Missing parent directories are created first, and the result of the JPEG compress at
			// quality 90 is returned.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			fos = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		} catch (IOException e) {
			LogUtil.e(TAG, "saveImgFile->failed: %s, path: %s", e.getMessage(), filePath);
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * 生成图片缩略图
	 */
	public static Bitmap generateImgThumb(String filePath) {
		return compressImage(filePath, THUMB_MAX_PIXELS);
	}

	/**
	 * 缩略图转为Base64文本
	 */
	public static String convertThumbToBase64Data(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, THUMB_QUALITY, bos);
		// NO_WRAP keeps the encoded text on one line.
		return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Base64文本还原为缩略图
	 */
	public static Bitmap getThumbFromBase64Data(String base64Data) {
		if (TextUtils.isEmpty(base64Data)) {
			return null;
		}
		try {
			// Malformed Base64 throws IllegalArgumentException, which is caught to return null;
			// bytes that are not an image decode to null.
			byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IllegalArgumentException e) {
			LogUtil.w(TAG, "getThumbFromBase64Data->invalid base64 data: %s", e.getMessage());
			return null;
		}
	}

	public static void setThumbByBase64Data(ImageView imageView, String base64Data) {
		Bitmap bitmap = getThumbFromBase64Data(base64Data);
		// Leaves the view unchanged when the data does not decode.
		if (imageView != null && bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
