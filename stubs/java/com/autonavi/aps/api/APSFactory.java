// Stand-in for the positioning SDK: its location is Android's last known network location.
package com.autonavi.aps.api;

import android.content.Context;
import android.location.LocationManager;

public class APSFactory {

	public static IAPS getInstance(Context context) {
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return new IAPS() {
			public void setProductName(String name) {
			}

			public void setLicence(String licence) {
			}

			public void setPackageName(String packageName) {
			}

			public void setKey(String key) {
			}

			public void setOpenGps(boolean open) {
			}

			public Location getCurrentLocation(android.location.Location location) {
				android.location.Location last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (last == null) {
					return null;
				}
				return new Location(last.getLongitude(), last.getLatitude(), last.getAccuracy());
			}

			public void onDestroy() {
			}
		};
	}
}
