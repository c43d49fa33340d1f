/*
 * Forwards each GPS status event to MapLocationManager with a freshly read GpsStatus, which it
 * uses to refresh satellite counts.
 */
package com.sydedex.mapapi.location;

import android.location.GpsStatus;

class GpsStatusForwarder implements GpsStatus.Listener {
	final MapLocationManager outer;

	GpsStatusForwarder(MapLocationManager manager) {
		outer = manager;
	}

	public void onGpsStatusChanged(int event) {
		// updateGpsStatus ignores the event when this status is null.
		GpsStatus status = outer.locationManager.getGpsStatus(null);
		outer.updateGpsStatus(event, status);

	}

}
