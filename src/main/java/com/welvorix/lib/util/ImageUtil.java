package com.welvorix.lib.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	/**
	 * Scales src down to fit maxW x maxH (keeping its aspect ratio), then re-encodes it in fmt at
	 * quality. Always returns a new bitmap, so the caller may recycle src afterwards.
	 */
	public static Bitmap getSmallBitmap(Bitmap src, CompressFormat fmt, int maxW, int maxH, int quality) {
		int w = src.getWidth();
		int h = src.getHeight();
		float scale = Math.min(1f, Math.min((float) maxW / w, (float) maxH / h));
		Bitmap scaled = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * scale)),
				Math.max(1, Math.round(h * scale)), true);
		byte[] bytes = getByte(scaled, fmt, quality);
		if (scaled != src) {
			scaled.recycle();
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Decodes the file sampled near maxW x maxH, then scales and re-encodes it as JPEG. Null when
	 * the file cannot be decoded.
	 */
	public static Bitmap getSmallBitmap(String path, int maxW, int maxH, int quality) {
		Bitmap bmp = decodeBitmap(path, maxW, maxH);
		if (bmp == null) {
			return null;
		}
		Bitmap small = getSmallBitmap(bmp, CompressFormat.JPEG, maxW, maxH, quality);
		bmp.recycle();
		return small;
	}

	public static byte[] getByte(Bitmap bmp, CompressFormat fmt, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(fmt, quality, out);
		return out.toByteArray();
	}

	/**
	 * Writes bmp to path, creating missing parent folders first.
	 */
	public static void saveBitmap(Bitmap bmp, String path, CompressFormat fmt, int quality) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bmp.compress(fmt, quality, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void saveBitmap(Bitmap bmp, String path, int quality) {
		saveBitmap(bmp, path, CompressFormat.JPEG, quality);
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps both sides at least reqW x
	 * reqH. Null when the file cannot be decoded.
	 */
	public static Bitmap decodeBitmap(String path, int reqW, int reqH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= reqW && opts.outHeight / (sample * 2) >= reqH) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Crops src to a centred circle and rings it with borderThickness pixels of borderColor,
	 * added outside the circle.
	 */
	public static Bitmap createRoundImage(Bitmap src, int borderColor, int borderThickness) {
		int w = src.getWidth();
		int h = src.getHeight();
		int d = Math.min(w, h);
		int size = d + 2 * borderThickness;
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		float c = size / 2f;

		Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		border.setColor(borderColor);
		canvas.drawCircle(c, c, c, border);

		BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix m = new Matrix();
		m.setTranslate(borderThickness - (w - d) / 2f, borderThickness - (h - d) / 2f);
		shader.setLocalMatrix(m);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		canvas.drawCircle(c, c, d / 2f, paint);
		return out;
	}
}
