package com.sydedex.mapapi.core;

import android.content.Context;

/**
 * A point in microdegrees (degrees × 1E6).
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	/**
	 * A point from degrees, as the location manager builds it from a GPS fix with its key.
	 */
	public GeoPoint(double latitude, double longitude, Context context, String key) {
		// Rounds to the nearest microdegree, e.g. 12.3456789 gives 12345679; ±180 degrees still
		// fits in an int.
		this((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

	@Override
	public String toString() {
		// Degrees, latitude first, e.g. "12.345678,98.765432".
		return CoreUtil.fromE6(latitudeE6) + "," + CoreUtil.fromE6(longitudeE6);
	}
}
