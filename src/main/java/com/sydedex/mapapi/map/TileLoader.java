package com.sydedex.mapapi.map;

import com.sydedex.mapapi.core.ByteUtil;
import com.sydedex.mapapi.core.SydeDexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps fetched tile data on disk and loads it into the layer again.
 */
class TileLoader {
	private final LabelLayer layer;
	private final File dir;
	private MapResourceCache cache = null;

	TileLoader(LabelLayer layer, File dir) {
		this.layer = layer;
		this.dir = dir;
	}

	/** The cache the loaded tiles go to; null once the layer is gone. */
	void setCache(MapResourceCache cache) {
		this.cache = cache;
	}

	/** False when the tile was never kept, so the request goes on to the server. */
	boolean load(TileRequest request) {
		// No cache means the layer is gone; no directory means nothing was ever kept.
		if (cache == null || dir == null) {
			return false;
		}
		byte[] data;
		try {
			FileInputStream in = new FileInputStream(file(request));
			try {
				data = ByteUtil.readStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing or unreadable file also sends the request on to the server.
			return false;
		} catch (SydeDexException e) {
			return false;
		}
		return apply(request, data);
	}

	/** Hands fetched or kept data to the layer; labels ask for a redraw, as a tile's bitmap does. */
	boolean apply(TileRequest request, byte[] data) {
		if (request.flag) {
			return layer.applyTileData(request, data);
		}
		// A negative result from parseTileLabels means the labels were not taken.
		boolean done = layer.parseTileLabels(data, request) >= 0;
		if (done) {
			layer.requestRedraw();
		}
		return done;
	}

	private File file(TileRequest request) {
		// The prefix keeps a tile's bitmap data and label data in separate files.
		return new File(dir, (request.flag ? "b-" : "l-") + request.key());
	}

	void save(TileRequest request, byte[] data) {
		if (dir == null) {
			return;
		}
		try {
			// Creates the directory when needed; a failed write is only logged and the tile stays
			// unsaved.
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(file(request));
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
