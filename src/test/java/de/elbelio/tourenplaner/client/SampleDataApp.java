package de.elbelio.tourenplaner.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.TourItem;

/**
 * Fuer die Tests vom Programmstart an: die Beispieldaten (stubs/sampledata.sql nach schema.sql) in der Derby-Datenbank
 * des Programmordners, und das Programm im Admin-Modus darauf.
 */
final class SampleDataApp {

	private SampleDataApp() {
	}

	/** legt im Programmordner die Datenbank an, die DerbyDataSource oeffnet, mit Schema und Beispieldaten */
	static Connection createDatabase(Path appdir) throws Exception {
		// Derby places the relative database name "qddata" under derby.system.home, so this must
		// be set before the first connection for the database to land in appdir.
		System.setProperty("derby.system.home", appdir.toString());
		Connection con = DriverManager.getConnection("jdbc:derby:qddata;create=true");
		try (Statement stmt = con.createStatement()) {
			// The schema comes first, then the sample data, as one script.
			String sql = new String(SampleDataApp.class.getResourceAsStream("/de/elbelio/tourenplaner/schema.sql").readAllBytes(),
					StandardCharsets.UTF_8) + Files.readString(Paths.get("stubs/sampledata.sql"));
			// jede Anweisung endet mit einem Semikolon am Zeilenende
			for (String statement : sql.split(";\\s*\\n")) {
				// Chunks holding only comment lines or whitespace are skipped rather than
				// executed.
				if (!statement.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
					stmt.execute(statement);
				}
			}
		}
		// The connection stays open; the caller closes it, and the tests do so at once.
		return con;
	}

	/**
	 * startet TourenplanerApp.main im Admin-Modus auf Derby mit der klassischen Karte, ohne Update-Pruefung
	 * (user.settings dazu: settings), und wartet auf das Hauptfenster mit Karte, Gesamttour und Tag 1
	 */
	static TourenplanerApp start(Path appdir, String settings, String... args) throws Exception {
		// The last update is set to now with interval 3, so the start runs no update check. The
		// caller's settings follow these lines.
		Files.writeString(appdir.resolve("user.settings"),
				"update.interval=3\nupdate.lastupdate=" + System.currentTimeMillis() + "\n" + settings);
		List<String> all = new ArrayList<>(List.of("-appdir:" + appdir, "-datasource:derby", "-admin", "-classic"));
		all.addAll(List.of(args));
		TourenplanerApp.main(all.toArray(new String[0]));
		TourenplanerApp app = TourenplanerApp.getApplicationInstance();
		// Polls up to 600 × 100 ms = 60 s for the shown window with at least three tabs. On
		// timeout it still returns, and the caller's assertions then fail.
		for (int i = 0; i < 600 && !(TourenplanerApp.getMainWnd().isShowing() && app.tabbedPane.getTabCount() >= 3); i++) {
			Thread.sleep(100);
		}
		return app;
	}

	static void close() throws Exception {
		// Disposes on the Swing thread, then clears the static instance.
		SwingUtilities.invokeAndWait(TourenplanerApp.getMainWnd()::dispose);
		TourenplanerApp.app = null;
	}

	/** die IDs der ausgewaehlten (nicht vom Routing erzeugten) Wegpunkte des Tages */
	static List<Long> selected(Day day) {
		// Routing items are left out, so the result compares directly with the ids given to
		// insert.
		return day.getTourItems().stream().filter(ti -> ti.getType() != TourItem.TYPE.GENERATED).map(ti -> ti.getLandmark().getId()).toList();
	}

	/** fuegt die Wegmarken ein wie Klicks auf der Karte im gegebenen Einfuegemodus */
	static void insert(Day day, UiState.Insertmode mode, long... ids) {
		for (long id : ids) {
			// Each landmark is committed before the next is added, so every id is one insertion.
			day.addLandmarkFromUi(MapList.getInstance().getLandmarkByID(id), mode).commitOrAbort(day);
		}
	}
}
