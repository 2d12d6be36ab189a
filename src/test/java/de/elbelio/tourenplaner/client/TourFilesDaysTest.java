/*
 * Starts the program once in admin mode on the sample data with only Italy loaded, and drives its
 * handlers as the menus would, mostly through invokeAndWait on the Swing thread. twoDays rebuilds
 * the same starting tour for each test after loading an empty one: 2000002, 2000001, 2000003 on
 * day one and 2000007, 2000005 on day two. closeDialog, find and collect reach message dialogs and
 * nested Swing components. The tests cover undo and redo, naming a routed waypoint, copying,
 * shifting and reversing days, saving and reopening tours, qdtplink files, dropped gpx files and
 * entering a pause.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.DayWaypointTab;
import de.elbelio.tourenplaner.client.gui.SelectEdit;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Vom Programmstart an (Admin-Modus auf den Beispieldaten): Einfuegen mit Rueckgaengig/Wiederherstellen,
 * Tourdateien (.qdtplink, zuletzt benutzte Dateien, Drag and Drop) und die Etappen-Handler (kopieren, schieben, Tour umkehren).
 */
class TourFilesDaysTest {
	@TempDir
	static Path dir;
	static TourenplanerApp app;

	@BeforeAll
	static void startOnSampleData() throws Exception {
		Path appdir = Files.createDirectories(dir.resolve("app"));
		SampleDataApp.createDatabase(appdir).close();
		app = SampleDataApp.start(appdir, "");
		SwingUtilities.invokeAndWait(() -> app.onMapLoadCountry(null, "I", null));
	}

	@AfterAll
	static void close() throws Exception {
		SampleDataApp.close();
	}

	/** Livigno - Bormio - Ponte di Legno, Edolo - Tirano: eingefuegt wie Klicks im Einfuegemodus "danach" */
	static Tour twoDays() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			QdtpFileFormat.loadTourIntoUi(null, null, app);
			SampleDataApp.insert(app.getCurrentTour().getCurrentday(), UiState.Insertmode.INSERT_AFTER, 2000002, 2000001, 2000003);
			app.onTourAddDay(null, null, null);
			// Day two starts at 2000007 and does not repeat 2000003, so its items are 2000007,
			// 2000005.
			SampleDataApp.insert(app.getCurrentTour().getCurrentday(), UiState.Insertmode.INSERT_AFTER, 2000007, 2000005);
			// Index 0 is the map tab, so each test starts from the map view.
			app.tabbedPane.setSelectedIndex(0);
		});
		return app.getCurrentTour();
	}

	/** wartet auf den Meldungsdialog, liefert seinen Text und schliesst ihn */
	static String closeDialog() throws Exception {
		// Polls up to 100 times, 100 ms apart, for a showing JDialog whose first content component
		// is a JOptionPane. It returns null after about ten seconds without one.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					// The dialog is disposed on the Swing thread, and the message is taken from
					// the pane, which still holds it.
					SwingUtilities.invokeAndWait(w::dispose);
					return String.valueOf(pane.getMessage());
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void undoAndRedoOfAnInsertFollowInTheTourTitle() throws Exception {
		Day day = twoDays().getDay(0);
		SwingUtilities.invokeAndWait(() -> app.onChangeDay(null, "0", null));
		// Tab 1 is the whole-tour tab (map, whole tour, then one tab per day). Its title changes
		// with the content of the tour.
		String before = app.tabbedPane.getTitleAt(1);
		// Edolo vor dem aktuellen Wegpunkt (Ponte di Legno), aufgezeichnet wie vom Kontextmenue der Karte
		SwingUtilities.invokeAndWait(() -> day.undo.observeDelta(() -> SampleDataApp.insert(day, UiState.Insertmode.INSERT_BEFORE, 2000007)));
		assertEquals(List.of(2000002L, 2000001L, 2000007L, 2000003L), SampleDataApp.selected(day));
		String after = app.tabbedPane.getTitleAt(1);
		assertNotEquals(before, after);

		// Undo must restore both the item list and the exact earlier tab title, and redo must
		// bring back both.
		SwingUtilities.invokeAndWait(() -> app.onUndo(null, null, null));
		assertEquals(List.of(2000002L, 2000001L, 2000003L), SampleDataApp.selected(day));
		assertEquals(before, app.tabbedPane.getTitleAt(1));
		SwingUtilities.invokeAndWait(() -> app.onRedo(null, null, null));
		assertEquals(List.of(2000002L, 2000001L, 2000007L, 2000003L), SampleDataApp.selected(day));
		assertEquals(after, app.tabbedPane.getTitleAt(1));
	}

	@Test
	void undoOfAWaypointInsertedBesideItselfRestoresTheDay() throws Exception {
		Day day = twoDays().getDay(0);
		// Copied before the change, so later edits to the day's list cannot alter the expected
		// value.
		List<TourItem> before = List.copyOf(day.getTourItems());
		SwingUtilities.invokeAndWait(() -> {
			app.onChangeDay(null, "0", null);
			// Bormio ein zweites Mal, gleich neben sich
			TourItem bormio = day.getTourItems().stream().filter(ti -> ti.getLandmark().getId() == 2000001L).findFirst().get();
			// Inserting bormio at its own index puts the same TourItem twice in a row. Undo must
			// remove exactly one of them and give back the earlier list.
			day.undo.observeDelta(() -> day.getTourItems().add(day.getTourItems().indexOf(bormio), bormio));
		});
		assertEquals(before.size() + 1, day.getTourItems().size());
		SwingUtilities.invokeAndWait(() -> app.onUndo(null, null, null));
		assertEquals(before, day.getTourItems());
	}

	@Test
	void nameTypedForAWaypointOnTheRouteFixesAndNamesIt() throws Exception {
		Day day = twoDays().getDay(0);
		SwingUtilities.invokeAndWait(() -> {
			app.onChangeDay(null, "0", null);
			// showOnUpdates, followed by making route point 103 current, brings up the reusable
			// edit line for that point.
			SelectEdit.showOnUpdates();
			// der Passo di Gavia liegt nur auf der berechneten Strecke Bormio - Ponte di Legno
			day.setCur(day.getTourItems().stream().filter(ti -> ti.getLandmark().getId() == 103L).findFirst().get());
		});
		// reusable is a static field and nameEdit an instance field of SelectEdit. Both are read
		// by reflection to reach the shown name field.
		java.lang.reflect.Field reusable = SelectEdit.class.getDeclaredField("reusable");
		java.lang.reflect.Field nameEdit = SelectEdit.class.getDeclaredField("nameEdit");
		reusable.setAccessible(true);
		nameEdit.setAccessible(true);
		JTextField name = (JTextField) nameEdit.get(reusable.get(null));
		// Typing a name turns route point 103 into a selected waypoint between 2000001 and 2000003
		// and gives it that roadbook name.
		SwingUtilities.invokeAndWait(() -> name.setText("Gavia"));
		assertEquals(List.of(2000002L, 2000001L, 103L, 2000003L), SampleDataApp.selected(day));
		assertEquals("Gavia", day.getCur().getRoadbookName());
		assertEquals("Gavia", name.getText());
	}

	@Test
	void copiedAndShiftedDaysKeepTheirTitlesAndLeaveNoTabsBehindWhenAnotherTourIsLoaded() throws Exception {
		Tour tour = twoDays();
		File file = Files.createFile(dir.resolve("geschoben.qdtp")).toFile();
		SwingUtilities.invokeAndWait(() -> {
			// Titel der zweiten Etappe eingegeben wie im Info-Tab (das Feld uebergibt ihn beim Verlassen)
			JTextField title = ((DayPanelV2) app.tabbedPane.getComponentAt(3)).getInfoTab().txtName;
			title.setText("Edolo - Tirano");
			title.getInputVerifier().verify(title);
			app.onChangeDay(null, "0", null);
			// onDayCopy puts the copy of day 0 at index 1, which pushes Edolo - Tirano to index 2.
			// Shifting that day back returns it to index 1, so the copy ends up as day 2, as
			// asserted below.
			app.onDayCopy(null, null, null);
			app.onChangeDay(null, "2", null);
			app.onDayShiftPrev(null, null, null);
			// onTourSave writes to the file set here.
			tour.setCurrentFile(file);
			app.onTourSave(false);
		});
		assertEquals(List.of(2000002L, 2000001L, 2000003L), SampleDataApp.selected(tour.getDay(0)));
		assertEquals(List.of(2000007L, 2000005L), SampleDataApp.selected(tour.getDay(1)));
		assertEquals(List.of(2000002L, 2000001L, 2000003L), SampleDataApp.selected(tour.getDay(2)));
		// Five tabs: map, whole tour and three days.
		assertEquals(5, app.tabbedPane.getTabCount());
		assertEquals("Edolo - Tirano", tour.getDay(1).getTitle());
		assertTrue(Files.readString(file.toPath(), StandardCharsets.ISO_8859_1).contains("Edolo - Tirano"));

		// Loading an empty tour must remove the extra day tabs, leaving three.
		SwingUtilities.invokeAndWait(() -> QdtpFileFormat.loadTourIntoUi(null, null, app));
		assertEquals(3, app.tabbedPane.getTabCount(), "Karte, Gesamttour, #1");
	}

	@Test
	void reversingTheTourKeepsEachDayTitleWithItsDay() throws Exception {
		Tour tour = twoDays();
		File file = Files.createFile(dir.resolve("umgekehrt.qdtp")).toFile();
		SwingUtilities.invokeAndWait(() -> {
			((DayPanelV2) app.tabbedPane.getComponentAt(2)).getInfoTab().setTxtName("Gavia-Etappe");
			app.onTourReverse(null, null, null);
			tour.setCurrentFile(file);
			app.onTourSave(false);
		});
		assertEquals(List.of(2000005L, 2000007L), SampleDataApp.selected(tour.getDay(0)));
		assertEquals("", tour.getDay(0).getTitle());
		assertEquals("Gavia-Etappe", tour.getDay(1).getTitle());
		String saved = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
		// The title must appear after the last <day> tag, which places it in the second day's part
		// of the saved file.
		assertTrue(saved.indexOf("Gavia-Etappe") > saved.lastIndexOf("<day>"), "Titel bei der zweiten Etappe");
	}

	@Test
	void savedTourIsListedAsRecentlyUsedAndReopens() throws Exception {
		Tour tour = twoDays();
		File file = Files.createFile(dir.resolve("zuletzt.qdtp")).toFile();
		SwingUtilities.invokeAndWait(() -> {
			tour.setCurrentFile(file);
			app.onTourSave(false);
			// An empty tour is loaded in between, so the two days seen afterwards can only come
			// from reopening entry 0 of the recently used list.
			QdtpFileFormat.loadTourIntoUi(null, null, app);
			app.onTourLoadFromRecentlyUsedFile(null, "0", null);
		});
		// The saved file is at the top of the recently used list.
		assertEquals(file.getAbsolutePath(), UserSettings.getInstance().keys_RUF[0].get());
		assertEquals(2, app.getCurrentTour().getSize());
		assertEquals(4, app.tabbedPane.getTabCount());
		assertEquals(List.of(2000007L, 2000005L), SampleDataApp.selected(app.getCurrentTour().getDay(1)));
	}

	@Test
	void selectedWaypointDoesNotStopTheNextTourFromLoading() throws Exception {
		Tour tour = twoDays();
		File file = dir.resolve("auswahl.qdtp").toFile();
		QdtpFileFormat.save(file, tour, "test", TourenplanerApp.VERSION);
		SwingUtilities.invokeAndWait(() -> {
			// ein Klick auf Bormio macht es zum aktuellen Wegpunkt und zeigt die Auswahlzeile (wie UiState beim Klick)
			Day day = app.getCurrentTour().getDay(0);
			app.onChangeDay(null, "0", null);
			SelectEdit.showOnUpdates();
			// With 2000001 current and the edit line shown, loading the dropped file must still
			// replace the tour and start on day 0.
			day.setCur(day.getTourItems().stream().filter(ti -> ti.getLandmark().getId() == 2000001L).findFirst().get());
			app.openDndFile(false, file.getAbsolutePath());
		});
		assertEquals(2, app.getCurrentTour().getSize());
		assertEquals(0, app.getCurrentTour().getCurrentdayIndex());
		assertEquals(4, app.tabbedPane.getTabCount());
	}

	@Test
	void qdtplinkLoadsTheLinkedTourAndReportsAMissingOne() throws Exception {
		Tour tour = twoDays();
		QdtpFileFormat.save(dir.resolve("verlinkt.qdtp").toFile(), tour, "test", TourenplanerApp.VERSION);
		// The qdtp key names the tour file that the link loads.
		File link = Files.writeString(dir.resolve("verlinkt.qdtplink"), "qdtp=verlinkt.qdtp\nupload=http://upload.example/tour\nkey=k1\n").toFile();
		SwingUtilities.invokeAndWait(() -> {
			QdtpFileFormat.loadTourIntoUi(null, null, app);
			QdtpLink.loadIntoUi(link, app);
		});
		assertEquals(2, app.getCurrentTour().getSize());
		assertEquals(List.of(2000002L, 2000001L, 2000003L), SampleDataApp.selected(app.getCurrentTour().getDay(0)));
		assertNotNull(app.getCurrentTour().qdtpLinkAttachment);

		File missing = Files.writeString(dir.resolve("fehlt.qdtplink"), "qdtp=gibtsnicht.qdtp\n").toFile();
		Tour current = app.getCurrentTour();
		// invokeLater instead of invokeAndWait, because the message dialog would keep
		// invokeAndWait from returning until closeDialog disposes it.
		SwingUtilities.invokeLater(() -> QdtpLink.loadIntoUi(missing, app));
		assertTrue(closeDialog().contains("fehlt.qdtplink"));
		// When the linked file is missing, the current tour stays the very same object.
		assertTrue(current == app.getCurrentTour());
	}

	@Test
	void droppedGpxFileIsShownAsTrack() throws Exception {
		Path gpx = Files.writeString(dir.resolve("strecke.gpx"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1"><trk><name>Stelvio</name><trkseg>
				<trkpt lat="46.4669" lon="10.3708"><ele>1225</ele></trkpt>
				<trkpt lat="46.5100" lon="10.4300"><ele>2200</ele></trkpt>
				<trkpt lat="46.5286" lon="10.4531"><ele>2757</ele></trkpt>
				</trkseg></trk></gpx>
				""");
		// The single trk element must appear as one imported path.
		SwingUtilities.invokeAndWait(() -> app.openDndFile(false, gpx.toString()));
		assertEquals(1, app.importeddata.getImportedPaths().size());
	}

	/**
	 * Returns the nth match in collect's depth-first order, or throws IndexOutOfBoundsException if
	 * there are fewer matches.
	 */
	static <T> T find(java.awt.Container c, Class<T> type, int nth) {
		List<T> found = new java.util.ArrayList<>();
		collect(c, type, found);
		return found.get(nth);
	}

	/**
	 * Depth-first: a component is added before anything inside it, and a matching container is
	 * still searched further.
	 */
	static <T> void collect(java.awt.Container c, Class<T> type, List<T> found) {
		for (java.awt.Component k : c.getComponents()) {
			if (type.isInstance(k)) found.add(type.cast(k));
			if (k instanceof java.awt.Container) collect((java.awt.Container) k, type, found);
		}
	}

	@Test
	void pauseFromTheWaypointTabDelaysTheLaterWaypoints() throws Exception {
		Day day = twoDays().getDay(0);
		// Tab 2 is day one's panel, and component 2 of that panel is the waypoint tab.
		DayWaypointTab tab = (DayWaypointTab) ((DayPanelV2) app.tabbedPane.getComponentAt(2)).getComponentAt(2);
		JTable table = find(tab, JTable.class, 0);
		int bormio = day.getTourItems().indexOf(day.getTourItems().stream().filter(ti -> ti.getLandmark().getId() == 2000001L).findFirst().get());
		int last = table.getRowCount() - 1, time = 0;
		while (!table.getColumnName(time).equals("Durchgangszeit")) time++; // danach die Spalte "Pause"
		// The passing time of the last row is kept from before the pause, to show that later rows
		// move.
		String before = String.valueOf(table.getValueAt(last, time));
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(bormio, bormio));
		// Queued with invokeLater because onEditBreak opens the pause dialog, which this thread
		// then looks for.
		SwingUtilities.invokeLater(() -> tab.onEditBreak(null, null, null)); // Kontextmenue "Pause eingeben ..."
		JDialog dialog = null;
		// Up to 100 tries, 100 ms apart, for a showing dialog titled with DLG_DELAY_TITLE. The
		// sleep runs in the loop update, so after each try.
		for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(100)) {
			for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing() && TPStrings.get("DLG_DELAY_TITLE").equals(((JDialog) w).getTitle())) dialog = (JDialog) w;
		}
		JDialog pause = dialog;
		SwingUtilities.invokeAndWait(() -> {
			// The first spinner is taken as hours and the second as minutes: 1 and 30 give 1 ×
			// 3600 + 30 × 60 = 5400 seconds, the delay asserted below.
			find(pause.getContentPane(), JSpinner.class, 0).setValue(1);
			find(pause.getContentPane(), JSpinner.class, 1).setValue(30);
			List<JButton> buttons = new java.util.ArrayList<>();
			collect(pause.getContentPane(), JButton.class, buttons);
			buttons.stream().filter(b -> b.getText().equals(TPStrings.get("DLG_BUTTON_OK"))).findFirst().get().doClick();
		});
		// An empty invokeAndWait returns only after the events queued by the OK click have run.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(5400, day.getTourItems().get(bormio).getDelay());
		// Bormio's row shows the new pause in the column after the passing time.
		assertEquals("01:30:00", String.valueOf(table.getValueAt(bormio, time + 1)));
		assertNotEquals(before, String.valueOf(table.getValueAt(last, time)));
	}
}
