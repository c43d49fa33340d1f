/*
 * Renders a vector map layer of tile bitmaps with text labels on top, and manages fetching the
 * tiles behind it. updateTiles turns the visible grid into TileRequest objects and puts them on a
 * load queue or a draw queue. Workers woken through the loader settings drain those queues via
 * processLoadQueue (local tile loader) and processDrawQueue (server query). Decoded bytes return
 * through applyTileData and parseTileLabels into a shared MapResourceCache, and finished tiles
 * reach the drawing side through pendingTiles. Each draw paints the tile bitmaps; when the map is
 * not animating, it then runs a collision pass over each tile and its eight neighbours before
 * drawing line and point labels.
 */
package com.sydedex.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.core.ItemList;
import com.sydedex.mapapi.core.SydeDexException;
import com.sydedex.mapapi.map.TileGrid.Tile;
import com.sydedex.mapapi.map.vmap.CollideItem;
import com.sydedex.mapapi.map.vmap.LabelMap;
import com.sydedex.mapapi.map.vmap.LabelVertex;
import com.sydedex.mapapi.map.vmap.LineLabel;
import com.sydedex.mapapi.map.vmap.PointLabel;
import com.sydedex.mapapi.map.vmap.VectorMapEngine;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Of the gesture callbacks, only onSingleTapUp does any work; the rest do nothing or return false.
 */
class LabelLayer extends MapLayer implements GestureDetector.OnGestureListener {
	/**
	 * Decodes tile bytes into bitmaps and labels and reads icon images from assets; it is passed
	 * into the cache calls.
	 */
	VectorMapEngine engine = null;	
	
	Paint pointPaint = null;
	Paint linePaint = null;
				
	/**
	 * Per-tile store of a decoded bitmap and a LabelMap, looked up by the key "col-row-zoom"; a
	 * negative index from findIndex means the tile is not cached.
	 */
	MapResourceCache dataCache = null;
	/**
	 * Icon bitmaps keyed by the icon URL string; a PointLabel's iImgIndex indexes into this cache.
	 */
	MapResourceCache imageCache = null;
	TileLoader tileLoader = null;
	/**
	 * Copies of the tiles in view, rebuilt by updateTiles; every drawing, collision and tap pass
	 * iterates this list.
	 */
	ItemList<Tile> visibleTiles = null;
	/**
	 * Tiles whose bitmap applyTileData has just stored; drawTiles and cacheTileBitmaps remove the
	 * matching entry to learn a tile's dataIndex.
	 */
	ItemList<Tile> pendingTiles = new ItemList<Tile>();
	/**
	 * Requests waiting for a server query; all queue changes go through synchronized helpers on
	 * this object.
	 */
	private LinkedList<TileRequest> drawQueue = new LinkedList<TileRequest>();
	/**
	 * Requests to try against the local tile loader first; updateTiles fills it only when
	 * boSaveCach is set.
	 */
	private LinkedList<TileRequest> loadQueue = new LinkedList<TileRequest>();
	
	/**
	 * Snapshot of visible tile bitmaps from cacheTileBitmaps, drawn as scaled-up quarters under
	 * tiles one zoom level deeper.
	 */
	private ArrayList<TileBitmap> cachedTiles = null;
	
	/**
	 * the pixel size of the first icon read from the assets
	 */
	int iconWidth = 0;
	int iconHeight = 0;
	
	/**
	 * Pass marker for collision handling. It is toggled once per non-animating draw, and a label
	 * whose boFlag equals it has already been decided in the current pass.
	 */
	boolean collideFlag = false;
	
	private Paint bitmapPaint = null;	
	
	/**
	 * Reused rectangles for drawing cached quarters, so drawTiles allocates none per tile.
	 */
	private Rect srcRect = new Rect();
	
	private RectF dstRect = new RectF();
	
	public LabelLayer()
	{
	}
	
	/**
	 * Two layers are equal when their layer names match, while hashCode uses the layer index
	 * instead.
	 */
	public boolean equals(Object o)
	{		
		if(this == o) return true;
		
		if(!(o instanceof LabelLayer)) return false;
		
		LabelLayer layer = (LabelLayer)o;
		
		return strLayerName.equals(layer.strLayerName);
	}
	
	public int hashCode()
	{		
		return iLayerIndex;
	}
	
	public String toString()
	{
		return strLayerName;
	}
	
	@Override
	protected void attach() {
		// Registers for tap callbacks only when the controller exposes a gesture dispatcher;
		// destroy removes the registration.
		if(mapContext != null && mapContext.controller != null && mapContext.controller.getGestureDispatcher() != null) {
			mapContext.controller.getGestureDispatcher().addGestureListener(this);
		}
	}
	
	@Override
	protected void processLoadQueue() {
		// Stops work once destroy has set released, before any queue is touched.
		if (released) return;

		TileRequest request = pollLoadRequest();
		if (request == null) return;
		
		// A request the local loader cannot fill moves to the draw queue, whose processing queries
		// the server.
		if (!requestTile(request)) {
			addDrawRequest(request, false);
		}
	}	
	
	boolean requestTile(TileRequest request) {
		if(request == null) return false;
		
		return tileLoader.load(request);
	}
	
	/**
	 * Takes the head request and wakes the loader again while more remain, so the worker keeps
	 * draining the queue one request per call.
	 */
	synchronized TileRequest pollLoadRequest() {
		TileRequest request = null;		
		if (loadQueue != null && loadQueue.size() > 0) {
			request = loadQueue.removeFirst();
			if (loadQueue.size() > 0) {
				wakeLoader();
			}
		}
		return request;
	}

	/**
	 * Replaces or extends the load queue; with clearBefore true and null requests it only empties
	 * the queue.
	 */
	synchronized void setLoadRequests(ArrayList<TileRequest> requests, boolean clearBefore) {
		if (loadQueue != null) {
			if (clearBefore) loadQueue.clear();
			if (requests != null) {
				loadQueue.addAll(requests);
				wakeLoader();
			}
		}
	}

	void wakeLoader() {
		if(mapContext != null && mapContext.loaderSettings != null &&
				mapContext.loaderSettings.workers != null &&
				mapContext.loaderSettings.workers.loadWorker != null) {
			mapContext.loaderSettings.workers.loadWorker.wake();			
		}		
	}

	/**
	 * Called from applyTileData once a tile's bitmap is cached; the redraw lets drawTiles pick up
	 * the new index.
	 */
	void addPendingTile(Tile tile) {
		if (tile == null || pendingTiles == null) return;
		
		pendingTiles.add(tile);
		
		requestRedraw();
	}
	
	void requestRedraw() {
		if(mapContext != null && mapContext.controller != null) {
			mapContext.controller.invalidateMap();
		}
	}
	
	@Override
	protected void processDrawQueue() {
		if (released)
			return;

		TileRequest request = pollDrawRequest();
		if (request == null)
			return;

		// On failure the request goes back on the tail of the draw queue and is retried after the
		// others.
		if (!queryServer(request)) {
			addDrawRequest(request, false);
		}
	}	
	
	boolean queryServer(TileRequest request) {
		// There is no server call in grid-or-vector mode or without a server URL; returning false
		// sends the request back to the draw queue.
		if (boGridOrVector || serverUrl == null) return false;
		
		TileQueryTask task = new TileQueryTask(request,
				mapContext.loaderSettings.getProxy(),
				mapContext.loaderSettings.getApiKey(),
				mapContext.loaderSettings.getUserAgent(),
				mapContext.loaderSettings.getServerUrl());
		// The task gets the request's flag and this layer for the GetData call, and the layer
		// reference is cleared again right after the call, whatever its outcome.
		task.setFlag(request.flag);
		task.setLayer(this);
		boolean flag = false;
		try {
			// A SydeDexException counts as a failed query.
			flag = task.GetData().booleanValue();
		} catch(SydeDexException e) {
			e.printStackTrace();
			flag = false;
		}
		task.setLayer(null);
		return flag;
	}
	
	/**
	 * Same draining pattern as pollLoadRequest, but waking the draw worker.
	 */
	synchronized TileRequest pollDrawRequest() {
		TileRequest request = null;

		if (drawQueue != null && drawQueue.size() > 0) {
			request = drawQueue.removeFirst();
			if (drawQueue.size() > 0) {
				wakeDrawer();
			}
		}
		return request;
	}	

	@Override
	protected void updateTiles(ArrayList<Tile> tiles, boolean delayLoading) { 		
		if (visibleTiles == null || tiles == null)
			return;
		
		// An empty tile list makes the grid recompute its tiles from its current center, zoom and
		// map size.
		if (tiles.size() == 0 && mapContext != null) {
			tiles = mapContext.tileGrid.computeTiles(
					mapContext.tileGrid.center,
					mapContext.controller.getZoomLevel(),
					mapContext.controller.getMapWidth(),
					mapContext.controller.getMapHeight());
		}
		
		// Visible and pending tiles belong to the previous view, so both lists start empty before
		// the new requests are built.
		visibleTiles.clear();
		pendingTiles.clear();
		ArrayList<TileRequest> requests = buildRequests(tiles, mapContext.controller.getZoomLevel(), delayLoading);
		if (requests != null && requests.size() > 0) {			
			// With boSaveCach set, the draw queue is emptied and requests go to the load queue
			// first. Otherwise they replace whatever was on the draw queue.
			if (boSaveCach) {
				setDrawRequests(null, true);
				setLoadRequests(requests, true);
			} else {
				setDrawRequests(requests, true);
			}
		}
		// The queues took their own references through addAll, so clearing the local list does not
		// empty them.
		if (requests != null)
			requests.clear();
	}
	
	private ArrayList<TileRequest> buildRequests(ArrayList<Tile> tiles, int zoom,
			boolean background) {
		if (tiles == null)
			return null;		

		// Returns null when the layer is inactive or the zoom lies outside
		// iMinZoomLevel..iMaxZoomLevel. Because visibleTiles was just cleared, nothing is shown.
		if (!boIsActive || zoom > iMaxZoomLevel || zoom < iMinZoomLevel)
			return null;
		
		ArrayList<TileRequest> requests = null;
		int length = tiles.size();
		
		if (length > 0) {
			requests = new ArrayList<TileRequest>();
			for (int i = 0; i < length; i++) {
				Tile realTile = tiles.get(i);
				if (realTile == null) continue;
				
				// Cache key example: column 13, row 6, zoom 5 gives "13-6-5".
				int dataIndex = dataCache.findIndex(realTile.col + "-" + realTile.row + "-" + realTile.zoom);				
				// A separate Tile with its own PointF, so later edits to the grid's tile do not
				// move the drawn copy.
				Tile virtualTile = new Tile(realTile.col, realTile.row, realTile.zoom);								
				virtualTile.dataIndex = dataIndex;
				virtualTile.point = new PointF(realTile.point.x, realTile.point.y);
				
				visibleTiles.add(virtualTile);
				
				// With background (delayLoading) set, tiles are listed for drawing but no data is
				// requested.
				if (!background) {
					Tile tile = new Tile(
							realTile.col,
							realTile.row,
							realTile.zoom
							);						

					// An uncached tile needs two requests: a grouped one, whose tiles list is what
					// applyTileData fills, and a single-tile one carrying origX/origY as
					// parseTileLabels reads. A cached tile requests only the part still missing.
					if (virtualTile.dataIndex < 0) {

						addGroupedTileRequest(requests, tile);
						addTileRequest(requests, tile);

					} else {
						if (dataCache.getLabels(virtualTile.dataIndex) == null)
						{
							addTileRequest(requests, tile);
						}						
						
						if (dataCache.getBitmap(virtualTile.dataIndex) == null) {
							addGroupedTileRequest(requests, tile);
						}						
					}
				}
			}
		}
		return requests;
	}
	
	/**
	 * Builds one request per tile. Up to zoom 13 it addresses the tile directly; above that, x and
	 * y are shifted onto the group zoom's grid, while zoom, origX and origY keep the tile's own
	 * values.
	 */
	private void addTileRequest(ArrayList<TileRequest> requests, Tile tile) {
		if (requests == null || tile == null) return;
		
		if (tile.zoom <= 13) {
			TileRequest request = new TileRequest();
			request.flag = false;
			request.x = tile.col;
			request.y = tile.row;
			request.zoom = tile.zoom;
			
			request.origX = tile.col;
			request.origY = tile.row;
			
			requests.add(request);
		} else {
			// Example: zoom 16 maps to group zoom 14, giving offset 2, so col 1000 and row 401
			// become x 250 and y 100.
			int zoom = getGroupZoom(tile.zoom);
			
			int offset = tile.zoom - zoom;
			
			int x = tile.col;
			int y = tile.row;
			
			if (offset > 0) {
				x = x >> offset;
				y = y >> offset;
			}
			
			TileRequest request = new TileRequest();
			request.flag = false;
			request.x = x;
			request.y = y;
			request.zoom = tile.zoom;
			
			request.origX = tile.col;
			request.origY = tile.row;
			
			requests.add(request);
		}
	}
	
	/**
	 * Up to zoom 13, each tile gets its own request with a one-element tiles list. Above that,
	 * tiles in the same group-zoom cell share one request, whose zoom is the group zoom rather
	 * than the tile's.
	 */
	private void addGroupedTileRequest(ArrayList<TileRequest> requests, Tile tile) {
		if (requests == null || tile == null) return;
		
		if (tile.zoom <= 13) {
			TileRequest request = new TileRequest();			
			if (request.tiles == null) {
				request.tiles = new ArrayList<Tile>();
			}
			request.x = tile.col;
			request.y = tile.row;
			request.zoom = tile.zoom;			
			request.tiles.add(tile);
			
			requests.add(request);
		} else {
			int zoom = getGroupZoom(tile.zoom);
			
			int offset = tile.zoom - zoom;
			
			int x = tile.col;
			int y = tile.row;
			
			if (offset > 0) {
				x = x >> offset;
				y = y >> offset;
			}
			
			// Linear search for a request with the same cell; a match gets the tile appended and
			// no new request is made. Any request met without a tiles list gets an empty one on
			// the way.
			int count = requests.size();
			
			for (int i = 0; i < count; i++) {
				TileRequest existingRequest = requests.get(i);
				
				if (existingRequest == null) continue;
				
				if (existingRequest.tiles == null) {
					existingRequest.tiles = new ArrayList<Tile>();
				}
				
				if (existingRequest.x == x &&
					existingRequest.y == y &&
					existingRequest.zoom == zoom) {
					
					existingRequest.tiles.add(tile);
					return;
				}				
			} 
			
			TileRequest request = new TileRequest();
			if (request.tiles == null) {
				request.tiles = new ArrayList<Tile>();
			}
			request.x = x;
			request.y = y;
			request.zoom = zoom;							
			request.tiles.add(tile);
			requests.add(request);
		}
	}
	
	/**
	 * Buckets zooms 5-7 to 5, 8-10 to 8, 11-13 to 11 and 14-18 to 14; any other zoom gives -1.
	 * Callers only ask for zooms above 13.
	 */
	private int getGroupZoom(int zoom) {
		int groupZoom = -1;
		switch(zoom) {
		case 5:
		case 6:
		case 7:
			groupZoom = 5;
			break;
		case 8:
		case 9:
		case 10:
			groupZoom = 8;
			break;
		case 11:
		case 12:
		case 13:
			groupZoom = 11;
			break;
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			groupZoom = 14;
			break;
		default:
			groupZoom = -1;
			break;
		}
		
		return groupZoom;
	}
	
	synchronized void setDrawRequests(ArrayList<TileRequest> requests, boolean clearBefore) {
		if (drawQueue != null) {
			if (clearBefore) drawQueue.clear();
			if (requests != null) {
				drawQueue.addAll(requests);
				wakeDrawer();
			}
		}
	}	

	synchronized void addDrawRequest(TileRequest request, boolean clearBefore) {
		if (drawQueue != null) {
			if (clearBefore) drawQueue.clear();
			if (request != null) {
				drawQueue.add(request);
				wakeDrawer();
			}
		}
	}

	void wakeDrawer() {
		if(mapContext != null && mapContext.loaderSettings != null &&
				mapContext.loaderSettings.workers != null && mapContext.loaderSettings.workers.drawWorker != null) {
			mapContext.loaderSettings.workers.drawWorker.wake();
		}
	}

	@Override
	protected void draw(Canvas canvas) {
		if (visibleTiles == null) return;
		
		// Created lazily, since destroy sets it to null.
		if (bitmapPaint == null) {
			bitmapPaint = new Paint();
			bitmapPaint.setFilterBitmap(true);
			bitmapPaint.setAlpha(255);				
		}
		
		drawTiles(canvas);
		
		if (!mapContext.animator.isAnimating()) {
			// Toggling the flag starts a new collision pass; a label stamped in an earlier pass no
			// longer counts as decided.
			collideFlag = !collideFlag;
			collideAllLabels();
			drawLineLabels(canvas);
			drawPointLabels(canvas);
		}
	}

	private void drawTiles(Canvas canvas) {
		// With map rotation, tiles are drawn on a canvas rotated by minus the rotation around the
		// grid's center pixel. The save is matched by the restore after the loop.
		if (mapContext.controller.rotation != 0) {
			canvas.save();
			Matrix m = canvas.getMatrix();
			m.preRotate(-mapContext.controller.rotation, mapContext.tileGrid.centerPixel.x, mapContext.tileGrid.centerPixel.y);
			canvas.setMatrix(m);
		}
		
		for (int i = 0; i < visibleTiles.size(); i++) {
			Tile tile = visibleTiles.get(i);
			
			if (tile == null) continue;
			
			PointF point = tile.point;
			
			// Fallback from the snapshot: halving col and row finds the zoom-1 parent, and their
			// parity picks the quarter. Example: col 5, row 2 give parent (2, 1) with bitmapX 1
			// and bitmapY 0, so source (128,0)-(256,128) is stretched over the 256x256
			// destination.
			if (cachedTiles != null) {
				int x = tile.col >> 1;
				int y = tile.row >> 1;
				int zoom = tile.zoom - 1;
				for (int j = 0; j < cachedTiles.size(); j++) {
					TileBitmap bitmap = cachedTiles.get(j);
					
					if (bitmap == null || bitmap.bitmap == null) continue;
					
					if (bitmap.bitmap.isRecycled()) continue;
					
					if (x != bitmap.x || y != bitmap.y || zoom != bitmap.zoom) continue;
					
					int bitmapX = tile.col % 2;
					
					int bitmapY = tile.row % 2;
					
					if (bitmapX == 0 && bitmapY == 0) {
						srcRect.set(0, 0, 128, 128);
					} else if (bitmapX == 1 && bitmapY == 0) {
						srcRect.set(128, 0, 256, 128);
					} else if (bitmapX == 0 && bitmapY == 1) {
						srcRect.set(0, 128, 128, 256);
					} else if (bitmapX == 1 && bitmapY == 1) {
						srcRect.set(128, 128, 256, 256);
					}
					
					dstRect.set(point.x, point.y, point.x + 256, point.y + 256);						
					
					canvas.drawBitmap(bitmap.bitmap, srcRect, dstRect, bitmapPaint);
					
				}
			}
			
			// Picks up an index that arrived through applyTileData after the tile list was built.
			if (tile.dataIndex < 0) {
				tile.dataIndex = takePendingIndex(tile);
			}
			
			Bitmap b = null;
			
			// A tile still without data gets nothing more drawn, whichever branch is taken; a
			// cached quarter drawn above stays visible.
			if (tile.dataIndex < 0) {
				if (boBaseMapOrCoverMap) continue;
			} else {
				b = dataCache.getBitmap(tile.dataIndex);
			}
			
			if (b == null || point == null) continue;
			
			// The real tile bitmap is drawn after any cached quarter, so it covers it.
			canvas.drawBitmap(b, point.x, point.y, bitmapPaint);
		}
		
		if (mapContext.controller.rotation != 0) {
			canvas.restore();
		}
	}

	/**
	 * Draws only labels the collision pass left enabled, at the screen positions it computed.
	 */
	private void drawPointLabels(Canvas canvas) {
		if (pointPaint == null) {
			pointPaint = new Paint();
		}
		
		pointPaint.setAntiAlias(true);
		// Adds a white shadow offset by (2, 1) with radius 1; the reset at the end clears this and
		// the other paint settings.
		pointPaint.setShadowLayer(1, 2, 1, Color.WHITE);
		
		int visibleTileCount = visibleTiles.size();

		for (int i = 0; i < visibleTileCount; i++) {
			Tile visibleTile = visibleTiles.get(i);

			if (visibleTile == null || visibleTile.dataIndex < 0) continue;
			
			LabelMap tileData = dataCache.getLabels(visibleTile.dataIndex);

			if (tileData == null || tileData.PointLabel == null)
				continue;

			int pointCount = tileData.PointLabel.length;

			for (int j = 0; j < pointCount; j++) {
				PointLabel temp = tileData.PointLabel[j];

				if (temp == null || !temp.boCollideEnable) continue;

				if (temp.FontStyle != null) {
					pointPaint.setColor(temp.FontStyle.nColor);
					pointPaint.setTextSize(temp.FontStyle.sTextSize);
				}

				if (temp.IconStyle != null && temp.IconStyle.iImgIndex >= 0) {

					Bitmap bm = imageCache.getBitmap(temp.IconStyle.iImgIndex);
					if (bm != null) {
						// The icon's right edge sits on x_drawTo. Multi-row labels center it
						// vertically on y_drawTo, and single-row labels place it above that point.
						int x = temp.x_drawTo - bm.getWidth();
						int y = 0;

						if (temp.lineRowCount > 1) {
							y = temp.y_drawTo - bm.getHeight() / 2;
						} else {
							y = temp.y_drawTo - bm.getHeight();
						}

						// The icon is drawn only when its top-left corner lies strictly inside the
						// map view.
						if(x > 0 && x < mapContext.controller.getMapWidth()
								&& y > 0 && y < mapContext.controller.getMapHeight()) {
							canvas.drawBitmap(bm, x, y, null);
						}
					}
				}

				// Multi-row text is split on '^', and each row is drawn one text size lower than
				// the last. Single-row text is raised by the paint's descent, so its descenders
				// end at y_drawTo.
				if (temp.lineRowCount > 1) {
					String[] texts = temp.Text.split("\\^");
					int s = texts.length;
					for (int k = 0; k < s; k++) {
						canvas.drawText(texts[k], temp.x_drawTo,
								temp.y_drawTo + temp.FontStyle.sTextSize * k, pointPaint);
					}
				} else {
					canvas.drawText(temp.Text, temp.x_drawTo, temp.y_drawTo
							- pointPaint.descent(), pointPaint);
				}
			}

		}
		pointPaint.reset();		
	}

	/**
	 * Draws line labels one character per vertex, each rotated about its own draw point by the
	 * dPostRotateAngle that collectLabels computed.
	 */
	private void drawLineLabels(Canvas canvas) {
		if (linePaint == null) {
			linePaint = new Paint();
		}

		linePaint.setAntiAlias(true);

		int visibleTileCount = visibleTiles.size();
		short lineSize = 0;
		for (int i = 0; i < visibleTileCount; i++) {
			Tile visibleTile = visibleTiles.get(i);

			if (visibleTile == null || visibleTile.dataIndex < 0) continue;
			
			LabelMap tileData = dataCache.getLabels(visibleTile.dataIndex);

			if (tileData == null || tileData.LineLabel == null)
				continue;
			
			int lineCount = tileData.LineLabel.length;

			for (int j = 0; j < lineCount; j++) {
				LineLabel temp = tileData.LineLabel[j];
				
				if (temp == null || temp.Vertexs == null) continue;

				if (temp.FontStyle != null) {
					linePaint.setTextSize(temp.FontStyle.sTextSize);
					linePaint.setColor(temp.FontStyle.nColor);
				}
				
				int vertexCount = temp.Vertexs.length;				
				int x = 0, y = 0;
				String text = "";
				if (vertexCount > 0) {
					double angle = temp.dPostRotateAngle;
					boolean flag = temp.boReverse;
					lineSize = temp.FontStyle.sTextSize;
					for (int k = 0; k < vertexCount; k++) {
						
						// Vertices hidden by collision or lying outside the view are skipped one
						// by one, so a road name can lose single characters.
						if (temp.Vertexs[k] == null || !temp.Vertexs[k].boCollideEnable) continue;
						
						// With boReverse, characters are taken from the far end while positions
						// keep their order, so the name reads the other way along the line.
						// Shifting x and y by half the text size centers each glyph on its point.
						if (!flag) {
							text = temp.Vertexs[k].sWord;
							x = temp.Vertexs[k].x_drawTo - lineSize / 2;
							y = temp.Vertexs[k].y_drawTo + lineSize / 2;
						} else {
							text = temp.Vertexs[vertexCount - 1 - k].sWord;
							x = temp.Vertexs[k].x_drawTo - lineSize / 2;
							y = temp.Vertexs[k].y_drawTo + lineSize / 2;
						}
						
						
						// The rotation is pre-applied to the current matrix and undone by restore
						// before the next character.
						Matrix m = canvas.getMatrix();
						m.preRotate((float)angle, temp.Vertexs[k].x_drawTo, temp.Vertexs[k].y_drawTo);
						canvas.save();
						canvas.setMatrix(m);
						
						canvas.drawText(text, x, y, linePaint);
						canvas.restore();
					}
				}
			}
		}
		
		linePaint.reset();
	}

	static class PixelPoint {
		int x = 0;
		int y = 0;
	}
	
	/**
	 * Moves (x, y) by fontSize times 0.7071 in the direction angle plus 0.785398 radians; y is
	 * subtracted because screen y grows downward. Example: fontSize 20 and angle 0 give distance
	 * 14.142, moving the point +10 in x and -10 in y.
	 */
	void rotatePoint(PixelPoint point, int x, int y, int fontSize, double angle) {
		double distance = fontSize * 0.7071;
		point.x = (int)(x + distance * Math.cos(0.785398 + angle));
		point.y = (int)(y - distance * Math.sin(0.785398 + angle));
	}
	
	/**
	 * Result of computeTextAngle: a rotation in degrees, and whether the character order is
	 * reversed.
	 */
	static class TextAngle {
		double angle = 0.0f;
		boolean flip = true;
	}
	
	/**
	 * Turns a segment direction in radians into a drawing rotation kept within -45..45 degrees,
	 * plus a flip when the on-screen direction lies between 45 and 225 degrees. Examples without
	 * map rotation: 30 degrees gives no flip and 90 - 30 = 60, folded to -30. 90 degrees gives a
	 * flip and 90 - 90 = 0.
	 */
	private void computeTextAngle(double sAngle, TextAngle angle) {
		// Radians to degrees; for example, π/2 gives 90.
		double degrees = sAngle * 180.0 / Math.PI;

		if (degrees < 0.0) {
			degrees = degrees + 360.0;
		} else if (degrees >= 360.0) {
			degrees = degrees % 360.0;
		}

		// Adding the map rotation in degrees makes the result relative to the screen; it is then
		// brought back into 0..360.
		double dAngleOnMap = degrees + mapContext.controller.rotation;

		if (dAngleOnMap < 0) {
			dAngleOnMap += 360.0;
		} else if (dAngleOnMap >= 360.0) {
			dAngleOnMap = dAngleOnMap % 360.0;
		}

		if (dAngleOnMap > 45 && dAngleOnMap < 225) {
			angle.flip = true;
		} else {
			angle.flip = false;
		}

		// Directions up to 180 are measured from 90 and the rest from 270, giving a value from -90
		// to 90 before the 45-degree fold.
		if (dAngleOnMap <= 180) {
			dAngleOnMap = 90.0 - dAngleOnMap;
		} else {
			dAngleOnMap = 270.0 - dAngleOnMap;
		}

		// Limit to 45 degrees (positive and negative direction).
		if (dAngleOnMap > 45 || dAngleOnMap < -45) {
			if (dAngleOnMap > 0) {
				dAngleOnMap -= 90;
			} else if (dAngleOnMap < 0) {
				dAngleOnMap += 90;
			}
		}
		
		angle.angle = dAngleOnMap;
	}

	/**
	 * Finds the pending entry with the same col, row and zoom, removes it and returns its
	 * dataIndex, or -1. If the list changes during the scan, the exception is swallowed and -1 is
	 * returned, so the tile is tried again on the next call.
	 */
	private int takePendingIndex(Tile tile) {
		int nIndex = -1;

		if (tile == null || pendingTiles == null || pendingTiles.size() <= 0)
			return nIndex;

		try {
			Iterator<Tile> iterator = pendingTiles.iterator();

			while (iterator.hasNext()) {
				Tile pendingTile = iterator.next();
				if (pendingTile != null) {
					if (pendingTile.col == tile.col
							&& pendingTile.row == tile.row
							&& pendingTile.zoom == tile.zoom) {
						nIndex = pendingTile.dataIndex;
						iterator.remove();
						break;
					}
				}
			}			
		} catch (ConcurrentModificationException e) {
		}

		return nIndex;
	}
	
	@Override
	protected void destroy() {
		if(mapContext != null && mapContext.controller != null && mapContext.controller.getGestureDispatcher() != null) {
			mapContext.controller.getGestureDispatcher().removeGestureListener(this);
		}
		released = true;
		
		// Detaches the cache from the tile loader before its bitmaps are cleared.
		tileLoader.setCache(null);
		
		dataCache.clearBitmaps();
		imageCache.clearBitmaps();
		visibleTiles.clear();
		release();
		
		if (cachedTiles != null) {
			cachedTiles.clear();
		}
		cachedTiles = null;
		linePaint = null;
		pointPaint = null;
		bitmapPaint = null;
		srcRect = null;
		dstRect = null;
	}
	
	void release() { 		
		mapContext = null;
		pendingTiles.clear();
		pendingTiles = null;
		drawQueue.clear();
		drawQueue = null;
		loadQueue.clear();		
		loadQueue = null;
	}
	
	/**
	 * Stores a bitmap for every tile of a grouped request from the one byte buffer. Each stored
	 * tile is removed from request.tiles and queued in pendingTiles. Returns true when no tiles
	 * remain, including an empty list. Returns false when any tile failed, or when the request or
	 * bytes are null. Synchronized with the queue helpers on this object.
	 */
	public synchronized boolean applyTileData(TileRequest request, byte[] bs) { 		
		boolean complete = true;
		
		if (request == null || bs == null) return false;
		
		int tileCount = request.tiles.size();
		
		if (tileCount == 0) return true;
		
		for (int i = 0; i < tileCount; i++) {
			Tile tile = request.tiles.get(i);
			
			if (tile == null) continue;

			int result = addTileToCache(bs, tile.col, tile.row, tile.zoom);
			
			if(result >= 0) {
				tile.dataIndex = result;
				addPendingTile(tile);
				// Removing shifts later tiles down, so i and tileCount step back to examine the
				// same slot again.
				request.tiles.remove(i);
				tileCount--;
				i--;
			}			
		}
		
		if (request.tiles.size() != 0) complete = false;
		
		return complete;
	}

	private int addTileToCache(byte[] bs, int x, int y, int zoom) {
		return dataCache.putVectorBitmap(bs, x, y, zoom, engine);
	}
	
	/**
	 * Decodes labels for the tile at origX, origY and request.zoom into a new LabelMap held by
	 * dataCache; a negative result is returned unchanged. Each point label then has its text
	 * measured, its edge overlaps registered and its icon resolved, in that order, because
	 * registerOverlap reads width_size.
	 */
	public int parseTileLabels(byte[] bs, TileRequest request) {
		LabelMap tileData = new LabelMap();
		
		int res = dataCache.putVectorLabels(bs, request.origX, request.origY, request.zoom, engine, tileData);
		
		if (res < 0) return res;
		
		if (tileData.PointLabel == null) {
			return res;
		}
		
		int count = tileData.PointLabel.length;
		
		if (count <= 0) return res;
		
		Paint paint = new Paint();
		
		Rect rect = new Rect();
		
		for (int j = 0; j < count; j++) {			
			PointLabel label = tileData.PointLabel[j];
			
			if (label == null) continue;
			
			// Icon index and size start cleared and are set below only when an icon is found or
			// loaded.
			label.IconStyle.iImgIndex = -1;
			
			label.iIconWidth = 0;
			
			label.iIconHeight = 0;
			
			paint.setTextSize(label.FontStyle.sTextSize);
			// For '^'-separated text, the width is the widest row and the height is the last row's
			// bound height times the row count. Example: rows 40 and 55 wide, with the last row 12
			// high, give width 55 and height 24.
			if(label.Text.contains("^"))
			{
				String[] tempstr = label.Text.split("\\^");
				int textwidth = Integer.MIN_VALUE;
				int s = tempstr.length;
				for (int k = 0; k < s; k++) {
					paint.getTextBounds(tempstr[k], 0, tempstr[k].length(), rect);
					if(textwidth < rect.width())
						textwidth = rect.width();					
				}
				label.lineRowCount = s;
				label.height_size = rect.height()*s;
				label.width_size = textwidth;
			}
			else
			{
				// Single-row text is measured over its first nTextCount characters.
				paint.getTextBounds(label.Text, 0, label.nTextCount, rect);
				label.height_size = rect.height();
				label.width_size = rect.width();
			}

			registerOverlap(tileData, label, j);

			// An icon URL is looked up in imageCache first; if absent, the engine reads it from
			// assets and it is stored. Every label gets the size of the first icon loaded, not its
			// own icon's size.
			if (label.IconStyle.cUrl != null && !label.IconStyle.cUrl.equals("")) {
				int idx = imageCache.findIndex(label.IconStyle.cUrl);
				
				if (idx >= 0) {
					label.iIconWidth = iconWidth;
					
					label.iIconHeight = iconHeight;
					
					label.IconStyle.iImgIndex = idx;
				} else {
					Bitmap b = engine.readAssetsImg(label.IconStyle.cUrl);
					
					if (b != null) {
						
						if(iconHeight == 0 || iconWidth == 0)
						{
							iconWidth = b.getWidth();
							iconHeight = b.getHeight();
						}
						
						idx = imageCache.putBitmap(b,
								label.IconStyle.cUrl);
						
						if(idx >= 0) {
							label.iIconWidth = iconWidth;
							
							label.iIconHeight = iconHeight;
							
							label.IconStyle.iImgIndex = idx;
						}
					}
				}
			}
		}		
		return res;
	}
	
	/**
	 * Records which neighbouring tiles a point label can reach by comparing its text width with
	 * its distance to each edge of the 256-pixel tile. Sides go to list2 left, list4 top, list6
	 * right and list8 bottom. Corners go to list3 top-left, list5 top-right, list7 bottom-right
	 * and list9 bottom-left, tested only if some side was hit.
	 */
	private void registerOverlap(LabelMap tileData, PointLabel label, int index) {
		if (tileData == null || label == null || label.FontStyle == null)
			return;

		boolean flag = false;
		
		int rightmost = 256 - label.x;
		
		int bottommost = 256 - label.y;		
		
		int textWidth = label.width_size;

		if (textWidth > label.x) {
			if (tileData.overLapItems == null) {
				tileData.overLapItems = new LabelMap.OverLapLabelItems();
			}

			if (tileData.overLapItems.list2 == null) {
				tileData.overLapItems.list2 = new ArrayList<Integer>();
			}
			
			tileData.overLapItems.list2.add(Integer.valueOf(index));
			
			flag = true;
		}

		if (textWidth > label.y) {
			if (tileData.overLapItems == null) {
				tileData.overLapItems = new LabelMap.OverLapLabelItems();
			}

			if (tileData.overLapItems.list4 == null) {
				tileData.overLapItems.list4 = new ArrayList<Integer>();
			}
			
			tileData.overLapItems.list4.add(Integer.valueOf(index));
			
			flag = true;
		}

		if (textWidth > rightmost) {
			if (tileData.overLapItems == null) {
				tileData.overLapItems = new LabelMap.OverLapLabelItems();
			}

			if (tileData.overLapItems.list6 == null) {
				tileData.overLapItems.list6 = new ArrayList<Integer>();
			}
			
			tileData.overLapItems.list6.add(Integer.valueOf(index));
			
			flag = true;
		}

		if (textWidth > bottommost) {
			if (tileData.overLapItems == null) {
				tileData.overLapItems = new LabelMap.OverLapLabelItems();
			}

			if (tileData.overLapItems.list8 == null) {
				tileData.overLapItems.list8 = new ArrayList<Integer>();
			}
			
			tileData.overLapItems.list8.add(Integer.valueOf(index));
			
			flag = true;
		}

		// A corner is listed when its distance from the label is less than the text width,
		// compared as squares. Example: a label at (10, 20) with width 40 has left 10 and top 20
		// both under 40, and 100 + 400 = 500 is under 1600, so it goes into list2, list4 and
		// list3.
		if (flag) {			
			int leftSqr = label.x * label.x;
			int topSqr = label.y * label.y;
			int rightSqr = rightmost * rightmost;
			int bottomSqr = bottommost * bottommost;
			int rSqr = textWidth * textWidth;

			if (leftSqr + topSqr < rSqr) {
				if (tileData.overLapItems == null) {
					tileData.overLapItems = new LabelMap.OverLapLabelItems();
				}

				if (tileData.overLapItems.list3 == null) {
					tileData.overLapItems.list3 = new ArrayList<Integer>();
				}
				
				tileData.overLapItems.list3.add(Integer.valueOf(index));
			}

			if (rightSqr + topSqr < rSqr) {
				if (tileData.overLapItems == null) {
					tileData.overLapItems = new LabelMap.OverLapLabelItems();
				}

				if (tileData.overLapItems.list5 == null) {
					tileData.overLapItems.list5 = new ArrayList<Integer>();
				}
				
				tileData.overLapItems.list5.add(Integer.valueOf(index));
			}

			if (rightSqr + bottomSqr < rSqr) {
				if (tileData.overLapItems == null) {
					tileData.overLapItems = new LabelMap.OverLapLabelItems();
				}

				if (tileData.overLapItems.list7 == null) {
					tileData.overLapItems.list7 = new ArrayList<Integer>();
				}
				
				tileData.overLapItems.list7.add(Integer.valueOf(index));
			}

			if (leftSqr + bottomSqr < rSqr) {
				if (tileData.overLapItems == null) {
					tileData.overLapItems = new LabelMap.OverLapLabelItems();
				}

				if (tileData.overLapItems.list9 == null) {
					tileData.overLapItems.list9 = new ArrayList<Integer>();
				}
				
				tileData.overLapItems.list9.add(Integer.valueOf(index));
			}
		}
	}
	
	/**
	 * Runs collision per visible tile: the tile's own labels plus each visible neighbour's labels
	 * registered as spilling toward it; the list is then cleared for the next tile. One label can
	 * take part in several tiles' groups within a pass.
	 */
	private void collideAllLabels() {
		ArrayList<CollideItem> list = new ArrayList<CollideItem>();
		int visibleTileCount = visibleTiles.size();
		for (int i = 0; i < visibleTileCount; i++) {
			Tile visibleTile = visibleTiles.get(i);

			if (visibleTile == null || visibleTile.dataIndex < 0)
				continue;

			LabelMap tileData = dataCache.getLabels(visibleTile.dataIndex);

			if (tileData == null)
				continue;

			collectLabels(list, tileData, visibleTile.point.x, visibleTile.point.y);

			// neighbours in order: left, left-top, top, right-top, right, right-bottom, bottom, left-bottom
			Tile neighbor = findTile(visibleTile.col - 1, visibleTile.row, visibleTile.zoom);
			if (neighbor != null) {
				// The left neighbour is asked for labels spilling right, direction 6, which is the
				// opposite of 2; the other seven neighbours follow the same pairing.
				collectNeighborLabels(list, neighbor, getOppositeDirection(2));
			}

			neighbor = findTile(visibleTile.col - 1, visibleTile.row - 1, visibleTile.zoom);
			if (neighbor != null) {
				collectNeighborLabels(list, neighbor, getOppositeDirection(3));
			}

			neighbor = findTile(visibleTile.col, visibleTile.row - 1, visibleTile.zoom);
			if (neighbor != null) {
				collectNeighborLabels(list, neighbor, getOppositeDirection(4));
			}

			neighbor = findTile(visibleTile.col + 1, visibleTile.row - 1, visibleTile.zoom);
			if (neighbor != null) {
				collectNeighborLabels(list, neighbor, getOppositeDirection(5));
			}

			neighbor = findTile(visibleTile.col + 1, visibleTile.row, visibleTile.zoom);
			if (neighbor != null) {
				collectNeighborLabels(list, neighbor, getOppositeDirection(6));
			}

			neighbor = findTile(visibleTile.col + 1, visibleTile.row + 1, visibleTile.zoom);
			if (neighbor != null) {
				collectNeighborLabels(list, neighbor, getOppositeDirection(7));
			}

			neighbor = findTile(visibleTile.col, visibleTile.row + 1, visibleTile.zoom);
			if (neighbor != null) {
				collectNeighborLabels(list, neighbor, getOppositeDirection(8));
			}

			neighbor = findTile(visibleTile.col - 1, visibleTile.row + 1, visibleTile.zoom);
			if (neighbor != null) {
				collectNeighborLabels(list, neighbor, getOppositeDirection(9));
			}
			
			resolveCollisions(list);
			
			list.clear();
		}
	}
	
	/**
	 * Compares every pair once, earlier items against later ones. After each comparison both items
	 * are stamped with collideFlag, so in later pairs they count as decided: a hidden one is
	 * skipped and a shown one wins.
	 */
	private void resolveCollisions(ArrayList<CollideItem> list) {
		if (list == null) return;
		
		int count = list.size();
		
		if (count <= 0) return;
		
		for (int i = 0; i < count - 1; i++) {
			CollideItem itemA = list.get(i);
			
			if (itemA == null) continue;
			
			for (int j = i + 1; j < count; j++) {
				CollideItem itemB = list.get(j);
				
				if (itemB == null) continue;
				
				resolveOverlap(itemA, itemB);
				
				if (itemA.boFlag != collideFlag) {
					itemA.boFlag = collideFlag;
				}
				if (itemB.boFlag != collideFlag) {
					itemB.boFlag = collideFlag;
				}
			}			
		}
	}
	
	
	/**
	 * Horizontal overlap test. A road glyph spans width_size centered on x_drawTo, while a point
	 * label starts iIconWidth left of x_drawTo and spans icon plus text. Example: a point at 100
	 * with icon 16 and text 40 spans 84 to 140; a road glyph at 150 with width 10 starts at 145,
	 * which is 61 past 84 and more than 56, so there is no overlap.
	 */
	private boolean overlapsX(CollideItem itemA, CollideItem itemB) {
		int leftA = 0;
		int leftB = 0;
		
		int centerA = itemA.x_drawTo;
		int centerB = itemB.x_drawTo;
		if (itemA.boIsRoad) {
			leftA = centerA - itemA.width_size / 2;
		} else {
			leftA = centerA - itemA.iIconWidth;
		}
		
		if (itemB.boIsRoad) {
			leftB = centerB - itemB.width_size / 2;
		} else {
			leftB = centerB - itemB.iIconWidth;
		}
		
		if (leftA > leftB) {
			return leftA - leftB <= (itemB.boIsRoad ? itemB.width_size : itemB.width_size + itemB.iIconWidth);
		} else {
			return leftB - leftA <= (itemA.boIsRoad ? itemA.width_size : itemA.width_size + itemA.iIconWidth);
		}
	}
	
	/**
	 * Vertical overlap test. For roads and multi-row labels, the reference y moves down by
	 * height_size divided by lineRowCount. The gap between the two references is compared with the
	 * height of the lower item; for a single-row point label that height is the larger of its text
	 * and icon heights.
	 */
	private boolean overlapsY(CollideItem itemA, CollideItem itemB) {
		int centerA = itemA.y_drawTo;
		int centerB = itemB.y_drawTo;
		
		if (itemA.boIsRoad || itemA.lineRowCount > 1) {
			centerA = itemA.y_drawTo + itemA.height_size / itemA.lineRowCount;
		}
		
		if (itemB.boIsRoad || itemB.lineRowCount > 1) {
			centerB = itemB.y_drawTo + itemB.height_size / itemB.lineRowCount;
		}
		
		if (centerA > centerB) {
			int hA = itemA.height_size;
			if (itemA.boIsRoad || itemA.lineRowCount > 1) {
				hA = itemA.height_size;
			} else {
				if (itemA.iIconHeight > itemA.height_size) {
					hA = itemA.iIconHeight;
				}
			}
			
			return centerA - centerB <= hA;
		} else {
			int hB = itemB.height_size;
			if (itemB.boIsRoad || itemB.lineRowCount > 1) {
				hB = itemB.height_size;
			} else {
				if (itemB.iIconHeight > itemB.height_size) {
					hB = itemB.iIconHeight;
				}
			}
			
			return centerB - centerA <= hB;
		}
	}
	
	/**
	 * Hides one of two overlapping labels. Two road glyphs never collide, and an item already
	 * hidden in this pass is left alone. A road glyph beats a point label; failing that, an item
	 * decided earlier in this pass beats an undecided one; otherwise the second item is hidden.
	 */
	private void resolveOverlap(CollideItem itemA, CollideItem itemB) {
		if (itemA == null
				|| itemB == null 
				|| (itemA.boIsRoad && itemB.boIsRoad)
				|| itemB.boFlag == collideFlag && !itemB.boCollideEnable
				|| itemA.boFlag == collideFlag && !itemA.boCollideEnable
				) return;
		
		if (!overlapsX(itemA, itemB) || !overlapsY(itemA, itemB)) return;
		
		if (itemA.boIsRoad) {
			itemB.boCollideEnable = false;
		} else if (itemB.boIsRoad) {
			itemA.boCollideEnable = false;
		} else if (itemA.boFlag == collideFlag) {
			itemB.boCollideEnable = false;
		} else if (itemB.boFlag == collideFlag) {
			itemA.boCollideEnable = false;
		} else {
			itemB.boCollideEnable = false;
		}
	}
	
	/**
	 * Places a tile's labels at the tile's screen offset and adds those in view to the list. For a
	 * line label, the first vertex sets the rotation and flip of the whole label, and each vertex
	 * is measured by its first character and marked as a road. Items out of view are stamped for
	 * this pass and hidden, so neither collision nor drawing uses them.
	 */
	private void collectLabels(ArrayList<CollideItem> list, LabelMap mapData, float offsetX, float offsetY) {
		if (list == null) return;
		
		Paint paint = new Paint();
		
		Rect rect = new Rect();
		
		TextAngle angle = new TextAngle();		
		
		PixelPoint point = new PixelPoint();
		
		int maxX = mapContext.controller.getMapWidth();
		int maxY = mapContext.controller.getMapHeight();
		
		if (mapData.LineLabel != null) {
			int lineCount = mapData.LineLabel.length;
			
			for (int j = 0; j < lineCount; j++) {
				LineLabel labelItem = mapData.LineLabel[j];
				if (labelItem == null || labelItem.Vertexs == null) continue;
				
				paint.setTextSize(labelItem.FontStyle.sTextSize);
				
				int s = labelItem.Vertexs.length;
				
				for (int k = 0; k < s; k++) {
					LabelVertex vertex = labelItem.Vertexs[k];
					
					if (vertex == null) continue;
					
					if (k == 0) {
						computeTextAngle(vertex.dAngle, angle);
						labelItem.dPostRotateAngle = angle.angle;
						
						labelItem.boReverse = angle.flip;
					}
					
					paint.getTextBounds(vertex.sWord, 0, 1, rect);
					vertex.boIsRoad = true;
					
					vertex.height_size = rect.height();
					vertex.width_size = rect.width();
					
					rotatePoint(point, vertex.sX, vertex.sY, labelItem.FontStyle.sTextSize, vertex.dAngle);
					
					placeItem(vertex, (int)(point.x + offsetX), (int)(point.y + offsetY));
					
					if (vertex.x_drawTo < 0 || vertex.x_drawTo > maxX || vertex.y_drawTo < 0 || vertex.y_drawTo > maxY) {
						vertex.boFlag = collideFlag;
						vertex.boCollideEnable = false;
					} else {
						list.add(vertex);
					}					
				}
			}
		}
		
		if (mapData.PointLabel != null) {
			int pointCount = mapData.PointLabel.length;
			
			for (int j = 0; j < pointCount; j++) {
				PointLabel labelItem = mapData.PointLabel[j];
				
				if (labelItem != null) {
					placeItem(labelItem, (int)(labelItem.x + offsetX), (int)(labelItem.y + offsetY));
					
					// A point label is out of view when its anchor is past the right or bottom
					// edge or above the top, or when its text lies wholly left of the view.
					if (labelItem.x_drawTo > maxX || labelItem.x_drawTo + labelItem.width_size < 0 || labelItem.y_drawTo > maxY || labelItem.y_drawTo < 0) {
						labelItem.boFlag = collideFlag;
						labelItem.boCollideEnable = false;
					} else {
						list.add(labelItem);
					}					
				}
			}
		}
	}

	/**
	 * Sets the screen draw position. An item not yet stamped in this pass is re-enabled, undoing
	 * the previous pass's hiding. With map rotation, the point is turned about the grid center by
	 * minus the rotation in radians, matching the rotated tile drawing.
	 */
	private void placeItem(CollideItem item, int gx, int gy) {
		if (item == null) return;
		
		if (item.boFlag != collideFlag) {
			item.boCollideEnable = true;	//初始化时新label可以显示；
		}		
		item.x_drawTo = gx;
		item.y_drawTo = gy;

		if (mapContext.controller.rotation != 0) {
			PointF p = new PointF();
			Point center = mapContext.tileGrid.centerPixel;
			int x = item.x_drawTo;
			int y = item.y_drawTo;
			MapView.rotateAround(x, y, p, center, -Math.PI * mapContext.controller.rotation / 180.0);
			item.x_drawTo = (int) p.x;
			item.y_drawTo = (int) p.y;
		}
	}

	/**
	 * Linear search of visibleTiles; a neighbour outside the view returns null and is skipped by
	 * the caller.
	 */
	private Tile findTile(int col, int row, int zoom) {
		if (visibleTiles == null) return null;
		
		int count = visibleTiles.size();
		
		if (count <= 0) return null;
		
		for (int i = 0; i < count; i++) {
			Tile tile = visibleTiles.get(i);
			
			if (tile == null) continue;
			
			if (tile.col != col || tile.row != row || tile.zoom != zoom) continue;
			
			return tile;
		}
		
		return null;
	}

	/**
	 * Maps each direction to the one facing it (2 and 6, 3 and 7, 4 and 8, 5 and 9); other values
	 * come back unchanged.
	 */
	private int getOppositeDirection(int direction) {
		switch (direction) {
		case 2:
			direction = 6;
			break;
		case 3:
			direction = 7;
			break;
		case 4:
			direction = 8;
			break;
		case 5:
			direction = 9;
			break;
		case 6:
			direction = 2;
			break;
		case 7:
			direction = 3;
			break;
		case 8:
			direction = 4;
			break;
		case 9:
			direction = 5;
			break;
		default:
			break;
		}
		return direction;
	}
	
	/**
	 * Returns the overlap list that registerOverlap filled for a direction number, or null when
	 * there is no data or the direction is unknown.
	 */
	private ArrayList<Integer> getOverlapList(LabelMap data, int direction) {
		
		ArrayList<Integer> list = null;
		
		if (data == null || data.overLapItems == null)
			return list;

		switch (direction) {
		case 2:
			list = data.overLapItems.list2;
			break;
		case 3:
			list = data.overLapItems.list3;
			break;
		case 4:
			list = data.overLapItems.list4;
			break;
		case 5:
			list = data.overLapItems.list5;
			break;
		case 6:
			list = data.overLapItems.list6;
			break;
		case 7:
			list = data.overLapItems.list7;
			break;
		case 8:
			list = data.overLapItems.list8;
			break;
		case 9:
			list = data.overLapItems.list9;
			break;
		}

		return list;
	}

	/**
	 * Adds a neighbour tile's labels that registerOverlap marked for this direction and that
	 * isLabelOutside confirms, positioned with the neighbour's own tile offset.
	 */
	private void collectNeighborLabels(ArrayList<CollideItem> list, Tile tile, int direction) {
		if (list == null || tile == null) return;
		
		LabelMap tileData = dataCache.getLabels(tile.dataIndex);
		
		if (tileData == null) return;
		
		ArrayList<Integer> overlapItems = getOverlapList(tileData, direction);
		
		if (overlapItems == null) return;
		
		int count = overlapItems.size();
		
		if (count <= 0) return;
		
		double rotateAngle = 0;
		
		if (mapContext.controller.rotation != 0) {
			// The angle passed on is 2π minus the map rotation in radians, or 0 without rotation.
			// Example: a rotation of 90 degrees gives 3π/2.
			rotateAngle = Math.PI * 2 - Math.PI * mapContext.controller.rotation / 180.0;						
		}		
		
		for (int i = 0; i < count; i++) {
			int index = overlapItems.get(i).intValue();
			
			if (index < 0) continue;

			PointLabel label = tileData.PointLabel[index];
			
			if (label == null) continue;
			
			if (isLabelOutside(label, direction, rotateAngle)) {
				placeItem(label,
						(int)(tile.point.x + label.x),
						(int)(tile.point.y + label.y));
				if (label.x_drawTo + label.width_size < 0 
						|| label.y_drawTo < 0
						|| label.x_drawTo > mapContext.controller.getMapWidth()						
						|| label.y_drawTo > mapContext.controller.getMapHeight()) {
					label.boFlag = collideFlag;
					label.boCollideEnable = false;
				} else {
					list.add(label);
				}
			}
		}
	}
	/**
	 * Decides whether a label registered for a direction really reaches past that edge of its
	 * 256-pixel tile. When the angle points the text toward that side, the text width is projected
	 * along the angle and the edge crossing is found with tan. A crossing beyond the next tile, at
	 * ±256 or 512, gives false. Otherwise the label's edges are compared with the tile bounds,
	 * using the larger of text and icon height, divided by the row count for multi-row labels.
	 */
	private boolean isLabelOutside(PointLabel label, int direction, double angle) {
		if (label == null) return false;
		
		int iconHeight = label.height_size > label.iIconHeight ?
				label.height_size : label.iIconHeight;		
		
		switch (direction) {
		// left
		case 2: {
			// Example at angle 0: x 10 with icon width 16 gives a left edge of -6, so the label
			// reaches the left neighbour.
			int leftEdge = label.x - label.iIconWidth;
			if (leftEdge < 0) return true;
			if (angle > Math.PI / 2 && angle < 3 * Math.PI / 2) {
				int width = label.width_size + label.iIconWidth;
				int y = label.y;
				if (width * Math.cos(angle) + leftEdge >= 0) return false;
				double yy = leftEdge * Math.tan(angle) + y;
				if (yy <= 0 || yy >= 256) return false;
				return true;
			} else {
				int textLeft = label.lineRowCount > 1 ? label.x - iconHeight / label.lineRowCount
						: label.x - iconHeight;
				if (textLeft < 0) return true;
			}
			break;
		}
			
		// left-top
		case 3: {
			int y = label.y;
			int x = label.x;
			if (angle > Math.PI / 2 && angle < Math.PI) {
				int width = label.width_size;
				if (width * Math.cos(angle) + x >= 0) return false;
				double yy = x * Math.tan(angle);
				double newY = y - yy;
				if (newY <= -256) return false;
				if (newY <= 0) return true;
				
				double xx = y / Math.tan(angle);
				if(xx + x <= -256) return false;	//端点在西北角的极端情况排除
				return true;
			} else {
				int topEdge = label.lineRowCount > 1 ? y - iconHeight / label.lineRowCount : y - iconHeight;
				if (topEdge > 0) return false;
				int leftEdge = label.lineRowCount > 1 ? x - iconHeight / label.lineRowCount : x - iconHeight;
				if (leftEdge < 0) return true;
			}
			break;
		}
			
		// top
		case 4:
			if (label.lineRowCount > 1) {
				if (label.y < iconHeight / label.lineRowCount) return true;
			} else if (label.y < iconHeight) {
				return true;
			}
			if (angle < Math.PI) {
				// An angle of exactly 0 ends the check here, after the plain top-edge test above
				// has already run.
				if (angle == 0.0) return false;
				double maxY = label.width_size * Math.sin(angle);
				if (maxY < iconHeight) {
					maxY = iconHeight;
				}				
				if (label.y - maxY >= 0) return false;
				double xx = label.y / Math.tan(angle);				
				if (xx + label.x <= 0 || xx + label.x >= 256) return false;
				return true;
			}
			break;
			
		// right-top
		case 5:
			
			if (!(angle > 0 && angle < Math.PI / 2)) {			
				int topEdge = label.lineRowCount > 1 ? label.y - iconHeight / label.lineRowCount
						: label.y - iconHeight;
				
				if (topEdge > 0) {
					return false;
				}
				
				if (label.x + label.width_size > 256) return true;
			} else {
				int width = label.width_size;
				if (width * Math.cos(angle) + label.x <= 256) return false;
				double yy = (256 - label.x) * Math.tan(angle);
				double newY = label.y - yy;
				if (newY <= -256) return false;
				if (newY <= 0) return true;
				
				double xx = label.y / Math.tan(angle);
				if (xx + label.x >= 512) return false;
				return true;
			}
			break;
			
		// right
		case 6:
			if (angle >= Math.PI / 2 && angle <= 3 * Math.PI / 2) {
				int rightEdge = label.lineRowCount > 1 ? label.x + iconHeight / label.lineRowCount
						: label.x + iconHeight;
				if (rightEdge < 256) return false;
			} else {
				int width = label.width_size;
				if (width * Math.cos(angle) + label.x <= 256) return false;
				double yy = (256 - label.x) * Math.tan(angle);
				double newY = label.y - yy;
				if (newY <= 0 || newY >= 256) return false;
				return true;
			}
			break;
			
		// right-bottom	
		case 7:
			if (angle <= (3 * Math.PI / 2)) {				
				int rightEdge = label.lineRowCount > 1 ? label.x + iconHeight / label.lineRowCount
						: label.x + iconHeight;
				if (rightEdge <= 256) return false;				
				int textBottom = label.lineRowCount > 1 ? label.y + iconHeight / label.lineRowCount
						: label.y + iconHeight;
				if (textBottom > 256) {
					return true;
				}
			} else {
				int width = label.width_size;
				if (width * Math.cos(angle) + label.x <= 256) return false;
				double yy = (256 - label.x) * Math.tan(angle);
				double newY = label.y - yy;
				if (newY >= 512) return false;
				if (newY >= 256) return true;
				
				double xx = (256 - label.y) / Math.tan(angle);
				if (xx + label.x >= 512) return false;
				return true;
			}
			break;
			
		//bottom	
		case 8:
			if (angle <= Math.PI) {
				int bottomEdge = label.lineRowCount > 1 ? label.y + iconHeight / label.lineRowCount : label.y + iconHeight;				
				if (bottomEdge > 256)
					return true;
			} else {
				double width = label.width_size * Math.sin(angle);
				if (label.y - width <= 256) return false;
				double xx = (256 - label.y) / Math.tan(angle);
				double newX = label.x - xx;
				if (newX <= 0 || newX >= 256) return false;
				return true;
			}
			break;
			
		//left-bottom	
		case 9:
			if (angle <= Math.PI || angle >= (3 * Math.PI / 2)) {
				int leftEdge = label.lineRowCount > 1 ? label.x - iconHeight / label.lineRowCount
						: label.x - iconHeight;
				if (leftEdge > 0)
					return false;

				int bottomEdge = label.lineRowCount > 1 ? label.y + iconHeight / label.lineRowCount
						: label.y + iconHeight;
				if (bottomEdge > 256)
					return true;
			} else {
				int width = label.width_size;
				if (width * Math.cos(angle) + label.x >= 0) return false;
				double yy = label.x * Math.tan(angle);
				double newY = label.y + yy;
				if (newY >= 256 * 2) return false;
				if (newY >= 256) return true;
				
				double xx = (256 - label.y) / Math.tan(angle);
				if (label.x - xx <= -256) return false;
				return true;
			}
			break;		

		default:
			break;
		}

		return false;
	}
	
	@Override
	protected void cacheTileBitmaps() {
		if (visibleTiles != null) {
			if (cachedTiles == null) {
				cachedTiles = new ArrayList<TileBitmap>();
			} else {
				cachedTiles.clear();
			}
			
			for (int i = 0; i < visibleTiles.size(); i++) {
				Tile tile = visibleTiles.get(i);
				
				if (tile.dataIndex < 0) {
					tile.dataIndex = takePendingIndex(tile);
				}
				
				if (tile.dataIndex < 0) continue;
				
				Bitmap bitmap = dataCache.getBitmap(tile.dataIndex);
				
				if (bitmap == null || bitmap.isRecycled()) continue;
				
				TileBitmap tileBitmap = new TileBitmap();
				
				tileBitmap.bitmap = Bitmap.createBitmap(bitmap);
				
				tileBitmap.x = tile.col;
				
				tileBitmap.y = tile.row;
				
				tileBitmap.zoom = tile.zoom;
				
				cachedTiles.add(tileBitmap);
			}
		}
	}

	/**
	 * This and the other gesture callbacks below do nothing and report the event as not handled.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent event) {
		
	}
	@Override
	public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX,
			float velocityY) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent event) {
		
	}
	/**
	 * Hit-tests visible, shown point labels that have an icon, using a box one icon size wide and
	 * high on each side of the draw point. The first hit is converted to a GeoPoint and sent with
	 * the label text to the reverse-lookup listener. Every path returns false, so the tap is never
	 * reported as consumed.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		if (mapContext == null || mapContext.controller == null || mapContext.controller.getMapView() == null)
		{
			return false;
		}		
		// Without a listener, nothing is hit-tested.
		if (mapContext.controller.getMapView().getHotPointReverseLookupListener() == null)
		{
			return false;
		}
		
		Projection projection = mapContext.controller.getMapView().getProjection();
		
		int visibleTileCount = visibleTiles.size();
		
		for (int i = 0; i < visibleTileCount; i++)
		{
			Tile visibleTile = visibleTiles.get(i);

			if (visibleTile == null || visibleTile.dataIndex < 0) continue;
			
			LabelMap tileData = dataCache.getLabels(visibleTile.dataIndex);

			if (tileData == null || tileData.PointLabel == null)
			{
				continue;
			}

			int pointCount = tileData.PointLabel.length;
			
			for (int j = 0; j < pointCount; j++)
			{
				PointLabel temp = tileData.PointLabel[j];
				
				if (temp == null)
				{
					continue;
				}
				
				if (!temp.boCollideEnable)
				{
					continue;
				}
				
				if (temp.IconStyle != null && temp.IconStyle.iImgIndex >= 0) {
					Bitmap bm = imageCache
							.getBitmap(temp.IconStyle.iImgIndex);
					if (bm != null)
					{
						int left = temp.x_drawTo
								- bm.getWidth();
						int right = temp.x_drawTo
								+ bm.getWidth();						
						int top = temp.y_drawTo
								- bm.getHeight();						
						int bottom = temp.y_drawTo
								+ bm.getHeight();
						if(event.getX() < left)
						{
							continue;
						}
						
						if(event.getX() > right)
						{
							continue;
						}
						
						if(event.getY() < top)
						{
							continue;
						}
						
						if(event.getY() > bottom)
						{
							continue;
						}

						GeoPoint gp = projection.fromPixels(temp.x_drawTo, temp.y_drawTo);

						mapContext.controller.getMapView().getHotPointReverseLookupListener()
								.reverseLookup(new HotPointReverseLookupEntity(gp, temp.Text));
						return false;
					}
				}
			}
		}
		return false;
	}
}
