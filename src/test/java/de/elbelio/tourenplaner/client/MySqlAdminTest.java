/*
 * Runs the admin-mode app against a MariaDB database that holds the sample data and is reached
 * through the mysql.server setting. It checks that the road network is read, and that deleting a
 * road through the admin handler removes the row and the loaded path. The test writes its own
 * user.settings, starts the app, waits for the main window and then calls the handlers on the
 * event thread. In finally it clears the static app instance so that another test can start the
 * app again.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.tools.SampleDatabase;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Admin-Modus auf MariaDB über MySqlDataSource (Einstellung mysql.server), auf den Beispieldaten in der Datenbank
 * tourdb_test: das Wegenetz gelesen und ein Weg gelöscht. MariaDB unterscheidet unter Linux die Groß- und
 * Kleinschreibung der Tabellennamen.
 */
class MySqlAdminTest {
	/**
	 * Written to user.settings as the mysql.server value the app connects with.
	 */
	static final String SERVER = "localhost:3306/tourdb_test,tourdb_user,DB_PASSWORD_PLACEHOLDER";

	@TempDir
	java.nio.file.Path appdir;

	@Test
	void networkIsReadAndADeletedRoadIsGoneFromTheDatabase() throws Exception {
		try (Connection con = SampleDatabase.createMariaDb(); Statement stmt = con.createStatement()) {
			// Setting the last update to now skips the update check, as in SampleDataApp.start.
			Files.writeString(appdir.resolve("user.settings"), "update.interval=3\nupdate.lastupdate=" + System.currentTimeMillis()
					+ "\nmysql.server=" + SERVER + "\n");
			try {
				TourenplanerApp.main(new String[] { "-appdir:" + appdir, "-datasource:mysql", "-admin", "-classic" });
				TourenplanerApp app = TourenplanerApp.getApplicationInstance();
				// Waits up to 60 s, in steps of 100 ms, for the window to show with at least the
				// map, whole-tour and first-day tabs.
				for (int i = 0; i < 600 && !(TourenplanerApp.getMainWnd().isShowing() && app.tabbedPane.getTabCount() >= 3); i++) {
					Thread.sleep(100);
				}
				SwingUtilities.invokeAndWait(() -> app.onMapLoadCountry(null, "I", null));
				assertEquals("Passo dello Stelvio", TourenplanerEngine.getLandmarkByID(101).getName());
				Path road = TourenplanerEngine.getLoadedMaps().getPathByID(12);
				// Checks that path 12 is loaded with its start point before it is deleted.
				assertEquals(107, road.getStartID(), "Aprica - Edolo");

				SwingUtilities.invokeAndWait(() -> {
					app.uiState.resetSelectedPaths();
					app.uiState.addSelectedPath(road);
					app.onAdminDeletePath(null, "quiet,noreload", null);
				});
				// The deletion is checked through the test's own connection, not through the app.
				try (ResultSet rset = stmt.executeQuery("SELECT COUNT(*) FROM Wege WHERE ID = 12")) {
					rset.next();
					assertEquals(0, rset.getInt(1));
				}
				assertNull(TourenplanerEngine.getLoadedMaps().getPathByID(12));
				SwingUtilities.invokeAndWait(TourenplanerApp.getMainWnd()::dispose);
			} finally {
				// Clears the static instance even after a failure, so that main can start a new
				// app.
				TourenplanerApp.app = null;
			}
		}
	}
}
