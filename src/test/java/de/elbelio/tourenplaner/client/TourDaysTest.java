/*
 * Starts the application on the sample database and tests saving and loading tours as qdtp,
 * drawing and zooming the profile, and the day handlers. The app is started once and shared.
 * twoDays rebuilds the same two-day tour in the UI whenever a test needs it, so no test depends on
 * the tour another one left behind.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.client.gui.dialog.ProfileZoomDialog;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Vom Programmstart an (Admin-Modus auf den Beispieldaten in Derby): eine Tour Livigno - Bormio -
 * Ponte di Legno, Ponte di Legno - Edolo - Tirano, gespeichert und wieder geladen, und die Etappen-Handler.
 */
class TourDaysTest {
	@TempDir
	static Path dir;
	static TourenplanerApp app;

	@BeforeAll
	static void startOnSampleData() throws Exception {
		Path appdir = Files.createDirectories(dir.resolve("app"));
		SampleDataApp.createDatabase(appdir).close();
		// Empty properties text: no path settings are changed.
		app = SampleDataApp.start(appdir, "");
		// Loads every map so that inserting waypoints can route between them.
		SwingUtilities.invokeAndWait(() -> app.onMapLoadAll(null, null, null));
	}

	@AfterAll
	static void close() throws Exception {
		SampleDataApp.close();
	}

	/** eine neue zweitaegige Tour, eingefuegt wie Klicks auf die Wegpunkte im Einfuegemodus "danach" */
	static Tour twoDays() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Loading with a null file clears the UI tour before the days are rebuilt.
			QdtpFileFormat.loadTourIntoUi(null, null, app);
			SampleDataApp.insert(app.getCurrentTour().getCurrentday(), UiState.Insertmode.INSERT_AFTER, 2000002, 2000001, 2000003);
			// Adds the second day. The following insert goes into the current day, which is now
			// that day.
			app.onTourAddDay(null, null, null);
			SampleDataApp.insert(app.getCurrentTour().getCurrentday(), UiState.Insertmode.INSERT_AFTER, 2000003, 2000007, 2000005);
		});
		return app.getCurrentTour();
	}

	@Test
	void tourSavedAsQdtpLoadsBack() throws Exception {
		Tour tour = twoDays();
		File file = dir.resolve("zwei.qdtp").toFile();
		// Writes the tour with "test" and the program version as further arguments.
		QdtpFileFormat.save(file, tour, "test", TourenplanerApp.VERSION);
		// Read as ISO-8859-1. The file must record the day count as 2.
		assertTrue(Files.readString(file.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).contains("<daycount>2</daycount>"));

		SwingUtilities.invokeAndWait(() -> QdtpFileFormat.loadTourIntoUi(file, null, app));
		Tour loaded = app.getCurrentTour();
		assertEquals(2, loaded.getSize());
		// Each day returns its inserted ids in insertion order.
		assertEquals(List.of(2000002L, 2000001L, 2000003L), SampleDataApp.selected(loaded.getDay(0)));
		assertEquals(List.of(2000003L, 2000007L, 2000005L), SampleDataApp.selected(loaded.getDay(1)));
		assertEquals(tour.getLength(), loaded.getLength(), 0.1);
		// One map tab, one whole-tour tab and one tab per day: 1 + 1 + 2 = 4.
		assertEquals(4, app.tabbedPane.getTabCount(), "Karte, Gesamttour, #1, #2");
		// der Titel nennt den ersten und den letzten Ort der Etappe
		assertTrue(loaded.getDay(0).toLongString().contains("Livigno - Ponte di Legno"), loaded.getDay(0).toLongString());
	}

	@Test
	void brokenOrMissingTourFileGivesAnEmptyTour() throws Exception {
		// One file has content that is not a tour, and the other does not exist.
		Path broken = Files.writeString(dir.resolve("kaputt.qdtp"), "das ist keine Tour");
		for (File file : List.of(broken.toFile(), dir.resolve("fehlt.qdtp").toFile())) {
			// Rebuilt each round, so a one-day empty tour shows that the failed load replaced the
			// two days.
			twoDays();
			SwingUtilities.invokeAndWait(() -> QdtpFileFormat.loadTourIntoUi(file, null, app));
			assertEquals(1, app.getCurrentTour().getSize());
			assertTrue(app.getCurrentTour().getDay(0).getTourItems().isEmpty());
		}
	}

	@Test
	void profileNarrowerThanItsMarginsIsDrawn() throws Exception {
		Day day = twoDays().getDay(0);
		ProfilePanel panel = new ProfilePanel();
		panel.setDay(day);
		panel.setProfile(day.getProfile());
		// The 60 px width is narrower than the profile's margins. The timeout fails the test if
		// drawing does not finish within 20 s.
		BufferedImage img = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> panel.getImage(60, 300));
		assertEquals(60, img.getWidth());
	}

	@Test
	void profileZoomDialogLeavesTheOtherProfilesAsTheyWere() throws Exception {
		twoDays();
		// Kept to compare after the zoom dialog closes, since the font is static and shared by all
		// profile panels.
		Font font = ProfilePanel.profileFont;
		// Gesamttour-Reiter: gezeichnet traegt er das Profil der Tour, dann dessen Knopf "Profil vergroessern"
		SwingUtilities.invokeAndWait(() -> app.tabbedPane.setSelectedIndex(1));
		SwingUtilities.invokeAndWait(() -> ((JComponent) app.tabbedPane.getSelectedComponent()).paintImmediately(0, 0, 10, 10));
		// Queued, because the zoom button opens a modal dialog. The button is found by its
		// tooltip.
		SwingUtilities.invokeLater(() -> ExportTest.clickButton((JComponent) app.tabbedPane.getSelectedComponent(),
				b -> TPStrings.get("BUTTON_ZOOM_PROFILE").equals(b.getToolTipText())));
		JDialog zoom = ExportTest.waitDialog(ProfileZoomDialog.class::isInstance);
		SwingUtilities.invokeAndWait(() -> ExportTest.clickButton(zoom.getContentPane(), b -> TPStrings.get("DLG_BUTTON_CLOSE").equals(b.getText())));
		// The static font and the global no-names flag must be unchanged after the dialog closes.
		assertEquals(font, ProfilePanel.profileFont);
		assertFalse(ProfilePanel.globallyNoNames);
	}

	@Test
	void dayHandlersReverseAndDeleteTheCurrentDay() throws Exception {
		Tour tour = twoDays();
		// daySelector is private and is read by reflection to check the day combo box.
		java.lang.reflect.Field f = TourenplanerApp.class.getDeclaredField("daySelector");
		f.setAccessible(true);
		JComboBox<?> selector = (JComboBox<?>) f.get(app);
		SwingUtilities.invokeAndWait(() -> {
			// With the map tab selected, day index 1 is made current and then reversed.
			app.tabbedPane.setSelectedIndex(0); // Karte
			app.onChangeDay(null, "1", null);
			app.onDayReverse(null, null, null);
		});
		// The second day's waypoints are now in reverse order.
		assertEquals(List.of(2000005L, 2000007L, 2000003L), SampleDataApp.selected(tour.getDay(1)));

		// die aktuelle Etappe loeschen, waehrend die Karte gezeigt wird: auch aus der Etappenauswahl
		Day second = tour.getDay(1);
		// Runs with invokeAndWait, so the "quiet" delete has to finish without waiting on a
		// dialog.
		SwingUtilities.invokeAndWait(() -> app.onDayDelete(null, "quiet", null));
		assertEquals(1, tour.getSize());
		// The day selector loses the entry as well, not only the tour.
		assertEquals(1, selector.getItemCount());
		assertFalse(tour.getDays().contains(second));
		// Identity check: the one remaining day becomes current.
		assertTrue(tour.getCurrentday() == tour.getDay(0));
	}
}
