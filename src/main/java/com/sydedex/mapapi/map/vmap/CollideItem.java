package com.sydedex.mapapi.map.vmap;

/**
 * Something drawn on the map that hides, or is hidden by, what it overlaps.
 */
public class CollideItem {
	/** the collision pass that last judged this item */
	public boolean boFlag = false;
	public boolean boCollideEnable = true;
	public int x_drawTo;
	public int y_drawTo;
	/** a character of a road name */
	public boolean boIsRoad = false;
	public int width_size;
	public int height_size;
	public int iIconWidth;
	public int iIconHeight;
	/**
	 * Starts at 1, a single line of text.
	 */
	public int lineRowCount = 1;
}
