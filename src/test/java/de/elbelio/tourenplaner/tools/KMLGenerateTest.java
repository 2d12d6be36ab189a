/*
 * Creates a .accdb database file through the UCanAccess JDBC driver, applies the schema from the
 * classpath and then the sample data. It points the static TourenplanerApp.DBPATH at the file and
 * runs KMLGenerate.main with an output folder and a settings folder. kml opens a kmz archive as a
 * zip and returns its qdExpDoc.kml entry as UTF-8 text. The checks cover the pass file, the Italy
 * file linking to its quarter files, one quarter holding both a pass and a place, and a further
 * file that references the Switzerland file.
 */
package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** KMLGenerate: Google-Earth-Dateien aus der Access-Datenbank (TourenplanerApp.DBPATH) mit den Beispieldaten */
class KMLGenerateTest {

	@TempDir
	File tmp;

	private static String kml(File kmz) throws Exception {
		try (ZipFile zip = new ZipFile(kmz)) {
			return new String(zip.getInputStream(zip.getEntry("qdExpDoc.kml")).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void writesPassCountryAndQuarterFiles() throws Exception {
		File mdb = new File(tmp, "elbelio.accdb");
		try (Connection con = DriverManager.getConnection("jdbc:ucanaccess://" + mdb.getPath() + ";newdatabaseversion=V2010");
			 Statement stmt = con.createStatement();
			 InputStream schema = getClass().getResourceAsStream("/de/elbelio/tourenplaner/schema.sql")) {
			// Access kennt LONG VARCHAR als MEMO, und INTEGER hat dort 16 Bit (LONG: 32 Bit)
			for (String sql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
				// With (?m), ^ and $ match at each line, so comment lines are stripped before the
				// emptiness check; pieces made only of comments or whitespace are skipped.
				if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
					// \b limits the replacement to the whole word INTEGER, so longer type names
					// containing it are left alone.
					stmt.execute(sql.replace("LONG VARCHAR", "MEMO").replaceAll("\\bINTEGER\\b", "LONG"));
				}
			}
			// The sample data is split only on a semicolon followed by whitespace and a line
			// break, so a semicolon inside a line, for example within a text value, does not cut a
			// statement. The schema is split on every semicolon.
			for (String sql : Files.readString(Paths.get("stubs/sampledata.sql")).split(";\\s*\\n")) {
				if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
					stmt.execute(sql);
				}
			}
		}
		// DBPATH is static, so this setting stays in effect for anything else run later in the
		// same JVM.
		TourenplanerApp.DBPATH = mdb.getPath();
		File out = new File(tmp, "ge");
		File settings = new File(tmp, "settings");
		settings.mkdir();

		KMLGenerate.main(new String[] { out.getPath(), settings.getPath() });

		String passes = kml(new File(out, "quaeldich_Paesse.kmz"));
		assertTrue(passes.contains("<name>103 Passo di Gavia (2621 m)</name>"), passes);
		assertTrue(passes.contains("<coordinates>10.4878,46.3433</coordinates>"), passes);
		// Italien und die Schweiz werden voreingestellt in Viertel geteilt; Mortirolo liegt im suedwestlichen (1)
		String italy = kml(new File(out, "quaeldich_Italien.kmz"));
		assertTrue(italy.contains("<href>http://www.routes.example/data/ge/quaeldich_Italien_1.kmz</href>"), italy);
		String southwest = kml(new File(out, "quaeldich_Italien_1.kmz"));
		assertTrue(southwest.contains("<name>106 Passo del Mortirolo (1852 m)</name>"), southwest);
		assertTrue(southwest.contains("<name>2000007 Edolo (699 m)</name>"), southwest);
		assertTrue(kml(new File(out, "pass-portal.example.kmz")).contains("quaeldich_Schweiz.kmz"));
	}
}
