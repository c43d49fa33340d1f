package com.sydedex.mapapi.map;

/**
 * Told which icon label was tapped on the MapView.
 */
public interface HotPointReverseLookupListener {
	/**
	 * MapView holds one listener; setting another replaces it.
	 */
	void reverseLookup(HotPointReverseLookupEntity entity);
}
