/*
 * Tests SRTMTool against two generated SRTM3 tiles whose heights lie on a known plane, so each
 * interpolated height can be compared with plane(). tiles builds the tiles once for the class in a
 * static temporary folder. The tests then query single heights, fill in the missing heights of
 * places in a sample database and render the relief images. root is passed without the trailing
 * backslash, which the tool adds itself.
 */
package de.elbelio.tourenplaner.tools;

import static de.elbelio.tourenplaner.tools.SampleDatabase.update;
import static de.elbelio.tourenplaner.tools.SampleDatabase.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.ReliefPart;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SRTMTool mit zwei erzeugten SRTM3-Kacheln N46E009 und N46E010 (1201 x 1201 Hoehen, 16 Bit big-endian,
 * erste Zeile am Nordrand) auf einer schiefen Ebene: Hoehe = 1500 + 1200 * (Breite - 46) + 1200 * (Laenge - 10).
 * Wie unter Windows haengt SRTMTool an das Wurzelverzeichnis einen Rueckstrich an: hier Teil der Namen.
 */
class SRTMToolTest {

	@TempDir
	static File tmp;

	static String root;

	@BeforeAll
	static void tiles() throws Exception {
		root = new File(tmp, "srtm").getPath();
		// Creates the folder whose name ends in a backslash; on Linux that character is part of
		// the name and matches the paths SRTMTool builds.
		new File(root + "\\").mkdir();
		for (int lon = 9; lon <= 10; lon++) {
			// 1201 x 1201 samples of two bytes each; a new ByteBuffer writes big-endian, as the
			// format needs.
			ByteBuffer buf = ByteBuffer.allocate(1201 * 1201 * 2);
			for (int row = 0; row < 1201; row++) {
				for (int col = 0; col < 1201; col++) {
					// One metre per cell and 1200 cells per degree give 1200 m per degree, as in
					// plane; e.g. in E010, row 1200 and column 0 (46.0, 10.0) hold 1500, and so
					// does E009's column 1200, so the tiles join.
					buf.putShort((short) (1500 + (1200 - row) + (lon - 10) * 1200 + col));
				}
			}
			Files.write(new File(root + "\\" + String.format("N46E%03d.hgt", lon)).toPath(), buf.array());
		}
	}

	private static double plane(double lat, double lon) {
		return 1500 + 1200 * (lat - 46) + 1200 * (lon - 10);
	}

	@Test
	void heightIsInterpolatedFromTheTile() throws Exception {
		SRTMTool tool = new SRTMTool(root, null);
		// A tolerance of half a metre allows for rounding in the interpolation.
		assertEquals(plane(46.4669, 10.3708), tool.getHeight(46.4669, 10.3708), 0.5);
		assertEquals(plane(46.1536, 10.15), tool.getHeight(46.1536, 10.15), 0.5);
		// am Westrand der Kachel kommen die Nachbarpunkte aus N46E009
		assertEquals(plane(46.6, 10.0003), tool.getHeight(46.6, 10.0003), 0.5);
	}

	@Test
	void updateOrteSetsTheMissingHeightsOnly() throws Exception {
		Connection con = SampleDatabase.create("srtm");
		update(con, "UPDATE Orte SET Hoehe = 0 WHERE OrtsID = 2000001", "UPDATE Orte SET Hoehe = NULL WHERE OrtsID = 2000002",
				// ausserhalb der Kacheln: die Hoehendatei fehlt
				"INSERT INTO Orte (OrtsID, Ortsname, Longitude, Latitude, Hoehe) VALUES (2000030, 'Innsbruck', 11.39, 47.26, 0)");

		new SRTMTool(root, con).updateOrte();

		// Places with height 0 or NULL get the plane's height, rounded to whole metres.
		assertEquals(Math.round(plane(46.4669, 10.3708)), Long.parseLong(value(con, "SELECT Hoehe FROM Orte WHERE OrtsID = 2000001")));
		assertEquals(Math.round(plane(46.5386, 10.1356)), Long.parseLong(value(con, "SELECT Hoehe FROM Orte WHERE OrtsID = 2000002")));
		// Innsbruck lies outside both tiles, so its height stays 0 and the run does not fail.
		assertEquals("0", value(con, "SELECT Hoehe FROM Orte WHERE OrtsID = 2000030"));
		// Place 2000003 already had a height and keeps its sample value.
		assertEquals("1258", value(con, "SELECT Hoehe FROM Orte WHERE OrtsID = 2000003"));
		con.close();
	}

	@Test
	void mapImagesDrawTheReliefOfEachTile() throws Exception {
		// unter Linux entstehen die festen Windows-Pfade als Namen im aktuellen Verzeichnis
		String rootGIF = "C:\\Projekte\\radportal\\Tourenplaner\\bin\\mapimages";
		// printMapImages writes under a fixed Windows path; finally removes those entries from the
		// current folder even when an assertion fails.
		try {
			new SRTMTool(root, null).printMapImages();
			File gif = new File(rootGIF + "\\1\\N46E010.gif");
			BufferedImage img = ImageIO.read(gif);
			Set<Integer> colors = new HashSet<Integer>();
			for (int x = 0; x < img.getWidth(); x++)
				for (int y = 0; y < img.getHeight(); y++)
					colors.add(img.getRGB(x, y));
			// More than one colour shows that relief was drawn, not a blank image.
			assertTrue(colors.size() > 1, "Farben: " + colors.size());
			Extent extent = new ReliefPart(gif.getPath(), "N46E010.gif", 1).getExtent();
			// The extent read back from the GIF is exactly the tile's one-degree square, from
			// 10,46 to 11,47.
			assertEquals("10.0 46.0 11.0 47.0", extent.getLl().x + " " + extent.getLl().y + " " + extent.getUr().x + " " + extent.getUr().y);
		} finally {
			SampleDatabase.deleteFromCurrentFolder(rootGIF);
		}
	}
}
