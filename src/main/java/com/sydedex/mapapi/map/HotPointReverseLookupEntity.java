package com.sydedex.mapapi.map;

import com.sydedex.mapapi.core.GeoPoint;

/**
 * A tapped icon label: its point and its text.
 */
public class HotPointReverseLookupEntity {
	private final GeoPoint point;
	private final String text;

	/**
	 * Both values are kept as given; null is not rejected.
	 */
	public HotPointReverseLookupEntity(GeoPoint point, String text) {
		this.point = point;
		this.text = text;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getText() {
		return text;
	}
}
