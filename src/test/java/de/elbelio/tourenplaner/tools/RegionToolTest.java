/*
 * Tests RegionTool on a per-test in-memory sample database, driven the same way as in
 * PathToolTest: the connection and a statement are set on the tool, then evaluateArgs and process
 * run. The setregion tests reset the Region column of a pass, a place and a path. They then check
 * the region IDs the tool writes back, each as ;id; with the pairs placed side by side. The KML
 * test writes into a JUnit temporary folder passed as -kmlroot.
 */
package de.elbelio.tourenplaner.tools;

import static de.elbelio.tourenplaner.tools.SampleDatabase.update;
import static de.elbelio.tourenplaner.tools.SampleDatabase.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RegionTool ueber die Beispieldaten, so wie main es nach dem Verbinden aufruft: evaluateArgs, process */
class RegionToolTest {

	/**
	 * JUnit creates a new empty folder for each test and removes it afterwards.
	 */
	@TempDir
	File tmp;

	static int dbCount = 0;
	Connection con;

	@BeforeEach
	void database() throws Exception {
		con = SampleDatabase.create("regiontool" + (++dbCount));
	}

	@AfterEach
	void close() throws Exception {
		con.close();
	}

	private void run(String... args) throws Exception {
		RegionTool tool = new RegionTool();
		tool.con = con;
		tool.stmt = con.createStatement();
		tool.evaluateArgs(args);
		tool.process();
	}

	@Test
	void setregionAssignsTheRegionsWhoseBoundaryContainsTheObject() throws Exception {
		// The wrong region 99, NULL and NULL are set first, so only the tool's own lookup can
		// produce the expected values.
		update(con, "UPDATE Paesse SET Region = ';99;' WHERE PassID = 108",
				"UPDATE Orte SET Region = NULL WHERE OrtsID = 2000001",
				"UPDATE Wege SET Region = NULL WHERE ID = 22");

		run("-mode:setregion");

		// Each region is stored as ;id;, so a path lying in two regions gets ;20;;9;, with the
		// pairs appended.
		assertEquals(";20;", value(con, "SELECT Region FROM Paesse WHERE PassID = 108"));
		assertEquals(";7;", value(con, "SELECT Region FROM Orte WHERE OrtsID = 2000001"));
		// Prad - Muestair liegt in Suedtirol und Graubuenden
		assertEquals(";20;;9;", value(con, "SELECT Region FROM Wege WHERE ID = 22"));
	}

	@Test
	void noregionFilterLeavesAssignedObjectsAlone() throws Exception {
		// An empty string counts as no region under the noregion filter and is filled with ;7;,
		// while the pass that already holds ;99; is skipped.
		update(con, "UPDATE Paesse SET Region = ';99;' WHERE PassID = 108",
				"UPDATE Orte SET Region = '' WHERE OrtsID = 2000001");

		run("-mode:setregion", "-objectfilter:noregion");

		assertEquals(";99;", value(con, "SELECT Region FROM Paesse WHERE PassID = 108"));
		assertEquals(";7;", value(con, "SELECT Region FROM Orte WHERE OrtsID = 2000001"));
	}

	@Test
	void resetnonexistingregionsClearsPathsOfDeletedRegions() throws Exception {
		// Region 150 is the deleted one here, so path 3 is cleared completely rather than trimmed
		// to ;7;, while path 4 keeps its ;7;.
		update(con, "UPDATE Wege SET Region = ';7;;150;' WHERE ID = 3");

		run("-mode:resetnonexistingregions");

		assertNull(value(con, "SELECT Region FROM Wege WHERE ID = 3"));
		assertEquals(";7;", value(con, "SELECT Region FROM Wege WHERE ID = 4"));
	}

	@Test
	void writeborderkmlWritesOneFilePerTable() throws Exception {
		// kmlroot ends in a separator so that the three files land inside tmp.
		run("-mode:writeborderkml", "-kmlroot:" + tmp.getPath() + File.separator);

		String regions = Files.readString(new File(tmp, "Regionen.kml").toPath());
		assertTrue(regions.contains("<name>Graubuenden</name>") && regions.contains("<name>Suedtirol</name>"), regions);
		// Boundary points are written as lon,lat pairs separated by spaces.
		assertTrue(regions.contains("10.00,46.56 10.18,46.60"), regions);
		assertTrue(Files.readString(new File(tmp, "Border.kml").toPath()).contains("<name>Italien - Schweiz</name>"));
		assertTrue(Files.readString(new File(tmp, "Seen.kml").toPath()).contains("<name>Lago di Livigno</name>"));
	}
}
