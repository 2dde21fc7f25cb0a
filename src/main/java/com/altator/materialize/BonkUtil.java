/*
 * Static helpers for wallpaper images: they test whether a number is a power of two, scale a
 * bitmap, decode or check an image file, and turn a content or file URI string into a file path,
 * title or byte size. Decoding and checking first read only the image header with
 * inJustDecodeBounds, so the size is known before any pixels are loaded. The URI methods branch on
 * the scheme: content URIs are queried through the ContentResolver for one MediaStore column of
 * the first row, while other schemes use the path itself or a lookup by file name. No state is
 * kept between calls.
 */
package com.altator.materialize;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class BonkUtil {
	private final static String TAG = "com.altator.kittwallpaper.BonkUtil";

	/*
	 * isPowerOfTwo(int x)
	 * 
	 * Tests if x is a power of 2
	 * 
	 * x The int value to be tested
	 * 
	 * returns true if x is a power of 2, false otherwise
	 */

	public static boolean isPowerOfTwo(int x) {
		// -x & x keeps only the lowest set bit, so it equals x only when one bit is set: 8 gives
		// -8 & 8 = 8 (true), 12 gives -12 & 12 = 4 (false); x > 0 also rejects 0 and
		// Integer.MIN_VALUE.
		return x > 0 && ((-x & x) == x);
	}

	/*
	 * getResizedBitmap(Bitmap bm, int newHeight, int newWidth)
	 * 
	 * Make width and height of bitmap newWidth and newHeight respectively.
	 */

	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		// Each scale is target over source, and the height parameter comes before width: a 200x100
		// bitmap with newHeight 50 and newWidth 100 gets 0.5 on both axes.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// filter false samples the nearest pixel instead of blending neighbours.
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}

	/*
	 * imageFilePathToBitmap(Context context, String filePath, int maxDim, boolean imgFlag)
	 * 
	 * Decodes the image file into a bitmap. The sample size is chosen from the
	 * available heap size.
	 */

	public static Bitmap imageFilePathToBitmap(Context context, String filePath,
			int maxDim, boolean imgFlag) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap result = null;

		options.inJustDecodeBounds = true;

		try {
			Log.d("XXX", "imageFilePathToBitmap path: " + filePath);
			FileInputStream input = new FileInputStream(filePath);
			BitmapFactory.decodeStream(
					input, null, options);
			input.close();
			int width = options.outWidth;
			int height = options.outHeight;

			int scale = 1;

			while ((width / 2 >= maxDim) && height / 2 >= maxDim) {
				width = width / 2;
				height = height / 2;
				scale++;
			}

			options.inJustDecodeBounds = false;
			
			// maxMemory is the heap ceiling in bytes; dividing by 1048576 gives whole megabytes,
			// truncated.
			long maxMemory = Runtime.getRuntime().maxMemory()/1048576;
			
			// Smaller heaps decode smaller images: 96 MB or more keeps full size, 24 to 95 MB
			// halves each side, below 24 MB quarters each side, so with a 64 MB heap a 2000x1200
			// image decodes to 1000x600.
			if (maxMemory >= 96) {
			    options.inSampleSize = 1;
			}
			else if(maxMemory >= 24) {
			    options.inSampleSize = 2;
			}
			else {
			    options.inSampleSize = 4;
			}
			
			options.inPurgeable = true;
			// The bounds pass consumed and closed the first stream, so the real decode needs a
			// fresh one.
			input = new FileInputStream(filePath);
			result = BitmapFactory.decodeStream(
					input, null, options);
			input.close();

		} catch (IOException e) {
			// An unreadable file is only logged and null is returned, as it also is when the data
			// cannot be decoded.
			Log.w(TAG, e.getMessage());
		}

		return result;
	}

	/*
	 * validateFilePathToBitmap(Context context, String filePath)
	 * 
	 * Make sure bitmaps do not have dimensions that are not powers of 2.
	 */

	public static boolean validateFilePathToBitmap(Context context,
			String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		boolean result = true;

		options.inJustDecodeBounds = true;

		try {
			FileInputStream input = new FileInputStream(filePath);
			BitmapFactory.decodeStream(
					input, null, options);
			input.close();
			int width = options.outWidth;
			int height = options.outHeight;

			// Both sides must be powers of two: 512x1024 passes, 512x600 fails, and the
			// non-positive bounds left by undecodable data fail too.
			result = (isPowerOfTwo(width) && isPowerOfTwo(height));

		} catch (IOException e) {
			Log.w(TAG, e.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * A content URI gives the DATA column of its first row, a file URI gives its path, and
	 * anything else, including a content query with no rows, gives null.
	 */
	public static String uriToFilePath(Context context, String imageUri) {
		String result = null;

		if (Uri.parse(imageUri).getScheme().equals("content")) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(
					Uri.parse(imageUri), projection, null, null, null);
			if (cursor != null) {
				int columnIndex = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

				if (cursor.moveToFirst()) {
					result = cursor.getString(columnIndex);
					cursor.close();
					return result;
				}
				cursor.close();
			}
		}

		if (Uri.parse(imageUri).getScheme().equals("file")) {
			result = Uri.parse(imageUri).getPath();
		}

		return result;
	}

	/**
	 * A content URI gives the TITLE of its first row or null; any other scheme is handed to
	 * fileUriTitle.
	 */
	public static String uriTitle(Context context, String imageUri) {
		String result = null;
		String[] projection = { MediaStore.Images.Media.TITLE };
		Uri uri = Uri.parse(imageUri);

		if (!uri.getScheme().equals("content")) {
			result = fileUriTitle(context, imageUri);
		} else {
			Cursor cursor = context.getContentResolver().query(uri,
					projection, null, null, null);
			if (cursor != null) {
				int columnIndex = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
				if (cursor.moveToFirst()) {
					result = cursor.getString(columnIndex);
				}
				cursor.close();
			}
		}

		return result;
	}

	private static String fileUriTitle(Context context, String imageUri) {
		String result = null;
		String[] projection = { MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.TITLE };
		Uri uri = Uri.parse(imageUri);
		String filePath = uri.getPath();
		String fileName = Uri.parse(filePath).getLastPathSegment();
		String selection = MediaStore.Audio.Media.DISPLAY_NAME + "=?";
		String[] selectionArgs = { String.valueOf(fileName) };

		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection,
				selection, selectionArgs, null);

		if (cursor != null) {
			int columnIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
			if (cursor.moveToFirst()) {
				result = cursor.getString(columnIndex);
				cursor.close();
				return result;
			}
			cursor.close();
		}

		return result;
	}

	public static long uriFileSize(Context context, String imageUri) {
		long result = 0;
		Uri uri = Uri.parse(imageUri);

		// Returns SIZE in bytes for content URIs; 0 means no cursor or no row.
		if (!uri.getScheme().equals("content")) {
			result = fileUriFileSize(context, imageUri);
		} else {
			String[] projection = { MediaStore.Images.Media.SIZE };
			Cursor cursor = context.getContentResolver().query(uri,
					projection, null, null, null);
			if (cursor != null) {
				int columnIndex = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
				if (cursor.moveToFirst()) {
					result = cursor.getLong(columnIndex);
				}
				cursor.close();
			}
		}
		return result;
	}

	private static long fileUriFileSize(Context context, String imageUri) {
		long result = 0;
		String[] projection = { MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.SIZE };
		Uri uri = Uri.parse(imageUri);
		String filePath = uri.getPath();
		String fileName = Uri.parse(filePath).getLastPathSegment();
		String selection = MediaStore.Audio.Media.DISPLAY_NAME + "=?";
		String[] selectionArgs = { String.valueOf(fileName) };

		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection,
				selection, selectionArgs, null);
		if (cursor != null) {
			int columnIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
			if (cursor.moveToFirst()) {
				result = cursor.getLong(columnIndex);
			}
			cursor.close();
		}
		return result;
	}

}
