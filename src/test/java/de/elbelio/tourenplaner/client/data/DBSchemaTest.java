/*
 * Creates the schema from the schema.sql resource in an in-memory Derby database and inserts one
 * country, one region, one pass, one place and one road between them. It then reads them back
 * through DerbyDataSource. The connection is handed to the data source directly, without opening
 * one there. The checks cover the country and region lists, landmark names and altitude, and that
 * the road's end points are the same landmark objects the map holds.
 */
package de.elbelio.tourenplaner.client.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

class DBSchemaTest {

	/** Legt das Schema aus schema.sql in einer neuen Derby-Datenbank im Speicher an */
	static Connection createDatabase(String name) throws Exception {
		Connection con = DriverManager.getConnection("jdbc:derby:memory:" + name + ";create=true");
		try (InputStream in = DBSchemaTest.class.getResourceAsStream("/de/elbelio/tourenplaner/schema.sql");
			 Statement stmt = con.createStatement()) {
			// Splits the script at every semicolon, so no statement may contain one, not even
			// inside a string literal. Parts left empty after comment removal, such as the one
			// after the final semicolon, are skipped.
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				// (?m) makes ^ and $ match at each line, so every line that starts with -- is
				// removed before the emptiness check. A comment after SQL on the same line is not
				// removed.
				if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
					stmt.execute(sql);
				}
			}
		}
		return con;
	}

	@Test
	void derbyDataSourceReadsCountryRegionPlacesAndRoad() throws Exception {
		Connection con = createDatabase("dbschema");
		try (Statement stmt = con.createStatement()) {
			stmt.executeUpdate("INSERT INTO Laender (ID, Name) VALUES ('IT', 'Italien')");
			// References to countries and regions are written between semicolons; ';7;' ties the
			// later rows to region 7.
			stmt.executeUpdate("INSERT INTO Regionen (ID, Region, Land) VALUES (7, 'Lombardei', ';IT;')");
			stmt.executeUpdate("INSERT INTO Paesse (PassID, Passname, Longitude, Latitude, Hoehe, Size, Bilder, Region) "
					+ "VALUES (100, 'Passo di Gavia', 10.49, 46.34, 2621, 3, 1, ';7;')");
			stmt.executeUpdate("INSERT INTO Orte (OrtsID, Ortsname, Longitude, Latitude, Hoehe, Size, Region) "
					+ "VALUES (2000001, 'Ponte di Legno', 10.51, 46.26, 1258, 2, ';7;')");
			stmt.executeUpdate("INSERT INTO Wege (ID, StartID, EndID, Stuetzpunkte, LaengeGeschaetzt, Priority, State, Author, Oneway, Region) "
					+ "VALUES (5, 2000001, 100, '10.51,46.26,1258 10.50,46.30,1900 10.49,46.34,2621', 17.3, 1, 0, 'XY', 1, ';7;')");
		}
		DerbyDataSource ds = new DerbyDataSource();
		// Assigning con directly means no connection setup of DerbyDataSource runs.
		ds.con = con;

		List<Country> countries = ds.listCountries();
		assertEquals(1, countries.size());
		assertEquals("Italien", countries.get(0).getName());
		List<Region> regions = ds.listRegions(countries.get(0), null);
		assertEquals(1, regions.size());
		assertEquals(7, regions.get(0).getID());
		// The regions are added to the country before loadMap, which receives the country list.
		countries.get(0).getRegions().addAll(regions);

		RegionMap map = ds.loadMap("IT", 7, new MapList(), countries, null, null);
		assertEquals("Passo di Gavia", map.getLandmarkByID(100).getName());
		assertEquals(1258, map.getLandmarkByID(2000001).getPosition().getZ(), 0.1);
		Path road = map.getPathByID(5);
		assertNotNull(road);
		assertSame(map.getLandmarkByID(2000001), road.getStartPoint());
		assertSame(map.getLandmarkByID(100), road.getEndPoint());
		assertEquals(1, road.getOneWay());
		assertEquals("XY", road.getAuthor());
		con.close();
	}
}
