/*
 * Builds an Access database with UCanAccess from the shared schema and the sample SQL, then starts
 * the whole application in admin mode on it. It writes a settings file that points the admin
 * output roots at temporary folders, waits for the main window, and runs two admin handlers on the
 * Swing thread. One handler writes the Google Earth files; the other writes the serialized data,
 * which FileDataSource then reads back. The finally block clears the static app reference.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.RegionMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Admin-Modus auf einer Access-Datei (AccessDataSource über UCanAccess, Datei mit -dbpath:): die Google-Earth-Dateien
 * (KMLGenerate) und danach die Datendateien, die FileDataSource wieder liest.
 */
class AccessAdminTest {
	@TempDir
	Path dir;

	@Test
	void googleEarthFilesAndThenDataFilesFromTheAccessDatabase() throws Exception {
		// die Access-Datei, über UCanAccess selbst angelegt: Schema (Access kennt MEMO und LONG) und Beispieldaten
		Path db = dir.resolve("Elbelio.accdb");
		try (Connection con = DriverManager.getConnection("jdbc:ucanaccess://" + db + ";newdatabaseversion=V2010");
			 Statement stmt = con.createStatement()) {
			// The schema is rewritten for Access: LONG VARCHAR becomes MEMO, and " INTEGER"
			// becomes " LONG". The leading blank limits this to type names that follow a space.
			// The sample data path is relative to the working directory, so the test must run from
			// the project root.
			String sql = new String(AccessAdminTest.class.getResourceAsStream("/de/elbelio/tourenplaner/schema.sql").readAllBytes(), "UTF-8")
					.replace("LONG VARCHAR", "MEMO").replace(" INTEGER", " LONG") + Files.readString(Paths.get("stubs/sampledata.sql"));
			// The script is split at a semicolon followed by optional whitespace and a newline, so
			// a semicolon inside a line stays in its statement. Comment lines are blanked before
			// the empty check, so chunks made only of comments are skipped.
			for (String statement : sql.split(";\\s*\\n")) {
				statement = statement.replaceAll("(?m)^--.*$", "").trim();
				if (!statement.isEmpty()) {
					stmt.execute(statement);
				}
			}
		}
		Path ser = Files.createDirectories(dir.resolve("ser"));
		Path ge = Files.createDirectories(dir.resolve("ge"));
		Files.writeString(dir.resolve("user.settings"), "update.interval=3\nupdate.lastupdate=" + System.currentTimeMillis()
				+ "\nadmin.serializeroot=" + ser + "\nadmin.gefilesroot=" + ge + "\n");
		try {
			TourenplanerApp.main(new String[] { "-appdir:" + dir, "-datasource:access", "-dbpath:" + db, "-admin", "-classic" });
			TourenplanerApp app = TourenplanerApp.getApplicationInstance();
			// Polls for at most 600 × 100 ms = 60 s until the window shows with at least three
			// tabs. Nothing is asserted here, so a timeout surfaces as a failure of the checks
			// that follow.
			for (int i = 0; i < 600 && !(TourenplanerApp.getMainWnd().isShowing() && app.tabbedPane.getTabCount() >= 3); i++) {
				Thread.sleep(100);
			}
			assertEquals(List.of("CH", "I"), TourenplanerEngine.getInstance().getCountryList().stream().map(Country::getID).sorted().toList());

			// invokeAndWait lets each handler finish on the event thread before its output files
			// are inspected.
			SwingUtilities.invokeAndWait(() -> app.onAdminGenerateKML(null, null, null));
			assertTrue(Files.size(ge.resolve("quaeldich_Italien.kmz")) > 0);

			SwingUtilities.invokeAndWait(() -> app.onAdminGenerateSerFiles(null, null, null));
			FileDataSource files = new FileDataSource(ser.resolve("6") + "/");
			List<Country> countries = files.listCountries();
			RegionMap lombardei = files.loadMap("I", 7, new MapList(), countries, null, null);
			assertEquals(16, lombardei.getAllPaths().size(), "die Wege der Lombardei aus der Access-Datei");
			SwingUtilities.invokeAndWait(TourenplanerApp.getMainWnd()::dispose);
		} finally {
			// Clearing the static instance lets a later test in the same JVM start its own
			// application.
			TourenplanerApp.app = null;
		}
	}
}
