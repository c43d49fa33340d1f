package com.sydedex.mapapi.map.vmap;

/**
 * A place name with an optional icon, at x, y in its tile; '^' breaks its text into lines.
 */
public class PointLabel extends CollideItem {
	public int x;
	public int y;
	public String Text = "";
	public int nTextCount;
	/**
	 * Each label gets its own style objects, so changing one label's style leaves the others
	 * alone.
	 */
	public LabelMap.FontStyle FontStyle = new LabelMap.FontStyle();
	public LabelMap.IconStyle IconStyle = new LabelMap.IconStyle();
}
