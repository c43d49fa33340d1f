/*
 * Holds the licence key in a static field for the map classes and converts microdegree values to
 * degrees. It also saves one location to private shared preferences and reads it back, with the
 * provider entry marking that a location was stored.
 */
package com.sydedex.mapapi.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * Shared helpers of the map library: the licence key and the last saved location.
 */
public class CoreUtil {
	private static final String PREFERENCES = "sydedex_location";
	/**
	 * Set by LocationManagerProxy.getInstance; both getters return it as stored.
	 */
	private static String licence = "";

	/**
	 * The key the application handed to LocationManagerProxy.
	 */
	public static String getLicence() {
		return licence;
	}

	public static void setLicence(String key) {
		licence = key;
	}

	public static String getGeoPointKey() {
		return licence;
	}

	public static double fromE6(long value) {
		// Example: 39916527 becomes 39.916527.
		return value / 1E6;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static void saveLocation(Context context, Location location) {
		// Latitude and longitude go in as strings because preferences have no double type, and a
		// float would lose digits.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("provider", location.getProvider())
				.putString("latitude", String.valueOf(location.getLatitude()))
				.putString("longitude", String.valueOf(location.getLongitude()))
				.putFloat("accuracy", location.getAccuracy())
				.commit();
	}

	/**
	 * The location saved last, or null when none was saved.
	 */
	public static Location loadLocation(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Only the provider key is checked; the other keys fall back to their defaults.
		if (!sp.contains("provider")) {
			return null;
		}
		Location location = new Location(sp.getString("provider", ""));
		location.setLatitude(Double.parseDouble(sp.getString("latitude", "0")));
		location.setLongitude(Double.parseDouble(sp.getString("longitude", "0")));
		location.setAccuracy(sp.getFloat("accuracy", 0));
		return location;
	}
}
