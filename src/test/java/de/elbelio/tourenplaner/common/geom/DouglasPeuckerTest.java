/*
 * Checks three ways of simplifying a polyline, all on the same L-shaped path of 21 points whose
 * first leg zigzags by ±0.001 around y=0. With tolerance 0.01 the zigzag counts as straight, so
 * only the start, the corner (10,0) and the end are kept.
 */
package de.elbelio.tourenplaner.common.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DouglasPeuckerTest {

	/** An L-shaped path: 11 points along y=0 (slightly off the line), then 10 points up to (10,10). */
	private static Path lShapedPath() {
		Path path = new Path();
		// The offset is zeroed at i=0 and i=10, so start and corner lie exactly on y=0 while
		// points 1 to 9 alternate +0.001 and -0.001; the second leg climbs from altitude 101 to
		// 110.
		for (int i = 0; i <= 10; i++) path.getPoints().add(new Position3D(i, (i % 2 == 0 ? 0.001 : -0.001) * (i % 10 == 0 ? 0 : 1), 100));
		for (int j = 1; j <= 10; j++) path.getPoints().add(new Position3D(10, j, 100 + j));
		return path;
	}

	@Test
	void drawPointsDropNearlyStraightPointsAndKeepTheCorner() {
		Path path = lShapedPath();
		List<Position3D> drawpoints = DouglasPeucker.reducePointList(path.getPoints(), 0.01, false);
		assertEquals(Arrays.asList(new Position3D(0, 0), new Position3D(10, 0), new Position3D(10, 10)), drawpoints);
		assertEquals(21, path.getPoints().size()); // the path itself is unchanged
	}

	@Test
	void reduceToMaxCountKeepsTheMostSignificantPointsInThePath() {
		Path path = lShapedPath();
		// Unlike reducePointList, this changes the path's own point list, keeping the 3 most
		// significant points.
		new DouglasPeucker().reduceToMaxCount(path, 3);
		assertEquals(Arrays.asList(new Position3D(0, 0), new Position3D(10, 0), new Position3D(10, 10)), path.getPoints());
	}

	@Test
	void reduceByFactorDropsThatShareOfPoints() {
		Path path = lShapedPath();
		// Factor 1.05 leaves 21 / 1.05 = 20 of the 21 points.
		new DouglasPeucker().reduce(path, 1.05); // "Auflösung um 5% verringern"
		assertEquals(20, path.getPoints().size());
	}
}
