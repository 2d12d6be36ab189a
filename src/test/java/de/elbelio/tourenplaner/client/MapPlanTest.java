/*
 * Tests map and planning behaviour of the app from program start on the Derby sample data with
 * Italy loaded. The setup starts one shared app instance. newDay replaces the current day with a
 * fresh one and inserts waypoints the way map clicks do. The tests then use the search field, map
 * panel zoom and sizing, simulated mouse clicks, the routing modes, and day split and merge,
 * reading the results from the day, the tour and the tab count. Work that touches Swing runs on
 * the event thread, and modal questions are answered from the test thread.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Vom Programmstart an (Admin-Modus auf den Beispieldaten in Derby): Region laden und
 * Suchfeld, Routing Bormio - Ponte di Legno in den drei Modi, Etappe teilen und wieder zusammenfuegen.
 */
class MapPlanTest {
	@TempDir
	static Path dir;
	static TourenplanerApp app;

	@BeforeAll
	static void startOnSampleData() throws Exception {
		Path appdir = Files.createDirectories(dir.resolve("app"));
		// The test's connection is closed at once because the app opens the database itself.
		SampleDataApp.createDatabase(appdir).close();
		app = SampleDataApp.start(appdir, "");
		SwingUtilities.invokeAndWait(() -> app.onMapLoadCountry(null, "I", null));
	}

	@AfterAll
	static void close() throws Exception {
		SampleDataApp.close();
	}

	static Day newDay(long... ids) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Reloads the tour through QdtpFileFormat with null arguments, so the current day
			// starts empty before the given ids are inserted.
			QdtpFileFormat.loadTourIntoUi(null, null, app);
			SampleDataApp.insert(app.getCurrentTour().getCurrentday(), UiState.Insertmode.INSERT_AFTER, ids);
		});
		return app.getCurrentTour().getCurrentday();
	}

	static List<Long> route(Day day) {
		// Unlike SampleDataApp.selected, this keeps the points added by routing, so it shows the
		// full road sequence.
		return day.getTourItems().stream().map(ti -> ti.getLandmark().getId()).toList();
	}

	@Test
	void searchFieldZoomsToAFoundPlaceOnly() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			app.getSearchField().setText("foppa"); // Alternativname des Mortirolo
			app.onSearchLandmark(null, null, null);
		});
		// The empty task runs only after events the search queued, so the extent is read once the
		// zoom has been applied.
		SwingUtilities.invokeAndWait(() -> { });
		Extent found = app.getActiveMapPanel().getExtent();
		assertTrue(found.contains(MapList.getInstance().getLandmarkByID(106).getPosition()), found.toString());
		assertTrue(!found.contains(MapList.getInstance().getLandmarkByID(2000002).getPosition()), "nicht bis Livigno: " + found);
		SwingUtilities.invokeAndWait(() -> {
			app.getSearchField().setText("xyzzy");
			app.onSearchLandmark(null, null, null);
		});
		SwingUtilities.invokeAndWait(() -> { });
		// A term with no match must leave the map where the previous search put it.
		assertEquals(found.toString(), app.getActiveMapPanel().getExtent().toString());
	}

	@Test
	void extentWaitsWhileTheMapIsLowerThanThePointEditStrip() throws Exception {
		Extent bormio = new Extent(new Position3D(10.3, 46.4), new Position3D(10.5, 46.5));
		GMMapPanel map = new GMMapPanel.ForUi(app);
		map.setZoomExtent(bormio);
		// A 20-pixel-high panel must return within 20 s and must not block; the timeout runs the
		// call in a separate thread so a hang fails the test.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> map.reshape(0, 0, 800, 20));
		map.reshape(0, 0, 800, 600);
		// Once the panel is big enough, the extent requested earlier must be shown in full.
		assertTrue(map.getExtent().containsAll(bormio), map.getExtent().toString());
	}

	@Test
	void mapZoomedToAFewMetresShowsThatSpot() throws Exception {
		Landmark bormio = MapList.getInstance().getLandmarkByID(2000001);
		SwingUtilities.invokeAndWait(() -> {
			app.tabbedPane.setSelectedIndex(0);
			JComponent map = (JComponent) app.getActiveMapPanel().asComponent();
			app.getActiveMapPanel().zoomToItem(bormio, 0.05);
			// Painting recomputes the panel's extent, so the second zoom starts from the state the
			// first one left.
			map.paintImmediately(map.getBounds());
			// etwa die tiefste Stufe, die zoomIn erreicht
			app.getActiveMapPanel().zoomToItem(bormio, 0.00003);
			map.paintImmediately(map.getBounds());
		});
		Extent shown = app.getActiveMapPanel().getExtent();
		assertTrue(shown.contains(bormio.getPosition()), shown.toString());
		// Less than 0.001 degrees of longitude wide.
		assertTrue(shown.getUr().getX() - shown.getLl().getX() < 0.001, "auf wenige Meter gezoomt: " + shown);
	}

	/** drueckt und laesst die Maustaste auf der Wegmarke in der Karte los (mit modifiers, z.B. Strg) */
	static void click(long id, int modifiers) {
		// Converts the landmark position to panel coordinates and dispatches press then release
		// there directly, with button 1 held only on the press.
		Component map = app.getActiveMapPanel().asComponent();
		Point2D.Double p = app.getActiveMapPanel().userToScreen(MapList.getInstance().getLandmarkByID(id).getPosition());
		long now = System.currentTimeMillis();
		map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, now, modifiers | InputEvent.BUTTON1_DOWN_MASK, (int) p.x, (int) p.y, 1, false, MouseEvent.BUTTON1));
		map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_RELEASED, now, modifiers, (int) p.x, (int) p.y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void plainClicksOnTheMapAskForTheStartThenCtrlClickRoutes() throws Exception {
		Day day = newDay();
		SwingUtilities.invokeAndWait(() -> {
			app.tabbedPane.setSelectedIndex(0);
			app.getActiveMapPanel().zoomTo(new Extent(new Position3D(10.2, 46.2), new Position3D(10.6, 46.5)));
			JComponent map = (JComponent) app.getActiveMapPanel().asComponent();
			map.paintImmediately(map.getBounds()); // rechnet die Bildschirmlage der Karte neu
			// The first plain click on an empty day selects Bormio, and a second plain click on it
			// brings up the start question.
			click(2000001, 0);
		});
		// Sent later from the test thread because the question is modal and blocks the event
		// thread until answered.
		SwingUtilities.invokeLater(() -> click(2000001, 0)); // die Frage blockiert bis zur Antwort
		JDialog question = ExportTest.waitDialog(d -> ExportTest.find(d, JOptionPane.class) != null);
		// Option 0 is expected to be the yes button, and its label is checked against the string
		// table.
		JButton yes = (JButton) ExportTest.find(question, JOptionPane.class).getOptions()[0];
		assertEquals(TPStrings.get("OPTION_YES"), yes.getText());
		SwingUtilities.invokeAndWait(yes::doClick);
		// Waits up to 5 s for the answered question to add the waypoint.
		for (int i = 0; i < 50 && day.getTourItems().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of(2000001L), SampleDataApp.selected(day));

		// A Ctrl click routes to the new point; selected() leaves out the generated route points.
		SwingUtilities.invokeAndWait(() -> click(2000003, InputEvent.CTRL_DOWN_MASK));
		assertEquals(List.of(2000001L, 2000003L), SampleDataApp.selected(day));
		assertEquals(29.3, day.getLength(), 0.1, "ueber den Gavia");
	}

	@Test
	void routingModesTakeDifferentWaysFromBormioToPonteDiLegno() throws Exception {
		// Mode "0" is checked as shortest route and "2" as minimal climb. The mode is set back to
		// "0" before the assertions, so a failed check cannot leave mode 2 for later tests.
		SwingUtilities.invokeAndWait(() -> app.onOptionsPlanningMode(null, "0", null));
		List<Long> shortest = route(newDay(2000001, 2000003));
		SwingUtilities.invokeAndWait(() -> app.onOptionsPlanningMode(null, "2", null));
		List<Long> minimalClimb = route(newDay(2000001, 2000003));
		SwingUtilities.invokeAndWait(() -> app.onOptionsPlanningMode(null, "0", null));
		assertTrue(shortest.contains(103L), "ueber den Gavia: " + shortest);
		assertNotEquals(shortest, minimalClimb);
		// The minimal-climb route still has to end at Ponte di Legno.
		assertEquals(2000003L, minimalClimb.get(minimalClimb.size() - 1));
	}

	@Test
	void daySplitAndMergeThroughTheHandlers() throws Exception {
		Day day = newDay(2000002, 2000001, 2000003);
		Tour tour = app.getCurrentTour();
		int items = day.getTourItems().size();
		SwingUtilities.invokeAndWait(() -> {
			app.tabbedPane.setSelectedIndex(0);
			// Splits at Bormio, the middle of the three chosen points.
			day.setCur(day.getTourItems().stream().filter(ti -> ti.getLandmark().getId() == 2000001).findFirst().get());
			app.onDaySplit(null, null, null);
		});
		assertEquals(2, tour.getSize());
		// The second day must start at the split point.
		assertEquals(2000001L, route(tour.getDay(1)).get(0));
		assertEquals(4, app.tabbedPane.getTabCount(), "Karte, Gesamttour, #1, #2");

		SwingUtilities.invokeAndWait(() -> {
			// Returns to the first day before merging, and the merge must restore the original
			// item count.
			app.onChangeDay(null, "0", null);
			app.onDayMerge(null, null, null);
		});
		assertEquals(1, tour.getSize());
		assertEquals(items, tour.getDay(0).getTourItems().size());
	}
}
