/*
 * Inverts Web Mercator for the grid's last computed view: it adds the screen pixel to the grid's
 * left top world pixel and converts that world pixel at the grid's zoom to degrees.
 */
package com.sydedex.mapapi.map;

import com.sydedex.mapapi.core.GeoPoint;

/**
 * Turns the MapView's screen pixels back into points.
 */
public class Projection {
	private final TileGrid grid;

	Projection(TileGrid grid) {
		this.grid = grid;
	}

	public GeoPoint fromPixels(int x, int y) {
		double size = 256L << grid.zoom;
		double lon = (grid.left + x) / size * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (grid.top + y) / size))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}
}
