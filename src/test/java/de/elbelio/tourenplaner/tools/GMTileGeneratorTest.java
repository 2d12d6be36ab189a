/*
 * A static setup writes the sample data twice. The original data files go under the temporary
 * folder, and in a "changed" folder pass 106 has a new latitude. One test draws tiles from the
 * changed data through GMTileGenerator.main, and another draws them for a hand-built map that
 * holds only a place. A third builds delta tiles for region 7 through GMTileSynchronizer and
 * GMTileSynchronizingThread. Tiles are expected under zoomN/x/y.png. Tests that drive the
 * generator directly shut down the WriteAggregator and wait for its pool before checking files.
 */
package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GMTileGenerator und GMTileSynchronizer: Kacheln aus den Datendateien der Beispieldaten, und Delta-Kacheln
 * fuer eine Region, in der sich ein Pass (Mortirolo) verschoben hat.
 */
class GMTileGeneratorTest {

	@TempDir
	static File tmp;

	static File data, changed;

	@BeforeAll
	static void dataFiles() throws Exception {
		// die Werkzeuge nehmen ihren Datenordner (-data:) auch als Ordner der Einstellungen: hier die geaenderten Daten
		File changedRoot = new File(tmp, "changed");
		changedRoot.mkdir();
		changed = new File(changedRoot, "6");
		UserSettings.init(changed.getPath());
		AuditService.init();
		Connection con = SampleDatabase.create("tiles");
		// data keeps the folder of the unchanged files, which the delta test copies as its
		// reference.
		data = SampleDatabase.writeDataFiles(con, tmp);
		// The update runs only after the first write, so the two data sets differ just in the
		// position of pass 106.
		SampleDatabase.update(con, "UPDATE Paesse SET Latitude = 46.2300 WHERE PassID = 106");
		SampleDatabase.writeDataFiles(con, changedRoot);
		con.close();
	}

	@Test
	void tilesAreWrittenForEveryZoomLevelUpToTheGivenOne() throws Exception {
		File out = new File(tmp, "tiles");

		GMTileGenerator.main(new String[] { "-data:" + changed.getPath(), "-out:" + out.getPath(), "-zoom:10" });

		// Zoomstufe 10: Mortirolo in Kachel 541/363, Livigno in 540/362
		assertEquals(256, ImageIO.read(new File(out, "zoom10/541/363.png")).getWidth());
		assertTrue(new File(out, "zoom10/540/362.png").exists());
		// Each zoom level up halves x and y. 540/362 and 541/363 both lead to 270/181 at zoom 9,
		// and after nine halvings to 1/0 at zoom 1.
		assertTrue(new File(out, "zoom9/270/181.png").exists());
		assertTrue(new File(out, "zoom1/1/0.png").exists());
		// File.list returns null for a folder that does not exist, so zoom11 has to be present yet
		// empty for this line to pass.
		assertFalse(new File(out, "zoom11").list().length > 0);
	}

	@Test
	void tilesAboveAPlaceOfARegionWithoutRoadsAreWrittenToo() throws Exception {
		File out = new File(tmp, "placeonly");
		GMTileGenerator.WriteAggregator writeAggregator = new GMTileGenerator.WriteAggregator();
		GMTileGenerator generator = new GMTileGenerator(writeAggregator);
		generator.evaluateArgs(new String[] { "-data:" + changed.getPath(), "-out:" + out.getPath(), "-zoom:10" });
		Ort livigno = new Ort(new Position3D(10.1356, 46.5386, 1816));
		livigno.setName("Livigno");
		RegionMap map = new RegionMap(new Region(7, "Lombardei"), "");
		map.addLandmark(livigno);

		generator.findAffectedTiles(List.of(map), false);
		// Writing happens on the aggregator's pool: shutdownWriter, then waiting up to 10 s, lets
		// queued writes finish before the files are checked.
		writeAggregator.shutdownWriter();
		writeAggregator.writerPool.awaitTermination(10, TimeUnit.SECONDS);

		// Livigno in Kachel 540/362 der Zoomstufe 10 und in ihren Eltern
		assertTrue(new File(out, "zoom10/540/362.png").exists());
		assertTrue(new File(out, "zoom9/270/181.png").exists());
		assertTrue(new File(out, "zoom1/1/0.png").exists());
	}

	@Test
	void changedRegionGetsDeltaTilesAndBecomesTheReference() throws Exception {
		File ref = new File(tmp, "ref");
		ref.mkdir();
		// The original data files become the reference state that the changed region is compared
		// against.
		for (File file : data.listFiles()) {
			Files.copy(file.toPath(), new File(ref, file.getName()).toPath());
		}
		File delta = new File(tmp, "delta");
		String[] args = { "-data:" + changed.getPath(), "-refdata:" + ref.getPath(), "-newdata:" + changed.getPath(),
				"-out:" + delta.getPath(), "-zoom:10" };
		// wie GMTileSynchronizer.main: die neuen Daten laden, dann je geaenderter Region ein GMTileSynchronizingThread
		GMTileSynchronizer.evaluateArgs(args);
		GMTileGenerator.WriteAggregator writeAggregator = new GMTileGenerator.WriteAggregator();
		GMTileGenerator generator = new GMTileGenerator(writeAggregator);
		generator.evaluateArgs(args);
		generator.initData();

		// run is called directly, not start, so the synchronisation completes on the test thread
		// before the writer is shut down.
		new GMTileSynchronizingThread("7", ref.getPath() + File.separator, changed.getPath() + File.separator, args, writeAggregator).run();
		writeAggregator.shutdownWriter();
		writeAggregator.writerPool.awaitTermination(10, TimeUnit.SECONDS);

		// der Mortirolo liegt in Kachel 541/363 (und ihren Eltern), Livigno (540/362) ist unveraendert
		assertTrue(new File(delta, "zoom10/541/363.png").exists());
		assertTrue(new File(delta, "zoom9/270/181.png").exists());
		// Livigno did not move, so its zoom-10 tile must not appear among the delta tiles.
		assertFalse(new File(delta, "zoom10/540/362.png").exists());
		// After the run, the reference 7.gz must equal the changed one, meaning the changed region
		// has become the new reference.
		assertArrayEquals(Files.readAllBytes(new File(changed, "7.gz").toPath()), Files.readAllBytes(new File(ref, "7.gz").toPath()));
	}
}
