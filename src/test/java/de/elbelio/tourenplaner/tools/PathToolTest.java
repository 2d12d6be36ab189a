/*
 * Tests PathTool against a fresh in-memory copy of the sample database in each test. Each test
 * prepares rows with update, drives the tool through run and reads the results back as strings
 * with value. run puts the connection and a new statement into the tool's fields before
 * evaluateArgs and process, so the tool uses the test's database. One test instead goes through
 * main against MariaDB to show that a full run completes there.
 */
package de.elbelio.tourenplaner.tools;

import static de.elbelio.tourenplaner.tools.SampleDatabase.update;
import static de.elbelio.tourenplaner.tools.SampleDatabase.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** PathTool ueber die Beispieldaten, so wie main es nach dem Verbinden aufruft: evaluateArgs, process */
class PathToolTest {

	/**
	 * Static, because JUnit creates a new instance for each test method; the counter is appended
	 * to the database name.
	 */
	static int dbCount = 0;
	Connection con;

	@BeforeEach
	void database() throws Exception {
		// The counter gives each test a new database name, e.g. pathtool1 then pathtool2, so no
		// test sees rows written by another.
		con = SampleDatabase.create("pathtool" + (++dbCount));
	}

	@AfterEach
	void close() throws Exception {
		con.close();
	}

	private void run(String... args) throws Exception {
		PathTool tool = new PathTool();
		// Setting con and stmt directly stands in for the connecting that main does; evaluateArgs
		// must run before process because it reads the mode and the options.
		tool.con = con;
		tool.stmt = con.createStatement();
		tool.evaluateArgs(args);
		tool.process();
	}

	private String ends(int pathId) throws Exception {
		// Joins the two endpoint IDs with a dash, e.g. "2000001-2000021", so the direction of a
		// split piece is checked in one assertion.
		return value(con, "SELECT StartID FROM Wege WHERE ID = " + pathId) + "-" + value(con, "SELECT EndID FROM Wege WHERE ID = " + pathId);
	}

	@Test
	void estimatelengthStoresTheLengthAlongTheSupportPoints() throws Exception {
		// Clearing every estimate first makes the NULL count below prove that the tool filled each
		// path.
		update(con, "UPDATE Wege SET LaengeGeschaetzt = NULL");

		run("-mode:estimatelength");

		// Umbrail - Stelvio: vier Stuetzpunkte, 2.26 km
		assertEquals(2.260, Double.parseDouble(value(con, "SELECT LaengeGeschaetzt FROM Wege WHERE ID = 2")), 0.001);
		assertEquals("0", value(con, "SELECT COUNT(*) FROM Wege WHERE LaengeGeschaetzt IS NULL"));
	}

	@Test
	void estimatelengthRunsToItsEndOnMariaDbThroughTheOdbcBridge() throws Exception {
		try (Connection maria = SampleDatabase.createMariaDb()) {
			update(maria, "UPDATE Wege SET LaengeGeschaetzt = NULL");
			// These properties name the same database and user that createMariaDb connected with,
			// so the count below reads what main wrote.
			System.setProperty("odbc.Elbelio.url", "jdbc:mysql://localhost:3306/tourdb_test");
			System.setProperty("odbc.Elbelio.user", "tourdb_user");
			System.setProperty("odbc.Elbelio.password", "DB_PASSWORD_PLACEHOLDER");

			PathTool.main(new String[] { "-mode:estimatelength" });

			assertEquals("0", value(maria, "SELECT COUNT(*) FROM Wege WHERE LaengeGeschaetzt IS NULL"));
		} finally {
			// main schreibt sein Protokoll unter dem festen Windows-Pfad in den aktuellen Ordner
			SampleDatabase.deleteFromCurrentFolder("C:\\Projekte\\quaeldich\\Daten\\log\\pathtool_");
		}
	}

	@Test
	void splitpathSplitsAtTheGivenPlacesAndRecordsTheNewPaths() throws Exception {
		// zwei Orte auf Stuetzpunkten des Weges 7 (Bormio - Grosio)
		update(con, "INSERT INTO Orte (OrtsID, Ortsname, Longitude, Latitude, Hoehe) VALUES (2000020, 'Sondalo', 10.33, 46.39, 940)",
				"INSERT INTO Orte (OrtsID, Ortsname, Longitude, Latitude, Hoehe) VALUES (2000021, 'Le Prese', 10.34, 46.42, 1050)");

		// Splitting path 7 at two places gives three new paths; they get IDs 25, 26 and 27, after
		// the 24 sample paths.
		run("-mode:splitpath", "-path:7", "-splitat:2000020;2000021");

		// The pieces follow the path from 2000001 to 2000006, so Le Prese (2000021) comes before
		// Sondalo (2000020) even though splitat lists Sondalo first.
		assertEquals("2000001-2000021", ends(25));
		assertEquals("2000021-2000020", ends(26));
		assertEquals("2000020-2000006", ends(27));
		// The last piece starts at Sondalo's coordinates and keeps the remaining support points;
		// heights are written back as decimals, e.g. 940.0.
		assertEquals("10.33,46.39,940.0 10.305,46.35,830.0 10.29,46.32,720.0 10.2786,46.2978,656.0",
				value(con, "SELECT Stuetzpunkte FROM Wege WHERE ID = 27"));
		String splitInto = value(con, "SELECT SplitInto FROM Wege WHERE ID = 7");
		// The IDs are sorted before comparing, so the order in which the tool writes them to
		// SplitInto does not matter.
		assertEquals(List.of("25", "26", "27"), Arrays.stream(splitInto.split(";")).sorted().toList());
	}

	@Test
	void splitpathAtAPlaceOffThePathChangesNothing() throws Exception {
		run("-mode:splitpath", "-path:8", "-splitat:2000001");

		// The count is still the 24 paths of the sample data, so no piece was added.
		assertEquals("24", value(con, "SELECT COUNT(*) FROM Wege"));
		assertNull(value(con, "SELECT SplitInto FROM Wege WHERE ID = 8"));
	}

	@Test
	void reversepathsFillsTheReversedColumn() throws Exception {
		// The heights go in as integers; the expected result has the points in reverse order with
		// heights such as 1450.0.
		update(con, "INSERT INTO REVERSEPATHS (ID, PATH) VALUES (1, '10.3708,46.4669,1225 10.38,46.478,1330 10.393,46.487,1450')");

		run("-mode:reversepaths");

		assertEquals("10.393,46.487,1450.0 10.38,46.478,1330.0 10.3708,46.4669,1225.0",
				value(con, "SELECT PATHREVERSED FROM REVERSEPATHS WHERE ID = 1"));
	}
}
