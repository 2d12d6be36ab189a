package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.map.Country;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Programmstart wie von der Kommandozeile, im Admin-Modus auf den Beispieldaten in Derby: Hauptfenster mit Karte,
 * Menueleiste, Werkzeugleiste und Tagesreitern, und die Startaktion "Datendateien erzeugen".
 */
class StartTest {
	@TempDir
	Path appdir;

	@Test
	void mainOpensTheMainWindowOnTheSampleData() throws Exception {
		// ohne Update-Pruefung beim Start: monatlich, zuletzt eben
		Path ser = Files.createDirectories(appdir.resolve("ser"));
		Files.writeString(appdir.resolve("user.settings"), "update.interval=3\nupdate.lastupdate=" + System.currentTimeMillis()
				+ "\nadmin.serializeroot=" + ser + "\n");
		// die Datenbank, die DerbyDataSource im Programmverzeichnis oeffnet: Schema und Beispieldaten
		System.setProperty("derby.system.home", appdir.toString());
		try (Connection con = DriverManager.getConnection("jdbc:derby:qddata;create=true");
			 Statement stmt = con.createStatement()) {
			String sql = new String(StartTest.class.getResourceAsStream("/de/elbelio/tourenplaner/schema.sql").readAllBytes(), "UTF-8")
					+ Files.readString(Paths.get("stubs/sampledata.sql"));
			// jede Anweisung endet mit einem Semikolon am Zeilenende
			for (String statement : sql.split(";\\s*\\n")) {
				if (!statement.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
					stmt.execute(statement);
				}
			}
		}
		try {
			TourenplanerApp.main(new String[] { "-appdir:" + appdir, "-datasource:derby", "-admin", "-startaction:CREATESER", "-classic" });
			TourenplanerApp app = TourenplanerApp.getApplicationInstance();
			JFrame wnd = TourenplanerApp.getMainWnd();
			Path countries = ser.resolve("6").resolve("country.gz");
			for (int i = 0; i < 600 && !(wnd.isShowing() && Files.exists(countries) && app.tabbedPane.getTabCount() >= 3); i++) {
				Thread.sleep(100);
			}
			assertTrue(wnd.isShowing());
			assertSame(app.getMainMapPanel(), app.tabbedPane.getComponentAt(0));
			assertTrue(app.tabbedPane.getTabCount() >= 3, "Karte, Gesamttour und Tag 1");
			assertTrue(wnd.getJMenuBar().getMenuCount() > 5);
			assertTrue(app.toolbar.getComponentCount() > 5);
			Thread.sleep(1000); // bis die Datei geschrieben ist
			List<Country> written = new FileDataSource(ser.resolve("6").toString() + "/").listCountries();
			assertEquals(List.of("CH", "I"), written.stream().map(Country::getID).sorted().toList());
			SwingUtilities.invokeAndWait(wnd::dispose);
		} finally {
			TourenplanerApp.app = null;
		}
	}
}
