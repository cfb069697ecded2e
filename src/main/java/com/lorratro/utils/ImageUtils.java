package com.lorratro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads and writes images in the app's private files, and downloads them.
 */
public class ImageUtils {

	/** The bitmap saved under fileName, or null when there is none. */
	public static Bitmap getImageBitmap(Context context, String fileName) {
		try {
			FileInputStream in = context.openFileInput(fileName);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Saves the bitmap as a PNG under fileName; a null bitmap saves nothing. */
	public static void saveImage(Context context, Bitmap bitmap, String fileName) {
		if (bitmap == null) {
			return;
		}
		try {
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("ImageUtils", "Error saving " + fileName, e);
		}
	}

	/** Downloads the image at url, or returns null when it can't be had. */
	public static Bitmap getBitmapFromURL(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e("ImageUtils", "Error downloading " + url, e);
			return null;
		}
	}
}
