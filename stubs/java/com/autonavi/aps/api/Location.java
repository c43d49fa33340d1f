// Stand-in for the positioning SDK: a position, x the longitude and y the latitude.
package com.autonavi.aps.api;

public class Location {
	private final double cenx;
	private final double ceny;
	private final double radius;

	public Location(double cenx, double ceny, double radius) {
		this.cenx = cenx;
		this.ceny = ceny;
		this.radius = radius;
	}

	public double getCenx() {
		return cenx;
	}

	public double getCeny() {
		return ceny;
	}

	public double getRadius() {
		return radius;
	}

	public String getCitycode() {
		return "";
	}

	public String getDesc() {
		return "";
	}
}
