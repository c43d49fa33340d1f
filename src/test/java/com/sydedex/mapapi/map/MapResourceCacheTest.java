/*
 * Tests how MapResourceCache reuses slots, counts hits, expires entries and behaves with no slots,
 * using 4×4 bitmaps. The put helper sleeps a millisecond first so that each entry gets its own
 * time and the least-used order is certain.
 */
package com.sydedex.mapapi.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapResourceCacheTest {

	private static int put(MapResourceCache cache, String key) throws InterruptedException {
		Thread.sleep(1);
		return cache.putBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565), key);
	}

	private static void assertCached(MapResourceCache cache, String cached, String gone) {
		for (char key : cached.toCharArray()) {
			assertTrue(key + " is cached", cache.findIndex(String.valueOf(key)) >= 0);
		}
		for (char key : gone.toCharArray()) {
			assertEquals(key + " is gone", -1, cache.findIndex(String.valueOf(key)));
		}
	}

	@Test
	public void oneScanReleasesTheLeastUsedDistinctEntries() throws Exception {
		// Once a to d fill the four slots, e's put frees two entries at once, a and b, and f then
		// takes b's slot.
		MapResourceCache cache = new MapResourceCache(4, 2, false, 0);
		for (String key : new String[] { "a", "b", "c", "d", "e", "f" }) {
			put(cache, key);
		}
		// e's put released a and b together, so f took b's slot
		assertCached(cache, "cdef", "ab");
		Thread.sleep(1);
		cache.findIndex("c"); // a hit makes c the most recently used
		put(cache, "g");
		// After the hit on c, g's put frees the two least recently used of c, d, e and f, which
		// are d and e.
		assertCached(cache, "cfg", "de");
	}

	@Test
	public void entriesExpire() throws Exception {
		// With expiry on and 50 as the limit, the entry is gone after 80 ms; the empty key is
		// never found.
		MapResourceCache cache = new MapResourceCache(2, 1, true, 50);
		put(cache, "a");
		assertTrue(cache.findIndex("a") >= 0);
		Thread.sleep(80);
		assertEquals(-1, cache.findIndex("a"));
		assertEquals(-1, cache.findIndex(""));
	}

	@Test
	public void aCacheWithNoSlotsStoresNothing() throws Exception {
		// With zero slots, putBitmap returns -1.
		assertEquals(-1, put(new MapResourceCache(0, 2, false, 0), "a"));
	}
}
