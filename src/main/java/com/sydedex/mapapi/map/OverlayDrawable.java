package com.sydedex.mapapi.map;

import android.graphics.Canvas;

/**
 * Something drawn over the map onto a canvas.
 */
abstract class OverlayDrawable {
	/**
	 * BitmapCanvas calls this with its own canvas, so drawing lands in its bitmap.
	 */
	public abstract void draw(Canvas canvas);
}
