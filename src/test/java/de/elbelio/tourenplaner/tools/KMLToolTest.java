/*
 * Writes KML files and runs KMLTool.importPathCoordinates against a sample database that is set
 * directly into the tool's con field. The Wege table is then read back with SampleDatabase.value.
 * Only a placemark named QUAELDICHID=<id> with line geometry is imported, and the size of the
 * returned collection counts the imported paths. Imported coordinates replace the path's
 * Stuetzpunkte with elevations written as 0.0, while a path not named in the file, such as 15,
 * keeps its sample points. A missing file imports nothing and leaves the stored points as they
 * were.
 */
package de.elbelio.tourenplaner.tools;

import static de.elbelio.tourenplaner.tools.SampleDatabase.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** KMLTool: Wegkoordinaten aus einer KML-Datei in die Datenbank, ueber importPathCoordinates wie main */
class KMLToolTest {

	@TempDir
	File tmp;

	@Test
	void placemarksNamedWithThePathIdReplaceTheSupportPoints() throws Exception {
		Connection con = SampleDatabase.create("kmltool");
		File kml = new File(tmp, "wege.kml");
		Files.writeString(kml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://earth.google.com/kml/2.1\"><Document><Folder>"
				+ "<Placemark><name>QUAELDICHID=16</name><LineString><coordinates>"
				+ "10.1717,46.5217,0 10.165,46.524,0 10.16,46.526,0 10.145,46.532,0 10.1356,46.5386,0</coordinates></LineString></Placemark>"
				+ "<Placemark><name>ohne ID</name><LineString><coordinates>10.3,46.4,0 10.31,46.41,0</coordinates></LineString></Placemark>"
				+ "<Placemark><name>Rifugio</name><Point><coordinates>10.48,46.35,0</coordinates></Point></Placemark>"
				+ "</Folder></Document></kml>");
		KMLTool tool = new KMLTool();
		tool.con = con;

		// Of the three placemarks only the first is expected to count: the second has no id, and
		// the third holds a Point rather than a line.
		assertEquals(1, tool.importPathCoordinates(kml.getPath()).size());

		assertEquals("10.1717,46.5217,0.0 10.165,46.524,0.0 10.16,46.526,0.0 10.145,46.532,0.0 10.1356,46.5386,0.0",
				value(con, "SELECT Stuetzpunkte FROM Wege WHERE ID = 16"));
		// 3.4 km: zwei Punkte in der reduzierten Fassung (ein Punkt je 2 km, mindestens Anfang und Ende)
		assertEquals("10.1717,46.5217,0 10.1356,46.5386,0 ", value(con, "SELECT StuetzpunkteReduziert FROM Wege WHERE ID = 16"));
		assertEquals(3.374, Double.parseDouble(value(con, "SELECT LaengeGeschaetzt FROM Wege WHERE ID = 16")), 0.001);
		// Path 15 does not appear in the file, so its sample points, with their real elevations,
		// are untouched.
		assertTrue(value(con, "SELECT Stuetzpunkte FROM Wege WHERE ID = 15").startsWith("10.2136,46.4900,2291"));
		con.close();
	}

	@Test
	void aPlacemarkWithAMultiGeometryReplacesTheSupportPointsOfItsPath() throws Exception {
		Connection con = SampleDatabase.create("kmltoolmulti");
		File kml = new File(tmp, "multi.kml");
		Files.writeString(kml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://earth.google.com/kml/2.1\"><Document>"
				+ "<Placemark><name>QUAELDICHID=16</name><MultiGeometry>"
				+ "<LineString><coordinates>10.1717,46.5217,0 10.165,46.524,0 10.16,46.526,0</coordinates></LineString>"
				+ "<LineString><coordinates>10.16,46.526,0 10.145,46.532,0 10.1356,46.5386,0</coordinates></LineString>"
				+ "</MultiGeometry></Placemark></Document></kml>");
		KMLTool tool = new KMLTool();
		tool.con = con;

		assertEquals(1, tool.importPathCoordinates(kml.getPath()).size());

		// The two line strings have three points each and share 10.16,46.526. The stored result
		// holds five points, so the shared point appears only once.
		assertEquals("10.1717,46.5217,0.0 10.165,46.524,0.0 10.16,46.526,0.0 10.145,46.532,0.0 10.1356,46.5386,0.0",
				value(con, "SELECT Stuetzpunkte FROM Wege WHERE ID = 16"));
		con.close();
	}

	@Test
	void missingFileImportsNothing() throws Exception {
		Connection con = SampleDatabase.create("kmltoolmissing");
		KMLTool tool = new KMLTool();
		tool.con = con;

		assertEquals(0, tool.importPathCoordinates(new File(tmp, "fehlt.kml").getPath()).size());
		// The sample row, with four-decimal coordinates and real elevations, shows that nothing
		// was written to path 16.
		assertEquals("10.1717,46.5217,2208 10.1600,46.5260,2050 10.1450,46.5320,1900 10.1356,46.5386,1816",
				value(con, "SELECT Stuetzpunkte FROM Wege WHERE ID = 16"));
		con.close();
	}
}
