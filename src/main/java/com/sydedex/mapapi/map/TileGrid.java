package com.sydedex.mapapi.map;

import android.graphics.Point;
import android.graphics.PointF;

import com.sydedex.mapapi.core.CoreUtil;
import com.sydedex.mapapi.core.GeoPoint;

import java.util.ArrayList;

/**
 * The 256-pixel Web Mercator tiles that cover the map around its centre.
 */
class TileGrid {
	GeoPoint center = null;
	/** the centre of the map in screen pixels */
	Point centerPixel = new Point();
	/** world pixel of the map's left top corner, at zoom */
	double left;
	double top;
	int zoom;

	static class Tile {
		final int col;
		final int row;
		final int zoom;
		int dataIndex = -1;
		/** screen pixel of the tile's left top corner */
		PointF point = null;

		Tile(int col, int row, int zoom) {
			this.col = col;
			this.row = row;
			this.zoom = zoom;
		}
	}

	static double worldX(GeoPoint point, int zoom) {
		// e.g. longitude 0 at zoom 1 gives 180 / 360 × 512 = 256, the middle of the world.
		return (CoreUtil.fromE6(point.getLongitudeE6()) + 180) / 360 * (256L << zoom);
	}

	static double worldY(GeoPoint point, int zoom) {
		double lat = Math.toRadians(CoreUtil.fromE6(point.getLatitudeE6()));
		// Latitude 0 gives half the world size; towards ±90 degrees the value grows without bound.
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (256L << zoom);
	}

	ArrayList<Tile> computeTiles(GeoPoint center, int zoom, int width, int height) {
		ArrayList<Tile> tiles = new ArrayList<Tile>();
		// Returns no tiles and leaves the grid unchanged.
		if (center == null || width <= 0 || height <= 0) {
			return tiles;
		}
		this.zoom = zoom;
		left = worldX(center, zoom) - width / 2.0;
		top = worldY(center, zoom) - height / 2.0;
		centerPixel = new Point(width / 2, height / 2);
		// Needs zoom at most 30 to fit an int.
		int count = 1 << zoom;
		// Inclusive up to the last pixel; floor keeps out-of-world indexes negative so the check
		// drops them without wrapping. e.g. zoom 1, centre (0, 0), 256 × 256: four tiles, the
		// first at (-128, -128).
		for (int row = (int) Math.floor(top / 256); row <= (int) Math.floor((top + height - 1) / 256); row++) {
			for (int col = (int) Math.floor(left / 256); col <= (int) Math.floor((left + width - 1) / 256); col++) {
				if (row >= 0 && row < count && col >= 0 && col < count) {
					Tile tile = new Tile(col, row, zoom);
					tile.point = new PointF((float) (col * 256 - left), (float) (row * 256 - top));
					tiles.add(tile);
				}
			}
		}
		return tiles;
	}
}
