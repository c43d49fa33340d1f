/*
 * Writes each delivered location into the given manager's lastLocation field, replacing the
 * previous one, and ignores provider enable, disable and status callbacks.
 */
package com.sydedex.mapapi.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the latest GPS fix as the manager's lastLocation.
 */
class GpsLocationListener implements LocationListener {
	final MapLocationManager outer;

	GpsLocationListener(MapLocationManager manager) {
		outer = manager;
	}

	public void onLocationChanged(Location location) {
		outer.lastLocation = location;
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
