/*
 * With capacity 2, reading tile 1 makes it the most recently used, so adding tile 3 evicts tile 2.
 * Keys are new Job objects each time, so the test relies on jobs for the same tile being equal
 * keys.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.queue.Job;

class ResizableMemCacheTest {

	private static Job job(int x) {
		return new Job(new Tile(x, 0, (byte) 10, 256), false);
	}

	@Test
	void leastRecentlyUsedTileIsDroppedPastCapacity() {
		ResizableMemCache cache = new ResizableMemCache(2);
		cache.put(job(1), null);
		cache.put(job(2), null);
		cache.get(job(1));
		cache.put(job(3), null);
		assertTrue(cache.containsKey(job(1)));
		assertFalse(cache.containsKey(job(2)));
		assertTrue(cache.containsKey(job(3)));
	}
}
