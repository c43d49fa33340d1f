package com.sydedex.mapapi.map.vmap;

import java.util.ArrayList;

/**
 * The labels of one tile.
 */
public class LabelMap {
	public PointLabel[] PointLabel = null;
	public LineLabel[] LineLabel = null;
	public OverLapLabelItems overLapItems = null;

	public static class FontStyle {
		public int nColor;
		public short sTextSize;
	}

	public static class IconStyle {
		/** the icon's asset, or "" for none */
		public String cUrl = "";
		/**
		 * Starts at -1, no image index.
		 */
		public int iImgIndex = -1;
	}

	/**
	 * Indexes of the point labels whose text crosses an edge (2 left, 4 top, 6 right, 8 bottom) or
	 * a corner (3 left-top, 5 right-top, 7 right-bottom, 9 left-bottom) of the tile.
	 */
	public static class OverLapLabelItems {
		/**
		 * Each list's suffix is the edge or corner code above; all start null.
		 */
		public ArrayList<Integer> list2;
		public ArrayList<Integer> list3;
		public ArrayList<Integer> list4;
		public ArrayList<Integer> list5;
		public ArrayList<Integer> list6;
		public ArrayList<Integer> list7;
		public ArrayList<Integer> list8;
		public ArrayList<Integer> list9;
	}
}
