/*
 * Drives the running application through its menu handlers on the sample database and checks the
 * files that its day and tour exports write. The app and a two-day tour are built once in
 * startOnSampleData and shared by every test, so one test's changes remain for the others: an
 * added empty day, a saved tour file, changed user settings. Each handler that opens a modal
 * dialog is queued with invokeLater. The test thread then polls with waitDialog, presses OK or
 * approves the file chooser, and waits with waitFor until the output file has content.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmin.fit.CourseMesgListener;
import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.elbelio.tourenplaner.client.gui.AllExportDialog;
import de.elbelio.tourenplaner.client.gui.GPSExportDialog;
import de.elbelio.tourenplaner.client.gui.RoadbookMapOptionDialog;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.dataimport.gps.GPXImport;
import de.elbelio.tourenplaner.tools.CRSTool;
import de.elbelio.tourenplaner.tools.GPXTool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Vom Programmstart an (Admin-Modus auf den Beispieldaten in Derby): eine zweitaegige Tour
 * Bormio - Gavia - Ponte di Legno, Ponte di Legno - Mortirolo - Bormio, so eingefuegt wie ein Klick auf die Karte;
 * die Handler der Menues, ihre Dialoge bedient wie von Hand.
 */
class ExportTest {
	/**
	 * One temporary directory for the whole class. It holds the app folder, every exported file,
	 * the saved tour and the tipp output.
	 */
	@TempDir
	static Path dir;
	/**
	 * Shared by all tests and never rebuilt. The tour reference is the app's current tour at setup
	 * time.
	 */
	static TourenplanerApp app;
	static Tour tour;

	@BeforeAll
	static void startOnSampleData() throws Exception {
		// The database is created in its own subfolder and closed again before the app is started
		// on that folder.
		Path appdir = Files.createDirectories(dir.resolve("app"));
		SampleDataApp.createDatabase(appdir).close();
		// The properties text points the GPX export and load paths at the temp directory, so the
		// file choosers used below open there.
		app = SampleDataApp.start(appdir, "path.pdfViewer=true\npath.googleearth=true\npath.exportgpx=" + dir + "\npath.loadgpx=" + dir + "\n");
		// Runs on the event thread and waits, so the tour is complete before any test starts.
		SwingUtilities.invokeAndWait(() -> {
			app.onMapLoadAll(null, null, null);
			tour = app.getCurrentTour();
			// Inserts the listed ids into the current day with INSERT_AFTER, the same path a click
			// on the map takes.
			SampleDataApp.insert(tour.getCurrentday(), UiState.Insertmode.INSERT_AFTER, 2000001, 2000004, 103, 2000003);
			// Adds the second day. The next insert targets getCurrentday() again and relies on it
			// now being the new day.
			app.onTourAddDay(null, null, null);
			SampleDataApp.insert(tour.getCurrentday(), UiState.Insertmode.INSERT_AFTER, 2000003, 2000007, 106, 2000006, 2000001);
		});
	}

	@AfterAll
	static void close() throws Exception {
		SampleDataApp.close();
	}

	@Test
	void dayExportsFromTheDayMenu() throws Exception {
		// Precondition from setup: exactly two days, so later code can index days 0 and 1.
		assertEquals(2, tour.getSize());
		// The day index is passed as a string, "0" for the first day.
		SwingUtilities.invokeAndWait(() -> app.onChangeDay(null, "0", null));

		// GPX: Exportdialog, Dateiauswahl; zurueckgelesen wie ein geladener GPS-Track
		File gpx = dir.resolve("tag1.gpx").toFile();
		// Queued with invokeLater, not invokeAndWait. The handler blocks the event thread in a
		// modal dialog, and waiting for it would hang the test thread before it could press OK.
		SwingUtilities.invokeLater(() -> app.onDayExportGPX(null, null, null));
		clickOk(GPSExportDialog.class::isInstance);
		approve(gpx);
		waitFor(gpx);
		GPXImport read = new GPXImport();
		read.setFilename(gpx.getPath());
		// Reads the file back with the same importer that loads GPS tracks, so the check covers
		// the file format and not only the file's existence.
		assertTrue(read.doImport());
		// Lengths must agree to within 0.1 of the day's precise path length.
		assertEquals(tour.getDay(0).getTotalPath().lengthInKmPrecise(), read.getPaths().get(0).getLaenge(), 0.1);
		// getX is the longitude of the first track point, compared to four decimal places.
		assertEquals(10.3708, read.getPaths().get(0).getPoints().get(0).getX(), 1e-4); // Bormio

		// FIT: der Kurs traegt die Tagesnummer, von 1 an gezaehlt
		File fit = dir.resolve("tag1.fit").toFile();
		SwingUtilities.invokeLater(() -> app.onDayExportFit(null, null, null));
		clickOk(GPSExportDialog.class::isInstance);
		approve(fit);
		waitFor(fit);
		List<String> courses = new ArrayList<>();
		// MesgBroadcaster decodes the FIT stream and passes each course message to the listener,
		// which collects the course names in file order.
		Decode decode = new Decode();
		MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
		broadcaster.addListener((CourseMesgListener) course -> courses.add(course.getName()));
		try (InputStream in = new FileInputStream(fit)) {
			decode.read(in, broadcaster, broadcaster);
		}
		// The course list is passed as the failure message, so a wrong name shows up in the
		// report.
		assertTrue(courses.get(0).startsWith("1 "), courses.toString());

		// Karte als PNG in Teilen: Abschnitte der Etappe, jeder mit der gezeichneten Strecke
		SwingUtilities.invokeLater(() -> app.onDaySaveMapAsPngParts(null, null, null));
		// The map-part export asks for its options in a RoadbookMapOptionDialog before it shows
		// the file chooser.
		clickOk(RoadbookMapOptionDialog.class::isInstance);
		approve(dir.resolve("teile.png").toFile());
		// The number of parts comes from the user setting. From the base name teile.png the export
		// writes teile_1.png up to teile_N.png, e.g. teile_1 to teile_3 for a count of 3.
		int parts = (int) UserSettings.getInstance().key_SPLIT_MAPPNG_SPLITCOUNT.getLong();
		for (int i = 1; i <= parts; i++) {
			File part = dir.resolve("teile_" + i + ".png").toFile();
			waitFor(part);
			// More than 50 strong red pixels per part counts as the stage line being drawn.
			assertTrue(drawnPixels(ImageIO.read(part)) > 50, part.getName());
		}

		// ein leerer Tag: Meldung statt Dialog
		SwingUtilities.invokeAndWait(() -> app.onTourAddDay(null, null, null));
		SwingUtilities.invokeLater(() -> app.onDayExportGPX(null, null, null));
		closeMessage(TPStrings.get("MSG_EMPTY_DAY"));
	}

	@Test
	void exportAllWritesTheSelectedDaysIntoTheFolderBesideTheTour() throws Exception {
		// The tour is saved first, because the relative export path set below is resolved beside
		// the tour file.
		Path tourdir = Files.createDirectories(dir.resolve("touren"));
		// With "forceSelection" the save goes through a file chooser, which approve answers with
		// gavia.qdtp.
		SwingUtilities.invokeLater(() -> app.onTourSave(null, "forceSelection", null));
		approve(tourdir.resolve("gavia.qdtp").toFile());
		waitFor(tourdir.resolve("gavia.qdtp").toFile());

		UserSettings s = UserSettings.getInstance();
		// Resolved against the tour folder, so the export lands in touren/export, the folder
		// checked further down.
		s.key_PATH_EXPORT_RELATIVE.set("./export");
		s.key_GPS_EXPORT_SPEED.set(20L);
		// Every other output is switched off, so the export folder should hold only GPX and PDF
		// files.
		for (UserSettings.BooleanKey off : new UserSettings.BooleanKey[] { s.key_XUI_FTCX, s.key_XUI_FFIT, s.key_XUI_FKML, s.key_XUI_PPROFILE,
				s.key_XUI_PMAPA4, s.key_XUI_PMAPPNG, s.key_XUI_SUBFORTOUR, s.key_XUI_SUBFORTYPE, s.key_XUI_SHAREDPREFIX, s.key_XUI_OPENEXTERNALLY }) {
			off.set(false);
		}
		// Roadbook mit "Varianten zusammenfassen", fuer Etappen ohne Varianten je eine eigene Seite
		for (UserSettings.BooleanKey on : new UserSettings.BooleanKey[] { s.key_XUI_FGPX, s.key_XUI_PROADBOOK, s.key_XUI_JOINVARIANTS, s.key_XUI_OVERWRITE }) {
			on.set(true);
		}
		// Starts at 0, so the later check for 1 proves that the popup menu click changed the
		// orientation.
		s.key_PRINTMAP_PAGEORIENTATION.set(0);
		SwingUtilities.invokeLater(() -> app.onTourExportUi(null, null, null));
		JDialog dialog = waitDialog(AllExportDialog.class::isInstance);
		// Druckeinstellungen der Karte ueber den Knopf neben den Formaten: Hochformat
		SwingUtilities.invokeAndWait(() -> clickButton(dialog, b -> "Ausgaben einrichten...".equals(b.getToolTipText())));
		SwingUtilities.invokeAndWait(() -> {
			// The popup is searched for inside the dialog's component tree. Its submenu item is
			// clicked directly.
			JPopupMenu popup = find(dialog, JPopupMenu.class);
			for (Component c : popup.getComponents()) {
				if (c instanceof JMenu && TPStrings.get("MENU_OPTION_PRINT_PAGEFORMAT").equals(((JMenu) c).getText())) {
					for (Component item : ((JMenu) c).getMenuComponents()) {
						if (TPStrings.get("MENU_OPTION_PRINT_PAGEFORMAT_PORTRAIT").equals(((JMenuItem) item).getText())) {
							((JMenuItem) item).doClick();
						}
					}
				}
			}
			// Hides the popup so that it doesn't cover the dialog when OK is pressed.
			popup.setVisible(false);
		});
		assertEquals(1, s.key_PRINTMAP_PAGEORIENTATION.getLong());
		// Queued, because OK starts the export while the dialog is still up.
		SwingUtilities.invokeLater(() -> clickButton(dialog, b -> TPStrings.get("DLG_BUTTON_OK").equals(b.getText())));
		// Waits up to 600 × 100 ms = 60 s for the dialog to close, which marks the end of the
		// export.
		for (int i = 0; i < 600 && dialog.isDisplayable(); i++) {
			Thread.sleep(100);
		}

		Path export = tourdir.resolve("export");
		// One GPX file and one PDF file per day, named by the day number counted from 1.
		for (String name : new String[] { "1.gpx", "2.gpx", "1.pdf", "2.pdf" }) {
			waitFor(export.resolve(name).toFile());
		}
		// Page 1 of the second day's roadbook must name the pass of that day.
		String page = new PdfTextExtractor(new PdfReader(export.resolve("2.pdf").toString())).getTextFromPage(1);
		assertTrue(page.contains("Passo del Mortirolo"), page);
	}

	@Test
	void tippExportGivesEachDayAndTheTourTheirOwnMouseoverPoints() throws Exception {
		// The tipp export writes below this folder, in a subfolder named after the number entered
		// in the dialog.
		UserSettings.getInstance().key_PATH_EXPORTTIPPDIR.set(dir.resolve("tipps").toString());
		SwingUtilities.invokeLater(() -> app.onTourExportTipp(null, null, null));
		// The input dialog is recognised as a titled dialog that contains a text field.
		JDialog ask = waitDialog(d -> d.getTitle() != null && find(d.getContentPane(), JTextField.class) != null);
		SwingUtilities.invokeAndWait(() -> find(ask.getContentPane(), JTextField.class).setText("4711"));
		clickOk(ask::equals);
		Path tipp = dir.resolve("tipps").resolve("4711");
		// A file named "success" in the output folder marks a finished export.
		waitFor(tipp.resolve("success").toFile());
		// First line of the day-2 file. Field 0 is compared to Y (latitude) and field 1 to X
		// (longitude) of the day's start landmark.
		String[] day2 = mouseover(tipp.resolve("tour4711_day_2_gradient_600.json"), 0);
		Position3D start2 = tour.getDay(1).getStart().getLandmark().getPosition();
		assertEquals(start2.getY(), Double.parseDouble(day2[0]), 1e-6);
		assertEquals(start2.getX(), Double.parseDouble(day2[1]), 1e-6);
		// Last line of the whole-tour file. Field 3, the distance, must equal the tour length to
		// within 0.1.
		String[] end = mouseover(tipp.resolve("tour4711_gradient_600.json"), -1);
		assertEquals(tour.getLength(), Double.parseDouble(end[3]), 0.1);
	}

	/** eine Zeile "lat;lon;hoehe;distanz" der Mouseover-Datei, -1 fuer die letzte */
	static String[] mouseover(Path json, int line) throws Exception {
		// The file is a JSON array of strings. The anonymous TypeToken subclass gives Gson the
		// generic List<String> type.
		List<String> lines = new Gson().fromJson(Files.readString(json), new TypeToken<List<String>>() {}.getType());
		// A negative index selects the last line, e.g. with 250 lines -1 reads index 249.
		return lines.get(line < 0 ? lines.size() - 1 : line).split(";");
	}

	@Test
	void gpsFilesLoadThroughTheGpsMenu() throws Exception {
		// Eingaben mit den eigenen Exportern: Tag 1 als GPX, Tag 2 als CRS
		File gpx = dir.resolve("gps1.gpx").toFile();
		File crs = dir.resolve("gps2.crs").toFile();
		// Input files are written directly with the program's own GPX and CRS writers, not through
		// the menu, with day 1 as GPX and day 2 as CRS.
		GPXTool.perThread.mainOrLocal().writeTourGPX(tour.getDay(0), gpx, -1, 20, new GregorianCalendar(), "Tag 1");
		CRSTool.perThread.mainOrLocal().writeDayCRS(tour, tour.getDay(1), crs, -1, 20, new GregorianCalendar(), "Tag 2", true);

		// The load chooser may allow several files. approve passes both when it does.
		SwingUtilities.invokeLater(() -> app.onAdminLoadGPSFile(null, "0", null));
		approve(gpx, crs);
		// Waits up to 120 s until both files show up as imported paths.
		waitUntil(() -> app.importeddata != null && app.importeddata.getImportedPaths().size() == 2);
		List<ImportedPath> paths = app.importeddata.getImportedPaths();
		// The imported paths keep the order of the chosen files, so index 0 is day 1 and index 1
		// is day 2.
		assertEquals(tour.getDay(0).getTotalPath().lengthInKmPrecise(), paths.get(0).getPath().getLaenge(), 0.1);
		assertEquals(tour.getDay(1).getTotalPath().lengthInKmPrecise(), paths.get(1).getPath().getLaenge(), 0.1);

		// unbekannter Dateityp: Meldung; kaputte Datei: nichts geladen; die geladenen Tracks bleiben
		File txt = dir.resolve("notiz.txt").toFile();
		// A .txt file is an unknown type and must raise the ERROR_FILETYPE_NOTFOUND message.
		Files.writeString(txt.toPath(), "kein Track");
		SwingUtilities.invokeLater(() -> app.onAdminLoadGPSFile(null, "0", null));
		approve(txt);
		closeMessage(TPStrings.get("ERROR_FILETYPE_NOTFOUND"));
		File broken = dir.resolve("kaputt.gpx").toFile();
		// A GPX file cut off inside an attribute.
		Files.writeString(broken.toPath(), "<?xml version=\"1.0\"?><gpx><trk><trkseg><trkpt lat=");
		SwingUtilities.invokeLater(() -> app.onAdminLoadGPSFile(null, "0", null));
		approve(broken);
		// No message is waited for here. A fixed second gives the load time to run before the list
		// is compared.
		Thread.sleep(1000);
		// List equality compares contents: the earlier two paths are still there and nothing was
		// added.
		assertEquals(paths, app.importeddata.getImportedPaths());

		// Resetting discards the imported data completely, leaving the field null.
		SwingUtilities.invokeAndWait(() -> app.onAdminResetGPX(null, null, null));
		assertNull(app.importeddata);
	}

	/**
	 * Counts the pixels of the image that are strongly red, used as evidence that the stage line
	 * was drawn.
	 */
	static int drawnPixels(BufferedImage img) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				// The mask drops the alpha byte, so only the RGB channels are compared.
				int rgb = img.getRGB(x, y) & 0xffffff;
				int r = rgb >> 16, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				// E.g. 0xff2010 gives r=255, g=32, b=16 and is counted, while grey 0x808080 is
				// not.
				if (r > 150 && g < 100 && b < 100) {
					n++; // die rote Linie der Etappe
				}
			}
		}
		return n;
	}

	/**
	 * Polls every 100 ms for up to 300 rounds (30 s). It scans the windows on the event thread,
	 * where Swing state is read. If several showing dialogs match, the last one listed is
	 * returned. It fails the test if none appears.
	 */
	static JDialog waitDialog(Predicate<JDialog> p) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<>();
		for (int i = 0; i < 300 && found.get() == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && p.test((JDialog) w)) {
						found.set((JDialog) w);
					}
				}
			});
		}
		assertNotNull(found.get(), "Dialog erscheint");
		return found.get();
	}

	/**
	 * Depth-first search that includes the container itself. It returns the first match in
	 * component order, or null when there is none. Dialog contents such as a JFileChooser or
	 * JOptionPane are found this way because they are containers.
	 */
	static <T> T find(Container c, Class<T> cls) {
		if (cls.isInstance(c)) {
			return cls.cast(c);
		}
		for (Component k : c.getComponents()) {
			T t = k instanceof Container ? find((Container) k, cls) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Waits for the dialog, then queues the OK click. Queuing lets OK start work that opens the
	 * next modal dialog, such as a file chooser, without blocking the test thread. The button is
	 * matched by its localized text.
	 */
	static JDialog clickOk(Predicate<JDialog> p) throws Exception {
		JDialog d = waitDialog(p);
		SwingUtilities.invokeLater(() -> clickButton(d.getContentPane(), b -> TPStrings.get("DLG_BUTTON_OK").equals(b.getText())));
		return d;
	}

	/**
	 * Depth-first over the component tree. It clicks only the first button that matches and
	 * returns whether any was clicked. doClick must run on the event thread, so callers wrap this
	 * method.
	 */
	static boolean clickButton(Container c, Predicate<AbstractButton> which) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && which.test((AbstractButton) k)) {
				((AbstractButton) k).doClick();
				return true;
			}
			if (k instanceof Container && clickButton((Container) k, which)) {
				return true;
			}
		}
		return false;
	}

	/** in der Dateiauswahl die Dateien waehlen und bestaetigen */
	static void approve(File... files) throws Exception {
		JDialog d = waitDialog(x -> find(x.getContentPane(), JFileChooser.class) != null);
		JFileChooser fc = find(d.getContentPane(), JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			// A multi-selection chooser gets all files. A single-selection chooser gets only the
			// first.
			if (fc.isMultiSelectionEnabled()) {
				fc.setSelectedFiles(files);
			} else {
				fc.setSelectedFile(files[0]);
			}
			// Confirms the selection as the approve button would, which closes the chooser and
			// returns its result to the waiting handler.
			fc.approveSelection();
		});
	}

	/** wartet auf die Meldung und schliesst sie (ohne Kartenkacheln bleibt daneben deren Meldung offen) */
	static void closeMessage(String message) throws Exception {
		// Matches only a JOptionPane whose message equals the given text exactly.
		JDialog d = waitDialog(x -> {
			JOptionPane pane = find(x.getContentPane(), JOptionPane.class);
			return pane != null && message.equals(pane.getMessage());
		});
		// Dispose closes the message without choosing an option.
		SwingUtilities.invokeAndWait(d::dispose);
	}

	/**
	 * A length above zero only shows that writing has begun. The extra 500 ms lets the writer
	 * finish before the file is read.
	 */
	static void waitFor(File f) throws Exception {
		waitUntil(() -> f.length() > 0);
		Thread.sleep(500);
	}

	/**
	 * Checks every 100 ms for up to 1200 rounds (120 s). A final check after the loop turns a
	 * timeout into a test failure.
	 */
	static void waitUntil(java.util.function.BooleanSupplier ok) throws Exception {
		for (int i = 0; i < 1200 && !ok.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(ok.getAsBoolean());
	}
}
