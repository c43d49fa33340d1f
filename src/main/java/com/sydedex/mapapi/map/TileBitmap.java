package com.sydedex.mapapi.map;

import android.graphics.Bitmap;

/**
 * A copy of a tile's bitmap, kept as a placeholder over a zoom change.
 */
class TileBitmap {
	Bitmap bitmap;
	int x;
	int y;
	int zoom;
}
