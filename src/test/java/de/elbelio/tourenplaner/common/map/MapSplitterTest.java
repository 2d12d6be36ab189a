/*
 * Checks that dynamic splitting with a limit of 10 loses no landmark when 11 places share one
 * position and cannot be separated by further splits. The landmark counts of all returned nodes
 * must add up to 11.
 */
package de.elbelio.tourenplaner.common.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MapSplitterTest {

	@Test
	void dynamicSplitKeepsMorePlacesThanTheLimitAtOnePosition() {
		List<Landmark> places = new ArrayList<>();
		for (int i = 0; i < 11; i++)
			places.add(new Ort(new Position3D(10.5, 46.5)));
		MapSplitter root = new MapSplitter(new Extent(new Position3D(10, 46), new Position3D(11, 47)), List.of(), places);

		List<MapSplitter> nodes = root.toDynamicSplits(10);

		assertEquals(11, nodes.stream().mapToInt(node -> node.landmarks.size()).sum());
	}
}
