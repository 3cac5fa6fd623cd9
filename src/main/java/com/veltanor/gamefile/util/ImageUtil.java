/*
 * Draws any Drawable onto a new ARGB_8888 bitmap at the drawable's own size.
 */
package com.veltanor.gamefile.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class ImageUtil {

	/**
	 * Drawable转Bitmap，没有固有大小的Drawable按1像素绘制
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Drawables without a natural size, such as a ColorDrawable, report -1, and
		// Bitmap.createBitmap rejects sizes below 1, so both sides are clamped to 1.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}
}
