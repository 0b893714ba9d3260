package com.elvono.commonUtil;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Bitmap helpers: decode a file scaled down to a size, compress a picture into a JPEG file, turn
 * a picked image URI into a file path and a bitmap into bytes.
 */
public class ImageUtil {
	private static final String TAG = "ImageUtil";
	/**
	 * Longest side of a compressed picture, in pixels.
	 */
	private static final int COMPRESS_MAX_SIDE = 1280;
	private static final int COMPRESS_QUALITY = 80;

	/**
	 * Largest power of two that keeps the decoded size at or above width x height.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
		int inSampleSize = 1;
		if (width <= 0 || height <= 0) {
			return inSampleSize;
		}
		while (options.outWidth / (inSampleSize * 2) >= width
				&& options.outHeight / (inSampleSize * 2) >= height) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Decodes the file at about width x height (never smaller than asked unless the picture is),
	 * or returns null if it is missing or not a picture.
	 */
	public static Bitmap getSmallBitmapEx(String path, int width, int height) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Like getSmallBitmapEx, but a missing file throws.
	 */
	public static Bitmap safeDecodeStream(Context context, String path, int width, int height)
			throws FileNotFoundException {
		if (path == null || !new File(path).isFile()) {
			throw new FileNotFoundException(String.valueOf(path));
		}
		return getSmallBitmapEx(path, width, height);
	}

	/**
	 * Scales the picture at srcPath down to at most 1280 pixels on its longest side and writes it
	 * as a JPEG to destPath, or over srcPath when destPath is null. Returns false if the source
	 * cannot be decoded or the file cannot be written.
	 */
	public static boolean compress(Context context, String srcPath, String destPath) {
		Bitmap bitmap = getSmallBitmapEx(srcPath, 0, 0);
		if (bitmap == null) {
			MyLog.v(TAG, "compress, cannot decode:" + srcPath);
			return false;
		}
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest > COMPRESS_MAX_SIDE) {
			float scale = (float) COMPRESS_MAX_SIDE / longest;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		File dest = new File(destPath != null ? destPath : srcPath);
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dest);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out);
		} catch (Exception e) {
			MyLog.v(TAG, "compress, write failed:" + e);
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
			bitmap.recycle();
		}
	}

	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * The file path the media store holds for a content URI, or null.
	 */
	public static String getRealPath(Context context, Uri uri) {
		if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return null;
		}
		return queryData(context, uri, null, null);
	}

	/**
	 * Resolves file URIs, document-provider URIs of the media store and other content URIs to a
	 * file path, or returns null.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				return split.length > 1 ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
			}
			if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
				return queryData(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media._ID + "=?", new String[] { split[1] });
			}
			return null;
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return queryData(context, uri, null, null);
		}
		return null;
	}

	private static String queryData(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			MyLog.v(TAG, "query path failed:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
