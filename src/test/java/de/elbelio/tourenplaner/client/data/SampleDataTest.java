package de.elbelio.tourenplaner.client.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.tools.SampleDatabase;

import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Beispieldaten (stubs/sampledata.sql) in Derby, daraus die Datendateien wie im Admin-Menue
 * "Datendateien erzeugen" (Regionen laden, TourenplanerEngine.serialize), und FileDataSource liest sie wieder.
 */
class SampleDataTest {

	@TempDir
	java.nio.file.Path root;

	@Test
	void dataFilesFromDatabaseAreReadBackByFileDataSource() throws Exception {
		try {
			UserSettings.getInstance();
		} catch (RuntimeException notYet) {
			UserSettings.init(Files.createTempDirectory("qdtp-settings").toString());
		}
		AuditService.init();
		Connection con = SampleDatabase.create("sampledata");
		// wie "Datendateien erzeugen": alle Regionen aus der Datenbank laden und serialisieren
		SampleDatabase.writeDataFiles(con, root.toFile());
		con.close();

		FileDataSource files = new FileDataSource(root.resolve("6").toString());
		List<Country> countries = files.listCountries();
		assertEquals(List.of("CH", "I"), countries.stream().map(Country::getID).sorted().toList());
		Country italy = countries.stream().filter(c -> c.getID().equals("I")).findFirst().get();
		assertEquals(2, italy.getRegions().size());

		MapList maps = new MapList();
		RegionMap map = files.loadMap("I", 7, maps, countries, null, null);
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
		assertEquals(List.of("Grosio", "Tirano", "Passo dell'Aprica", "Edolo", "Ponte di Legno"),
				route(bormio, ponteDiLegno, maps, DijkstraEngine.MODE_MINIMAL_CLIMB));
	}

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
