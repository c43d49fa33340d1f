/*
 * Keeps a fixed number of tile slots, each holding a decoded bitmap, a label map or a bitmap drawn
 * from traffic lines, under a string key. Every put method first calls releaseSlot, which takes a
 * free slot or evicts a batch of least recently used entries and frees what the reused slot held.
 * It then fills the slot, marks it in use and stamps its times. Readers call findIndex with a key
 * and pass the returned index to getBitmap or getLabels. The put methods are synchronized, but
 * findIndex, the getters and clearBitmaps are not.
 */
package com.sydedex.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.sydedex.mapapi.map.vmap.LabelMap;
import com.sydedex.mapapi.map.vmap.VectorMapEngine;

import java.util.List;

class MapResourceCache {

	static class TileEntry {

		LabelMap		labels		= null;
		Bitmap			bitmap		= null;
		String			key			= "";
		boolean			inUse		= false;
		long			lastUsed	= 0;
		int				index		= -1;
		long			createTime	= 0;
		List<TrafficLine>	lines		= null;
	}

	protected final int			capacity;

	/**
	 * Number of entries that one eviction round marks unused, so the next few puts can take a slot
	 * without another scan.
	 */
	protected final int			evictCount;
	protected final TileEntry[]	entries;
	protected final TileEntry[]	evictCandidates;

	private boolean				expiryEnabled	= false;
	/**
	 * Given in milliseconds and stored in nanoseconds to compare with System.nanoTime(), so 5000
	 * ms becomes 5,000,000,000.
	 */
	long						expireNanos		= 0;

	/**
	 * Created on first use by drawPolylines and then reused for every later drawing, together with
	 * path.
	 */
	Paint						paint			= null;

	Path						path			= null;

	public MapResourceCache(int capacity, int evictCount, boolean expiryEnabled, long expireAfterMilis) {
		this.capacity = capacity;
		this.evictCount = evictCount;
		this.expiryEnabled = expiryEnabled;
		this.expireNanos = expireAfterMilis * 1000000;
		// With a capacity of zero or less no arrays exist, and every loop bounded by capacity does
		// nothing.
		if (this.capacity > 0) {
			this.entries = new TileEntry[this.capacity];
			this.evictCandidates = new TileEntry[this.evictCount];
		} else {
			this.entries = null;
			this.evictCandidates = null;
		}
	}

	protected int findIndex(String key) {
		int i, count;

		// Slots start with the key "", so an empty key would wrongly match slots that were never
		// filled.
		if ("".equals(key)) {
			return -1;
		}

		for (i = 0, count = capacity; i < count; i++) {
			// Only the first slot with a matching key is checked; a stale or unused match ends the
			// search with -1.
			if ((entries[i] != null) && (entries[i].key.equals(key))) {
				if (entries[i].inUse == false) {
					return -1;
				}
				if ((expiryEnabled == true) && ((System.nanoTime() - entries[i].createTime) > expireNanos)) {
					// An expired entry is marked unused so releaseSlot can hand its slot to the
					// next put.
					entries[i].inUse = false;
					return -1;
				}

				// Refreshing lastUsed on each lookup is what lets evictLeastUsed keep recently
				// read tiles.
				entries[i].lastUsed = System.nanoTime();
				return i;
			}
		}

		return -1;
	}

	protected Bitmap getBitmap(int index) {
		if ((index < 0) || (index >= capacity) || entries[index] == null) {
			return null;
		}
		return entries[index].bitmap;
	}

	protected LabelMap getLabels(int index) {
		if ((index < 0) || (index >= capacity) || entries[index] == null) {
			return null;
		}
		return entries[index].labels;
	}

	/**
	 * Returns a slot index whose entry exists and holds no bitmap, lines or labels, or -1 when
	 * none can be had.
	 */
	private int releaseSlot() {
		int index = -1;

		// A free slot is always preferred over evicting a live entry; a cache with no slots has
		// nothing to evict.
		index = findFreeSlot();
		if ((index < 0) && (entries != null)) {
			index = evictLeastUsed();
		}

		if ((index < 0) || (entries == null)) {
			return -1;
		}
		if (entries[index] == null) {
			return index;
		}

		// free whatever the reused slot still holds
		if ((entries[index].bitmap != null) && (entries[index].bitmap.isRecycled() == false)) {
			entries[index].bitmap.recycle();
			entries[index].bitmap = null;
		}
		if (entries[index].lines != null) {
			entries[index].lines.clear();
			entries[index].lines = null;
		}
		if (entries[index].labels != null) {
			if (entries[index].labels.PointLabel != null) {
				for (int n = 0, count = entries[index].labels.PointLabel.length; n < count; n++) {
					entries[index].labels.PointLabel[n] = null;
				}
				entries[index].labels.PointLabel = null;
			}
			if (entries[index].labels.LineLabel != null) {
				for (int n = 0, count = entries[index].labels.LineLabel.length; n < count; n++) {
					entries[index].labels.LineLabel[n].Vertexs = null;
					entries[index].labels.LineLabel[n] = null;
				}
				entries[index].labels.LineLabel = null;
			}
			entries[index].labels = null;
		}

		return index;
	}

	private int findFreeSlot() {
		int i;
		for (i = 0; i < capacity; i++) {
			if (entries[i] == null) {
				// Entries are created lazily, and each one records its own slot so eviction can
				// report where it lives.
				entries[i] = new TileEntry();
				entries[i].index = i;
				return i;
			} else if (entries[i].inUse == false) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Called from releaseSlot only after findFreeSlot found every slot filled and in use, so no
	 * entry read here is null.
	 */
	protected int evictLeastUsed() {
		int index = -1;

		for (int k = 0; k < evictCount; k++) {
			evictCandidates[k] = null;
		}

		// collect the least recently used entries, marks them unused and returns the first one's slot
		for (int i = 0; i < capacity; i++) {
			TileEntry next = entries[i];
			for (int k = 0; k < evictCount; k++) {
				if (evictCandidates[k] == null) {
					evictCandidates[k] = next;
					break;
				} else {
					if (evictCandidates[k].lastUsed > next.lastUsed) {
						// keep the older entry here and carry the other one on
						TileEntry old = evictCandidates[k];
						evictCandidates[k] = next;
						next = old;
					}
				}
			}

		}

		for (int k = 0; k < evictCount; k++) {
			if (evictCandidates[k] != null) {
				// All candidates become free, and the oldest one's slot is returned.
				evictCandidates[k].inUse = false;
				if (index < 0) {
					index = evictCandidates[k].index;
				}
			}
		}

		return index;
	}

	protected synchronized int putPolylines(List<TrafficLine> lines, String key) {
		int index = releaseSlot();
		if (lines == null || index == -1 || (entries == null)
				|| (entries[index] == null)) {
			return -1;
		}

		// The traffic lines are drawn into a new 256x256 tile, and only that bitmap is kept, not
		// the list of lines.
		entries[index].bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_4444);
		drawPolylines(entries[index].bitmap, lines);

		if (entries[index].bitmap == null && entries[index].lines == null) {
			return -1;
		}

		entries[index].inUse = true;
		// Keys are not checked for duplicates, so putting the same key twice fills two slots, and
		// findIndex finds the one in the lower slot.
		entries[index].key = key;
		entries[index].lastUsed = System.nanoTime();
		if (expiryEnabled)
			entries[index].createTime = System.nanoTime();

		return index;
	}

	protected synchronized int putBitmap(Bitmap bm, String key) {
		int index = -1;
		if (bm == null || (index = releaseSlot()) < 0
				|| (entries == null) || (entries[index] == null)) {
			return -1;
		}

		// The caller's bitmap is stored as it is, and it is recycled when its slot is reused or
		// cleared.
		entries[index].bitmap = bm;
		if (entries[index].bitmap == null) {
			return -1;
		}

		entries[index].inUse = true;
		entries[index].key = key;
		entries[index].lastUsed = System.nanoTime();
		if (expiryEnabled)
			entries[index].createTime = System.nanoTime();

		return index;
	}

	protected synchronized int putVectorLabels(byte[] buffer, int x, int y, int z, VectorMapEngine vectorMapEngine, LabelMap labels) {
		int index = -1;
		if (vectorMapEngine == null || buffer == null) {
			return -1;
		}
		StringBuilder sb = new StringBuilder();
		// The tile key is "x-y-z", so x=3, y=5, z=14 gives "3-5-14", and the key does not depend
		// on the content type.
		sb.append(x).append("-").append(y).append("-").append(z);
		index = findIndex(sb.toString());

		// A live slot for the same tile is reused without clearing it, so whatever else it holds
		// stays in place.
		if (index < 0) {
			index = releaseSlot();
		}

		if (index < 0 || (entries[index] == null)) {
			return -1;
		}

		if (vectorMapEngine.vectorDecodeFromBufferLabel(labels, buffer, x, y, z) == false) {
			return -1;
		}
		entries[index].labels = labels;

		entries[index].inUse = true;
		entries[index].key = sb.toString();
		entries[index].lastUsed = System.nanoTime();
		if (expiryEnabled)
			entries[index].createTime = System.nanoTime();

		return index;
	}

	protected synchronized int putVectorBitmap(byte[] buffer, int x, int y, int z, VectorMapEngine vectorMapEngine) {
		int index = -1;
		if (buffer == null || vectorMapEngine == null) {
			return -1;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(x).append("-").append(y).append("-").append(z);
		index = findIndex(sb.toString());

		if (index < 0) {
			index = releaseSlot();
		}
		if (index < 0 || (entries[index] == null)) {
			return -1;
		}

		Bitmap bitmap = null;
		// Up to zoom 13 the buffer is decoded as an encoded image. Deeper zooms are rendered by
		// the vector engine into a 256x256 RGB_565 bitmap, which is recycled if decoding fails.
		if (z <= 13) {
			bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		} else {
			bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
			if (vectorMapEngine.vectorDecodeFromBuffer(null, bitmap, buffer, x, y, z) == false) {
				if (bitmap != null && bitmap.isRecycled() == false) {
					bitmap.recycle();
				}
				return -1;
			}
		}
		if (bitmap == null) {
			return -1;
		} else {
			entries[index].bitmap = bitmap;
		}

		if (entries[index].bitmap == null) {
			return -1;
		}
		entries[index].inUse = true;
		entries[index].key = sb.toString();
		entries[index].lastUsed = System.nanoTime();
		if (expiryEnabled)
			entries[index].createTime = System.nanoTime();

		return index;
	}

	protected synchronized int putEncodedBitmap(byte[] bm, String key) {
		int index = releaseSlot();
		if (bm == null || index == -1
				|| (entries == null) || (entries[index] == null)) {
			return -1;
		}

		try {
			// An out-of-memory error during decoding leaves the bitmap null, so the check below
			// returns -1 instead of failing.
			entries[index].bitmap = BitmapFactory.decodeByteArray(bm, 0, bm.length);
		} catch (OutOfMemoryError e) {
			// ignore
		}
		if (entries[index].bitmap == null && entries[index].lines == null) {
			return -1;
		}

		entries[index].inUse = true;
		entries[index].key = key;
		entries[index].lastUsed = System.nanoTime();
		if (expiryEnabled)
			entries[index].createTime = System.nanoTime();

		return index;
	}

	/**
	 * Keys and in-use flags are left as they are, so findIndex can still return a slot whose
	 * getBitmap gives null.
	 */
	protected void clearBitmaps() {
		for (int i = 0, count = capacity; i < count; i++) {
			if (entries[i] != null) {
				if ((entries[i].bitmap != null) && (entries[i].bitmap.isRecycled() == false)) {
					entries[i].bitmap.recycle();
				}
				entries[i].bitmap = null;
			}
		}
	}

	private void drawPolylines(Bitmap bitmap, final List<TrafficLine> ls) {

		OverlayDrawable olDrawable = new OverlayDrawable() {

			@Override
			public void draw(Canvas canvas) {
				if (paint == null) {
					paint = new Paint();
					paint.setStyle(Paint.Style.STROKE);
					paint.setDither(true);
					paint.setAntiAlias(true);
					paint.setStrokeJoin(Paint.Join.ROUND);
					paint.setStrokeCap(Paint.Cap.ROUND);
				}

				if (path == null) {
					path = new Path();
				}
				for (int n = 0, count = ls.size(); n < count; n++) {
					TrafficLine line = ls.get(n);
					paint.setStrokeWidth(5);
					// A status other than 1, 2 or 3 keeps the colour left by the previous line,
					// because the paint is shared.
					if(line.status == 1)
					{
						paint.setColor(Color.rgb(206, 48, 41));
					}
					else if(line.status == 2)
					{
						paint.setColor(Color.rgb(222, 178, 8));
					}
					else if(line.status == 3)
					{
						paint.setColor(Color.rgb(41, 150, 8));
					}
					boolean first = true;
					List<PointF> pts = line.points;
					for (int k = 0, size = pts.size(); k < size; k++) {
						PointF pt = pts.get(k);
						if (first) {
							path.moveTo(pt.x, pt.y);
							first = false;
						} else {
							path.lineTo(pt.x, pt.y);
						}
					}

					canvas.drawPath(path, paint);
					// Resetting the path after each line keeps earlier lines from being stroked
					// again in the next line's colour.
					path.reset();
				}
			}

		};

		// The anonymous drawable is drawn onto the target bitmap through BitmapCanvas.
		BitmapCanvas bc = new BitmapCanvas(null);
		bc.setBitmap(bitmap);
		bc.draw(olDrawable);
	}
}
