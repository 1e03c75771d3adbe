/*
 * Helpers for the app's cache directory and for reading streams. They pick the external cache when
 * storage is mounted and the internal cache otherwise, create directory paths, and read an
 * InputStream fully into a byte array.
 */
package com.welvorix.lib.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.welvorix.cloudlife.util.DPMyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class FileUtil {
	
	private static final String TAG = "FileUtil";

/************************************	
 * Common 
 *  
 *************************************/
	public static void createFilePath(String path) {
		// A regular file at the path is deleted first so mkdirs can create a directory there.
		// mkdirs also creates missing parent directories.
		File file = new File(path);
		if(file.isFile()) {
			file.delete();
		}
		file.mkdirs();
	}
	
	/**
	 * Uses the external cache when storage is mounted and has one, else internal: getCachePath.
	 */
	public static String getFilePath(Context context) {
		return getCachePath(context);
	}

	/**
	 * Storage can report mounted while getExternalCacheDir still returns null. In that case the
	 * internal cache is used instead.
	 */
	public static String getCachePath(Context context) {
		File dir = null;
		boolean isSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (isSDCard) {
			dir = context.getExternalCacheDir();
			if (dir == null) {
				dir = context.getCacheDir();
				DPMyLog.print(Log.INFO, TAG, "dir: " + dir);
			}
		} else {
			dir = context.getCacheDir();
			DPMyLog.print(Log.INFO, TAG, "没有SD卡");
		}

		DPMyLog.print(Log.VERBOSE, "CachePath", dir.getAbsolutePath()); 
		return dir.getAbsolutePath();
	}

	/**
	 * Unlike getCachePath, returns getExternalCacheDir's result as is when storage is mounted,
	 * which can be null.
	 */
	public static File getCacheDir(Context context) {
		File dir;

		boolean isSDCard = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		if (isSDCard) {
			dir = context.getExternalCacheDir();
		} else {
			dir = context.getCacheDir();
			DPMyLog.print(Log.INFO, TAG, "没有SD卡");
		}

		return dir;
	}

	/**
	 * Reads 1 KB at a time until read returns 0 or less; e.g. 2500 bytes arrive as 1024, 1024 and
	 * 452. If reading throws, it returns null. The stream is not closed here, so the caller still
	 * owns it.
	 */
	public static byte[] getBytes(InputStream inputStream) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		byte buf[] = new byte[1024];
		byte[] bs = null;

		try {
			int len;
			while ((len = inputStream.read(buf)) > 0) {
				byteStream.write(buf, 0, len);
			}
			bs = byteStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bs;
	}

}
