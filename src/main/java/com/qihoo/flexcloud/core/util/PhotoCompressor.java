/*
 * Reads only the source's bounds first, picks the largest power-of-two sample that keeps both
 * sides at or above width x height, then decodes at that sample and writes JPEG at quality 85.
 */
package com.qihoo.flexcloud.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Re-encodes a photo as JPEG into target, scaled down to fit width x height when both are
 * positive. Returns null when it cannot.
 */
public class PhotoCompressor {
	private static final int QUALITY = 85;

	public static File compress(String source, String target, int width, int height) {
		if (target == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(source, options);
			int sample = 1;
			// Example: 4000x3000 fitted to 1000x750 doubles to 2, then 4, and stops because 4000/8
			// is below 1000, so it decodes at 4.
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			// A fresh Options clears inJustDecodeBounds so the second decode returns pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(source, options);
		if (bitmap == null) {
			return null;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(target);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
				return null;
			}
			return new File(target);
		} catch (Exception e) {
			return null;
		} finally {
			MiscUtils.closeQuietly(out);
			bitmap.recycle();
		}
	}
}
