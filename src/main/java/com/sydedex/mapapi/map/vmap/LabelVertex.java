package com.sydedex.mapapi.map.vmap;

/**
 * One character of a road name at sX, sY in its tile, along the road at dAngle (radians).
 */
public class LabelVertex extends CollideItem {
	/**
	 * One character only; a road name takes one vertex for each of its characters.
	 */
	public String sWord;
	public int sX;
	public int sY;
	public double dAngle;
}
