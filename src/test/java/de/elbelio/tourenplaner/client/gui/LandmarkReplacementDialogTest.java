/*
 * Tests the static landmark replacement routines against a new in-memory Derby database for each
 * test. The database is built from the schema resource and seeded with one pass, two places and
 * two roads that touch the place being replaced. Each test calls a routine with a null parent
 * component and reads single values back through the query helper. The checks cover road
 * endpoints, deleted rows and the replacement log.
 */
package de.elbelio.tourenplaner.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LandmarkReplacementDialogTest {

	/**
	 * Incremented per database name so each test gets its own empty in-memory database; reusing a
	 * name would find tables and rows left by an earlier test in the same JVM.
	 */
	private static int dbCount = 0;
	private Connection con;
	private Statement stmt;

	@BeforeEach
	void createDatabase() throws Exception {
		con = DriverManager.getConnection("jdbc:derby:memory:landmarkrepl" + (dbCount++) + ";create=true");
		stmt = con.createStatement();
		try (InputStream in = getClass().getResourceAsStream("/de/elbelio/tourenplaner/schema.sql")) {
			// The schema is split at every semicolon; "(?m)" lets ^ and $ match at each line so
			// all "--" comment lines are stripped before the emptiness check, and pieces with
			// nothing left are not executed.
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
					stmt.execute(sql);
				}
			}
		}
		// Road 5 ends at place 2000001 and road 6 starts there, so a replacement has to rewrite
		// both an EndID and a StartID; the place's region ";7;" is later expected on a created
		// pass.
		stmt.executeUpdate("INSERT INTO Paesse (PassID, Passname, Longitude, Latitude, Hoehe) VALUES (100, 'Passo di Gavia', 10.49, 46.34, 2621)");
		stmt.executeUpdate("INSERT INTO Orte (OrtsID, Ortsname, Longitude, Latitude, Hoehe, Region) VALUES (2000001, 'Gavia', 10.49, 46.34, 2620, ';7;')");
		stmt.executeUpdate("INSERT INTO Orte (OrtsID, Ortsname, Longitude, Latitude) VALUES (2000002, 'Ponte di Legno', 10.51, 46.26)");
		stmt.executeUpdate("INSERT INTO Wege (ID, StartID, EndID) VALUES (5, 2000002, 2000001)");
		stmt.executeUpdate("INSERT INTO Wege (ID, StartID, EndID) VALUES (6, 2000001, 2000003)");
	}

	@AfterEach
	void close() throws Exception {
		con.close();
	}

	/**
	 * Returns the first column of the first row as a string, or null when there is no row, so
	 * counts are compared as text such as "0".
	 */
	private String query(String sql) throws Exception {
		try (ResultSet rset = stmt.executeQuery(sql)) {
			return rset.next() ? rset.getString(1) : null;
		}
	}

	@Test
	void replacesLandmarkInRoadsAndRecordsIt() throws Exception {
		// Pass 100 already exists; afterwards both road ends point to 100, the start of road 5 is
		// untouched, the old place row is gone and a LandmarkReplacements row maps 2000001 to 100.
		assertTrue(LandmarkReplacementDialog.replaceLandmarks(null, con, 2000001, 100, true, "", ""));

		assertEquals("100", query("SELECT EndID FROM Wege WHERE ID = 5"));
		assertEquals("100", query("SELECT StartID FROM Wege WHERE ID = 6"));
		assertEquals("2000002", query("SELECT StartID FROM Wege WHERE ID = 5"));
		assertEquals("0", query("SELECT COUNT(*) FROM Orte WHERE OrtsID = 2000001"));
		assertEquals("100", query("SELECT newID FROM LandmarkReplacements WHERE oldID = 2000001"));
	}

	@Test
	void createsMissingNewLandmarkFromOldOne() throws Exception {
		// ID 101 has no row yet, so a pass is created with the old place's name and region, road 5
		// is redirected to it, and no replacement row is written in this call.
		assertTrue(LandmarkReplacementDialog.replaceLandmarks(null, con, 2000001, 101, false, "", ""));

		assertEquals("Gavia", query("SELECT Passname FROM Paesse WHERE PassID = 101"));
		assertEquals(";7;", query("SELECT Region FROM Paesse WHERE PassID = 101"));
		assertEquals("101", query("SELECT EndID FROM Wege WHERE ID = 5"));
		assertEquals("0", query("SELECT COUNT(*) FROM LandmarkReplacements"));
	}

	@Test
	void unknownOldLandmarkChangesNothing() throws Exception {
		// An old ID without a row makes the routine return false, and the replacement table stays
		// empty.
		assertFalse(LandmarkReplacementDialog.replaceLandmarks(null, con, 2000009, 100, true, "", ""));
		assertEquals("0", query("SELECT COUNT(*) FROM LandmarkReplacements"));
	}

	@Test
	void removeDuplicateKeepsThePass() throws Exception {
		// Keeps pass 100 as its single row, redirects road 5 to it and deletes the duplicate
		// place.
		assertTrue(LandmarkReplacementDialog.removeDuplicate(null, con, 2000001, 100));

		assertEquals("100", query("SELECT EndID FROM Wege WHERE ID = 5"));
		assertEquals("1", query("SELECT COUNT(*) FROM Paesse WHERE PassID = 100"));
		assertEquals("0", query("SELECT COUNT(*) FROM Orte WHERE OrtsID = 2000001"));
	}
}
