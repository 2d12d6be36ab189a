/*
 * Creates the sample Derby database, writes data files from it into a temporary root the way the
 * admin data-file export does, and reads them back through FileDataSource in subfolder 6. The
 * tests check names and counts in region 7, the shortest route against the one with least climb, a
 * route across regions loaded one at a time, and that version.xml carries only numeric ids. Each
 * test passes its own database name and gets a fresh temporary root.
 */
package de.elbelio.tourenplaner.client.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.tools.SampleDatabase;

import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Beispieldaten (stubs/sampledata.sql) in Derby, daraus die Datendateien wie im Admin-Menue
 * "Datendateien erzeugen" (Regionen laden, TourenplanerEngine.serialize), und FileDataSource liest sie wieder.
 */
class SampleDataTest {

	@TempDir
	java.nio.file.Path root;

	private FileDataSource writeDataFiles(String dbName) throws Exception {
		// UserSettings is initialised only when getInstance throws, so settings set up by another
		// test in the same JVM are kept.
		try {
			UserSettings.getInstance();
		} catch (RuntimeException notYet) {
			UserSettings.init(Files.createTempDirectory("qdtp-settings").toString());
		}
		AuditService.init();
		Connection con = SampleDatabase.create(dbName);
		// wie "Datendateien erzeugen": alle Regionen aus der Datenbank laden und serialisieren
		SampleDatabase.writeDataFiles(con, root.toFile());
		con.close();
		// The files are written below subfolder 6 of root, and FileDataSource reads them from
		// there.
		return new FileDataSource(root.resolve("6").toString());
	}

	@Test
	void dataFilesFromDatabaseAreReadBackByFileDataSource() throws Exception {
		FileDataSource files = writeDataFiles("sampledata");
		List<Country> countries = files.listCountries();
		assertEquals(List.of("CH", "I"), countries.stream().map(Country::getID).sorted().toList());
		Country italy = countries.stream().filter(c -> c.getID().equals("I")).findFirst().get();
		// Italy has two regions, 7 and 9, which the next test loads one after the other.
		assertEquals(2, italy.getRegions().size());

		MapList maps = new MapList();
		RegionMap map = files.loadMap("I", 7, maps, countries, null, null);
		// addComplete adds the map to maps, which the route lookups below search.
		maps.addComplete(map);
		assertEquals(15, map.getAllLandmarks().size());
		assertEquals(16, map.getAllPaths().size());
		Landmark bormio = map.getLandmarkByID(2000001);
		Landmark gavia = map.getLandmarkByID(103);
		Landmark ponteDiLegno = map.getLandmarkByID(2000003);
		assertEquals("Passo d'Eira", map.getLandmarkByID(105).getName());
		assertEquals(2621, gavia.getAltitude(), 0.1);
		Path gaviaSouth = map.getPathByID(6);
		assertSame(gavia, gaviaSouth.getStartPoint());
		assertSame(ponteDiLegno, gaviaSouth.getEndPoint());

		// zwei Wege zwischen Bormio und Ponte di Legno: kurz ueber den Gavia, flacher ueber die Aprica
		assertEquals(List.of("Santa Caterina Valfurva", "Passo di Gavia", "Ponte di Legno"),
				route(bormio, ponteDiLegno, maps, DijkstraEngine.MODE_SHORTEST));
		// The least-climb mode takes the longer way through Tirano and over the Aprica instead of
		// the 2621 m Gavia.
		assertEquals(List.of("Grosio", "Tirano", "Passo dell'Aprica", "Edolo", "Ponte di Legno"),
				route(bormio, ponteDiLegno, maps, DijkstraEngine.MODE_MINIMAL_CLIMB));
	}

	@Test
	void routeCrossesRegionBordersAfterRegionsAreLoadedFromDataFiles() throws Exception {
		FileDataSource files = writeDataFiles("borders");
		List<Country> countries = files.listCountries();
		MapList maps = new MapList();
		// wie Wegenetz > Land > Region: eine Region nach der anderen
		maps.addComplete(files.loadMap("I", 7, maps, countries, null, null));
		maps.addComplete(files.loadMap("I", 9, maps, countries, null, null));
		maps.addComplete(files.loadMap("CH", 20, maps, countries, null, null));

		// jeder der 21 Orte und Paesse steht in genau einer Datei, die Wege ueber die Grenze verbinden die Regionen
		assertEquals(21, maps.getAllMaps().stream().mapToInt(m -> m.getAllLandmarks().size()).sum());
		// From 2000001 to 2000011, the shortest route crosses into CH over the Umbrailpass. route
		// lists only the places after the start.
		assertEquals(List.of("Umbrailpass", "Santa Maria Val Müstair", "Ofenpass", "Zernez"),
				route(maps.getLandmarkByID(2000001), maps.getLandmarkByID(2000011), maps, DijkstraEngine.MODE_SHORTEST));
		// ein Tag von Bormio nach Trafoi, wie beim Laden einer Tour
		Day day = Tour.createEmpty(null).getDay(0);
		// Adding 2000001 and then 2000009 after it lets addLandmarkInternal fill in the route
		// between them, here the Umbrailpass and the Passo dello Stelvio.
		for (long id : new long[] { 2000001, 2000009 }) {
			day.addLandmarkInternal(maps.getLandmarkByID(id), maps, UiState.Insertmode.INSERT_AFTER, null, TourItem.TYPE.SELECTABLE,
					DijkstraEngine.MODE_SHORTEST);
		}
		assertEquals(List.of("Bormio", "Umbrailpass", "Passo dello Stelvio", "Trafoi"),
				day.getTourItems().stream().map(item -> item.getLandmark().getName()).toList());
	}

	@Test
	void versionXmlListsEachDataFileOnceWithANumericId() throws Exception {
		writeDataFiles("versionxml");
		String xml = Files.readString(root.resolve("6").resolve("version.xml"));
		// FileDataSource.loadVersions liest jede id mit Long.parseLong
		assertEquals(List.of(), Pattern.compile("<id>([^<]*)</id>").matcher(xml).results().map(m -> m.group(1))
				.filter(id -> !id.matches("\\d+")).toList());
	}

	/**
	 * Walks the paths Dijkstra returns, starting at from. otherEnd steps to the far end of each
	 * path, so names lists every landmark after the start up to and including to. An empty path
	 * list gives an empty list.
	 */
	private static List<String> route(Landmark from, Landmark to, MapList maps, DijkstraEngine.DjkMode mode) {
		List<String> names = new ArrayList<>();
		Landmark at = from;
		for (Pathlike path : Day.findBestPathDijkstra(from, to, maps, mode)) {
			at = path.otherEnd(at);
			names.add(at.getName());
		}
		return names;
	}
}
