package com.sydedex.mapapi.map;

import android.graphics.Canvas;

import com.sydedex.mapapi.map.TileGrid.Tile;

import java.util.ArrayList;

/**
 * A layer of the map: it takes the visible tiles, loads them through the load queue (local) and
 * the draw queue (server), and draws them.
 */
abstract class MapLayer {
	MapContext mapContext = null;
	/**
	 * Volatile because the UI thread sets it and the worker threads poll it between steps.
	 */
	volatile boolean released = false;
	String strLayerName = "";
	int iLayerIndex = 0;
	/** grid or vector layers never query the server */
	boolean boGridOrVector = false;
	String serverUrl = null;
	/** tiles are kept on disk and loaded from there first */
	boolean boSaveCach = false;
	boolean boIsActive = true;
	int iMaxZoomLevel = 18;
	int iMinZoomLevel = 3;
	boolean boBaseMapOrCoverMap = false;

	protected abstract void attach();

	protected abstract void processLoadQueue();

	protected abstract void processDrawQueue();

	protected abstract void updateTiles(ArrayList<Tile> tiles, boolean delayLoading);

	protected abstract void draw(Canvas canvas);

	/**
	 * MapView.destroy calls this after interrupting the workers and waiting for them.
	 */
	protected abstract void destroy();

	/** Keeps the visible tiles' bitmaps as placeholders before a zoom change. */
	protected abstract void cacheTileBitmaps();
}
