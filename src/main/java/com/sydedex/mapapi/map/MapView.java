/*
 * A view that shows one label layer. The constructor builds the shared MapContext, configures the
 * layer's caches, loader and engine, and attaches it. It then starts a load worker and a draw
 * worker for the layer's queues, and routes touches through a GestureDetector to the controller's
 * dispatcher. Changes to centre, zoom and size recompute the visible tiles and invalidate; onDraw
 * hands the canvas to the layer.
 */
package com.sydedex.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.core.ItemList;
import com.sydedex.mapapi.map.TileGrid.Tile;
import com.sydedex.mapapi.map.vmap.VectorMapEngine;

import java.io.File;
import java.util.ArrayList;

/**
 * A map of vector tiles with their point and road labels, fetched from a tile server.
 */
public class MapView extends View {
	final MapContext mapContext = new MapContext();
	final LabelLayer labelLayer = new LabelLayer();
	private final GestureDetector gestureDetector;
	private HotPointReverseLookupListener hotPointListener = null;

	/**
	 * @param serverUrl the tile server
	 * @param cacheDir where fetched tiles are kept, or null to keep none
	 */
	public MapView(Context context, String serverUrl, File cacheDir) {
		super(context);
		mapContext.controller = new MapController(this);
		mapContext.tileGrid = new TileGrid();
		mapContext.loaderSettings = new MapContext.LoaderSettings(serverUrl);

		labelLayer.strLayerName = "label";
		labelLayer.serverUrl = serverUrl;
		labelLayer.boSaveCach = cacheDir != null;
		labelLayer.engine = new VectorMapEngine(context);
		labelLayer.dataCache = new MapResourceCache(64, 8, true, 10 * 60 * 1000L);
		labelLayer.imageCache = new MapResourceCache(32, 4, false, 0);
		labelLayer.tileLoader = new TileLoader(labelLayer, cacheDir);
		labelLayer.tileLoader.setCache(labelLayer.dataCache);
		labelLayer.visibleTiles = new ItemList<Tile>();
		labelLayer.mapContext = mapContext;
		labelLayer.attach();

		// The load worker calls processLoadQueue and the draw worker processDrawQueue, each only
		// after it is woken.
		mapContext.loaderSettings.workers.loadWorker = new TileWorker(labelLayer, true);
		mapContext.loaderSettings.workers.drawWorker = new TileWorker(labelLayer, false);
		mapContext.loaderSettings.workers.loadWorker.start();
		mapContext.loaderSettings.workers.drawWorker.start();
		gestureDetector = new GestureDetector(context, mapContext.controller.getGestureDispatcher());
	}

	public void setCenter(GeoPoint center) {
		mapContext.tileGrid.center = center;
		updateTiles();
	}

	public void setZoom(int zoom) {
		// Taken before zoomLevel changes, so the bitmaps of the old zoom can stand in until the
		// new tiles arrive.
		labelLayer.cacheTileBitmaps();
		mapContext.controller.zoomLevel = zoom;
		updateTiles();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateTiles();
	}

	/** The layer computes the tiles of the centre, zoom and size when handed none. */
	private void updateTiles() {
		// Skipped until a centre is set and the view has a size; onSizeChanged runs it again once
		// layout gives one.
		if (mapContext.tileGrid.center != null && getWidth() > 0 && getHeight() > 0) {
			labelLayer.updateTiles(new ArrayList<Tile>(), false);
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		labelLayer.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public Projection getProjection() {
		return new Projection(mapContext.tileGrid);
	}

	public void setHotPointReverseLookupListener(HotPointReverseLookupListener listener) {
		hotPointListener = listener;
	}

	public HotPointReverseLookupListener getHotPointReverseLookupListener() {
		return hotPointListener;
	}

	/** Stops the workers and releases the layer. */
	public void destroy() {
		// Set before the interrupts so a worker finishing its current step leaves its loop instead
		// of waiting again; the interrupt breaks a waiting worker out of wait().
		labelLayer.released = true;
		mapContext.loaderSettings.workers.loadWorker.interrupt();
		mapContext.loaderSettings.workers.drawWorker.interrupt();
		try {
			// Waits at most a second per worker; the layer is destroyed afterwards whether or not
			// the threads ended.
			mapContext.loaderSettings.workers.loadWorker.join(1000);
			mapContext.loaderSettings.workers.drawWorker.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		labelLayer.destroy();
	}

	/** Turns x, y around center by angle (radians, clockwise on the screen) into p. */
	static void rotateAround(int x, int y, PointF p, Point center, double angle) {
		// Example: x=110, y=100, centre (100,100), angle π/2 gives dx=10, dy=0 and p=(100,110), a
		// quarter turn clockwise on a screen whose y grows downward.
		double dx = x - center.x;
		double dy = y - center.y;
		p.x = (float) (center.x + dx * Math.cos(angle) - dy * Math.sin(angle));
		p.y = (float) (center.y + dx * Math.sin(angle) + dy * Math.cos(angle));
	}
}
