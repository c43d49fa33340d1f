package com.sydedex.mapapi.map;

import com.sydedex.mapapi.map.TileGrid.Tile;

import java.util.ArrayList;

/**
 * A request for tile data: a bitmap request (flag true) for the tiles it lists, or a label request
 * for the tile origX, origY.
 */
class TileRequest {
	boolean flag = true;
	int x;
	int y;
	int zoom;
	int origX;
	int origY;
	ArrayList<Tile> tiles = null;

	/** "x-y-zoom" of the tile data asked for. */
	String key() {
		// e.g. x 3, y 5, zoom 4 gives "3-5-4"; a label request uses origX and origY instead.
		return flag ? x + "-" + y + "-" + zoom : origX + "-" + origY + "-" + zoom;
	}
}
