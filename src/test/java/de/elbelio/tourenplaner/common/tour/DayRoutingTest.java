/*
 * Tests Day routing with Dijkstra and Path geometry on a small RegionMap that network rebuilds
 * before each test. Seven landmarks are placed. A and B are joined by three two-leg roads, plus a
 * place with no roads and a one-way dead end leaving A, and the map is put into the MapList that
 * findBestPathDijkstra and addLandmarkInternal search. route follows the returned paths from A
 * with otherEnd to list the landmarks passed.
 */
package de.elbelio.tourenplaner.common.tour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.StatusOrTourItem;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.map.SplitLandmark;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Routing ueber ein kleines Wegenetz von A (100 m) nach B (100 m), je Modus ein anderer Weg:
 * ueber den Pass P (600 m): kurz und steil; ueber F (100 m): lang und flach;
 * ueber M (250 m): mittellang mit maessiger Steigung, mit den voreingestellten Geschwindigkeiten der schnellste.
 */
class DayRoutingTest {

	MapList maps;
	Landmark a, b, p, f, m, lonely, dead;
	/**
	 * Each path gets the next id from 100 up. The counter starts fresh with each test instance.
	 */
	long nextPathId = 100;

	@BeforeAll
	static void settings() throws Exception {
		// The settings are created in a temp folder if no other test has done so.
		try {
			UserSettings.getInstance();
		} catch (RuntimeException notYet) {
			UserSettings.init(Files.createTempDirectory("qdtp-settings").toString());
		}
	}

	@BeforeEach
	void network() {
		RegionMap map = new RegionMap(new Region(1, "Test"), "test");
		// Arguments are id, longitude, latitude and height. P and M lie between A and B, while F
		// lies 0.3° east, which makes its road the long one.
		a = ort(1, 10.0, 47.0, 100);
		b = ort(2, 10.0, 47.1, 100);
		p = pass(3, 10.0, 47.05, 600);
		f = ort(4, 10.3, 47.05, 100);
		m = ort(5, 10.05, 47.05, 250);
		lonely = ort(6, 11.0, 48.0, 100);
		dead = ort(7, 9.9, 47.0, 100);
		for (Landmark mark : new Landmark[] { a, b, p, f, m, lonely, dead })
			map.addPermanentLandmark(mark);
		path(map, a, p);
		path(map, p, b);
		path(map, a, f);
		path(map, f, b);
		path(map, a, m);
		path(map, m, b);
		path(map, a, dead).setOneWay((short) 1); // eine Sackgasse, nur von A aus befahrbar
		maps = new MapList();
		// addComplete makes the map searchable for routing.
		maps.addComplete(map);
	}

	Ort ort(long id, double lon, double lat, int hoehe) {
		// The height goes into the position and also into setAltitude.
		Ort ort = new Ort(new Position3D(lon, lat, hoehe));
		ort.setAltitude(hoehe);
		ort.setId(id);
		return ort;
	}

	Pass pass(long id, double lon, double lat, int hoehe) {
		Pass pass = new Pass(lon, lat, hoehe);
		pass.setAltitude(hoehe);
		pass.setId(id);
		return pass;
	}

	/**
	 * The path is registered at both landmarks so routing can leave from either end. It has no
	 * intermediate coordinates, so its points are just its two ends.
	 */
	Path2 path(RegionMap map, Landmark start, Landmark end) {
		Path2 path = new Path2();
		path.setId(nextPathId++);
		path.setStartID(start.getId());
		path.setEndID(end.getId());
		path.setStartPoint(start);
		path.setEndPoint(end);
		start.registerPath(path);
		end.registerPath(path);
		path.setKoordinaten("");
		map.addPermanentPath(path);
		return path;
	}

	List<Landmark> route(DijkstraEngine.DjkMode mode) {
		List<Landmark> marks = new ArrayList<>();
		Landmark at = a;
		marks.add(at);
		// otherEnd returns the far end from the current landmark, e.g. paths A–P and P–B give [A,
		// P, B].
		for (Pathlike path : Day.findBestPathDijkstra(a, b, maps, mode)) {
			at = path.otherEnd(at);
			marks.add(at);
		}
		return marks;
	}

	@Test
	void pointsOfAPathSplitAtAPointOnItAreItsOwnAndReadOnly() {
		// A separate map holds the road A–P, and it is split at latitude 47.025, midway between A
		// and P.
		Path2 road = path(new RegionMap(new Region(2, "Split"), "split"), a, p);
		List<Position3D> toStart = new SplitLandmark(10.0, 47.025, road, road.getLaenge() * 500).pathToStart().getPoints();
		// The split part toward the start does not reach P, and its point list is read-only.
		assertFalse(toStart.contains(p.getPosition()));
		assertThrows(UnsupportedOperationException.class, () -> toStart.add(a.getPosition()));
		// The original road keeps its own two points.
		assertEquals(List.of(a.getPosition(), p.getPosition()), road.getPoints());
	}

	@Test
	void eachModeTakesItsRoad() {
		assertEquals(List.of(a, p, b), route(DijkstraEngine.MODE_SHORTEST));
		assertEquals(List.of(a, f, b), route(DijkstraEngine.MODE_MINIMAL_CLIMB));
		assertEquals(List.of(a, m, b), route(DijkstraEngine.MODE_FASTEST));
	}

	@Test
	void gradientProfileRatesTheShortLastSectionLikeTheOthers() {
		// 150 m and 30 m at 10 %: one full 100 m section and an 80 m rest
		Path path = new Path2();
		path.setKoordinaten("10.0,47.0,100 10.0,47.00135,115 10.0,47.00162,118");
		// The arguments 0.18 and 0.1 and the false flag are passed as given. Element [1] of each
		// section is checked as the gradient in percent.
		List<double[]> sections = path.getGradientProfile(0.18, null, 0.1, false);

		// The short rest must get its own section, rated like the full one.
		assertEquals(2, sections.size());
		assertEquals(10.0, sections.get(0)[1], 0.2);
		assertEquals(10.0, sections.get(1)[1], 0.2);
	}

	@Test
	void climbDistanceOverAStraightLineIsInKilometres() {
		// ohne Routing (Luftlinie) von A (100 m) zum Pass P (600 m): die halbe Steigung liegt auf diesem Stueck
		Day day = Tour.createEmpty(null).getDay(0);
		// DjkMode.none joins the two points by a straight line instead of a road.
		day.addLandmarkInternal(a, maps, UiState.Insertmode.INSERT_AFTER, null, TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.none);
		day.addLandmarkInternal(p, maps, UiState.Insertmode.INSERT_AFTER, null, TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.none).commitOrAbort(day);

		// The climb distance for 250 m is compared with the length of the leg before item 1, the
		// A–P line, to 0.001.
		assertEquals(day.getTourItems().get(1).getPathBefore().getLaenge(), day.getClimbDistance(250), 0.001);
	}

	@Test
	void insertIntoDayRoutesAndCommitMakesItCurrent() {
		Day day = Tour.createEmpty(null).getDay(0);
		// With minimal climb, inserting B after A routes over the flat road through F.
		day.addLandmarkInternal(a, maps, UiState.Insertmode.INSERT_AFTER, null, TourItem.TYPE.SELECTABLE, DijkstraEngine.MODE_MINIMAL_CLIMB);
		StatusOrTourItem res = day.addLandmarkInternal(b, maps, UiState.Insertmode.INSERT_AFTER, null, TourItem.TYPE.SELECTABLE, DijkstraEngine.MODE_MINIMAL_CLIMB);

		assertSame(StatusOrTourItem.InsertStatus.OK, res.status());
		List<Landmark> marks = new ArrayList<>();
		for (TourItem ti : day.getTourItems())
			marks.add(ti.getLandmark());
		assertEquals(List.of(a, f, b), marks);
		// F was added by routing and is marked GENERATED, not SELECTABLE.
		assertSame(TourItem.TYPE.GENERATED, day.getTourItems().get(1).getType());

		// Until the commit the day does not take the result as current.
		res.commitOrAbort(day);
		assertSame(res.asTourItem(), day.getCur());
	}

	@Test
	void insertWithoutConnectionReportsNoPathAndLeavesDay() {
		Day day = Tour.createEmpty(null).getDay(0);
		day.addLandmarkInternal(a, maps, UiState.Insertmode.INSERT_AFTER, null, TourItem.TYPE.SELECTABLE, DijkstraEngine.MODE_SHORTEST);
		// Nothing connects to that place, so routing finds no path.
		StatusOrTourItem res = day.addLandmarkInternal(lonely, maps, UiState.Insertmode.INSERT_AFTER, null, TourItem.TYPE.SELECTABLE, DijkstraEngine.MODE_SHORTEST);

		assertSame(StatusOrTourItem.InsertStatus.NOPATH, res.status());
		assertNull(res.asTourItem());
		// The day keeps only A.
		assertEquals(1, day.getTourItems().size());
	}

	@Test
	void insertWithoutRoadToTheNextWaypointReportsItAndLeavesDay() {
		Day day = Tour.createEmpty(null).getDay(0);
		day.addLandmarkInternal(a, maps, UiState.Insertmode.INSERT_AFTER, null, TourItem.TYPE.SELECTABLE, DijkstraEngine.MODE_MINIMAL_CLIMB);
		day.addLandmarkInternal(b, maps, UiState.Insertmode.INSERT_AFTER, null, TourItem.TYPE.SELECTABLE, DijkstraEngine.MODE_MINIMAL_CLIMB);
		// A ist noch der markierte Wegpunkt; von der Einbahn-Sackgasse hinter A fuehrt kein Weg weiter nach B
		StatusOrTourItem res = day.addLandmarkInternal(dead, maps, UiState.Insertmode.INSERT_AFTER, null, TourItem.TYPE.SELECTABLE, DijkstraEngine.MODE_MINIMAL_CLIMB);

		assertSame(StatusOrTourItem.InsertStatus.NONEXTPATH, res.status());
		List<Landmark> marks = new ArrayList<>();
		for (TourItem ti : day.getTourItems())
			marks.add(ti.getLandmark());
		// The day is unchanged: A, F, B.
		assertEquals(List.of(a, f, b), marks);
	}
}
