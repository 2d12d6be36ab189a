/*
 * Starts the program as from the command line, on a Derby database built by SampleDataApp, with
 * the CREATESER start action writing data files below a temporary ser folder. The test then checks
 * the main window's tabs, menus and toolbar, and reads the written countries back through
 * FileDataSource. The finally block calls SampleDataApp.close even when an assertion fails.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.map.Country;

import java.nio.file.Files;
import java.nio.file.Path;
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
		Path ser = Files.createDirectories(appdir.resolve("ser"));
		SampleDataApp.createDatabase(appdir).close();
		try {
			TourenplanerApp app = SampleDataApp.start(appdir, "admin.serializeroot=" + ser + "\n", "-startaction:CREATESER");
			JFrame wnd = TourenplanerApp.getMainWnd();
			Path countries = ser.resolve("6").resolve("country.gz");
			// Waits at most 600 times 100 ms, one minute, for country.gz in folder 6, because the
			// test cannot rely on the file existing when start returns.
			for (int i = 0; i < 600 && !Files.exists(countries); i++) {
				Thread.sleep(100);
			}
			SwingUtilities.invokeAndWait(() -> { }); // bis die Startaktion auf dem Swing-Thread fertig ist
			assertTrue(wnd.isShowing());
			assertSame(app.getMainMapPanel(), app.tabbedPane.getComponentAt(0));
			assertTrue(app.tabbedPane.getTabCount() >= 3, "Karte, Gesamttour und Tag 1");
			assertTrue(wnd.getJMenuBar().getMenuCount() > 5);
			assertTrue(app.toolbar.getComponentCount() > 5);
			List<Country> written = new FileDataSource(ser.resolve("6").toString() + "/").listCountries();
			assertEquals(List.of("CH", "I"), written.stream().map(Country::getID).sorted().toList());
		} finally {
			SampleDataApp.close();
		}
	}
}
