/*
 * Drives MapView in a 512×512 window against TileServer, at zoom 15 around one center, and checks
 * tile fetching, the disk cache, label collision and taps. The map helper records each view so
 * that stop destroys all of them before stopping the server. The loaded helper draws the view and
 * reports whether every visible tile has both a bitmap and labels in the label layer's data cache.
 * The color helper reads one pixel of a tile in row 12416.
 */
package com.sydedex.mapapi.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.example.bihua.AppDriver;
import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.map.TileGrid.Tile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TileServer;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private TileServer server;
	private final List<MapView> maps = new ArrayList<MapView>();

	@Before
	public void start() throws Exception {
		server = new TileServer();
	}

	@After
	public void stop() {
		for (MapView map : maps) {
			map.destroy();
		}
		server.stop();
	}

	private MapView map(File cacheDir) {
		MapView map = new MapView(RuntimeEnvironment.getApplication(), server.url(), cacheDir);
		maps.add(map);
		AppDriver.show(map, 512, 512);
		map.setZoom(15);
		map.setCenter(new GeoPoint(39905523, 116394653));
		return map;
	}

	private static boolean loaded(MapView map) {
		map.draw(new Canvas());
		for (Tile tile : map.labelLayer.visibleTiles) {
			// A negative dataIndex, or a missing bitmap or label list at that index, counts as not
			// loaded.
			if (tile.dataIndex < 0 || map.labelLayer.dataCache.getBitmap(tile.dataIndex) == null
					|| map.labelLayer.dataCache.getLabels(tile.dataIndex) == null) {
				return false;
			}
		}
		return true;
	}

	private static int color(MapView map, int col) {
		for (Tile tile : map.labelLayer.visibleTiles) {
			// Only the tile at the given column in row 12416 is read; a column that is not visible
			// fails the test.
			if (tile.col == col && tile.row == 12416) {
				return map.labelLayer.dataCache.getBitmap(tile.dataIndex).getPixel(10, 10);
			}
		}
		throw new AssertionError("tile " + col + " is not visible");
	}

	@Test
	public void tilesAreFetchedCachedOnDiskAndDrawn() throws Exception {
		final List<String> labels = List.of("天安门", "人民大会堂", "长", "安", "街");
		// With labelDelay set, the labels reach the view after its first frames, and the wait on
		// frame spans that delay.
		server.labelDelay = 100;
		final MapView map = map(dir.getRoot());
		AppDriver.await(() -> AppDriver.frame(map).containsAll(labels));
		AppDriver.await(() -> loaded(map));
		// At this size and zoom nine tiles are visible, and columns 26977, 26978 and 26979 each
		// show a different background pixel.
		assertEquals(9, map.labelLayer.visibleTiles.size());
		assertEquals(Color.parseColor("#E8E0D0"), color(map, 26978));
		assertEquals(Color.parseColor("#D8E8D0"), color(map, 26977));
		assertEquals(Color.rgb(0xF0, 0xED, 0xE5), color(map, 26979));

		// With the server stopped, the second view can only get its tiles and labels from the
		// files the first view wrote under dir.
		server.stop();
		final MapView fromDisk = map(dir.getRoot());
		AppDriver.await(() -> AppDriver.frame(fromDisk).containsAll(labels));
		AppDriver.await(() -> loaded(fromDisk));
		assertEquals(Color.parseColor("#E8E0D0"), color(fromDisk, 26978));
	}

	@Test
	public void overlappingLabelsHideOneAnother() throws Exception {
		final MapView map = map(null);
		AppDriver.await(() -> loaded(map));
		// Two draws in a row must give the same outcome, so the collision result does not depend
		// on the pass.
		for (int pass = 0; pass < 2; pass++) {
			List<String> texts = AppDriver.drawnTexts(map);
			assertTrue(texts.contains("天安门"));
			assertFalse("the later of two icons loses", texts.contains("国旗杆"));
			assertFalse("a road name wins over a point", texts.contains("公交站"));
			assertTrue(texts.contains("街"));
		}
	}

	@Test
	public void tapOnIconLabelReachesTheListener() throws Exception {
		final MapView map = map(null);
		AppDriver.await(() -> loaded(map));
		// A draw comes before the taps. The tap at 400,400 reaches no label, and the one at
		// 230,250 reaches the 天安门 label.
		AppDriver.drawnTexts(map);
		final List<HotPointReverseLookupEntity> taps = new ArrayList<HotPointReverseLookupEntity>();
		map.setHotPointReverseLookupListener(taps::add);
		tap(map, 400, 400);
		assertTrue(taps.isEmpty());
		tap(map, 230, 250);
		assertEquals(1, taps.size());
		assertEquals("天安门", taps.get(0).getText());
		// The reported point must equal the projection of pixel 228,248, two pixels up and left of
		// the tap at 230,250, down to the last E6 unit.
		GeoPoint expected = map.getProjection().fromPixels(228, 248);
		assertEquals(expected.getLatitudeE6(), taps.get(0).getPoint().getLatitudeE6());
		assertEquals(expected.getLongitudeE6(), taps.get(0).getPoint().getLongitudeE6());
	}

	/**
	 * A down and an up at the same spot, 10 ms apart, make one tap.
	 */
	private static void tap(MapView map, int x, int y) {
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
	}
}
