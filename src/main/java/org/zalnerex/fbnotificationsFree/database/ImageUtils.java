package org.zalnerex.fbnotificationsFree.database;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Decoding of downloaded or cached pictures to a bounded size, and the rounded corners of the
 * pictures shown in the lists. Every decoder returns null when the data can't be decoded.
 */
public final class ImageUtils {

	/**
	 * Decodes image bytes to at most maxWidth x maxHeight.
	 */
	public static Bitmap decodeBytes(byte[] data, int maxWidth, int maxHeight) {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight, so a large picture is measured
		// without allocating its pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		opts.inSampleSize = sampleSize(opts, maxWidth, maxHeight);
		opts.inJustDecodeBounds = false;
		return scale(BitmapFactory.decodeByteArray(data, 0, data.length, opts), maxWidth, maxHeight);
	}

	/**
	 * Decodes a cached image file to at most maxWidth x maxHeight.
	 */
	public static Bitmap decodeScaled(String path, int maxWidth, int maxHeight) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = sampleSize(opts, maxWidth, maxHeight);
		opts.inJustDecodeBounds = false;
		return scale(BitmapFactory.decodeFile(path, opts), maxWidth, maxHeight);
	}

	/**
	 * Returns a new bitmap with rounded corners; the source is left to the caller.
	 */
	public static Bitmap roundCorners(Bitmap src) {
		if (src == null) {
			return null;
		}
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		// The corner radius is an eighth of the shorter side: 96x64 gives 8.
		float radius = Math.min(src.getWidth(), src.getHeight()) / 8f;
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the source only where the rounded rectangle was painted, so the corners
		// stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return out;
	}

	// The largest power of two that keeps the decoded image at least as large as the bounds.
	private static int sampleSize(BitmapFactory.Options opts, int maxWidth, int maxHeight) {
		// Example: 1600x1200 with bounds 200x200 stops at 4, since halving again gives 200x150;
		// 400x300 is decoded, then scaled to 200x150.
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= maxWidth && opts.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap scale(Bitmap bmp, int maxWidth, int maxHeight) {
		if (bmp == null || (bmp.getWidth() <= maxWidth && bmp.getHeight() <= maxHeight)) {
			return bmp;
		}
		float ratio = Math.min((float) maxWidth / bmp.getWidth(), (float) maxHeight / bmp.getHeight());
		// max(1, ...) stops a thin image rounding to zero: 1000x1 into 100x100 gives 100x1.
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * ratio)), Math.max(1, Math.round(bmp.getHeight() * ratio)), true);
		// createScaledBitmap can return the input itself, which must stay alive; otherwise the
		// input is recycled and callers must not use it.
		if (scaled != bmp) {
			bmp.recycle();
		}
		return scaled;
	}
}
