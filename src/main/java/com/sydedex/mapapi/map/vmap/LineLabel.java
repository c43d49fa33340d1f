package com.sydedex.mapapi.map.vmap;

/**
 * A road name, one character on each vertex along the road.
 */
public class LineLabel {
	/**
	 * Starts null; once set, it holds one vertex per character, in order along the road.
	 */
	public LabelVertex[] Vertexs = null;
	public LabelMap.FontStyle FontStyle = new LabelMap.FontStyle();
	/** degrees the characters are turned by when drawn */
	public double dPostRotateAngle;
	/** the characters are drawn from the last one so the name reads the right way */
	public boolean boReverse;
}
