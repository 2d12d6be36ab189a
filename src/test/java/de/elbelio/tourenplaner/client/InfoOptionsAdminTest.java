/*
 * Drives the admin-mode app on the Derby sample data by calling its menu handlers directly on the
 * event thread, then checks what they change: dialogs, the browser call, the clipboard, settings,
 * the in-memory map and database rows. The static setup builds the database, adds one extra place,
 * starts the app with a script as its browser and loads two countries. All tests then share that
 * one app, map and connection. Helpers select a waypoint or path as the map would, open modal
 * dialogs and find them by polling, and read single values back with SQL.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.gui.options.StartOptionsDialog;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Info, Optionen und Admin-Modus vom Programmstart an: TourenplanerApp im Admin-Modus auf den Beispieldaten in
 * Derby, die Handler so aufgerufen wie aus den Menüs, mit einem Wegpunkt oder Weg gewählt wie auf der Karte.
 */
class InfoOptionsAdminTest {
	/**
	 * Static and shared by every test, so changes one test makes to roads or settings stay visible
	 * to the others.
	 */
	static java.nio.file.Path appdir;
	static TourenplanerApp app;
	static Connection con;

	@BeforeAll
	static void startAdminModeOnDerby() throws Exception {
		// Holds the database, user.settings, the browser script and the url.txt it writes.
		appdir = Files.createTempDirectory("infooptionsadmin");
		// der "Browser": schreibt die übergebene Adresse in eine Datei
		java.nio.file.Path browser = appdir.resolve("browser.sh");
		// The script writes its first argument, the address the app opens, to url.txt, so the test
		// can read the URL instead of a real browser starting.
		Files.writeString(browser, "#!/bin/sh\necho \"$1\" > " + appdir.resolve("url.txt") + "\n");
		browser.toFile().setExecutable(true);
		// Kept open after setup so the tests can query the rows the handlers write.
		con = SampleDataApp.createDatabase(appdir);
		try (Statement stmt = con.createStatement()) {
			// ein Ort an der SS38 zwischen Bormio und Grosio (Weg 7), an dem der Weg geteilt wird
			stmt.execute("INSERT INTO Orte (OrtsID, Ortsname, Longitude, Latitude, Hoehe, Size, Region) VALUES (2000030, 'Sondalo', 10.33, 46.39, 940, 3, ';7;')");
		}
		// The extra settings line makes the app call the script as its browser.
		app = SampleDataApp.start(appdir, "path.browser=" + browser + "\n");
		// Loads Italy and Switzerland on the event thread before any test looks up landmarks or
		// paths.
		SwingUtilities.invokeAndWait(() -> {
			app.onMapLoadCountry(null, "I", null);
			app.onMapLoadCountry(null, "CH", null);
		});
	}

	@AfterAll
	static void stop() throws Exception {
		// Disposes the window and clears the app instance before the connection used for queries
		// is closed.
		SampleDataApp.close();
		con.close();
	}

	/** wählt den Wegpunkt, wie ein Klick auf der Karte es tut */
	static void select(long landmarkId) throws Exception {
		// Makes the landmark the day's disconnected item without inserting it into the route,
		// which is what the admin handlers act on.
		SwingUtilities.invokeAndWait(() -> app.getCurrentTour().getCurrentday().setDisconnectedItem(TourenplanerEngine.getLandmarkByID(landmarkId)));
	}

	/** wählt einen Weg wie im Modus "Wege auswählen" */
	static Path selectPath(long pathId) throws Exception {
		Path path = TourenplanerEngine.getLoadedMaps().getPathByID(pathId);
		SwingUtilities.invokeAndWait(() -> {
			// Clears earlier selections first, so the handler sees exactly this one path.
			app.uiState.resetSelectedPaths();
			app.uiState.addSelectedPath(path);
		});
		return path;
	}

	static String query(String sql) throws Exception {
		try (Statement stmt = con.createStatement(); ResultSet rset = stmt.executeQuery(sql)) {
			// Returns the first column of the first row as text, or null if there is no row; for
			// COUNT(*) this gives "0" or "1".
			return rset.next() ? rset.getString(1) : null;
		}
	}

	/** startet eine Aktion, die einen modalen Dialog öffnet, und liefert den Dialog */
	static JDialog openDialog(Runnable action) throws Exception {
		// invokeLater, not invokeAndWait, because a modal dialog blocks the event-thread call
		// until it closes and waiting for it would hang the test.
		SwingUtilities.invokeLater(action);
		// Polls up to 100 times at 50 ms, about 5 s, and returns the first showing JDialog it
		// finds.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog d) {
					return d;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("kein Dialog");
	}

	/**
	 * Searches the component tree depth first and clicks matching buttons on the event thread; it
	 * does nothing if no button's text matches.
	 */
	static void click(java.awt.Container c, String text) throws Exception {
		for (java.awt.Component comp : c.getComponents()) {
			if (comp instanceof AbstractButton b && text.equals(b.getText())) {
				SwingUtilities.invokeAndWait(b::doClick);
				return;
			}
			if (comp instanceof java.awt.Container sub) {
				click(sub, text);
			}
		}
	}

	@Test
	void googleMapsOfTheSelectedPassIsHandedToTheBrowser() throws Exception {
		Files.deleteIfExists(appdir.resolve("url.txt"));
		JDialog howto = openDialog(() -> {
			// With no current waypoint the handler can only show its hint dialog, which the test
			// then closes.
			app.getCurrentTour().getCurrentday().setCur(null);
			app.onShowGoogleMaps(null, null, null);
		});
		assertTrue(howto.getContentPane().getComponent(0) instanceof JOptionPane, "ohne Wegpunkt nur der Hinweis");
		SwingUtilities.invokeAndWait(howto::dispose);

		select(101);
		SwingUtilities.invokeAndWait(() -> app.onShowGoogleMaps(null, null, null));
		// Waits up to 5 s for the script to create the file, then a little longer so that its echo
		// has finished writing.
		for (int i = 0; i < 50 && !Files.exists(appdir.resolve("url.txt")); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
		// The expected value is a Google Maps URL in the form @latitude,longitude,zoom z, built
		// from the position of pass 101.
		assertEquals("https://www.google.de/maps/@46.528600,10.453100,16.000000z", Files.readString(appdir.resolve("url.txt")).trim());

		// Still uses the selection from above; the ID is expected on the system clipboard as plain
		// text.
		SwingUtilities.invokeAndWait(() -> app.onAdminCopyLandmarkID(null, null, null));
		assertEquals("101", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	void startOptionsAreWrittenAndTheStoredExtentIsOnlyUsedWhenWanted() throws Exception {
		UserSettings settings = UserSettings.getInstance();
		// A stored extent is set first so the test can show it is ignored once its checkbox is
		// cleared.
		settings.key_STARTUP_LASTEXTENT.set("(10.0,46.0) - (11.0,47.0)");
		JDialog dialog = openDialog(() -> app.onOptionsStart(null, null, null));
		assertTrue(dialog instanceof StartOptionsDialog);
		for (java.awt.Component c : dialog.getContentPane().getComponents()) {
			if (c instanceof javax.swing.JPanel p) {
				for (java.awt.Component box : p.getComponents()) {
					if (box instanceof JCheckBox b) {
						// Ausschnitt nicht wiederherstellen, Regionen wieder laden
						SwingUtilities.invokeAndWait(() -> b.setSelected(!b.isSelected()));
					}
				}
			}
		}
		click(dialog, "OK");
		assertFalse(settings.key_STARTUP_SHOWLASTEXTENT.getBoolean());
		assertTrue(settings.key_STARTUP_LOADLASTREGIONS.getBoolean());
		// After the change the fallback chain must not return the stored extent, which starts with
		// "(10.0".
		assertFalse(app.getStoredOrRegionOrFallbackExtent().toString().startsWith("(10.0"), "der gespeicherte Ausschnitt gilt nicht mehr");
	}

	@Test
	void roadsBelowTheAcceptedStateAreNotRouted() throws Exception {
		Path path = TourenplanerEngine.getLoadedMaps().getPathByID(8);
		Landmark grosio = path.getStartPoint();
		Landmark tirano = path.getEndPoint();
		long oldState = path.getState();
		// State 30 lies below the accepted minimum of 50, so the road must drop out of routing,
		// and it is accepted again once the minimum is 10.
		path.setState(30); // Schotterweg
		try {
			SwingUtilities.invokeAndWait(() -> app.onOptionSetAcceptedPathstate(null, "50", null));
			assertNull(grosio.getRoutingCompliantPath(tirano));
			SwingUtilities.invokeAndWait(() -> app.onOptionSetAcceptedPathstate(null, "10", null));
			// The handler's string argument is stored as a number in the settings.
			assertEquals(10L, UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.get().longValue());
			assertNotNull(grosio.getRoutingCompliantPath(tirano));
		} finally {
			// The restore runs in finally because the map is shared with the other tests.
			path.setState(oldState);
		}
	}

	@Test
	void passSizeAndRoadPriorityAreWrittenToTheDatabase() throws Exception {
		select(103);
		// The size must reach both the Paesse row and the loaded landmark object.
		SwingUtilities.invokeAndWait(() -> app.onAdminSetPassSize(null, "8", null));
		assertEquals("8", query("SELECT Size FROM Paesse WHERE PassID = 103"));
		assertEquals(8, TourenplanerEngine.getLandmarkByID(103).getSize());

		selectPath(9);
		SwingUtilities.invokeAndWait(() -> app.onAdminSetPathPriority(null, "20", null));
		assertEquals("20", query("SELECT Priority FROM Wege WHERE ID = 9"));
	}

	@Test
	void deletedRoadIsGoneFromDatabaseAndMap() throws Exception {
		selectPath(12);
		// The handler takes its options as one comma-separated string; the assertions below check
		// both the database and the loaded map.
		SwingUtilities.invokeAndWait(() -> app.onAdminDeletePath(null, "quiet,noreload", null));
		assertEquals("0", query("SELECT COUNT(*) FROM Wege WHERE ID = 12"));
		assertNull(TourenplanerEngine.getLoadedMaps().getPathByID(12));
	}

	@Test
	void roadIsSplitAtTheSelectedPlace() throws Exception {
		// Place 2000030 was inserted in setup with region ;7;, and both it and path 7 must be
		// selected before the split.
		select(2000030);
		selectPath(7);
		SwingUtilities.invokeAndWait(() -> app.onAdminSplitPath(null, null, null));
		// Road 7 is removed and replaced by two rows that meet at the new place.
		assertEquals("0", query("SELECT COUNT(*) FROM Wege WHERE ID = 7"));
		assertEquals("1", query("SELECT COUNT(*) FROM Wege WHERE StartID = 2000001 AND EndID = 2000030"));
		assertEquals("1", query("SELECT COUNT(*) FROM Wege WHERE StartID = 2000030 AND EndID = 2000006"));
	}
}
