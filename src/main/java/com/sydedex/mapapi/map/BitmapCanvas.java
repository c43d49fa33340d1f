package com.sydedex.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws overlays into a bitmap.
 */
class BitmapCanvas {
	private final Canvas canvas;

	/** Draws through the given canvas, or a new one when null. */
	BitmapCanvas(Canvas canvas) {
		// A new canvas has no bitmap; call setBitmap before draw, which paints into the bitmap set
		// last.
		this.canvas = canvas == null ? new Canvas() : canvas;
	}

	void setBitmap(Bitmap bitmap) {
		canvas.setBitmap(bitmap);
	}

	void draw(OverlayDrawable drawable) {
		drawable.draw(canvas);
	}
}
