package com.sydedex.mapapi.map;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
		if (cache == null || dir == null) {
			return false;
		}
		try {
			byte[] data = Files.readAllBytes(file(request).toPath());
			return request.flag ? layer.applyTileData(request, data) : layer.parseTileLabels(data, request) >= 0;
		} catch (IOException e) {
			return false;
		}
	}

	private File file(TileRequest request) {
		return new File(dir, (request.flag ? "b-" : "l-") + request.key());
	}

	void save(TileRequest request, byte[] data) {
		if (dir == null) {
			return;
		}
		try {
			dir.mkdirs();
			Files.write(file(request).toPath(), data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
